/*
 * Reads a compact binary UI description through a DataInputStream. readDocument fills a
 * KeyedValueTable with tag names, attribute keys and one type table per tag. parse walks the tag
 * stream and reports each open, close, block and data record to a ParserHandler. Every record
 * starts with a short whose top four bits give its kind: 0x1000 opens a tag, 0x3000 opens a block,
 * and their negations close them. Small ids 1, 2 and 3 mark a nested data stream, raw bytes, and
 * the end.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MarkupReader {
	/**
	 * Tag ids are TAG_HEAD plus the tag's index, so index 5 is written as 0x1005.
	 */
	private static final short TAG_HEAD = 4096;

	private static final short TAG_BLOCK = 12288;

	/**
	 * In readDocument, attribute references are ATTR_MASK plus a key index, so 0x2003 fills slot
	 * 3.
	 */
	private static final short ATTR_MASK = 8192;

	public static final String[] attributeNames = new String[] { "id", "class",
			"package", "style", "src", "image", "transform", "framewidth",
			"frameheight", "framesequence", "frameduration", "selected",
			"value", "increment", "selection", "text", "editonallkeys",
			"tooltip", "styled", "constraints", "maxsize", "focusable",
			"focused", "title", "group", "label", "icon", "visible",
			"enabled", "shortcuts", "pressedshortcuts", "repeatedshortcuts",
			"releasedshortcuts", "horizontal", "autoscroll", "showscrollbar",
			"showindicators", "renderer", "items", "dataprovider",
			"focusloop", "cleanupwhenremoved", "barsontop", "backwardtabkey",
			"forwardtabkey", "selectedradiobutton", "currenttabitem",
			"focusedwidget", "focusslideonly", "onfocus", "onlostfocus",
			"onaction", "onchange", "onselect", "onunselect", "pointisonaction",
			"textsrc", "amtsequence", "amttime", "amtmodel", "min_num",
			"item_bgcolor", "isback", "usemarkers", "nummax", "needcache",
			"onworld", "visible_onbox", "action_onbox", "cachebefore", "amodel" };

	private static final String[] valueNames = new String[] { "", "#inc",
			"${", "@{", "p{" };

	/**
	 * 已定义的符号
	 */
	public static final String[] tagNames = new String[] { "widget", "break",
			"button", "hyperlink", "checkbox", "container", "desktop",
			"dndcontainer", "list", "listitem", "menuitem", "picture",
			"radiobutton", "radiogroup", "text", "textarea", "textfield",
			"pattern", "tabitem", "tabitembutton", "tabfolder",
			"tabfolderdefaulttabitem", "tabfolderbuttonscontainer",
			"tabfoldercontainer", "gauge", "gaugebar", "scrollbar",
			"scrollbarbar", "menu", "menupopup", "screen", "screentopbar",
			"screenbottombar", "screenfirstmenu", "screensecondmenu",
			"screenthirdmenu", "scrollpane", "scrollpanecontainer",
			"scrollpanescrollbar", "scrollpanefirstindicator",
			"scrollpanelastindicator", "popupbox", "popupboxcontainer",
			"popupboxbuttonscontainer", "popupboxbottombar",
			"popupboxfirstmenuitem", "popupboxsecondmenuitem", "choice",
			"choicecontainer", "choicescreen", "choiceradiogroup", "animation",
			"world", };

	/**
	 * 从输入流读取整个界面描述的所有属性项目
	 * 
	 * @param items
	 *            保存界面描述的表
	 * @param stream
	 *            含界面描述的输入流
	 * @throws IOException
	 *             输入输出异常
	 */
	public static void readDocument(KeyedValueTable items, InputStream stream)
			throws IOException {
		DataInputStream dataStream = new DataInputStream(stream);

		/*
		 * 名称清单
		 */
		short cacheSize = dataStream.readByte();
		// The header holds a signed byte count followed by that many UTF names, then the same
		// layout for keys. A count above 127 reads as negative and the array allocation throws.
		String[] nameCache = new String[cacheSize];

		for (int i = 0; i < cacheSize; i++) {
			nameCache[i] = dataStream.readUTF();
			if (nameCache[i].equals("type")) {
				nameCache[i] = "type";
			}
		}

		items.setNames(nameCache);

		/*
		 * 属性描述清单
		 */
		cacheSize = dataStream.readByte();
		String[] valueCache = new String[cacheSize];

		for (int i = 0; i < cacheSize; i++) {
			valueCache[i] = dataStream.readUTF();
		}

		items.setKeys(valueCache);

		short id;
		String name;

		while (true) {
			// A fresh array per record, sized to the key count, so each tag's type table is
			// separate; keys the record does not list stay null.
			valueCache = new String[valueCache.length];

			id = dataStream.readShort();

			// For example, id 0x1002 takes nameCache[2], then reads a count byte followed by pairs
			// of a short key reference and a UTF type name.
			if (maskEquals(id, TAG_HEAD)) {
				name = nameCache[id - TAG_HEAD];

				cacheSize = dataStream.readByte();

				for (int i = 0; i < cacheSize; i++) {
					// 0x2004 gives slot 4; an index outside the key list throws
					// ArrayIndexOutOfBoundsException.
					int index = dataStream.readShort() - ATTR_MASK;

					String type = dataStream.readUTF();
					
					if ("string".equals(type))
					{
						type = "string";						
					}
					else if ("int".equals(type))
					{
						type = "int";
					}
					else if ("short".equals(type))
					{
						type = "short";
					}
					else if ("byte".equals(type))
					{
						type = "byte";
					}
					valueCache[index] = type;
				}

				items.putValues(name, id - TAG_HEAD, valueCache);

			} else if (!maskEquals((short) -id, TAG_HEAD)) {
				// Other shorts, such as close tags or blocks, are consumed with no payload. Ids 1
				// and 2 carry a short length followed by that many bytes, which are skipped here.
				// The loop ends only at id 3; a stream that ends earlier throws EOFException.
				if (id == 1 || id == 2) {
					dataStream.readFully(new byte[dataStream.readShort()]);
				} else if (id == 3) {
					/*
					 * 首标签结束
					 */
					break;
				}
			}
		}
	}

	/**
	 * 读取界面文档
	 * 
	 * @param inputStream
	 *            输入流
	 * @param reader
	 *            文档语句回应
	 * @throws IOException
	 *             输入输出异常
	 */
	public static void parse(InputStream inputStream, ParserHandler reader)
			throws IOException {
		// A null handler is rejected before any bytes are read.
		if (reader == null) {
			throw new IllegalArgumentException("No handler");
		}

		DataInputStream stream = new DataInputStream(inputStream);

		while (true) {
			short id = stream.readShort();

			if (maskEquals(id, TAG_HEAD)) {
				// Pairs are filled from the last slot backwards, so the first pair written lands
				// at index count-1. A zero or negative count passes null to the handler, not an
				// empty array.
				int attrCount = stream.readByte();

				String[][] attrPair = null;

				if (attrCount > 0) {
					attrPair = new String[attrCount][2];
				}

				for (int i = attrCount; --i >= 0;) {
					short item = stream.readShort();

					// The key is the low 12 bits as a decimal string: 0x2005 becomes "5".
					attrPair[i][0] = (item & 0xfff) + "";
					attrPair[i][1] = stream.readUTF();
				}

				reader.onOpenTagWithAttrs((short) (id - TAG_HEAD), attrPair);

			} else if (maskEquals((short) -id, TAG_HEAD)) {
				reader.onCloseTag();

			} else if (maskEquals(id, TAG_BLOCK)) {
				reader.onOpenTag((short) (id - TAG_BLOCK));

			} else if (maskEquals((short) -id, TAG_BLOCK)) {
				reader.onCloseBlock();

			} else if (id == 1) {
				// The length is a signed short, so a payload holds at most 32767 bytes. A short
				// stream makes readFully throw EOFException.
				int size = stream.readShort();
				byte[] attributeName = new byte[size];

				stream.readFully(attributeName);

				// The payload gets its own stream, so the handler can read only this record's
				// bytes.
				reader.onDataStream(new DataInputStream(new ByteArrayInputStream(
						attributeName)));

			} else if (id == 2) {
				int size = stream.readShort();
				byte[] attributeName = new byte[size];

				stream.readFully(attributeName);

				reader.onDataBytes(attributeName);

			} else if (id == 3) {
				// onEnd is called only after id 3; if the input runs out first, the EOFException
				// propagates and onEnd is skipped.
				break;
			}
		}

		reader.onEnd();
	}

	/**
	 * Compares only the top four bits. 0x1005 masks to 0x1000. A close tag -0x1005 widens to
	 * 0xFFFFEFFB and masks to 0xE000, so only its negation matches.
	 */
	private static boolean maskEquals(short first, short second) {
		return (0xf000 & first) == second;
	}
}
