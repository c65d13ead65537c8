/*
 * Map character for a gather point whose name, id, stats and sprite all come from one GameModule.
 * Interaction through transform opens a dialog built from the module's fields plus a list of item
 * names and rates that callers add.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

public final class GatherMenu extends GameCharacter {
  /**
   * Pairs of item name and rate as strings; null after the no-argument constructor, and addItem
   * and clearItems then do nothing.
   */
  private Vector items;
  private GameModule module;

  public GatherMenu()
  {
  }

  public GatherMenu(GameModule gatherPointData)
  {
    this.module = gatherPointData;
    this.items = new Vector();

    // The sprite resource is named by the module's "amt" field, and the walker gets a new sprite
    // built from it.
    AnimatedSprite legacySprite = (AnimatedSprite)MainMIDlet.getResource(false, getEquipValue("amt"));
    this.character = new Walker(this.module.getName(), new AnimatedSprite(legacySprite, false));

    this.character.setListener(this);
    this.character.setWalkAction(-1);
    // The name colour depends on which of two skill names the "skil" field holds; any other value
    // keeps the walker's default.
    if ("采药".equals(getEquipValue("skil")))
      this.character.setNameAndOffsets(this.module.getName(), 16751103, 0);
    else if ("采矿".equals(getEquipValue("skil"))) {
      this.character.setNameAndOffsets(this.module.getName(), 16763904, 0);
    }
  }

  public final void addItem(String name, int rate)
  {
    String[] items = new String[] { name, String.valueOf(rate) };

    if (this.items != null)
      this.items.addElement(items);
  }

  public final void clearItems() {
    if (this.items != null)
      this.items.removeAllElements();
  }

  private String buildDescription()
  {
    StringBuffer sb = new StringBuffer();
    // Each line ends with "<br/>"; the "oput" and "mstr" labels come from the definition's name
    // attribute and their values from the stored fields.
    sb.append(this.module.getName()).append("<br/>").append(this.module.getStringAttr("oput", "name")).append(":").append(this.module.getStringField("oput")).append("<br/>").append(this.module.getStringAttr("mstr", "name")).append(":").append(this.module.getIntValue("mstr")).append("<br/>");
    if (this.items.size() > 0)
    {
      sb.append("得到物品:").append("<br/>");
    }
    for (int i = 0; i < this.items.size(); i++)
    {
      String[] itemInfo = (String[])this.items.elementAt(i);
      sb.append(itemInfo[0]).append(":").append(itemInfo[1]).append("<br/>");
    }
    sb.append(this.module.getStringField("desc"));
    return sb.toString();
  }

  @Override
  public final int getRoleId()
  {
    return this.module.getId();
  }

  @Override
  public final String getName()
  {
    return this.module.getName();
  }

  @Override
  public final String getEquipValue(String field)
  {
    return this.module.getStringField(field);
  }

  /**
   * A gather point has no PlayerData; its values come from its module.
   */
  @Override
  protected final Object computeValue(String path)
  {
    return this.module.getValue(path);
  }

  @Override
  public final int getStat(String field)
  {
    return this.module.getIntValue(field);
  }

  @Override
  public final Object transform(int type, Object data)
  {
    // Records this point in MenuController.gatherPoint before the dialog opens; the result is
    // always null.
    MenuController.gatherPoint = this;
    showCollectMenu();
    return null;
  }

  public final void showCloseMenu()
  {
    MainMIDlet.showMessageDialog(buildDescription(), new String[] { "返回" }, new String[] { "close" });
  }

  public final void showCollectMenu()
  {
    // The dialog's commands are "colt" and "close", in the same order as the button labels.
    MainMIDlet.showMessageDialog(buildDescription(), new String[] { "采集", "返回" }, new String[] { "colt", "close" });
  }
}
