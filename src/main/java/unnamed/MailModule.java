/*
 * Mail record whose computeValue derives display values from stored fields: read and attachment
 * icons, the attached items, a shortened send time and the sender; other attributes fall back to
 * GameModule.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class MailModule extends GameModule
{
  public MailModule(InputStream input, KeyedValueTable def)
    throws IOException
  {
    super(input, def);
  }

  @Override
  public final Object computeValue(String attribute)
  {
    if ("read".equals(attribute))
      return MainMIDlet.getResource(false, isEmpty("read") ? "ui_mured.cpng" : "ui_mread.cpng").getImageObject();
    if ("ibag".equals(attribute))
      return isEmpty("ibag") ? null : MainMIDlet.getResource(false, "ui_pagi.cpng").getImageObject();
    if ("pack".equals(attribute))
      return ((RecordTable)getObject(attribute)).getRecords();
    if ("mpg".equals(attribute))
    {
      // Always five slots; missing ones are filled with empty items
      LinkedNodeList srcItems = (LinkedNodeList)computeValue("pack");
      LinkedNodeList dstItems = new LinkedNodeList();
      for (int i = 0; i < 5; i++)
        if (i < srcItems.getSize())
        {
          // Each attached slot is copied into a new ItemSlot, so the returned list holds none of
          // the pack's own slot objects.
          ItemSlot dstSlot = new ItemSlot();
          dstSlot.copyFrom((ItemSlot)srcItems.nodeAt(i));
          dstItems.append(dstSlot);
        }
        else
          dstItems.append(new ItemSlot());
      return dstItems.iterator(null);
    }
    Object result;
    if ("stime".equals(attribute))
    {
      String packedTime = getStringField("time");
      // Keeps the first eight characters of the time string; a shorter string throws.
      result = packedTime.substring(0, 8);
    }
    else if ("send".equals(attribute))
    {
      result = getStringField("send");
    }
    else
    {
      result = super.computeValue(attribute);
    }
    return result;
  }

  public final boolean isEmpty(String mailField)
  {
    // Any nonzero byte, negative ones included, counts as set.
    return getByteValue(mailField) == 0;
  }

  @Override
  public final void onChange(String attribute)
  {
    notifyChanged(attribute);
  }
}
