/*
 * Inventory slot that wraps a referenced item and answers display keys for it. The slot handles
 * its own background, count, id, icon and limits, and forwards every other key to the item
 * returned by getItem. getItem prefers a stored item object, then looks the id up in the
 * SkillScreen map for the slot's category, and otherwise builds a blank GameItem. onLoaded signals
 * the keys the slot computes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ItemSlot extends GameModule {
  public ItemSlot() {
    reset();
  }

  public ItemSlot(InputStream in, KeyedValueTable p) throws IOException {
    super(in, p);
  }

  @Override
  public final Object computeValue(String attr) {
    Object result;
    // A done slot yields only the itbg1 background, and every other key returns null.
    if (done) {
      if ("_bg".equals(attr)) {
        result = "itbg1";
      }
      else {
        result = null;
      }
    }
    else if ("_bg".equals(attr)) {
      // Each wear value comes from the item unless it reports -1, in which case the slot's own
      // value is used. For example, an item with unknown wear in a slot with wearcur 5 and wearmax
      // 60 gives 5 <= 6, so itbgr. The color likewise prefers the item's non-empty color over the
      // slot's.
      int wearcur = getItem().getIntValue("wearcur") == -1 ?
          getIntValue("wearcur") : getItem().getIntValue("wearcur");
      int wearmax = getItem().getIntValue("wearmax") == -1 ?
          getIntValue("wearmax") : getItem().getIntValue("wearmax");
      if (wearcur != -1 && wearmax != -1 && wearcur <= wearmax / 10) {
        result = "itbgr";
      }
      else {
        String color = "".equals(getItem().getStringField("color")) ?
            ("".equals(getStringField("color")) ? "" :
             getStringField("color")) : getItem().getStringField("color");
        if ("orage".equals(color)) {
          result = "itbgo";
        }
        else if ("purpl".equals(color)) {
          result = "itbgp";
        }
        else if ("blue".equals(color)) {
          result = "itbgb";
        }
        else if ("green".equals(color)) {
          result = "itbgg";
        }
        else {
          result = "itbg";
        }
      }
    }
    else if ("xnum".equals(attr)) {
      // Count label, so num 3 gives x3.
      result = new StringBuffer().append("x").append(getShortValue("num")).
          toString();
    }
    else if ("index".equals(attr)) {
      result = super.computeValue(attr);
    }
    else if ("id".equals(attr)) {
      result = isType("sitm") ?
          new StringBuffer().append("").append(getObject("id")).toString()
          : super.computeValue(attr);
    }
    else if ("icon".equals(attr) && isType("sitm")) {
      result = ResourceCache.INSTANCE.loadNewModel(new StringBuffer()
                                                   .append(getStringField(
          "icon")).append(".cpng").toString());
    }
    else if ("limits".equals(attr)) {
      // Reading limits also caches the record list in the field that getLimits checks.
      this.limits = ( (RecordTable)getModule("limits")).getRecords();
      result = this.limits;
    }
    else {
      result = getItem().computeValue(attr);
    }

    return result;
  }

  @Override
  public final void onLoaded() {
    notifyChanged("index");
    notifyChanged("icon");
    notifyChanged("_bg");
    notifyChanged("num");
    notifyChanged("xnum");
  }

  /**
   * The shown paths never return null: an empty cate or a map miss builds a new GameItem. That
   * item is not stored, so each such call creates a fresh one.
   */
  public final GameModule getItem() {
    GameModule result = (GameModule) getObject("item");
    if (result == null) {
      String cate = getStringField("cate");
      if ("".equals(cate)) {
        result = new GameItem();
      }
      else {
        int id = getIntValue("id");

        if ("equp".equals(cate)) {
          result = (GameModule) SkillScreen.equipMap.get(new Integer(id));
        }
        else if ("prop".equals(cate)) {
          result = (GameModule) SkillScreen.propMap.get(new Integer(id));
        }
        else if ("skil".equals(cate)) {
          result = (GameModule) SkillScreen.skillMap.get(new Integer(id));
        }
        else if ("stone".equals(cate)) {
          result = (GameModule) SkillScreen.stoneMap.get(new Integer(id));
        }
        else if ("lvsk".equals(cate)) {
          result = (GameModule) SkillScreen.lvskMap.get(new Integer(id));
        }
        else if ("fmla".equals(cate)) {
          result = (GameModule) SkillScreen.fmlaMap.get(new Integer(id));
        }
        if (result == null) {
          result = new GameItem();
        }
      }
    }
    return result;
  }

  /**
   * Returns -1 for a done item, otherwise the item's id.
   */
  public final int getItemLevel() {
    GameModule item = getItem();
    return item == null || item.done ? -1 : item.getId();
  }

  public final String getItemText() {
    GameModule item = getItem();
    return item == null || item.done ? "" : item.getName();
  }

  /**
   * The list is computed on the first call, and later calls reuse the cached field.
   */
  public final LinkedNodeList getLimits() {
    if (limits == null) {
      limits = (LinkedNodeList)computeValue("limits");
    }
    return limits;
  }

  private LinkedNodeList limits;
}
