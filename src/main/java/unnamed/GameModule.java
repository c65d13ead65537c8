/*
 * Data-driven game object whose fields are laid out by a definition table loaded from RESOURCES as
 * "<tag>.cxml". Construction reads each defined field from a binary stream in definition order,
 * storing numbers, strings, resources or nested modules in values2; createModule maps a type tag
 * to the subclass that does this reading. Later updates arrive through setValueFrom, which decodes
 * one field from a Packet by its declared type, and each setter calls notifyChanged after storing.
 * copyFrom turns an instance into a copy of another and reset empties it, with done marking the
 * empty state.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameModule extends DataNode
  implements KeyFunction
{
  /**
   * Source of every definition table; it must be assigned before loadDef or createModule runs.
   */
  public static PackageModel RESOURCES;
  /**
   * Tag taken from the definition's model name up to the first dot, and compared by isType.
   */
  public String type;
  public KeyedValueTable def;
  public SlotTable values2;
  /**
   * True after reset, meaning the module holds no values; PackModule and its slots read it through
   * isDone as an empty slot.
   */
  public boolean done = false;

  public GameModule()
  {
    // An empty table so the getters work on a module built without a stream.
    this.values2 = new SlotTable();
  }

  public GameModule(InputStream in, KeyedValueTable def2)
    throws IOException
  {
    this.values2 = new SlotTable();
    // For a model name such as "role.cxml" the type becomes "role"; a name without a dot makes
    // indexOf return -1 and substring throw.
    this.type = def2.modelName.substring(0, def2.modelName.indexOf("."));
    this.def = def2;
    // Reuses the stream when it already is a DataInputStream, so reads continue on the caller's
    // wrapper.
    readFields(in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in));
  }

  private String lookupAttr(String field, String attri) {
    // a field missing from the definition gives null
    return (String) this.def.getValue(field, attri);
  }

  public void onLoaded()
  {
  }

  /**
   * Fields are read in definition order, so the stream layout must match it exactly; earlier
   * fields can steer later ones, because the state check and the fallback type lookup read values2
   * as filled so far.
   */
  protected void readFields(DataInputStream in)
    throws IOException
  {
    // Replaces any earlier values with a table keyed by the definition's field names.
    this.values2 = new SlotTable(this.def.getNames());
    for (int i = 0; i < this.def.size(); i++)
    {
      String field = this.def.getName2(i);
      String fieldType = this.def.getEntry(i, "type");
      if ("byte".equals(fieldType)) {
        byte value = in.readByte();
        new StringBuffer().append("").append((int)value).toString();
        this.values2.putInt(field, value);
      }
      else if ("short".equals(fieldType)) {
        short value2 = in.readShort();
        new StringBuffer().append("").append(value2).toString();
        this.values2.putInt(field, value2);
      }
      else if ("int".equals(fieldType)) {
        int value3 = in.readInt();
        new StringBuffer().append("").append(value3).toString();
        this.values2.putInt(field, value3);
      }
      else if ("string".equals(fieldType)) {
        String value4 = in.readUTF();
        this.values2.putString(field, value4);
      }
      else if (fieldType.startsWith(".")) {
        ResourceModel res = ResourceCache.INSTANCE.readStream(in);
        if (res != null)
          this.values2.put(field, res);
      }
      else {
        // Nested module, read only while its state field is 1
        String state = this.def.getEntry(i, "state");
        // A skipped field reads no bytes from the stream.
        if (state != null && getIntValue(state) != 1) {
          continue;
        }
        String parm = this.def.getEntry(i, "parm");
        GameModule value5 = createModule(in, fieldType, parm);
        if (value5 == null) {
          // When the type is not a known tag it is taken as the name of an earlier field holding
          // the tag, e.g. a field typed "kind" whose stored value is "equp".
          value5 = createModule(in, getStringField(fieldType), parm);
        }
        // A module that could not be created leaves the field absent.
        if (value5 != null) {
          new StringBuffer().append(" ").append(value5).toString();
          this.values2.put(field, value5);
        }
      }
    }
  }

  /**
   * Shares the definition with the source but copies its value table, then clears done and calls
   * onLoaded so subclass refresh hooks run.
   */
  public final void copyFrom(GameModule module)
  {
    this.type = module.type;
    this.def = module.def;
    this.values2 = (SlotTable)module.values2.copy();
    this.done = false;
    onLoaded();
  }

  @Override
  public int keyOf(Object obj)
  {
    return 1;
  }

  @Override
  public Object computeValue(String attribute)
  {
    return getObject(attribute);
  }

  public void onChange(String attribute) {
    notifyChanged(attribute);
  }

  public final void setIntValue(String field, int value) {
    this.values2.putInt(field, value);
    notifyChanged(field);
  }

  public final void setModuleValue(String field, GameModule module)
  {
    this.values2.put(field, module);
    notifyChanged(field);
  }

  /**
   * Reads one field from the packet using the type declared in the definition; a field with no
   * type, or a type other than the five handled below, reads nothing from the packet.
   */
  public final void setValueFrom(String attr, Packet p) {
    String v = lookupAttr(attr, "type");
    String v1;
    if (v != null) {
      if ("byte".equals(v)) {
        setIntValue(attr, p.readByte());
      }
      else if ("short".equals(v)) {
        setIntValue(attr, p.readShort());
      }
      else if ("int".equals(v)) {
        setIntValue(attr, p.readInt());
      }
      else if ("string".equals(v)) {
        String v2 = p.readString();
        // A change of the state field switches the pet view: any value but "fight" reattaches the
        // pet and points the camera back at the player's character, while "fight" snapshots this
        // module into a new PlayerData shown as a MonsterCharacter.
        if (attr.equals("state"))
          if (!v2.equals("fight")) {
            MapCanvas.attachPet(SkillScreen.instance);
            MapCanvas.getCamera().setPlayer(SkillScreen.instance.getCharacter());
            SkillScreen.instance.petScreen = null;
          }
          else {
            PlayerData old = new PlayerData();
            old.copyFrom(this);
            SkillScreen.instance.petScreen = new MonsterCharacter(old);
            MapCanvas.attachPet(SkillScreen.instance);
          }
        // The name colour is the "petcl" game property parsed as hexadecimal, applied only while a
        // fighting pet is shown.
        if (attr.equals("name") && SkillScreen.instance.petScreen != null && getValue("state").equals("fight")) {
          SkillScreen.instance.petScreen.getCharacter().setNameAndOffsets(v2, Integer.parseInt(MainMIDlet.gameProperties.getString("petcl"), 16), 0);
        }
        // Stored after the side effects above, so the snapshot taken for "fight" still holds the
        // previous state.
        setStringValue(attr, v2);
      }

      else if ("grup".equals(v)) {
        try {
          v1 = lookupAttr(attr, "parm");
          // The nested table reads straight from the packet's underlying stream with the field's
          // "parm" entry passed through; a failure is logged and the field keeps its old value.
          setModuleValue(attr, new RecordTable(p.buffer.input, GameModule.loadDef("grup"), v1));
        }
        catch (Exception e) {
          Console.logError("根据流 类型", e);
        }
      }
    }
  }

  public final void setStringValue(String field, String value)
  {
    this.values2.putString(field, value);
    notifyChanged(field);
  }

  /**
   * Maps a type tag to the class that reads it, several tags sharing PlayerData, GameItem,
   * ItemSlot or a plain GameModule. An unknown tag gives null, and so does any exception while
   * reading, after it is logged.
   */
  public static final GameModule createModule(InputStream in, String type3, String arg)
  {
    try
    {
      if ("grup".equals(type3))
        return new RecordTable(in, GameModule.loadDef(type3), arg);
      if ("role".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("srle".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("spet".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("pett".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("pet".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("npc".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("lkrl".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("spck".equals(type3))
        return new PackModule(in, GameModule.loadDef(type3));
      if ("equp".equals(type3))
        return new GameItem(in, GameModule.loadDef(type3));
      if ("itmz".equals(type3))
        return new ItemSlot(in, GameModule.loadDef(type3));
      if ("prop".equals(type3))
        return new GameItem(in, GameModule.loadDef(type3));
      if ("skil".equals(type3))
        return new GameItem(in, GameModule.loadDef(type3));
      if ("lvsk".equals(type3))
        return new GameItem(in, GameModule.loadDef(type3));
      if ("matl".equals(type3))
        return new GameItem(in, GameModule.loadDef(type3));
      if ("efct".equals(type3))
        return new ChainCollector(in, GameModule.loadDef(type3));
      if ("task".equals(type3))
        return new TaskDetail(in, GameModule.loadDef(type3));
      if ("weqp".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("map".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("mail".equals(type3))
        return new MailModule(in, GameModule.loadDef(type3));
      if ("dst".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("awd".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("area".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("line".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("mmnt".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("mnst".equals(type3))
        return new PlayerData(in, GameModule.loadDef(type3));
      if ("stone".equals(type3))
        return new GameItem(in, GameModule.loadDef(type3));
      if ("fmla".equals(type3))
        return new GameItem(in, GameModule.loadDef(type3));
      if ("sitm".equals(type3))
        return new ItemSlot(in, GameModule.loadDef(type3));
      if ("tale".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("limit".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("mmap".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("mskl".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("ache".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("fyfg".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("rtit".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      if ("suit".equals(type3)) {
        return new GameModule(in, GameModule.loadDef(type3));
      }
      if ("nopt".equals(type3))
        return new GameModule(in, GameModule.loadDef(type3));
      return null;
    }
    catch (Exception ex)
    {
      Console.logError(new StringBuffer().append("createModule ").append(type3).toString(), ex);
    }
    return null;
  }

  /**
   * The definition is named by the tag plus ".cxml", e.g. "mail" becomes "mail.cxml"; the cast
   * fails if that model is not a KeyedValueTable.
   */
  public static KeyedValueTable loadDef(String type2)
  {
    return (KeyedValueTable)RESOURCES.getModel(new StringBuffer().append(type2).append(".cxml").toString());
  }

  public String getExtra() {
    return "";
  }
  public String getTag() {
    return "";
  }

  public final String getDisplayName(String field) {
    return getStringAttr(field, "name");
  }

  /**
   * Reads an attribute of the field's definition, not its stored value; null when the attribute is
   * missing.
   */
  public final String getStringAttr(String field, String key) {
    Object value = this.def.getValue(field, key);
    return value == null ? null : value.toString();
  }

  public final boolean isDone() {
    return this.done;
  }

  /**
   * Marks the module empty; done stays true until copyFrom clears it.
   */
  public final void reset() {
    this.done = true;
    this.values2.clear();
  }

  public String describe(LinkedNodeList linkedNodeList)
  {
    return "";
  }

  public final boolean isType(String type2) {
    // A module with no type matches nothing.
    return this.type == null ? false : this.type.equals(type2);
  }

  public final int getId() {
    return this.values2.getInt("id");
  }

  public final int getIntValue(String field) {
    return this.values2.getInt(field);
  }

  public final String getName() {
    return this.values2.getString("name");
  }

  /**
   * Truncates the stored int, so 70000 reads back as 4464.
   */
  public final short getShortValue(String field) {
    return (short)this.values2.getInt(field);
  }

  public final String getStringField(String field) {
    return this.values2.getString(field);
  }

  public final Image loadIcon() {
    // The image name is the "icon" field with ".cpng" appended.
    return MainMIDlet.getResource(true, new StringBuffer().append(getStringField("icon")).append(".cpng").toString()).getImageObject();
  }

  public final GameModule getModule(String field) {
    return (GameModule)this.values2.get(field);
  }

  public final Object getObject(String field) {
    return this.values2.get(field);
  }

  public final byte getByteValue(String field) {
    // Keeps the low eight bits, so a stored 300 reads as 44.
    return (byte)this.values2.getInt(field);
  }

  // Formats cents / divisor with the given number of fraction digits
  public static String formatFixed(int cents, int divisor, int digits, int maxDigitsLimit)
  {
    StringBuffer lastIntSb;
    // Zero returns "0" with no fraction digits; divisor must be nonzero, since 0 makes the
    // division throw ArithmeticException.
    if (cents == 0) {
      return "0";
    }
    // Integer part and remainder: 1234 with divisor 100 gives 12 and 34, and -50 gives 0 and -50.
    long last_int = cents / divisor;
    long last = cents % divisor;
    // A negative remainder puts a minus sign before the absolute integer part, so -50 / 100 still
    // starts with "-0", and the remainder is made positive.
    if (last < 0L) {
      lastIntSb = new StringBuffer(new StringBuffer().append("-").append(String.valueOf(Math.abs(last_int))).toString());
      last = -last;
    }
    else
    {
      lastIntSb = new StringBuffer(String.valueOf(last_int));
    }
    // Scales the remainder to the wanted digits: 34 * 100 / 100 = 34, giving "12.34" for two
    // digits.
    for (int i = 0; i < digits; i++)
      last *= 10L;
    last /= divisor;
    StringBuffer lastSb = new StringBuffer(String.valueOf(last));
    int dLen = lastSb.length();
    // Short fractions are zero-padded on the left, e.g. 5 / 1000 with two digits gives fraction 0
    // and prints "0.00".
    if (dLen < digits)
    {
      // When more than maxDigitsLimit zeros would be needed, the fraction becomes maxDigitsLimit
      // zeros then a 1: 1 / 100000 with four digits and a limit of 1 prints "0.01".
      if (digits - dLen > maxDigitsLimit)
      {
        StringBuffer strKomma = new StringBuffer("1");
        for (int i = 0; i < maxDigitsLimit; i++) {
          strKomma.insert(0, '0');
        }
        return new String(new StringBuffer().append(lastIntSb).append(".").append(strKomma).toString());
      }
      for (int i = 0; i < digits - dLen; i++) {
        lastSb.insert(0, '0');
      }
    }
    return new String(new StringBuffer().append(lastIntSb).append(".").append(lastSb).toString());
  }
}
