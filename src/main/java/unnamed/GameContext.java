/*
 * Static hub of the UI runtime: init binds one DeviceInputHandler and starts both task schedulers,
 * and most other calls reach the display through it. It loads XML screens, dialogs and widgets
 * from resource-cache models, parses CSS into a rule index keyed by tag and ranks the rules
 * matching each widget, and turns command strings into FunctionCall objects that post offers first
 * to the FrameDispatcher and then to built-in commands. Localized messages load lazily from a
 * locale-specific bundle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public final class GameContext
{

	private GameContext()
	{
	}

	public static FrameDispatcher getHandlers()
	{
		return ActionRegistry;
	}

	/**
	 * Parses "name(arg,arg)" with "(", "," and ")" as delimiters and returns null for an empty
	 * string. Each argument is walked on '.': "this" starts at period, "#name" finds a child by
	 * name (on the display when nothing is selected yet, else under the current component), and
	 * other segments are read as attribute values. A plain argument such as "5" stays the string
	 * "5", "this.#ok" becomes the ok child, and a chain whose start is not found yields null.
	 */
	public static FunctionCall createMessage(String cmdStr, Component period)
	{
		FunctionCall action = null;
		if (cmdStr.length() != 0) {
			LineReader tokenizer = new LineReader(cmdStr, "(,)", (byte) 0);
			String name = tokenizer.nextToken().trim();
			if (name != null) {
				action = new FunctionCall(name);
				// One slot per remaining token, filled in order through argCursor.
				Object[] args = new Object[tokenizer.remaining()];
				int argCursor = 0;
				while (tokenizer.hasNext()) {
					String curStr = tokenizer.nextToken().trim();
					boolean staticVal = true;
					LineReader dotTokenizer = new LineReader(curStr, ".", (byte) 0);
					Object ret = null;
					Component cursor = null;
					Object committer = null;
					while (dotTokenizer.hasNext()) {
						// ret is cleared at the start of each pass, so a value survives only when
						// its segment is the last one.
						ret = null;
						String key = dotTokenizer.nextToken();
						if (committer == null && "this".equals(key)) {
							staticVal = false;
							cursor = period;
							committer = cursor;
							continue;
						} else
						if (key != null && key.startsWith("#")) {
							staticVal = false;
							Component child = null;
							if (committer == null) {
								if (canvas != null) {
									child = canvas.getDisplay().findByName(key.substring(1));
								}
							} else {
								child = cursor.findByName(key.substring(1));
							}
							if (child != null) {
								cursor = child;
								committer = cursor;
								continue;
							}
						}
						// A segment other than "this" or a found "#name" ends the walk when
						// nothing is selected; a plain string leaves staticVal true here.
						if (committer == null) {
							break;
						}
						// A name not in the attribute table keeps attrId at -1, which is still
						// passed to getValueFor.
						int attrId = -1;
						for (int i = 0; i < MarkupReader.attributeNames.length; i++) {
							if (MarkupReader.attributeNames[i].equals(key)) {
								attrId = i;
								break;
							}
						}
						Object temp = cursor.getValueFor(attrId);
						if (temp instanceof Component) {
							cursor = (Component) temp;
							committer = cursor;
						} else
						if (temp instanceof FunctionCall) {
							// A FunctionCall found in an attribute replaces the whole parsed
							// action and is returned at once, skipping the remaining arguments.
							return (FunctionCall) temp;
						} else {
							ret = temp;
							cursor = null;
							committer = null;
						}
					}
					// Static text keeps the raw trimmed argument, a walk that ended on a component
					// keeps that component, and a walk that ended with nothing selected gives
					// null.
					if (ret == null) {
						if (staticVal) {
							committer = curStr;
						} else
						if (committer == null) {
							committer = ret;
						}
					} else {
						committer = ret;
					}
					args[argCursor++] = committer;
				}
				action.setArguments(args);
			}
		}
		return action;
	}

	public static Dialog showAlert(String content)
	{
		// Buttons carry the localized "OK" and "CANCEL" texts with empty labels, and fireOKKey is
		// set.
		return showDialog("alertdefault", -1, content, formatString("OK", null), "", formatString("CANCEL", null), "", true);
	}

	/**
	 * Button content may be a ByteArrayInputStream parsed as XML, a Component or a String; any other
	 * type adds no child. getCanvas throws if init has not run.
	 */
	public static Dialog showDialog(String tagString, int menuId, Object content, Object OKbtnContent, String OKbtnLabel, Object CancelbtnContent, String CancelbtnLabel, boolean fireOKKey)
	{
		Dialog dia = null;
		if (getCanvas() != null) {
			dia = new Dialog();
			dia.setName(tagString);
			dia.setMenuId(menuId);
			dia.setContent(content);
			if (OKbtnContent != null) {
				ParentAwareNode btn = dia.getSelectButton();
				if (OKbtnContent instanceof ByteArrayInputStream) {
					ByteArrayInputStream is = (ByteArrayInputStream) OKbtnContent;
					// Rewinds the stream so the same XML button content can be parsed again each
					// time a dialog is built.
					is.reset();
					btn.appendChild(loadXmlNode(null, is, null, false));
				} else
				if (OKbtnContent instanceof Component) {
					btn.appendChild((Component) OKbtnContent);
				} else
				if (OKbtnContent instanceof String) {
					btn.appendChild(new TextElement((byte) 0).setText((String) OKbtnContent));
				}
				if (fireOKKey) {
					btn.applyAttribute(29, "fire");
				}
				btn.setText(OKbtnLabel);
			}
			if (CancelbtnContent != null) {
				ParentAwareNode btn = dia.getCancelButton();
				if (CancelbtnContent instanceof ByteArrayInputStream) {
					ByteArrayInputStream is = (ByteArrayInputStream) CancelbtnContent;
					is.reset();
					btn.appendChild(loadXmlNode(null, is, null, false));
				} else
				if (CancelbtnContent instanceof Component) {
					btn.appendChild((Component) CancelbtnContent);
				} else
				if (CancelbtnContent instanceof String) {
					btn.appendChild(new TextElement((byte) 0).setText((String) CancelbtnContent));
				}
				btn.setText(CancelbtnLabel);
			}
			// The dialog is shown as a popup only after both buttons are filled.
			getCanvas().getDisplay().showPopup(dia);
		}
		return dia;
	}

	public static Dialog createDialog(String xmlFilePath, DataNode dt)
	{
		// An unknown path throws before the canvas is checked; the XML is loaded into the new
		// Dialog with override set, then shown as a popup.
		InputStream is = openResource(xmlFilePath);
		Dialog screen = null;
		if (getCanvas() != null) {
			screen = new Dialog();
			loadXmlNode(screen, is, dt, true);
			getCanvas().getDisplay().showPopup(screen);
		}
		return screen;
	}

	public static Dialog wrapWidget(Component contentNode)
	{
		// Null button contents add no buttons; the content is shown under tag "splash" with menu
		// id 20000.
		return showDialog("splash", 20000, contentNode, null, null, null, null, true);
	}

	public static final String formatString(String key, Object[] args)
	{
		String localized = key;
		// The bundle is loaded on first use.
		if (messages == null) {
			if (initMessages() == false) {
				return key;
			}
		}
		// A key missing from the table is returned as is with args unused; a found pattern is
		// formatted by StringSplitter with args.
		String v = (String) messages.get(key);
		if (v != null) {
			localized = StringSplitter.format(v, args);
		}
		return localized;
	}

	public static Component loadXml(InputStream is, DataNode dt)
	{
		return loadXmlNode(null, is, dt, false);
	}

	static Component loadXmlInto(Component root, InputStream is, DataNode dt, boolean override)
	{
		return loadXmlNode(root, is, dt, override);
	}

	/**
	 * May run only once, and a second call throws even after release. It starts both schedulers if
	 * they are idle and uses a default Parser when none is given.
	 */
	public static void init(ContextManager middlet, DeviceInputHandler scene, Parser parser)
	{
		if (canvas != null) throw new IllegalArgumentException("KuixCanvas could be defined only once");
		if (!TaskScheduler.secondary.isActive()) TaskScheduler.secondary.start();
		if (!TaskScheduler.primary.isActive()) TaskScheduler.primary.start();
		canvas = scene;
		GameContext.parser = parser == null ? new Parser() : parser;
		if (middlet != null) {
			middlet.setScene(scene);
		}
		// canvas is already assigned when initialize runs, so getCanvas succeeds during it.
		scene.initialize();
	}

	/**
	 * Rules are indexed by the tag name of their selector, rules naming no tag under "*". A rule
	 * whose owner equals an indexed one merges copies of its properties into that entry instead of
	 * being appended. Null rules are ignored.
	 */
	private static void registerRule(PropertyNode r)
	{
		if (r != null) {
			String key = r.getOwner().getClassName() != null ? r.getOwner().getClassName() : "*";
			if (key != null) {
				LinkedNodeList list = (LinkedNodeList) cssRuleIndex.get(key);
				if (list == null) {
					list = new LinkedNodeList();
					cssRuleIndex.put(key, list);
				}
				PropertyNode sr = null;
				// Empty-bodied loop that stops at the first indexed rule whose owner equals r's
				// owner, or at the end of the list.
				for (sr = (PropertyNode) list.getHead(); sr != null && !sr.getOwner().equals(r.getOwner()); sr = (PropertyNode) sr.getNext()) {
					;
				}
				if (sr != null) {
					for (LinkedEntry lr = (LinkedEntry) r.getProps().getHead(); lr != null; lr = (LinkedEntry) lr.getNext()) {
						// Each property of r is copied into the existing rule, so r itself is not
						// stored.
						sr.replaceProp(lr.copy());
					}
				} else {
					list.append(r);
				}
			}
		}
	}

	private static void parseCss(InputStream is)
	{
		if (is != null) {
			Reader reader = new InputStreamReader(is);
			try {
				StringBuffer key = new StringBuffer();
				StringBuffer value = new StringBuffer();
				int c = reader.read();
				boolean commentBlock = false;
				boolean valueBlock = true;
				while (c != -1) {
					if (!commentBlock) {
						if (c == '*') {
							throw new IllegalArgumentException("Invalid css comment block");
						} else
						if (c == '/') {
							c = reader.read();
							if (c == '*') {
								commentBlock = true;
								c = reader.read();
								continue;
							} else {
								// A '/' that opens no comment is kept, and the character after it,
								// already read into c, is handled normally below.
								if (valueBlock) {
									key.append('/');
								} else {
									value.append('/');
								}
							}
						}
						if (valueBlock) {
							if (c == '{') {
								valueBlock = false;
							} else {
								key.append((char) c);
							}
						} else
						if (c == '}') {
							PropertyNode[] rules = Parser.parseRules(key.toString(), value.toString());
							for (int i = 0; i < rules.length; i++) {
								registerRule(rules[i]);
							}
							// Both buffers are emptied so the next block starts fresh.
							key.delete(0, key.length());
							value.delete(0, value.length());
							valueBlock = true;
						} else {
							value.append((char) c);
						}
					} else
					if (c == '*') {
						c = reader.read();
						if (c == '/') {
							commentBlock = false;
						} else {
							continue;
						}
					}
					c = reader.read();
				}
				if (commentBlock) {
					throw new IllegalArgumentException("CSS : Invalide comment block");
				} else
				if (!valueBlock) {
					throw new IllegalArgumentException("CSS : Invalid selector block");
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Invalid css inputStream");
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Styles on the display are invalidated so widgets pick up the new rules.
			if (canvas != null) {
				if (canvas.getDisplay() != null) {
					canvas.getDisplay().invalidateStyles(true);
				}
			}
		} else {
			throw new IllegalArgumentException("Invalid css inputStream");
		}
	}

	/**
	 * Returns true when a dispatcher handler takes the action or its name is "!exit", "!back" or
	 * "!foced", which count as handled even without a canvas; a null or unknown action gives
	 * false.
	 */
	public static boolean post(FunctionCall action)
	{
		boolean handled = false;
		if (action != null) {
			if (!getHandlers().dispatch(action.getName(), action.getArguments())) {
				if ("!exit".equals(action.getName())) {
					if (canvas != null) canvas.refreshSize().exit();
					handled = true;
				} else
				if ("!back".equals(action.getName())) {
					if (canvas != null) {
						ViewStack c = canvas.getDisplay();
						// Makes the entry returned by peekHistory the current screen.
						c.setCurrent(c.peekHistory());
					}
					handled = true;
				} else
				if ("!foced".equals(action.getName())) {
					if (canvas != null) {
						Object[] arguments = action.getArguments();
						int ga = -1;
						try {
							// The first argument is a bit position, so "3" gives 1 << 3 = 8; a
							// missing or non-numeric argument is logged and nothing is fired.
							ga = 1 << Integer.parseInt(arguments[0].toString());
						} catch (Exception ex) {
							Console.logError(
								"!foced参数不正确"
								+ (arguments.length > 0 ? arguments[0] : null), ex
							);
						}
						if (ga != -1) {
							canvas.getDisplay().getFocusOwner().getFocus().fireScript((byte) 10, ga);
						}
					}
					handled = true;
				}
			} else {
				handled = true;
			}
		}
		return handled;
	}

	private static RootScreen loadScreenStream(InputStream is, DataNode dt)
	{
		// While true, canInteract refuses input.
		screenLoading = true;
		// The primary scheduler is still paused when this method returns.
		TaskScheduler.primary.paused = true;
		RootScreen screen = new RootScreen((byte) 0);
		try {
			loadXmlNode(screen, is, dt, true);
			screen.invalidate();
		} catch (Exception e) {
			// Any parse failure is logged and null is returned; screenLoading is cleared on both
			// paths.
			Console.logError("loadScreen error", e);
			screen = null;
		}
		screenLoading = false;
		return screen;
	}

	public static RootScreen createScreen(String handlePath, DataNode dt)
	{
		InputStream screenStream = openResource(handlePath);
		return loadScreenStream(screenStream, dt);
	}

	public static ScrollPane findScrollPane(Component node)
	{
		ScrollPane dialog = null;
		// Starts at the parent, so the node itself is never returned; null when no ancestor is a
		// ScrollPane.
		Component cur = node.parent;
		while (cur != null) {
			if (cur instanceof ScrollPane) {
				dialog = (ScrollPane) cur;
				break;
			}
			cur = cur.parent;
		}
		return dialog;
	}

	public static ViewStack getDisplay()
	{
		return getCanvas().getDisplay();
	}

	public static DeviceInputHandler getCanvas()
	{
		if (canvas == null) throw new IllegalArgumentException("KuixCanvas not initialized");
		return canvas;
	}

	/**
	 * With no target, a one-element array collects the top-level component the ConfigParser builds
	 * and that component is returned; with a target, content is parsed into it and the target is
	 * returned. A null stream, or an IOException after its stack trace is printed, ends in
	 * IllegalArgumentException.
	 */
	private static Component loadXmlNode(Component insts, InputStream is, DataNode dt, boolean override)
	{
		if (is != null) {
			try {
				Component[] insertNodes = null;
				if (insts == null) {
					insertNodes = new Component[1];
				}
				MarkupReader.parse(is, new ConfigParser(insts, override, dt, insertNodes));
				return insertNodes == null ? insts : insertNodes[0];
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		throw new IllegalArgumentException("Invalid xml inputStream");
	}

	public static void loadStyle(String cssFilePath)
	{
		String cssPath = cssFilePath;
		if (cssPath != null) {
			// Resource keys are absolute, so "style.css" becomes "/style.css".
			if (!cssPath.startsWith("/")) {
				cssPath = new StringBuffer().append('/').append(cssPath).toString();
			}
			ByteModel model = (ByteModel) ResourceCache.INSTANCE.getModelNoLoad(cssPath);
			if (model != null) {
				parseCss(model.openStream());
				return;
			}
		}
		// A null path or a key the cache does not return throws.
		throw new IllegalArgumentException("Unknow cssFilePath : " + cssPath);
	}

	public static RootScreen getCurrentScreen()
	{
		return getCanvas().getDisplay().readFlash();
	}

	public static InputStream openResource(String key)
	{
		// The key is used as given, with no leading slash added; a null or unknown key throws.
		if (key != null) {
			ByteModel m = (ByteModel) ResourceCache.INSTANCE.getModelNoLoad(key);
			if (m != null) {
				return m.openStream();
			}
		}
		throw new IllegalArgumentException("Unknow xmlFilePath : " + key);
	}

	/**
	 * Collects the style rules for a node in MatchScorer order with the node's own style near the
	 * top; returns null only for a null node.
	 */
	public static Vector getMatchingRules(Component node)
	{
		if (node != null) {
			MatchScorer mr = new MatchScorer(node);
			LinkedNodeList list = (LinkedNodeList) cssRuleIndex.get(MarkupReader.tagNames[node.getKind()]);
			Vector rules = null;
			if (list != null) {
				rules = list.sortedNodes(mr);
			} else {
				rules = new Vector();
			}
			// Rules indexed under the widget's type tag (when it differs from its kind) or under
			// no tag are merged in by score.
			String typeTag = node.getTypeId() >= 0 && node.getTypeId() != node.getKind() ? MarkupReader.tagNames[node.getTypeId()] : null;
			String[] moreKeys = {typeTag, "*"};
			for (int k = 0; k < moreKeys.length; k++) {
				LinkedNodeList more = moreKeys[k] != null ? (LinkedNodeList) cssRuleIndex.get(moreKeys[k]) : null;
				Vector extra = more != null ? more.sortedNodes(mr) : new Vector();
				// Merge step: each extra rule goes after the already placed rules whose key is at
				// least its score, and j moves past it so later extras land after it. With scores
				// [5,3] and extras [4,1] the result is [5,4,3,1].
				for (int i = 0, j = 0; i < extra.size(); i++) {
					int score = mr.keyOf(extra.elementAt(i));
					while (j < rules.size() && mr.keyOf(rules.elementAt(j)) >= score) {
						j++;
					}
					rules.insertElementAt(extra.elementAt(i), j++);
				}
			}
			if (node.getStyle() != null) {
				// The inline style goes first, unless the leading rule's owner has "hover" as its
				// first argument, which keeps that rule ahead of it.
				if (!(rules.size() > 0 && ((PropertyNode) rules.elementAt(0)).getOwner() != null && ((PropertyNode) rules.elementAt(0)).getOwner().getArguments() != null && ((PropertyNode) rules.elementAt(0)).getOwner().getArguments()[0].equals("hover"))) {
					rules.insertElementAt(node.getStyle(), 0);
				} else {
					rules.insertElementAt(node.getStyle(), 1);
				}
			}
			if (rules != null) {
				return rules;
			}
		}
		return null;
	}

	public static Component createWidget(String xmlFilePath, DataNode dt)
	{
		InputStream dis = openResource(xmlFilePath);
		return loadXmlNode(null, dis, dt, false);
	}

	public static final String getMessage(String key)
	{
		return formatString(key, null);
	}

	public static boolean isInitialized()
	{
		return canvas != null;
	}

	public static boolean enabled = true;

	/**
	 * Widgets take input only while the context is enabled and no screen is being loaded.
	 */
	public static boolean canInteract(Component widget)
	{
		return enabled && !screenLoading;
	}

	/**
	 * Shows a short message in an alert with OK and CANCEL.
	 */
	public static Dialog showTip(String text)
	{
		return showAlert(text);
	}

	/**
	 * When set, the soft key codes 32 and 64 swap sides.
	 */
	public static boolean softKeysSwapped = false;

	/**
	 * Called when a frame handler consumed an action: the action may have changed what is shown.
	 */
	public static void onEventConsumed()
	{
		refresh();
	}

	/**
	 * Asks the canvas to repaint, e.g. after a dialog was closed.
	 */
	public static void refresh()
	{
		if (canvas != null) {
			canvas.requestRepaint();
		}
	}

	public static void release()
	{
		// canvas, cssRuleIndex and messages are kept, so init still refuses a second call.
		ActionRegistry.clearAll();
		cssCache.clear();
		parser = null;
	}

	private static boolean loadMessages(String path)
	{
		if (messages == null) initMessages();
		try {
			String fullPath = path;
			if (fullPath != null && !fullPath.startsWith("/")) {
				fullPath = new StringBuffer().append("/").append(fullPath).toString();
			}
			PropertyBundle ptb = null;
			// Tries the most specific bundle first: with locale "en-US" and path "/mesg.bprp" it
			// looks for "/mesg.en_US.bprp", then "/mesg.en.bprp", then the plain path; falling
			// back also shortens the stored locale.
			if (locale != null && locale.length() > 1) {
				int index = fullPath.lastIndexOf('.');
				String prefix = fullPath.substring(0, index);
				String ext = fullPath.substring(index);
				locale = locale.replace('-', '_');
				ptb = (PropertyBundle) ResourceCache.INSTANCE.getModelNoLoad(new StringBuffer(prefix).append('.').append(locale).append(ext).toString());
				if (ptb == null) {
					locale = locale.substring(0, 2);
					ptb = (PropertyBundle) ResourceCache.INSTANCE.getModelNoLoad(new StringBuffer(prefix).append('.').append(locale).append(ext).toString());
				}
			}
			if (ptb == null) {
				ptb = (PropertyBundle) ResourceCache.INSTANCE.getModelNoLoad(fullPath);
			}
			if (ptb != null) {
				messages = ptb.getTable();
			}
		} catch (Exception e) {
			// Failures, including a path with no '.', are printed and leave the table as it was.
			e.printStackTrace();
		}
		return messages != null;
	}

	private static boolean initMessages()
	{
		locale = detectLocale();
		// An empty table is set before loading so formatString's lazy check does not rerun, and
		// with no bundle found keys come back unchanged.
		messages = new Hashtable();
		loadMessages("/mesg.bprp");
		return messages != null;
	}

	private static String detectLocale()
	{
		if (locale == null) {
			try {
				// Reads the platform locale once; a failure leaves locale null, and then only the
				// plain bundle path is tried.
				locale = System.getProperty("microedition.locale");
			} catch (Exception e) {
			}
		}
		return locale;
	}

	/**
	 * Set while loadScreenStream parses a screen.
	 */
	public static boolean screenLoading = false;
	//--------------------------------------------------------------------------
	private static Parser parser = null;
	// Private attributes
	private static DeviceInputHandler canvas = null;
	private static Hashtable messages = null;
	private static String locale = null;
	private static FrameDispatcher ActionRegistry = new FrameDispatcher();
	/**
	 * Maps a selector tag, or "*", to the LinkedNodeList of PropertyNode rules registered under
	 * it.
	 */
	private final static Hashtable cssRuleIndex = new Hashtable();
	private final static LinkedNodeList cssCache = new LinkedNodeList();
}
