/*
 * Game item model that turns its stored fields into HTML-like display text, with one layout per
 * item type (equp, prop, skil, stone, lvsk, fmla). computeValue maps attribute keys to display
 * values. Names come from ResourceKey table lookups, icons from ResourceCache or MainMIDlet,
 * background keys from color and wear, and lists from the material or effect records; any other
 * key goes to GameModule. getTag builds the full tooltip and getExtra a shorter variant. Both
 * return an empty string once done is set, and both assemble their lines from the private helpers
 * and colorSpan. onLoaded signals the icon, background and name keys as changed.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class GameItem extends GameModule {
  public String label;

  /**
   * Splits a '|' separated key list and replaces each key with its name entry from the lookup
   * table, keeping the raw key when the table has none. The results are joined with commas, so
   * "a|b" where only a maps to "Axe" gives "Axe,b". An empty input returns an empty string without
   * splitting. Each mapped key is looked up twice.
   */
  private static String joinNames(String value, ResourceKey lookup) {
    String result;
    if ("".equals(value)) {
      result = "";
    }
    else {
      String[] parts = StringSplitter.split(value, '|');
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < parts.length; i++) {
        if (lookup.lookup(parts[i], "name") == null) {
          sb.append(parts[i]);
        }
        else {
          sb.append(lookup.lookup(parts[i], "name"));
        }
        // The separator goes only between entries, so a single key produces no comma.
        if (i != parts.length - 1) {
          sb.append(",");
        }
      }
      return sb.toString();
    }
    return result;
  }

  /**
   * Wraps content in a span whose style starts with the hex color given without its leading #, so
   * colorSpan("5", "04a004", null) gives <span style="color:#04a004">5</span>. The second style
   * part is appended only when bgColor is non-null.
   */
  public static String colorSpan(String content, String color, String bgColor) {
    StringBuffer sb = new StringBuffer();
    sb.append("<span style=\"color:#").append(color);
    if (bgColor != null) {
      sb.append(";").append("border-sizscolor:#").append(bgColor);
    }
    return sb.append("\">").append(content).append("</span>").toString();
  }

  /**
   * Emits name:mnum and a line break for each node in list order; every node must be a GameItem or
   * the cast throws.
   */
  private static String formatMaterials(LinkedNodeList list) {
    StringBuffer sb = new StringBuffer();
    ListNode node = list.getHead();
    while (node != null) {
      GameItem item = (GameItem)node;
      sb.append(item.getStringField("name")).append(":")
        .append(item.getIntValue("mnum")).append("<br/>");
      node = node.getNext();
    }
    return sb.toString();
  }

  /**
   * Shared by getTag and getExtra for lvsk items. It writes the name, then the uprop line only
   * when uprop is non-null and non-empty, then the adept value and the lname text, each labelled
   * by that key's name entry.
   */
  public final String buildSummary() {
    StringBuffer sb = new StringBuffer();
    String desc = getStringField("uprop");
    sb.append(getStringField("name")).append("<br/>");
    if (desc != null && !"".equals(desc)) {
      sb.append(getStringAttr("uprop", "name")).append(":")
        .append(getStringField("uprop")).append("<br/>");
    }
    sb.append(getStringAttr("adept", "name")).append(":")
      .append(getIntValue("adept")).append("<br/>");
    sb.append(getStringAttr("lname", "name")).append(":")
      .append(getStringField("lname")).append("<br/>");
    return sb.toString();
  }

  /**
   * Returns desc plus a line break, or an empty string when desc is empty, so callers can append
   * the result unconditionally.
   */
  private String buildDescLine() {
    StringBuffer sb = new StringBuffer();
    String desc = getStringField("desc");
    if (!"".equals(desc)) {
      sb.append(desc).append("<br/>");
    }
    return sb.toString();
  }

  /**
   * Builds one stat line, or nothing when the stat's integer value is zero. Bound items show the
   * raw value. Unbound items show the value scaled by the global bindv percentage, then the raw
   * value in parentheses. With bindv 120 and a stat of 50 this is 120*50/100 = 60, giving
   * "60/(50)". Integer division truncates, so a stat of 33 shows 39.
   */
  private String buildAttrLine(String attr) {
    Object val = getAttrValue(attr);
    if (val == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    sb.append(getStringAttr(attr, "name")).append(":");
    if (isBound()) {
      sb.append(colorSpan((String)val, "04a004", null)).append("<br/>");
    }
    else {
      // bindv is read and parsed on every call, and a non-numeric property makes parseInt throw
      // NumberFormatException.
      int bindVal = Integer.parseInt(MainMIDlet.gameProperties.getString("bindv")
                                 );
      int displayVal = bindVal * Integer.parseInt(val.toString()) / 100;
      sb.append(colorSpan(new StringBuffer().append(displayVal).append("/(")
                          .append(val).append(")").toString(), "04a004", null))
          .
          append("<br/>");
    }
    return sb.toString();
  }

  /**
   * Zero counts as absent and returns null. Any other value comes back as its decimal string,
   * which buildAttrLine parses back into an int for unbound items.
   */
  private Object getAttrValue(String attr) {
    int val = getIntValue(attr);
    if (val == 0) {
      return null;
    }
    return new StringBuffer().append(val).append("").toString();
  }

  /**
   * Blank item set up through reset(); ItemSlot.getItem falls back to one of these when no stored
   * or mapped item exists.
   */
  public GameItem() {
    reset();
  }

  /**
   * Reads the module's state from the stream with props, as GameModule does.
   */
  public GameItem(InputStream in, KeyedValueTable props) throws IOException {
    super(in, props);
  }

  /**
   * Concatenates the desc field of each effect node, one per line. The nodes must be
   * ChainCollector instances, and an empty list yields an empty string.
   */
  @Override
  public final String describe(LinkedNodeList effects) {
    StringBuffer sb = new StringBuffer();
    ListNode node = effects.getHead();
    while (node != null) {
      sb.append( ( (ChainCollector)node).getStringField("desc")).append("<br/>");
      node = node.getNext();
    }

    return sb.toString();
  }

  /**
   * Resolves a display value by key, and the first matching branch wins. A done item therefore
   * gets an icon whatever its type. Otherwise only equp, prop, skil, stone and fmla items load one
   * here, and other types fall through to GameModule.
   */
  @Override
  public final Object computeValue(String attr) {
    Object result;
    if ("icon".equals(attr) && done) {
      result = ResourceCache.INSTANCE.loadNewModel(new StringBuffer()
                                                   .append(getStringField(
          "icon")).append(".cpng").toString());
    }
    else if ("_bg".equals(attr)) {
      // A done item always gets the plain itbg background. Otherwise equipment gets itbgr when its
      // current wear is known (not -1) and at most a tenth of its maximum: with wearmax 100,
      // wearcur 10 qualifies and 11 does not. Failing that, the color field picks a variant, and
      // unknown colors fall back to itbg.
      if (done) {
        result = "itbg";
      }
      else {
        String color = getStringField("color");
        if (isType("equp") && getIntValue("wearcur") != -1 &&
            getIntValue("wearcur") <= getIntValue("wearmax") / 10) {
          result = "itbgr";
        }
        else if ("orage".equals(color)) {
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
    else if ("icon".equals(attr) &&
             (isType("equp") || isType("prop") || isType("skil") ||
              isType("stone") || isType("fmla"))) {
      result = ResourceCache.INSTANCE.loadNewModel(new StringBuffer()
                                                   .append(getStringField(
          "icon")).append(".cpng").toString());
    }
    else if ("icon2".equals(attr)) {
      // icon2 is optional, so an empty or missing name gives null instead of an image.
      String name = getStringField(attr);
      if (name != null && !"".equals(name)) {
        result = MainMIDlet.getResource(true, new StringBuffer().append(name)
                                        .append(".cpng").toString()).
            getImageObject();
      }
      else {
        result = null;
      }
    }
    else if ("color".equals(attr) &&
             (isType("equp") || isType("stone") || isType("prop"))) {
      // Only these three types have a display color. It is the value entry for the color key,
      // while the same key's color2 entry supplies colorSpan's second argument in getTag and
      // getExtra.
      result = ResourceKey.resourceCeq1.lookup(getStringField("color"),
                                            "value");
    }
    else if ("work".equals(attr)) {
      result = joinNames(getStringField(attr), ResourceKey.resourceCglb);
    }
    else if ("attr".equals(attr)) {
      // The wear attribute has no display name and yields an empty string, which the stone text
      // treats as "no attribute line".
      if ("wear".equals(getStringField(attr))) {
        result = "";
      }
      else {
        result = ResourceKey.resourceCglb.lookup(getStringField(attr),
                                              "name");
      }
    }
    else if ("bdtp".equals(attr) || "apos".equals(attr)) {
      result = ResourceKey.resourceCeq1.lookup(getStringField(attr),
                                            "name");
    }
    else if ("type".equals(attr)) {
      // Each type resolves its type key in its own table; types other than equp, prop and skil
      // give an empty string.
      if (isType("equp")) {
        result = ResourceKey.resourceCeq1.lookup(getStringField("type"),
                                              "name");
      }
      else if (isType("prop")) {
        result = ResourceKey.resourceCitm.lookup(getStringField("type"),
                                              "name");
      }
      else if (isType("skil")) {
        result = ResourceKey.resourceCskl.lookup(getStringField("type"),
                                              "name");
      }
      else {
        result = "";
      }
    }
    else if ("useob".equals(attr)) {
      if (isType("prop")) {
        result = ResourceKey.resourceCitm.lookup(getStringField("useob"),
                                              "name");
      }
      else if (isType("skil")) {
        result = ResourceKey.resourceCskl.lookup(getStringField("useob"),
                                              "name");
      }
      else {
        result = "";
      }
    }
    else if ("sys".equals(attr) && isType("skil")) {
      String js = getStringField(attr);
      // pslat skills show no system name, and getTag also skips their workc and wepnc lines.
      if ("pslat".equals(js)) {
        result = "";
      }
      else {
        result = ResourceKey.resourceCskl.lookup(js,
                                              "name");
      }
    }
    else if ("bound".equals(attr) && isType("skil")) {
      result = ResourceKey.resourceCskl.lookup(getStringField(attr),
                                            "name");
    }
    else if ("workc".equals(attr)) {
      result = joinNames(getStringField(attr), ResourceKey.resourceCskl);
    }
    else if ("wepnc".equals(attr)) {
      result = joinNames(getStringField(attr), ResourceKey.resourceCeq1);
    }
    else if ("stoat".equals(attr)) {
      String name = ResourceKey.resourceCglb.lookup(getStringField(attr),
                                                 "name");
      result = name;
    }
    else if ("matls".equals(attr)) {
      // Returns the record list of the matls sub-module, which getTag's fmla branch passes to
      // formatMaterials.
      result = ( (RecordTable)getModule("matls")).getRecords();
    }
    else {
      // Unhandled keys and type mismatches, such as sys on a non-skill, go to GameModule.
      result = super.computeValue(attr);
    }
    return result;
  }

  /**
   * True when the byte-sized field is 0. Prop and stone items use this on cntra to pick the bound
   * label, where equipment uses isBound.
   */
  public final boolean isAttrZero(String attr) {
    return 0 == getByteValue(attr);
  }

  /**
   * Signals the keys whose computed values depend on the freshly loaded fields.
   */
  @Override
  public final void onLoaded() {
    notifyChanged("icon");
    notifyChanged("_bg");
    notifyChanged("name");
  }

  /**
   * Full tooltip text with lines separated by <br/>, most of them labelled through
   * getStringAttr(key, "name"). It returns an empty string for done items and for types with no
   * branch here.
   */
  @Override
  public final String getTag() {
    if (done) {
      return "";
    }

    if (isType("equp")) {
      StringBuffer sb = new StringBuffer();
      sb.append(colorSpan(getStringField("name"),
                          (String)computeValue("color"),
                          ResourceKey.resourceCeq1.lookup(getStringField(
          "color"), "color2"))).append("<br/>");
      sb.append(computeValue("type")).append("<br/>");
      Object apos = computeValue("apos");
      sb.append(apos == null ? "" : apos).append("<br/>");
      if (isBound()) {
        sb.append("已绑定").append("<br/>");
      }
      else {
        sb.append("未绑定").append("<br/>");
      }
      // The work line is coloured 04a004 when the item fits every class or its job list contains
      // the current player's job, and ff0000 otherwise. indexOf is a substring test on the
      // comma-joined names.
      String work = (String)computeValue("work");
      if (!"".equals(work)) {
        String comm = (String)SkillScreen.instance.computeValue("job");
        String result = colorSpan(work, "全部职业".equals(work) ||
                                  work.indexOf(comm) != -1 ? "04a004" : "ff0000",
                                  null);
        sb.append(getStringAttr("work", "name")).append(":").append(result).
            append("<br/>");
      }
      // grade must be numeric text, or parseInt throws. An item grade above the player's grade
      // stat is coloured ff0000 (for example 30 against a player grade of 25); an equal or lower
      // grade uses 04a004.
      int u = Integer.parseInt(getStringField("grade"));
      String result = u > SkillScreen.instance.getStat("grade") ?
          colorSpan(getStringField("grade"), "ff0000", null) :
          colorSpan(getStringField("grade"), "04a004", null);
      sb.append(getStringAttr("grade", "name")).append(":").append(result).
          append("<br/>");
      // A wearcur of -1 marks an item without durability, so its line is omitted.
      if (getIntValue("wearcur") != -1) {
        result = new StringBuffer().append(getIntValue("wearcur")).append("/")
            .append(getIntValue("wearmax")).
            toString();
        sb.append(getStringAttr("wearcur", "name")).append(":")
            .append(colorSpan(result, "04a004", null)).append("<br/>");
      }
      // The mstone entry for this equipment type must be numeric, or parseInt throws. Zero or less
      // hides the line; otherwise the count shows as stonm out of mstone, such as 1/3.
      String stone = ResourceKey.resourceCeq1.lookup(getStringField("type"),
                                                  "mstone");
      if (Integer.parseInt(stone) > 0) {
        result = colorSpan(new StringBuffer().append(getByteValue("stonm"))
                           .append("/").append(stone).toString(), "04a004", null
                           );
        sb.append(getStringAttr("stonm", "name")).append(":").append(result).
            append("<br/>");
      }
      // A null lookup for stoat omits the line.
      result = (String)computeValue("stoat");
      if (result != null) {
        String attr = colorSpan(result, "04a004", null);
        sb.append(getStringAttr("stoat", "name")).append(":").append(attr).
            append("<br/>");
      }
      // A zero maatt omits the attack line. Otherwise the min and max print as a range such as
      // 12-18, labelled by miatt's name.
      result = (String)getAttrValue("maatt");
      if (result != null) {
        sb.append(getStringAttr("miatt", "name")).append(":");
        result = colorSpan(new StringBuffer().append(getIntValue("miatt"))
                           .append("-").append(getIntValue("maatt")).toString(),
                           "04a004", null);
        sb.append(result).append("<br/>");
      }
      // The stat header gets the parenthesised suffix only for unbound items, matching
      // buildAttrLine printing two numbers per stat in that case.
      sb.append("属性");
      if (!isBound()) {
        sb.append("/(绑定后属性)");
      }
      sb.append("<br/>");
      // Thirteen stat lines in a fixed order; each one is empty when its value is zero.
      sb.append(buildAttrLine("strth"));
      sb.append(buildAttrLine("agil"));
      sb.append(buildAttrLine("habit"));
      sb.append(buildAttrLine("gest"));
      sb.append(buildAttrLine("luck"));
      sb.append(buildAttrLine("maxhp"));
      sb.append(buildAttrLine("maxmp"));
      sb.append(buildAttrLine("def"));
      sb.append(buildAttrLine("fastn"));
      sb.append(buildAttrLine("power"));
      sb.append(buildAttrLine("rblow"));
      sb.append(buildAttrLine("atpow"));
      sb.append(buildAttrLine("dodge"));
      String attr = buildDescLine();
      sb.append(attr);
      // Effect descriptions are added only when the efcts module has records.
      LinkedNodeList effects = getEffects();
      if (effects.getSize() > 0) {
        attr = describe(effects);
        sb.append(attr);
      }
      return sb.toString();
    }
    // Props show their grade with a unit suffix, the stack size from numax, and a battle-usable
    // line when cnubt is non-zero. Their bound label comes from cntra being zero rather than from
    // the bind flag.
    if (isType("prop")) {
      StringBuffer sb = new StringBuffer()
          .append(getStringField("name")).append("<br/>");
      sb.append(getStringAttr("grade", "name")).append(":")
          .append(getIntValue("grade")).append("级").append("<br/>");
      sb.append(getStringAttr("type", "name")).append(":")
          .append(computeValue("type")).
          append("<br/>");
      if (isAttrZero("cntra")) {
        sb.append("已绑定").append("<br/>");
      }
      else {
        sb.append("未绑定").append("<br/>");
      }
      sb.append("一组数量").append(":").
          append(getIntValue("numax")).append("个").append("<br/>");
      if (!isAttrZero("cnubt")) {
        sb.append("可在战斗中使用").append("<br/>");
      }
      sb.append(buildDescLine());
      LinkedNodeList effects = getEffects();
      if (effects.getSize() > 0) {
        String attr = describe(effects);
        sb.append(attr);
      }
      return sb.toString();
    }
    // Skill text shows the level from lever and the grade only when it is non-zero, then passive
    // (type bdjn) or active. Active skills also list the MP cost when it is non-zero, the bound
    // target and, unless sys is pslat, the class and weapon restrictions.
    if (isType("skil")) {
      StringBuffer sb = new StringBuffer();
      sb.append(getStringField("name")).append(",").append("等级").append(":").
          append(getIntValue("lever")).append("<br/>");
      if (getIntValue("grade") != 0) {
        sb.append(getStringAttr("grade", "name")).append(":")
            .append(getIntValue("grade")).append("<br/>");
      }
      if ("bdjn".equals(getStringField("type"))) {
        sb.append("被动技能").append("<br/>");
      }
      else {
        String attr = "主动技能";
        sb.append(attr).append("<br/>");
        // mpuse is turned into text so a zero cost can be skipped by comparing with "0".
        attr = new StringBuffer().append(getIntValue("mpuse")).append("").toString();
        if (!"0".equals(attr)) {
          sb.append(getStringAttr("mpuse", "name")).append(":").append(attr).
              append("<br/>");
        }
        sb.append(getStringAttr("bound", "name")).append(":")
            .append(computeValue("bound")).
            append("<br/>");
        if (!"pslat".equals(getStringField("sys"))) {
          attr = (String)computeValue("workc");
          if (!"".equals(attr)) {
            sb.append(getStringAttr("workc", "name")).append(":").append(attr).
                append("<br/>");
          }
          attr = (String)computeValue("wepnc");
          if (!"".equals(attr)) {
            sb.append(getStringAttr("wepnc", "name")).append(":").
                append(attr).append("<br/>");
          }
        }
      }
      String attr = buildDescLine();
      sb.append(attr);
      LinkedNodeList effects = getEffects();
      if (effects.getSize() > 0) {
        attr = describe(effects);
        sb.append(attr);
      }
      return sb.toString();
    }
    // Stones show the coloured name, the bound label from cntra and the grade. When attr resolves
    // to a non-empty name they also show the attrv bonus; they have no effects list.
    if (isType("stone")) {
      StringBuffer sb = new StringBuffer();
      sb.append(colorSpan(getStringField("name"),
                          (String)computeValue("color"),
                          ResourceKey.resourceCeq1.lookup(getStringField(
          "color"), "color2"))).
          append("<br/>");
      if (isAttrZero("cntra")) {
        sb.append("已绑定").append("<br/>");
      }
      else {
        sb.append("未绑定").append("<br/>");
      }
      sb.append(getStringAttr("grade", "name")).append(":").
          append(getIntValue("grade")).append("<br/>");
      String attr = (String)computeValue("attr");
      if (!"".equals(attr)) {
        sb.append("提升").append(attr).append(":").append(getShortValue(
            "attrv")).append("<br/>");
      }
      attr = buildDescLine();
      sb.append(attr);
      return sb.toString();
    }
    if (isType("lvsk")) {
      return buildSummary();
    }
    // Formulas list rlev, llev and mnum, then the description and, when there are any, each
    // material with its quantity.
    if (isType("fmla")) {
      StringBuffer sb = new StringBuffer();
      sb.append(getStringField("name")).append("<br/>")
          .append(getStringAttr("rlev", "name")).append(":")
          .append(getIntValue("rlev")).append("<br/>")
          .append(getStringAttr("llev", "name")).append(":")
          .append(getIntValue("llev")).append("<br/>")
          .append(getStringAttr("mnum", "name")).append(":")
          .append(getIntValue("mnum")).append("<br/>");

      String attr = buildDescLine();
      sb.append(attr);
      LinkedNodeList mats = (LinkedNodeList)computeValue("matls");
      if (mats.getSize() > 0) {
        attr = formatMaterials(mats);
        sb.append(attr);
      }
      return sb.toString();
    }

    return "";
  }

  /**
   * Shorter companion to getTag with the same done check and type dispatch. Equipment delegates to
   * buildSkillLines and props drop the stack and battle lines. Skills add the usecd cooldown when
   * it is non-zero in place of the restrictions, stones omit the bound label, and formulas omit
   * the description and materials.
   */
  @Override
  public final String getExtra() {
    if (done) {
      return "";
    }
    if (isType("equp")) {
      return buildSkillLines();
    }
    if (isType("prop")) {
      StringBuffer sb = new StringBuffer()
          .append(getStringField("name")).append("<br/>");
      sb.append(getStringAttr("grade", "name")).append(":")
          .append(getIntValue("grade")).append("级").append("<br/>");
      String attr = buildDescLine();
      // Unlike getTag, an extra line break follows the description even when the description is
      // empty.
      sb.append(attr).append("<br/>");
      return sb.toString();
    }
    if (isType("skil")) {
      StringBuffer sb = new StringBuffer();
      if ("bdjn".equals(getStringField("type"))) {
        sb.append("被动技能").append("<br/>");
      }
      else {
        String attr = "主动技能";
        sb.append(attr).append("<br/>");
        attr = new StringBuffer().append(getIntValue("mpuse")).append("").toString();
        if (!"0".equals(attr)) {
          sb.append(getStringAttr("mpuse", "name")).append(":").append(attr).
              append("<br/>");
        }
        sb.append(getStringAttr("bound", "name")).append(":")
            .append(computeValue("bound")).
            append("<br/>");
        int timer = getIntValue("usecd");
        if (timer != 0) {
          sb.append("冷却时间:").append(timer).append("<br/>");
        }
      }
      return sb.toString();
    }
    if (isType("stone")) {
      StringBuffer sb = new StringBuffer();
      sb.append(colorSpan(getStringField("name"),
                          (String)computeValue("color"),
                          ResourceKey.resourceCeq1.lookup(getStringField(
          "color"), "color2"))).
          append("<br/>");
      sb.append(getStringAttr("grade", "name")).append(":").
          append(getIntValue("grade")).append("<br/>");
      String attr = (String)computeValue("attr");
      if (!"".equals(attr)) {
        sb.append("提升").append(attr).append(":").append(getShortValue(
            "attrv")).append("<br/>");
      }
      return sb.toString();
    }
    if (isType("lvsk")) {
      return buildSummary();
    }
    if (isType("fmla")) {
      StringBuffer sb = new StringBuffer();
      sb.append(getStringField("name")).append("<br/>")
          .append(getStringAttr("rlev", "name")).append(":")
          .append(getIntValue("rlev")).append("<br/>")
          .append(getStringAttr("llev", "name")).append(":")
          .append(getIntValue("llev")).append("<br/>")
          .append(getStringAttr("mnum", "name")).append(":")
          .append(getIntValue("mnum")).append("<br/>");
      return sb.toString();
    }
    return "";
  }

  /**
   * Returns the records of the efcts sub-module; the cast requires that module to be a
   * RecordTable.
   */
  public final LinkedNodeList getEffects() {
    return ( (RecordTable)getModule("efcts")).getRecords();
  }

  /**
   * Only a bind byte of exactly 1 counts as bound.
   */
  public final boolean isBound() {
    return 1 == getByteValue("bind");
  }

  /**
   * Equipment header for getExtra: the coloured name, then the grade and job list in 0054ff.
   * Unlike getTag, it makes no comparison with the player's grade or job.
   */
  public final String buildSkillLines() {
    StringBuffer sb = new StringBuffer();
    sb.append(colorSpan(getStringField("name"),
                        (String)computeValue("color"),
                        ResourceKey.resourceCeq1.lookup(getStringField("color"),
        "color2"))).
        append("<br/>");
    String result = colorSpan(getStringField("grade"), "0054ff", null);
    sb.append(getStringAttr("grade", "name")).append(":").append(result).
        append("<br/>");
    String work = (String)computeValue("work");
    if (!"".equals(work)) {
      result = colorSpan(work, "0054ff", null);
      sb.append(getStringAttr("work", "name")).append(":").append(result).
          append("<br/>");
    }
    return sb.toString();
  }
}
