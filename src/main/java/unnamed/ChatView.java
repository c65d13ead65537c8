package unnamed;

import com.ea.product.MainMIDlet;

/**
 * Presents the chat viewport that includes tabbed channel buffers, formatted
 * message lines, and the scrolling overlay bars.
 */
public final class ChatView extends DataNode {
	// Overlay bar states (0 = idle, 1 = active) for the chat, system and task
	// bars.
	private byte chatState;
	private byte systemState;   // Current state of the dedicated system bar overlay.
	private byte taskState;
	private int chatStage;   // Tracks which phase (1=pending queue, 2=animating) the chat bar is on.
	private int systemStage;   // Stage machine for the system overlay between waiting and animating text.
	private int taskStage;
	private WrapText chatScroller;   // Scrollers used to animate each message area.
	private WrapText systemScroller;   // Scrollers used to animate each message area.
	private WrapText taskScroller;
	private String banner;
	private int frameCount;
	// Font whose height sizes the overlay bars and their tiled backgrounds.
	public static final FontStyle font = FontStyle.obtain(0, 0, 8);
	public int lastLine;
	public MessageLog lineLog = null;
	private MessageLog worldLog = null;
	private MessageLog systemLog = null;
	private MessageLog taskLog = null;
	public String[] entryParts = new String[4];
	public String lastSender = "";
	public static ChatView instance = null;
	public static final String channelIds[] = { "chall", "world", "systm",
			"map", "cntry", "factn", "group", "prvte" };
    private static String[] faceNames;
	private static MessageQueue[] channelBuffers;
	private static String[] tabIds = { "world", "map", "cntry", "factn",
			"group", "prvte" };
	public static String selectedTab = "map";
	private static FixedGrid topTiles = null;
	private static FixedGrid middleTiles = null;
	private static FixedGrid bottomTiles = null;
	public static boolean chatVisible = true;
	public static boolean showCountry = true;
	public static boolean showFaction = true;
	public static boolean showWorld = true;
	public static boolean showMap = true;
	public static boolean showSystem = true;
	/**
	 * Builds an empty chat panel, wiring scrollers, message logs, and channel
	 * buffers so incoming messages can update the display without reallocation.
	 */
	public ChatView() {
		chatState = 0;
		systemState = 0;
		taskState = 0;
		chatStage = 1;
		systemStage = 1;
		taskStage = 1;
		chatScroller = null;
		systemScroller = null;
		taskScroller = null;
		banner = "";
		frameCount = 0;
		chatScroller = new WrapText();
		systemScroller = new WrapText();
		taskScroller = new WrapText();
		// Give the scrollers the chat style and enable wrapping.
		chatScroller.setStyleClass("chat");
		systemScroller.setStyleClass("chat");
		taskScroller.setStyleClass("chat");
		chatScroller.setRichText(true);
		systemScroller.setRichText(true);
		taskScroller.setRichText(true);
		lineLog = new MessageLog((byte) 0);
		worldLog = new MessageLog((byte) 0);
		systemLog = new MessageLog((byte) 0);
		taskLog = new MessageLog((byte) 0);
		faceNames = MainMIDlet.gameProperties.getStringArray("phiz");
		// Size a rolling buffer of 30 entries per channel to cap memory usage.
		channelBuffers = new MessageQueue[channelIds.length];
		// One buffer per entry of channelIds, so channelIndex results index channelBuffers
		// directly; "prsys" shares the "systm" buffer.
		for (int i = 0; i < channelIds.length; i++) {
			channelBuffers[i] = new MessageQueue(30);
		}
		// Lazily obtain the tiled backgrounds shared by all chat overlays.
		if (topTiles == null) {
			// All three tile grids are 30 pixels wide and one font line high; the draw loops step
			// by 30 and by font height to cover each bar.
			topTiles = FixedGrid.filled(((30)), font.getHeight(),
					(-1894826676));
		}
		if (middleTiles == null) {
			middleTiles = FixedGrid.filled(((30)), font.getHeight(),
					(-1891460932));
		}
		if (bottomTiles == null) {
			bottomTiles = FixedGrid.filled(((30)), font.getHeight(),
					(-1892206792));
		}
	}
	/**
	 * Generates a proper whisper history HTML link for the recipient. It
	 * should read like: "您对 name 说".
	 * @param uid Recipient id.
	 * @param name Recipient name.
	 */
	public static String buildWhisperHtml(int uid, String name) {
		String res = "";
		if ((name == null) || (name.equals(""))) {
			return res;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("<span style=\"color:#").append("ffffff").append("\">");
		buf.append("\u60a8\u5bf9").append("</span>").append(":");
		buf.append("<a href=\"").append("pn").append("(").append("prvte")
				.append(",").append(uid).append(")").append("]").append("\">");
		buf.append(stripAngles(name)).append("</a>");
		buf.append("\u8bf4").append(":");
		res = buf.toString();
		return res;
	}
	/**
	 * Generates a chat history HTML link.
	 * @param uid Sender id.
	 * @param name text to present.
	 * @param channel channel name.
	 */
	public static String buildChatLineHtml(int uid, String name, String channel) {
		String res = "";
		if ((name == null) || (name.equals(""))) {
			return res;
		}
		StringBuffer buf = new StringBuffer();
		if (channel.equals("prvte")) {
			// It is a private message. It should read like: "name" 对 "您"
			// 说.
			buf.append("<span class=\"").append("cp").append("\">");
			buf.append("<a href=\"").append("pn").append("(").append(channel)
					.append(",").append(uid).append(")").append("]")
					.append("\">");
			buf.append(stripAngles(name)).append("</a>").append("</span>");
			buf.append("对");
			buf.append("<span style=\"color:#").append("ffffff").append("\">");
			buf.append("您说").append("</span>").append(":");
		} else {
			buf.append("<span class=\"").append("cp").append("\">");
			buf.append("<a href=\"").append("pn").append("(").append(channel)
					.append(",").append(uid).append(")").append("]")
					.append("\">");
			buf.append(stripAngles(name)).append("</a>").append("</span>").append(":");
		}
		res = buf.toString();
		return res;
	}
	/**
	 * Feed the provided rich-text line into the chat scroller and lay it out
	 * at the given position.
	 * @param content HTML-ish string to wrap and animate.
	 * @param width Pixel width available for layout.
	 * @param top Y coordinate where the line should render.
	 */
	private void layoutLine(String content, int width, int top) {
		chatScroller.setText(content);
		Dimension line = chatScroller.computeSize(width);
		chatScroller.setBounds(0, top, width, line.height);
	}
	/**
	 * Queue a chat line onto the specified channel buffer, discarding messages
	 * for the "ctask" stream.
	 * @param channelId Identifier such as <code>map</code> or <code>ctask</code>.
	 * @param content Rich-text chat content.
	 */
	public static void addMessage(String channelId, String content) {
		if (!channelId.equals("ctask")) {
			// An id that is neither in channelIds nor "prsys" gives index -1 and throws
			// ArrayIndexOutOfBoundsException; "ctask" is dropped before the lookup.
			channelBuffers[channelIndex(channelId)].addElement(content);
		}
	}
	/**
	 * Checks that the text plus the appended formatting fits into the allowed
	 * length, showing a message when it does not.
	 * @param maxLength Maximum allowed length.
	 * @param textLength Actual text length.
	 * @param addLength Additional length to be appended.
	 */
	public static boolean checkLength(int maxLength, int textLength,
			int addLength) {
		boolean fits = true;
		if ((textLength + addLength) > maxLength) {
			MainMIDlet.showMessage(GameContext.getMessage("CHAT_DETECT_MSG"));
			fits = false;
		}
		return fits;
	}
	/**
	 * Retrieve the queued messages for the requested channel.
	 * @param channelId Channel identifier.
	 * @return Buffered chat entries stored for that channel.
	 */
	public static Object[] getMessages(String channelId) {
		// Unknown ids give index -1 and throw here too, so callers must pass an id from channelIds
		// or "prsys".
		return channelBuffers[channelIndex(channelId)].entries();
	}
	/**
	 * Populate a linked list with all available face definitions so the UI
	 * can render the selectable face gallery.
	 * @return List of face metadata nodes.
	 */
	public static LinkedNodeList buildFaceList() {
		LinkedNodeList result = new LinkedNodeList();
		// Tokens are 1-based: index 1 yields "#01" and faceNames[0], so token numbers and array
		// slots differ by one.
		for (int i = 1; i <= faceNames.length; i++) {
			DataNode node = new DataNode();
			node.setValue("cid", faceId(i));
			node.setValue("name", faceNames[i - 1] + ".cpng");
			result.append(node);
		}
		return result;
	}
	/**
	 * Convert a numeric face index into the two-digit token used in chat
	 * text.
	 * @param value Numeric index.
	 * @return Formatted two-digit string.
	 */
	private static String faceId(int value) {
		// Values 1 to 9 get a leading zero ("#05"), 10 and up do not ("#12"); faceHtml matches
		// tokens against this exact form.
		return (value > 9) ? "#" + value : "#0" + value;
	}
	/**
	 * Builds a bracketed tag describing the channel, applying a colour per
	 * channel.
	 * @param channelId Raw channel identifier.
	 * @return HTML fragment wrapping the channel label.
	 */
	public static String channelTag(String channelId) {
		StringBuffer tag = new StringBuffer();
		String key = channelId;
		// Map the "prsys" feed onto the system channel so both render
		// the same style.
		if ("prsys".equals(key)) {
			key = "systm";
		}
		if (key.equals("chall")) {
			tag.append("<span style=\"color:#").append("BBFFC8").append("\">");
		} else if (key.equals("world")) {
			tag.append("<span style=\"color:#").append("FEFF00").append("\">");
		} else if (key.equals("map")) {
			tag.append("<span style=\"color:#").append("FF99FF").append("\">");
		} else if (key.equals("systm")) {
			tag.append("<span style=\"color:#").append("FFFFFF").append("\">");
		} else if (key.equals("cntry")) {
			tag.append("<span style=\"color:#").append("AFC6FE").append("\">");
		} else if (key.equals("factn")) {
			tag.append("<span style=\"color:#").append("00FEFF").append("\">");
		} else if (key.equals("group")) {
			tag.append("<span style=\"color:#").append("7EFF00").append("\">");
		} else if (key.equals("ctask")) {
			tag.append("<span style=\"color:#").append("FEF789").append("\">");
		} else {
			// Fallback colour for unknown feeds.
			tag.append("<span style=\"color:#").append("FFCC00").append("\">");
		}
		tag.append("[").append(ResourceKey.resourceCglb.lookup(key, "name")).append("]")
		.append("</span>");
		return tag.toString();
	}
	/**
	 * Resolve a face token to its HTML image markup for chat rendering.
	 * @param faceToken Token such as <code>#05</code>.
	 * @return Rendered image tag or null when the token is unknown.
	 */
	public static String faceHtml(String faceToken) {
		String result = null;
		// Linear search over all face names; an unknown token leaves result null and the method
		// returns null, so callers must check.
		for (int i = 1; i <= faceNames.length; i++) {
			if (faceToken.equals(faceId(i))) {
				result = faceNames[i - 1];
				break;
			}
		}
		if (result != null) {
			StringBuffer html = new StringBuffer();
			html.append("<img src=\"").append(result).append(".cpng")
					.append("\"/>");
			result = html.toString();
		}
		return result;
	}
	/**
	 * Map a channel identifier to its index within the canonical
	 * <code>channelIds</code> array.
	 * @param channelId Channel name.
	 * @return Position within the predefined list or -1 if not found.
	 */
	public static int channelIndex(String channelId) {
		String lookup = channelId;
		// Reuse the same alias correction as channelTag so the buffers
		// align.
		if ("prsys".equals(lookup)) {
			lookup = "systm";
		}
		for (int i = 0; i < channelIds.length; i++) {
			if (channelIds[i].equals(lookup)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Strip simple HTML angle brackets from a string to prevent malformed
	 * content.
	 * @param text Source text containing potential markup characters.
	 * @return Sanitised string without opening or closing angle brackets.
	 */
	public static String stripAngles(String text) {
		StringBuffer cleaned = new StringBuffer();
		char[] buffer = text.toCharArray();
		for (int i = 0; i < buffer.length; i++) {
			char ch = buffer[i];
			if ((ch == '<') || (ch == '>')) {
				continue;
			}
			cleaned.append(ch);
		}
		return cleaned.toString();
	}
	/**
	 * Reconstructs the message window for the given channel by iterating the
	 * buffer from the last entry to the first.
	 * @param channelIndex Index into <code>channelBuffers</code>.
	 */
	public final void flushChannel(int channelIndex) {
		Object[] entries = channelBuffers[channelIndex].entries();
		StringBuffer combined = new StringBuffer();
		// Entries are joined newest-last to newest-first by walking backwards, so the stored
		// "cham" text lists the queue in reverse order.
		for (int i = entries.length - 1; i >= 0; i--) {
			combined.append(entries[i].toString());
		}
		setValue("cham", (Object) combined.toString());
	}
	/**
	 * Draws the optional banner message near the top of the screen.
	 * @param graphics Graphics context used for rendering.
	 */
	public final void drawBanner(Graphics graphics) {
		if (!"".equals(banner)) {
			graphics.setColor((0xC00FF));
			graphics.drawString(banner, (MainMIDlet.screenWidth >> 1), 64,
					(0x1) | (0x10));
		}
	}
	/**
	 * Computes the channel tab list ("sctn") and the face list ("cft1").
	 * @param key Requested attribute name.
	 * @return Object representing the key's computed value.
	 */
	@Override
	public final Object computeValue(String key) {
		if ("sctn".equals(key)) {
			LinkedNodeList entries = new LinkedNodeList();
			for (int i = 0; i < tabIds.length; i++) {
				DataNode node = new DataNode();
				node.setValue("id", tabIds[i]);
				String name = ResourceKey.resourceCglb.lookup(tabIds[i], "name");
				// 没有已选中的tab时默认选中第一个.
				if ((selectedTab == "") || (selectedTab == null)) {
					node.setFlag("csel", ((i == 0)));
				} else {
					// 根据之前的状态选中.
					if (tabIds[i].equals(selectedTab)) {
						node.setFlag("csel", (true));
					} else {
						node.setFlag("csel", (false));
					}
				}
				node.setValue("name", name);
				entries.append(node);
			}
			// A fresh list is built on every request, so tab names and the selected flag always
			// reflect the current selectedTab.
			return entries.iterator(((KeyFunction) null));
		}
		if ("cft1".equals(key)) {
			return buildFaceList().iterator(((KeyFunction) null));
		}
		return super.computeValue(key);
	}
	/**
	 * Finalises the outgoing text: when a group name is set, appends it in
	 * brackets (if the length allows) and records the group link in the line
	 * log.
	 * @param maxLength Maximum allowed length of the message.
	 * @return The outgoing message text.
	 */
	public final String takeLine(int maxLength) {
		String outgoing = entryParts[2];
		String trailer = entryParts[1];
		// Without a group name the draft text in entryParts[2] is returned unchanged and nothing
		// is logged.
		if ((trailer != null) && (!trailer.equals(""))) {
			String suffix = "[" + trailer + "]";
			// If the bracketed suffix would exceed maxLength, a message is shown and the text goes
			// out without the suffix; the log entry is skipped too.
			if (checkLength(maxLength, outgoing.length(), suffix.length())) {
				outgoing = outgoing + suffix;
				String[] record = new String[3];
				record[0] = entryParts[0];
				record[1] = entryParts[1];
				String channel = entryParts[0];
				String name = entryParts[1];
				String gid = entryParts[3];
				String html;
				// The log record still gets an empty link string when channel or name is missing,
				// so lineLog always receives three elements.
				if ((channel == null) || (channel.equals(""))
						|| (name == null) || (name.equals(""))) {
					html = "";
				} else {
					StringBuffer buf = new StringBuffer();
					buf.append("<span class=\"").append("cg").append("\">");
					buf.append("<a href=\"").append("gn").append("(").append(channel)
							.append(",").append(gid).append(")")
							.append("\">");
					buf.append("[").append(stripAngles(name)).append("]");
					buf.append("</a>").append("</span>");
					html = buf.toString();
				}
				record[2] = html;
				lineLog.append(record);
			}
		}
		return outgoing;
	}
	/**
	 * Renders the chat overlay bar above the bottom bar of the screen.
	 * @param graphics Graphics context used for drawing the decoration and text.
	 */
	public final void drawTopBar(Graphics graphics) {
		switch (chatState) {
			case 1 :
				// The bar only paints once updateChat has laid out text and moved to stage 2; in
				// stage 1 there is nothing positioned to draw.
				if ((chatStage != 2) || (topTiles == null)) {
					break;
				}
				// The current clip is saved before clipping to the bar and restored after
				// painting, so later drawing is not confined to the bar.
				int chatClipX = graphics.getClipX();
				int chatClipY = graphics.getClipY();
				int chatClipW = graphics.getClipWidth();
				int chatClipH = graphics.getClipHeight();
				int topCanvasWidth = (GameContext.getCurrentScreen().getWidth());
				int topBarHeight = (font.getHeight() * 3);
				int topBarTop = (GameContext.getCurrentScreen().getHeight())
						- GameContext.getCurrentScreen().getChildAt(32).getHeight() - topBarHeight;
				graphics
						.setClip((0), topBarTop, topCanvasWidth,
								topBarHeight);
				// One extra column covers the remainder when the width is not a multiple of 30,
				// e.g. width 320 gives 11 columns reaching 330.
				for (int tx = 0; tx < ((topCanvasWidth / 30) + 1); tx++) {
					for (int ty = 0; ty < (topBarHeight / font.getHeight()); ty++) {
						topTiles.draw(graphics, (tx * 30),
								((ty * font.getHeight()) + topBarTop),
								(0x04) | (0x10));
					}
				}
				chatScroller.draw(graphics);
				graphics.setClip(chatClipX, chatClipY, chatClipW,
						chatClipH);
				break;
			default :
				break;
		}
	}
	/**
	 * Draws the chat overlay bar in a fixed area near the top of the screen.
	 * @param graphics Graphics context for rendering the chat border and text.
	 */
	public final void drawMiddleBar(Graphics graphics) {
		switch (chatState) {
			case 1 :
				// Both upper bars key off chatState and chatStage and reuse the chat scroller and
				// topTiles; which one is called depends on the layout mode used in updateChat.
				if ((chatStage != 2) || (topTiles == null)) {
					break;
				}
				int mirrorClipX = graphics.getClipX();
				int mirrorClipY = graphics.getClipY();
				int mirrorClipW = graphics.getClipWidth();
				int mirrorClipH = graphics.getClipHeight();
				// Fixed area 270 wide starting at y=43; 8 columns of 30 give 240 pixels, and 6
				// rows match the six font lines of height.
				graphics.setClip((0), 43, 270, (font.getHeight() * 6));
				for (int tx = 0; tx < 8; tx++) {
					for (int ty = 0; ty < 6; ty++) {
						topTiles.draw(graphics, ((tx * 30) + 0),
								((ty * font.getHeight()) + 43),
								(0x04) | (0x10));
					}
				}
				chatScroller.draw(graphics);
				graphics.setClip(mirrorClipX, mirrorClipY, mirrorClipW,
						mirrorClipH);
				break;
			default :
				break;
		}
	}
	/**
	 * Draws the lower notification bar used to show task messages.
	 * @param graphics Graphics context for drawing the status strip.
	 */
	public final void drawBottomBar(Graphics graphics) {
		switch (taskState) {
			case 1 :
				if ((taskStage != 2) || (bottomTiles == null)) {
					break;
				}
				int taskClipX = graphics.getClipX();
				int taskClipY = graphics.getClipY();
				int taskClipW = graphics.getClipWidth();
				int taskClipH = graphics.getClipHeight();
				graphics.setClip((0), ((GameContext.getCurrentScreen().getHeight()) - (font
						.getHeight() * 3)), (GameContext.getCurrentScreen().getWidth()), font
						.getHeight());
				for (int tx = 0; tx < ((((GameContext.getCurrentScreen().getWidth())) / 30) + 1); tx++) {
					bottomTiles
							.draw(graphics, (tx * 30),
									((GameContext.getCurrentScreen().getHeight()) - (font
											.getHeight() * 3)),
									(0x04) | (0x10));
				}
				taskScroller.draw(graphics);
				graphics.setClip(taskClipX, taskClipY, taskClipW,
						taskClipH);
				break;
			default :
				break;
		}
	}
	/**
	 * Advances task-bar state, showing queued task messages for a fixed number
	 * of frames.
	 */
	public final void updateTask() {
		switch (taskState) {
			case 1 :
				if (taskLog == null) {
					return;
				}
				if (taskStage == 1) {
					// An empty queue switches the bar off entirely; resetStates must be called
					// again to re-enable it.
					if (taskLog.count() <= 0) {
						frameCount = 0;
						taskState = 0;
						return;
					}
					StringBuffer task = new StringBuffer();
					Object[] entries = taskLog.entries();
					for (int i = 0; i < entries.length; i++) {
						// Each entry is removed from the log as it is appended, so messages
						// arriving later start a new batch rather than being shown twice.
						taskLog.discard(entries[i]);
						task.append(entries[i].toString());
					}
					// 合并待显示的任务提示并排版.
					taskScroller.setText(task.toString());
					Dimension taskSize = taskScroller
							.computeSize(((GameContext.getCurrentScreen().getWidth()) * 20));
					taskScroller.setBounds((0), ((GameContext.getCurrentScreen().getHeight()) - (font
							.getHeight() * 3)), taskSize.width, taskSize.height);
					frameCount = 0;
					taskStage = 2;
				} else if (taskStage == 2) {
					frameCount++;
				}
				// 超过时间就重置状态为正常.
				if (frameCount >= 20) {
					taskStage = 1;
				}
				break;
			default :
				break;
		}
	}
	/**
	 * Renders the system message bar that scrolls across the screen.
	 * @param graphics Graphics context for drawing the layout and text.
	 */
	public final void drawSystemBar(Graphics graphics) {
		switch (systemState) {
			case 1 :
				if ((systemStage != 2) || (middleTiles == null)) {
					break;
				}
				int systemClipX = graphics.getClipX();
				int systemClipY = graphics.getClipY();
				int systemClipW = graphics.getClipWidth();
				int systemClipH = graphics.getClipHeight();
				graphics.setClip((0), (49), (GameContext.getCurrentScreen().getWidth()),
						(font.getHeight()));
				for (int tx = 0; tx < ((((GameContext.getCurrentScreen().getWidth())) / 30) + 1); tx++) {
					middleTiles.draw(graphics, (tx * 30), 49,
							(0x04) | (0x10));
				}
				systemScroller.draw(graphics);
				graphics.setClip(systemClipX, systemClipY, systemClipW,
						systemClipH);
				break;
			default :
				break;
		}
	}
	/**
	 * Routes an incoming line to the overlay logs according to its channel
	 * and the visibility settings.
	 * @param channelId Channel identifier.
	 * @param content Rich-text chat content.
	 */
	public final void routeMessage(String channelId, String content) {
		// Group and private lines bypass the per-channel switches but still require chatVisible;
		// system bar and task bar routing ignore all switches.
		if (chatVisible && (channelId.equals("world") && showWorld
				|| channelId.equals("map") && showMap
				|| channelId.equals("factn") && showFaction
				|| channelId.equals("cntry") && showCountry
				|| channelId.equals("group") || channelId.equals("prvte")
				|| channelId.equals("prsys") && showSystem)) {
			worldLog.append(content);
		}
		// Plain "systm" goes to the scrolling system bar, while "prsys" goes to the chat overlay,
		// even though both share a buffer.
		if (channelId.equals("systm")) {
			systemLog.append(content);
		}
		if (channelId.equals("ctask")) {
			taskLog.append(content);
		}
	}
	/**
	 * Rebuilds the channel tab list and shows the first channel.
	 */
	public final void refreshTabs() {
		removeAttribute("ctag");
		for (int i = 0; i < channelBuffers.length; i++) {
			DataNode node = new DataNode();
			node.setInt("id", i);
			node.setValue("name", ResourceKey.resourceCglb.lookup(channelIds[i], "name"));
			addWatcher("ctag", node);
		}
		// After rebuilding tabs the view shows the buffer at index 0, which is "chall".
		flushChannel(0);
	}
	/**
	 * Marks the given face as selected and keeps a short history (at most 10)
	 * of recent selections for quick reuse.
	 * @param faceToken Face token such as <code>#05</code>.
	 */
	public final void setLastSender(String faceToken) {
		boolean exists = false;
		if ((faceToken == null) || (faceToken.equals(""))) {
			return;
		}
		LinkedNodeList history = getAttribute("sptn");
		if (history != null) {
			ListNode current = history.getHead();
			while (current != null) {
				DataNode record = (DataNode) current;
				// Every entry's flag is rewritten so at most one history item stays selected.
				if (record.getValue("name").equals(faceToken)) {
					record.setFlag("csel", (true));
					exists = true;
				} else {
					record.setFlag("csel", (false));
				}
				current = current.getNext();
			}
		}
		if (!exists) {
			DataNode newNode = new DataNode();
			newNode.setFlag("csel", (true));
			newNode.setValue("name", faceToken);
			addWatcher("sptn", newNode);
			LinkedNodeList updated = getAttribute("sptn");
			// The history keeps at most 10 entries; the head, the earliest added, is dropped when
			// an eleventh arrives.
			if (updated.getSize() > 10) {
				updated.remove(updated.getHead());
			}
		}
	}
	/**
	 * Advances the system bar animation by moving queued text across the view.
	 */
	public final void updateSystem() {
		switch (systemState) {
			case 1 :
				if (systemLog == null) {
					return;
				}
				if (systemStage == 1) {
					if (systemLog.count() <= 0) {
						systemState = 0;
						return;
					}
					StringBuffer systemTask = new StringBuffer();
					Object[] entries = systemLog.entries();
					for (int i = 0; i < entries.length; i++) {
						systemLog.discard(entries[i]);
						systemTask.append(entries[i].toString());
					}
					// 合并待显示的系统提示, 从屏幕右侧开始滚动.
					String task = systemTask.toString();
					// Text starts just off the right edge and moves 6 pixels left per update.
					int systemTextX = (GameContext.getCurrentScreen().getWidth());
					systemScroller.setText(task);
					Dimension taskSize = systemScroller
							.computeSize(((GameContext.getCurrentScreen().getWidth()) * 20));
					systemScroller.setBounds(systemTextX, (49), taskSize.width,
							taskSize.height);
					systemStage = 2;
				} else if (systemStage == 2) {
					if (systemScroller != null) {
						systemScroller.x -= 6;
					}
				}
				// The batch ends only once its right edge has passed x=0, so long text stays until
				// fully scrolled off.
				if (((systemScroller.x + systemScroller
						.width) < 0)) {
					systemStage = 1;
				}
				break;
			default :
				break;
		}
	}
	/**
	 * Assigns a banner string to the chat view.
	 * @param text New banner.
	 */
	public final void setBanner(String text) {
		banner = text;
	}
	/**
	 * Advances the chat overlay: lays out queued messages and scrolls them
	 * upwards until they leave the bar.
	 */
	public final void updateChat() {
		switch (chatState) {
			case 1 :
				if (worldLog == null) {
					return;
				}
				if (chatStage == 1) {
					if (worldLog.count() <= 0) {
						chatState = 0;
						return;
					}
					StringBuffer worldTask = new StringBuffer();
					Object[] entries = worldLog.entries();
					for (int i = 0; i < entries.length; i++) {
						worldLog.discard(entries[i]);
						worldTask.append(entries[i].toString());
					}
					if (MainMIDlet.isNetMode1()) {
						// In this mode lines are laid out 240 wide, starting below the fixed
						// six-line area that begins near y=70, and scroll up through it.
						layoutLine(worldTask.toString(), 240,
								((font.getHeight() * 6) + 70));
					} else {
						// Otherwise a line starts at the top of the bottom bar and scrolls up into
						// the three-line region above it.
						layoutLine(worldTask.toString(),
								(GameContext.getCurrentScreen().getWidth()),
								((GameContext.getCurrentScreen().getHeight())
												- GameContext.getCurrentScreen().getChildAt(32)
														.getHeight()));
					}
					chatStage = 2;
				} else if (chatStage == 2) {
					if (chatScroller != null) {
						// Moves 6 pixels up per update; stage 1 resumes once the text's bottom
						// edge passes the region top.
						chatScroller.y -= 6;
					}
				}
				if (MainMIDlet.isNetMode1()) {
					// 滚动到y=70以上一行文字高度处时结束.
					if (((chatScroller.y + chatScroller
							.height) < (70 - (font.getHeight())))) {
						chatStage = 1;
					}
				} else {
					// 滚出底部栏上方3个font高度的区域时结束.
					if (((chatScroller.y + chatScroller
							.height) < (((GameContext.getCurrentScreen().getHeight()))
							- GameContext.getCurrentScreen().getChildAt(32).getHeight() - (font.getHeight() * 3)))) {
						chatStage = 1;
					}
				}
				break;
			default :
				break;
		}
	}
	// Activates all three overlay bars.
	public final void resetStates() {
		// Each bar turns itself off again when its queue is empty in stage 1.
		chatState = 1;
		systemState = 1;
		taskState = 1;
	}
}
