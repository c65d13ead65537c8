/*
 * Item container laid out as a fixed list of ItemSlots, one per unit of capacity. getItems builds
 * that list lazily from the stored records, placing each item at its "index" and padding gaps with
 * empty slots, and caches it until setItems or mergeFrom replace it. computeValue exposes the list
 * and labels, passing the pack itself to the iterator as key function, so keyOf, driven by the
 * mode from setMode, decides which slots get key 1. addItem, removeItems and removeByKey change
 * slot counts in place, emptying a slot through reset.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PackModule extends GameModule
  implements KeyFunction
{
  public String folderName;
  public String ownerName;
  /**
   * Selects the keyOf rule; modes without a case give 1 for every slot.
   */
  private int mode;
  private LinkedNodeList slots;

  public PackModule()
  {
    reset();
  }

  public PackModule(InputStream in, KeyedValueTable def)
    throws IOException
  {
    super(in, def);
  }

  /**
   * Builds an empty "rpck" pack with no definition; the id is stored both as "id" and as "gid",
   * which computeValue uses for the name.
   */
  public PackModule(short id, int capacity)
  {
    reset();
    // reset above set done, so it is cleared here to mark the pack as holding data.
    this.done = false;
    this.type = "rpck";
    setIntValue("id", id);
    setIntValue("capc", capacity);
    setIntValue("gid", id);
  }

  public final ItemSlot getItem(int i)
  {
    return (ItemSlot)getItems().nodeAt(i);
  }

  // Places each item at its "index" slot and pads the rest with empty items up to the capacity
  private LinkedNodeList fillSlots(LinkedNodeList items2)
  {
    LinkedNodeList filled = new LinkedNodeList();
    ItemSlot item = (ItemSlot)items2.getHead();
    short capacity = getShortValue("capc");
    // With capacity 4 and items at index 0 and 2: slot 0 takes the first item, slot 1 is empty,
    // slot 2 takes the second, slot 3 is empty. Items must come in ascending, distinct index
    // order; an item whose index is already passed is never placed, and it and every later item
    // are dropped.
    for (int i = 0; i < capacity; )
    {
      // An empty slot of the list places nothing (a list filled before starts with one where slot 0 is empty)
      while ((item != null) && (item.done))
        item = (ItemSlot)item.getNext();
      if ((item == null) || (item.done) || (i != item.getShortValue("index")))
      {
        filled.append(new ItemSlot());
      } else {
        // The next node is taken before the item joins the new list, so the walk keeps following
        // the source order.
        ItemSlot next = (ItemSlot)item.getNext();
        filled.append(item);
        item = next;
      }
      i++;
    }
    return filled;
  }

  public final void setItems(LinkedNodeList items2)
  {
    this.slots = items2;
  }

  @Override
  public final void onChange(String field)
  {
    notifyChanged(field);
  }

  @Override
  public final void onLoaded()
  {
    notifyChanged("fname");
    notifyChanged("name");
    notifyChanged("open");
    notifyChanged("items");
    notifyChanged("nitems");
    notifyChanged("psme");
  }

  public final void addItem(ItemSlot item)
  {
    // An empty slot at the item's index takes a copy of it; an occupied one adds the counts, e.g.
    // 3 and 5 give 8. onLoaded then notifies the slot's watchers.
    ItemSlot slot = getItem(item.getShortValue("index"));
    if (slot.isDone())
      slot.copyFrom(item);
    else {
      slot.setIntValue("num", slot.getShortValue("num") + item.getShortValue("num"));
    }
    slot.onLoaded();
  }

  public final ItemSlot findItem(int typeId)
  {
    ItemSlot item = (ItemSlot)getItems().getHead();
    while (item != null) {
      // Only equipment is matched; other slots are passed over.
      if ("equp".equals(item.getStringField("cate"))) { if (typeId == item.getItemLevel()) return item; }

      item = (ItemSlot)item.getNext();
    }
    return null;
  }

  /**
   * Lays the other pack's items out by this pack's capacity and replaces the cached list.
   */
  public final void mergeFrom(PackModule module)
  {
    this.slots = fillSlots(module.getItems());
    notifyChanged("items");
    notifyChanged("fname");
    notifyChanged("open");
    notifyChanged("name");
    notifyChanged("psme");
  }

  @Override
  public final int keyOf(Object value) {
    // Returns 1 when the slot passes the current mode's rule, else 0: 2, 3 and 6 match "equp",
    // "stone" and "skil" with empty slots matching too; 4 and 9 use isBlocked; 5 takes empty slots
    // and "prop" items whose "cnuse" and "cnusp" are both nonzero; 7 "prop" items with nonzero
    // "cnubt" plus empty slots; 8 empty slots and "skil" items with sys "pslat"; 10 empty slots,
    // "equp", "pet", and "prop" or "stone" with nonzero "cntra".
    switch (this.mode) {
    case 2:
      if (matchesFilter((ItemSlot)value, "equp")) {
        return 1;
      }
      break;
    case 3:
      if (matchesFilter((ItemSlot)value, "stone")) {
        return 1;
      }
      break;
    case 4:
    case 9:
      if (isBlocked((ItemSlot)value)) {
        return 1;
      }
      break;
    case 5:
      ItemSlot in = (ItemSlot)value;
      boolean empty = (in == null) || (in.isDone());

      if ((!empty) && (in.getItem().isType("prop")) && (!((GameItem)in.getItem()).isAttrZero("cnuse")) && (!((GameItem)in.getItem()).isAttrZero("cnusp"))) {
        empty = true;
      }

      if (empty) {
        return 1;
      }
      break;
    case 6:
      if (matchesFilter((ItemSlot)value, "skil")) {
        return 1;
      }
      break;
    case 7:
      ItemSlot npcPropItem = (ItemSlot)value;
      if ((matchesFilter(npcPropItem, "prop")) && ((npcPropItem.isDone()) || (!((GameItem)npcPropItem.getItem()).isAttrZero("cnubt"))))
      {
        return 1;
      }
      break;
    case 8:
      ItemSlot lockSlot = (ItemSlot)value;
      empty = (lockSlot == null) || (lockSlot.isDone());

      if ((!empty) && (lockSlot.getItem().isType("skil")) && (((GameItem)lockSlot.getItem()).getStringField("sys").equals("pslat"))) {
        empty = true;
      }

      if (empty) {
        return 1;
      }
      break;
    case 10:
      ItemSlot itemss = (ItemSlot)value;
      empty = (itemss == null) || (itemss.isDone());

      if ((!empty) && 
        ((itemss.getItem().isType("equp")) || (itemss.getItem().isType("prop") && (!((GameItem)itemss.getItem()).isAttrZero("cntra"))) || (itemss.getItem().isType("pet")) || (itemss.getItem().isType("stone") && (!((GameItem)itemss.getItem()).isAttrZero("cntra")))))
      {
        empty = true; }

      if (empty) return 1;
      break;
    default:
      return 1;
    }
    return 0;
  }

  public final LinkedNodeList getItems()
  {
    // Built once; later calls return the cache even when capacity changes, which
    // computeValue("items") then trims or pads.
    if (this.slots == null) {
      LinkedNodeList items2 = null;
      // An "rpck" pack reads its "itmzs" attribute, starting empty when absent; other packs take
      // the records of their "items" table and a fixed capacity of 40.
      if (isType("rpck")) {
        items2 = getAttribute("itmzs");
        if (items2 == null)
          items2 = new LinkedNodeList();
      }
      else {
        items2 = ((RecordTable)getModule("items")).getRecords();
        setIntValue("capc", 40);
      }
      this.slots = fillSlots(items2);
    }
    return this.slots;
  }

  @Override
  public final Object computeValue(String field) {
    if ("name".equals(field)) {
      int id = this.values2.getInt("gid");
      // The label depends only on "gid": 0 gives the first label, any other id the second label
      // followed by the id.
      return id == 0 ? "包裹" : new StringBuffer().append("仓库").append(id).toString();
    }
    Object value;
    // Returns the strings "true" or "false", not booleans.
    if ("open".equals(field)) return value = getIntValue("capc") <= 0 ? "false" : "true";
    if ("items".equals(field)) {
      value = getItems().iterator(this);

      // Trim or pad the list to the current capacity
      for (int i = ((NodeIterator)value).size(); i > getIntValue("capc"); ) {
        getItems().remove(getItems().getTail());
        i--;
      }
      for (int i = ((NodeIterator)value).size(); i < getIntValue("capc"); ) {
        ((NodeIterator)value).getList().append(new ItemSlot());
        i++;
      }
      return value;
    }
    // An emptied pack exposes no item list here.
    if ("nitems".equals(field)) return this.done ? null : getItems().iterator(this);
    if ("fname".equals(field)) return this.folderName;
    if ("psme".equals(field)) return this.ownerName;

    if ("filt".equals(field))
    {
      // Returns the pack itself, which makes its keyOf reachable through this attribute.
      return this;
    }
    return super.computeValue(field);
  }

  public final void setMode(int mode2) {
    this.mode = mode2;
  }

  public final void removeItems(int slot, String type, int level, int count) {
    // Changes only the slot at the given position: in "spck" packs the item matches on its "type"
    // and "id", otherwise on "cate" and getItemLevel. A count falling to zero or below empties the
    // slot, e.g. 3 minus 5; otherwise the remainder is stored.
    ItemSlot item = getItem(slot);
    boolean match = false;
    String type2 = null;
    int id = 0;
    int num = 0;
    if (isType("spck")) {
      type2 = item.getStringField("type");
      id = item.getIntValue("id");
    }
    else {
      type2 = item.getStringField("cate");
      id = item.getItemLevel();
    }
    match = (type.equals(type2)) && (level == id);
    if (match) {
      num = item.getShortValue("num") - count;
      if (num <= 0)
        item.reset();
      else {
        item.setIntValue("num", num);
      }
      item.onLoaded();
    }
  }

  public final void removeByKey(String type, int level, int count) {
    // Applies the same match to every non-empty slot, and each matching slot loses the full count
    // on its own rather than sharing it.
    ItemSlot item = (ItemSlot)getItems().getHead();
    while (item != null) {
      if (!item.isDone())
      {
        boolean match = false;
        String type2 = null;
        int id = 0;

        if (isType("spck")) {
          type2 = item.getStringField("type");
          id = item.getIntValue("id");
        }
        else {
          type2 = item.getStringField("cate");
          id = item.getItemLevel();
        }

        match = (type.equals(type2)) && 
          (level == id);
        if (match) {
          int num = item.getShortValue("num") - count;
          if (num <= 0)
            item.reset();
          else {
            item.setIntValue("num", num);
          }
          item.onLoaded();
        }
      }
      item = (ItemSlot)item.getNext();
    }
  }

  private static boolean matchesFilter(ItemSlot item, String key) {
    // Null and empty slots always match; others match when the item's type equals the key.
    if ((item == null) || (item.isDone())) return true;
    GameModule module = item.getItem();
    return ("skil".equals(key)) && (module.isType("skil")) && (("rslat".equals(module.getStringField("sys"))) || ("pslat".equals(module.getStringField("sys")))) ? true : module.isType(key);
  }

  private static boolean isBlocked(ItemSlot slot)
  {
    // True for null or empty slots, unbound "equp" or "pet" items, "prop", "stone" or "fmla" items
    // with nonzero "cntra", and any "skil" item.
    if (slot == null)
      return true;
    if (slot.isDone())
      return true;
    GameModule itemModule = slot.getItem();
    return (itemModule.isType("equp")) && (!((GameItem)itemModule).isBound()) || (
      (itemModule.isType("prop")) && (!((GameItem)itemModule).isAttrZero("cntra"))) || (
      (itemModule.isType("pet")) && (!((PlayerData)itemModule).isBound())) || (
      (itemModule.isType("stone")) && (!((GameItem)itemModule).isAttrZero("cntra"))) || (
      (itemModule.isType("fmla")) && (!((GameItem)itemModule).isAttrZero("cntra"))) || (itemModule.isType("skil"));
  }
}
