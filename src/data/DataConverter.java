import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the game's binary data files from their readable sources (run by the build at generate-resources:
 * {@code java src/data/DataConverter.java src/data <out>}). A source {@code dir/name.ext.src} becomes
 * {@code out/dir/name.ext}; sources that are plain {@code name.gcss} keep their name.
 * <ul>
 * <li>{@code .bxml.xml}: markup; element and attribute names are the reader's tag and attribute names, text and
 * values may hold {@code ${key}} and {@code @{key}}; an element {@code a.NAME} is an attribute block (its child
 * element is a nested document, e.g. a list's renderer); a text {@code #inc FILE,${NAME}} loads FILE's markup into
 * its widget (a root of the widget's kind is the widget itself), bound to the value NAME.</li>
 * <li>{@code .gcss}: the style sheet text.</li>
 * <li>{@code .bprp.txt}: lines {@code name|name2=value} (string) or {@code name:int=value}; '|' in a value makes
 * an array.</li>
 * <li>{@code .cxml.txt}: lines {@code row: column=value; column=value}.</li>
 * <li>{@code .png.txt} / {@code .cpng.txt}: {@code WIDTHxHEIGHT #RRGGBB [WORD]}, a placeholder of one solid colour,
 * with the word written on it for a button's or menu entry's image.</li>
 * <li>{@code .pack.txt}: one source path (relative to the source root) a line; the entries in that order.</li>
 * <li>{@code .scns.txt}: a map scene (no tile art): lines {@code point TYPE COLUMN ROW ARG1 ARG2 ARG3 [LABEL]}
 * (portals "cj", script points "jb"), then the walk grid, one row a line: {@code .} free, {@code x} wall, or a
 * hex digit of the four quadrant bits.</li>
 * <li>{@code .anmt.txt}: a sprite of one empty frame per action: {@code box LEFT TOP RIGHT BOTTOM} (the hit box
 * a tap tests) and {@code actions N}; with {@code image NAME.cpng} the frame shows that image at the anchor.</li>
 * </ul>
 */
public final class DataConverter {
	/**
	 * A tag's code is 0x1000 plus its position in this list, so new tags go only at the end;
	 * reordering changes the code of every tag in every generated file.
	 */
	private static final String[] TAGS = { "widget", "break", "button", "hyperlink", "checkbox", "container",
			"desktop", "dndcontainer", "list", "listitem", "menuitem", "picture", "radiobutton", "radiogroup",
			"text", "textarea", "textfield", "pattern", "tabitem", "tabitembutton", "tabfolder",
			"tabfolderdefaulttabitem", "tabfolderbuttonscontainer", "tabfoldercontainer", "gauge", "gaugebar",
			"scrollbar", "scrollbarbar", "menu", "menupopup", "screen", "screentopbar", "screenbottombar",
			"screenfirstmenu", "screensecondmenu", "screenthirdmenu", "scrollpane", "scrollpanecontainer",
			"scrollpanescrollbar", "scrollpanefirstindicator", "scrollpanelastindicator", "popupbox",
			"popupboxcontainer", "popupboxbuttonscontainer", "popupboxbottombar", "popupboxfirstmenuitem",
			"popupboxsecondmenuitem", "choice", "choicecontainer", "choicescreen", "choiceradiogroup",
			"animation", "world" };

	/**
	 * An attribute's code is 0x2000 (plain value) or 0x3000 (data record) plus its position here,
	 * so new names go only at the end.
	 */
	private static final String[] ATTRS = { "id", "class", "package", "style", "src", "image", "transform",
			"framewidth", "frameheight", "framesequence", "frameduration", "selected", "value", "increment",
			"selection", "text", "editonallkeys", "tooltip", "styled", "constraints", "maxsize", "focusable",
			"focused", "title", "group", "label", "icon", "visible", "enabled", "shortcuts", "pressedshortcuts",
			"repeatedshortcuts", "releasedshortcuts", "horizontal", "autoscroll", "showscrollbar",
			"showindicators", "renderer", "items", "dataprovider", "focusloop", "cleanupwhenremoved",
			"barsontop", "backwardtabkey", "forwardtabkey", "selectedradiobutton", "currenttabitem",
			"focusedwidget", "focusslideonly", "onfocus", "onlostfocus", "onaction", "onchange", "onselect",
			"onunselect", "pointisonaction", "textsrc", "amtsequence", "amttime", "amtmodel", "min_num",
			"item_bgcolor", "isback", "usemarkers", "nummax", "needcache", "onworld", "visible_onbox",
			"action_onbox", "cachebefore", "amodel" };

	/**
	 * Group 1 is the sign ('$' load-time, '@' bound) and group 2 is the key; "${}" matches with an
	 * empty key.
	 */
	private static final Pattern PART = Pattern.compile("([$@])\\{([^}]*)\\}");

	/**
	 * Set once in main; pack entries are resolved against it, not against the pack file's own
	 * folder.
	 */
	private static File root;

	public static void main(String[] args) throws Exception {
		root = new File(args[0]);
		File out = new File(args[1]);
		List<File> sources = new ArrayList<>();
		collect(root, sources);
		for (File source : sources) {
			String relative = root.toPath().relativize(source.toPath()).toString();
			// Only sources ending in .xml or .txt are converted, with that suffix dropped
			// (ui/main.bxml.xml becomes out/ui/main.bxml); a bare .gcss keeps its name; every
			// other file is skipped.
			String target = relative.replaceFirst("\\.(xml|txt)$", "");
			if (target.equals(relative) && !relative.endsWith(".gcss")) {
				continue;
			}
			File file = new File(out, target);
			// Creates the nested output folders that mirror the source tree.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), convert(source));
		}
	}

	private static void collect(File dir, List<File> sources) {
		File[] files = dir.listFiles();
		// listFiles gives no fixed order, so sorting keeps the conversion order the same on every
		// build.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, sources);
			} else if (!file.getName().endsWith(".java")) {
				sources.add(file);
			}
		}
	}

	static byte[] convert(File source) throws Exception {
		// The type is read from the name with .xml or .txt removed, so "logo.png.txt" is handled
		// as ".png".
		String name = source.getName().replaceFirst("\\.(xml|txt)$", "");
		String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
		if (name.endsWith(".bxml")) {
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source)
					.getDocumentElement();
			return container(0x42584D4C, 0x42454E44, name, markup(element));
		} else if (name.endsWith(".gcss")) {
			return container(0x47435353, 0x42454E44, name, text.getBytes(StandardCharsets.UTF_8));
		} else if (name.endsWith(".bprp")) {
			return container(0x53505250, 0x53454E44, name, properties(text));
		} else if (name.endsWith(".cxml")) {
			return container(0x43584D4C, 0x43454E44, name, table(text));
		} else if (name.endsWith(".png")) {
			// A plain .png is a complete PNG file with no container frame; .cpng wraps the packed
			// form in one.
			return png(text, false);
		} else if (name.endsWith(".cpng")) {
			return container(0x43504E47, 0x43454E44, name, png(text, true));
		} else if (name.endsWith(".pack")) {
			return container(0x5041434B, 0x50454E44, name, pack(text));
		} else if (name.endsWith(".scns")) {
			return container(0x53434E45, 0x53454E44, name, scene(text));
		} else if (name.endsWith(".anmt")) {
			// flags 2: bit 0 clear, so the (no) images are named, not embedded
			return container(0x414E4D54, 0x41454E44, name, animation(source.getParentFile(), name, text), 2);
		}
		// An unrecognised type stops the build instead of leaving the output out.
		throw new IOException("No converter for " + source);
	}

	/** The frame around every model file: magic, total length, name, version and flags, body, end marker. */
	private static byte[] container(int magic, int end, String name, byte[] body) throws IOException {
		return container(magic, end, name, body, 1);
	}

	/**
	 * Length field: 4 magic + 4 length + 2 + name bytes (writeUTF) + 3 (version, flags, zero) +
	 * body + 4 end marker. "a.gcss" (6 bytes) with a 10-byte body gives 8 + 8 + 3 + 10 + 4 = 33.
	 */
	private static byte[] container(int magic, int end, String name, byte[] body, int flags) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int nameLength = name.getBytes(StandardCharsets.UTF_8).length;
		out.writeInt(magic);
		out.writeInt(4 + 4 + 2 + nameLength + 3 + body.length + 4);
		out.writeUTF(name);
		// Version 1; the three bytes written here are the 3 counted in the length.
		out.writeByte(1);
		// cache mode 1: kept in memory once read
		out.writeByte(flags);
		out.writeByte(0);
		out.write(body);
		out.writeInt(end);
		return bytes.toByteArray();
	}

	private static byte[] markup(Element element) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeElement(element, out);
		// 3 closes the whole document after the root element.
		out.writeShort(3);
		return bytes.toByteArray();
	}

	/**
	 * Layout: 0x1000+tag, plain attributes, bound attributes as records between 0x3000+attr and
	 * its negation, children in document order, then the negated tag.
	 */
	private static void writeElement(Element element, DataOutputStream out) throws IOException {
		int tag = index(TAGS, element.getTagName());
		List<String[]> plain = new ArrayList<>();
		List<String[]> bound = new ArrayList<>();
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			String[] pair = { attribute.getNodeName(), attribute.getNodeValue() };
			(PART.matcher(pair[1]).find() ? bound : plain).add(pair);
		}
		out.writeShort(0x1000 + tag);
		// The count is one byte, so an element has at most 255 plain attributes.
		out.writeByte(plain.size());
		for (String[] pair : plain) {
			out.writeShort(0x2000 + index(ATTRS, pair[0]));
			out.writeUTF(pair[1]);
		}
		for (String[] pair : bound) {
			int attr = index(ATTRS, pair[0]);
			out.writeShort(0x3000 + attr);
			data(pair[1], out);
			out.writeShort(-(0x3000 + attr));
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Inside an "a.NAME" block, a child element is written as its own markup document
			// (type 2, 16-bit length, bytes); otherwise the block's text is written as a data
			// record.
			if (child instanceof Element && ((Element) child).getTagName().startsWith("a.")) {
				Element block = (Element) child;
				int attr = index(ATTRS, block.getTagName().substring(2));
				out.writeShort(0x3000 + attr);
				Element nested = firstElement(block);
				if (nested != null) {
					byte[] body = markup(nested);
					out.writeShort(2);
					out.writeShort(body.length);
					out.write(body);
				} else {
					data(block.getTextContent().trim(), out);
				}
				out.writeShort(-(0x3000 + attr));
			} else if (child instanceof Element) {
				writeElement((Element) child, out);
			} else if (child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().trim().isEmpty()) {
				data(child.getNodeValue().trim(), out);
			}
		}
		if ("textfield".equals(element.getTagName()) && element.getTextContent().trim().isEmpty()) {
			data("", out); // an empty field's text is "" (what the actions' checks read), not none
		}
		out.writeShort(-(0x1000 + tag));
	}

	/**
	 * Skips text and comment nodes; returns null when the block holds no element.
	 */
	private static Element firstElement(Element parent) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return (Element) child;
			}
		}
		return null;
	}

	/** A data record: parts of literal text (0), load-time values ${key} (2) and bound values @{key} (3). */
	private static void data(String value, DataOutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream record = new DataOutputStream(bytes);
		if (value.startsWith("#inc ")) {
			// "#inc FILE,${NAME}": FILE's markup loaded into this widget, bound to the value NAME (a DataNode)
			record.writeShort(1);
			record.writeByte(1);
			record.writeUTF(value.substring(5));
			// With the value cleared, "first" stays true, so an empty literal part still follows
			// the include part.
			value = "";
		}
		Matcher matcher = PART.matcher(value);
		int start = 0;
		boolean first = true;
		while (matcher.find()) {
			if (matcher.start() > start) {
				part(record, 0, value.substring(start, matcher.start()));
				first = false;
			}
			part(record, matcher.group(1).equals("$") ? 2 : 3, matcher.group(2));
			first = false;
			start = matcher.end();
		}
		// "first" is still true only when nothing was written, so an empty value gives one empty
		// literal part. "a${x}b" gives literal "a", load-time "x", literal "b"; "@{k}" gives a
		// single bound part.
		if (start < value.length() || first) {
			part(record, 0, value.substring(start));
		}
		// A record is type 1, then its byte length in a short, then its parts.
		out.writeShort(1);
		out.writeShort(bytes.size());
		out.write(bytes.toByteArray());
	}

	private static void part(DataOutputStream record, int type, String text) throws IOException {
		record.writeShort(type);
		record.writeUTF(text);
	}

	private static byte[] properties(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		List<String> lines = lines(text);
		out.writeInt(lines.size());
		for (String line : lines) {
			// A line with no '=' makes substring throw, which stops the build.
			int equals = line.indexOf('=');
			String names = line.substring(0, equals).trim();
			boolean number = names.endsWith(":int");
			// The name is written as given, '|' included; only the ":int" suffix is stripped and
			// turned into the type byte.
			out.writeUTF(number ? names.substring(0, names.length() - 4) : names);
			out.writeByte(number ? 1 : 0);
			out.writeUTF(line.substring(equals + 1).trim());
		}
		return bytes.toByteArray();
	}

	private static byte[] table(String text) throws IOException {
		// Rows keep their order of first appearance; a repeated row name replaces the earlier
		// row's cells but keeps its place.
		Map<String, Map<String, String>> rows = new LinkedHashMap<>();
		// Columns are numbered in order of first appearance across all rows.
		List<String> columns = new ArrayList<>();
		for (String line : lines(text)) {
			int colon = line.indexOf(':');
			Map<String, String> row = new LinkedHashMap<>();
			for (String cell : line.substring(colon + 1).split(";")) {
				if (cell.trim().isEmpty()) {
					continue;
				}
				int equals = cell.indexOf('=');
				String column = cell.substring(0, equals).trim();
				if (!columns.contains(column)) {
					columns.add(column);
				}
				row.put(column, cell.substring(equals + 1).trim());
			}
			rows.put(line.substring(0, colon).trim(), row);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Row and column counts are single bytes, so a table has at most 255 of each.
		out.writeByte(rows.size());
		for (String row : rows.keySet()) {
			out.writeUTF(row);
		}
		out.writeByte(columns.size());
		for (String column : columns) {
			out.writeUTF(column);
		}
		int index = 0;
		for (Map<String, String> row : rows.values()) {
			// Each row sits between 0x1000+row and its negation; it holds only the cells that row
			// names, as 0x2000+column.
			out.writeShort(0x1000 + index);
			out.writeByte(row.size());
			for (Map.Entry<String, String> cell : row.entrySet()) {
				out.writeShort(0x2000 + columns.indexOf(cell.getKey()));
				out.writeUTF(cell.getValue());
			}
			out.writeShort(-(0x1000 + index++));
		}
		out.writeShort(3);
		return bytes.toByteArray();
	}

	/** The width and height of a placeholder image's source ("WIDTHxHEIGHT #RRGGBB"). */
	private static int[] size(String text) {
		// Only the first token is read: "12x8 #ff0000 OK" gives {12, 8}.
		String[] size = text.trim().split("\\s+")[0].split("x");
		return new int[] { Integer.parseInt(size[0]), Integer.parseInt(size[1]) };
	}

	/**
	 * A solid placeholder image, with its word written across it where the source gives one (a button's or menu
	 * entry's image); the packed form keeps the header data and the pixel data only.
	 */
	private static byte[] png(String text, boolean packed) throws IOException {
		// A limit of 3 keeps a word that contains spaces in one piece.
		String[] spec = text.trim().split("\\s+", 3);
		int[] size = size(text);
		int width = size[0];
		int height = size[1];
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		Color colour = new Color(Integer.parseInt(spec[1].substring(1), 16));
		graphics.setColor(colour);
		graphics.fillRect(0, 0, width, height);
		if (spec.length > 2) {
			// dark text on a light colour, light text on a dark one
			boolean light = colour.getRed() * 3 + colour.getGreen() * 6 + colour.getBlue() > 1280;
			graphics.setColor(light ? Color.BLACK : Color.WHITE);
			// "|" before the word: a glyph strip (BitmapLabel), one character centred in each equal cell
			boolean cells = spec[2].startsWith("|");
			String word = cells ? spec[2].substring(1) : spec[2];
			// A 100-pixel strip "|0123456789" gets 10-pixel cells; any leftover pixels stay blank
			// at the right. A bare "|" has no characters and divides by zero.
			int cell = cells ? width / word.length() : width;
			// the largest size up to three fifths of the height (a strip's: all of it) that fits the width
			int points = (cells ? height : height * 3 / 5) + 1;
			FontMetrics metrics;
			do {
				graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, --points));
				metrics = graphics.getFontMetrics();
			} while (metrics.stringWidth(cells ? "0" : word) > cell - (cells ? 0 : 4) && points > 6);
			for (int i = 0; i < (cells ? word.length() : 1); i++) {
				String shown = cells ? word.substring(i, i + 1) : word;
				// Centres each string across its cell and centres the line box vertically, with
				// the baseline one ascent below the box top.
				graphics.drawString(shown, i * cell + (cell - metrics.stringWidth(shown)) / 2,
						(height - metrics.getHeight()) / 2 + metrics.getAscent());
			}
		}
		graphics.dispose();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		// PNG header after the size: bit depth 8, colour type 2 (RGB), then compression, filter
		// and interlace all 0.
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				// Each scanline starts with filter byte 0 (none), followed by 3 bytes per pixel.
				deflater.write(0);
				for (int x = 0; x < width; x++) {
					int rgb = image.getRGB(x, y);
					deflater.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Leaving the try block has already closed the deflater, so the stream is finished and
		// pixels.size() is final. The packed form has no signature, chunks or CRCs: only the
		// header fields, then the deflated length and data.
		if (packed) {
			out.write(header.toByteArray());
			out.writeInt(pixels.size());
			out.write(pixels.toByteArray());
		} else {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
		}
		return bytes.toByteArray();
	}

	/**
	 * PNG chunk: data length, type, data, then a CRC-32 over the type and data.
	 */
	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * Entries are converted through convert, so a pack may list another pack. Each name is
	 * followed by its entry's end offset within the entry data: entries of 40 and 25 bytes give 40
	 * and 65.
	 */
	private static byte[] pack(String text) throws Exception {
		List<String> names = new ArrayList<>();
		List<byte[]> entries = new ArrayList<>();
		for (String line : lines(text)) {
			File source = new File(root, line);
			names.add(source.getName().replaceFirst("\\.(xml|txt)$", ""));
			entries.add(convert(source));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeShort(names.size());
		int end = 0;
		for (int i = 0; i < names.size(); i++) {
			out.writeUTF(names.get(i));
			end += entries.get(i).length;
			out.writeInt(end);
		}
		for (byte[] entry : entries) {
			out.write(entry);
		}
		return bytes.toByteArray();
	}

	/** The scene MapScreen reads: no tile images, sets or layers; the points; the walk grid (ground 0). */
	private static byte[] scene(String text) throws IOException {
		List<String[]> points = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		for (String line : lines(text)) {
			if (line.startsWith("point ")) {
				// A limit of 8 keeps a label that contains spaces as the last field.
				points.add(line.split("\\s+", 8));
			} else {
				rows.add(line);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeByte(0);
		// The point count is one byte, so a scene has at most 255 points.
		out.writeByte(points.size());
		for (String[] point : points) {
			// Per point: type, column, row, label ("" when absent), an empty string, the three
			// arguments as ints, and another empty string.
			out.writeUTF(point[1]);
			out.writeShort(Integer.parseInt(point[2]));
			out.writeShort(Integer.parseInt(point[3]));
			out.writeUTF(point.length > 7 ? point[7] : "");
			out.writeUTF("");
			for (int i = 4; i < 7; i++) {
				out.writeInt(Integer.parseInt(point[i]));
			}
			out.writeUTF("");
		}
		// Grid height and width are one byte each; the width comes from the first row only, and
		// each row writes as many cells as it has characters. A scene with no grid rows fails
		// here.
		out.writeByte(rows.size());
		out.writeByte(rows.get(0).length());
		for (String row : rows) {
			for (char cell : row.toCharArray()) {
				out.writeByte(0);
				// Each cell is ground 0 followed by its walk bits; 'x' is 15, all four quadrants
				// set. Any other non-hex character gives -1, written as 255.
				out.writeByte(cell == '.' ? 0 : cell == 'x' ? 15 : Character.digit(cell, 16));
			}
		}
		return bytes.toByteArray();
	}

	/** A sprite whose actions each show one frame with no parts, looping; no images. */
	private static byte[] animation(File dir, String name, String text) throws IOException {
		short[] box = new short[4];
		int actions = 1;
		String image = null;
		for (String line : lines(text)) {
			// Unknown keywords are ignored; with no "actions" line there is one action, and with
			// no "box" line the box is all zeros.
			String[] word = line.split("\\s+");
			if (word[0].equals("box")) {
				for (int i = 0; i < 4; i++) {
					box[i] = Short.parseShort(word[i + 1]);
				}
			} else if (word[0].equals("actions")) {
				actions = Integer.parseInt(word[1]);
			} else if (word[0].equals("image")) {
				image = word[1];
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeByte(0);
		for (short value : box) {
			out.writeShort(value);
		}
		// anchor x, y; duration
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1);
		// pieces of five shorts: image, left, top, width, height (a mirrored sprite reads the width and height)
		out.writeBoolean(false);
		out.writeShort(actions);
		for (int i = 0; i < actions; i++) {
			// speed 1, loops 255 (forever), four unused shorts, one frame: frame definition 0
			out.writeByte(1);
			out.writeByte(255);
			out.write(new byte[8]);
			out.writeShort(1);
			out.writeShort(0);
		}
		// one frame definition of no parts
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(1);
		if (image != null) {
			// its one part: part 0 at the anchor; part 0 is piece 0, centred in the box; piece 0 is all of the named
			// image 0 (its size from its source)
			int[] size = size(new String(Files.readAllBytes(new File(dir, image + ".txt").toPath()), StandardCharsets.UTF_8));
			int width = size[0];
			int height = size[1];
			out.writeShort(1);
			out.write(new byte[8]);
			out.writeShort(1);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(0);
			// Centre of the image's part: box left -8, top -16 with a 16x32 image gives (0, 0).
			out.writeShort(box[0] + width / 2);
			out.writeShort(box[1] + height / 2);
			out.writeShort(0);
			out.write(new byte[8]);
			out.writeShort(1);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(width);
			out.writeShort(height);
			out.writeShort(1);
			out.writeUTF(image);
			return bytes.toByteArray();
		}
		out.writeShort(0);
		// no parts, no pieces, no images
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		return bytes.toByteArray();
	}

	/**
	 * Lines are trimmed, so the '\r' of CRLF line endings is removed; blank lines and lines
	 * starting with '#' are dropped.
	 */
	private static List<String> lines(String text) {
		List<String> lines = new ArrayList<>();
		for (String line : text.split("\n")) {
			if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
				lines.add(line.trim());
			}
		}
		return lines;
	}

	private static int index(String[] names, String name) throws IOException {
		int index = Arrays.asList(names).indexOf(name);
		// An unknown tag or attribute name stops the build instead of being written with code -1.
		if (index < 0) {
			throw new IOException("Unknown name " + name);
		}
		return index;
	}
}
