/*
 * Drives a game client's auction and want-to-buy screens. UI commands become request packets on a
 * shared game channel, and server replies fill the current screen's data node. handle(Object,
 * Object[]) branches first on the current screen name and then on the command string.
 * handle(Packet) branches on the reply's group code. Paging and selection live in instance fields
 * that both handlers read: the last search filters, the row offset, the listing count and the row
 * whose menu was opened. The screen context keys "pf" (current 1-based page), "pn" (page count),
 * "pfpn" (page label), "cnum" (rows per page) and "abtg" tie the request and reply sides together;
 * "abtg" chooses between the plain page request and the filtered search request.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class AuctionHandler implements FrameHandler, PacketHandler {

	/**
	 * Taken from MainMIDlet.gameTab when the class initialises; every outgoing packet in this
	 * class is created on this channel.
	 */
	private static PacketChannel packetChannel = MainMIDlet.gameTab;

	/**
	 * Created eagerly; the constructor is public, so other instances can still exist.
	 */
	public static AuctionHandler instance = new AuctionHandler();
	/**
	 * The three currency icons are loaded lazily by loadIcons. List rows pick "gold" -> jinIcon,
	 * "slver" -> yingIcon and any other money type -> tongIcon.
	 */
	private Image jinIcon;
	private Image yingIcon;
	private Image tongIcon;

	/**
	 * Item slot chosen for listing; "send" uses it when the context's "type" is "pmwp". It is
	 * cleared after a successful listing, and "msg", "auto" and "inau" do nothing while it is null
	 * or its done flag is set.
	 */
	public ItemSlot selectedGoods;

	/**
	 * Placeholder model loaded on the first "yxpm" command. A successful listing (2563) puts it
	 * back into "pitm" to reset the form's item picture.
	 */
	private ResourceModel itemIcon;

	@Override
	public final void activate() {
	}

	@Override
	public final boolean accepts(Packet packetIter) {
		return false;
	}

	/**
	 * searchArgs starts as three empty strings, so paging before any search sends blank filters.
	 * auctionType starts at 1, so a listing without a count dialog sends a count of one.
	 */
	public AuctionHandler() {
		selectedGoods = null;
		menuGoods = null;
		searchArgs = (new String[] { "", "", "" });
		pageOffset = 0;
		auctionType = 1;
		selectedPet = null;
	}

	/**
	 * Puts a fixed item model and the label "x1" into the node, the same label format
	 * setItemParams builds for a count of 1.
	 */
	public static void setDefaultItem(DataNode data) {
		data.setValue("pitm", ResourceCache.INSTANCE.loadNewModel("pro_11.cpng"));
		data.setValue("xnum", new StringBuffer().append("x").append(1).toString());
	}

	/**
	 * Routes server replies by group code and reads each payload in its wire order. Most branches
	 * report the packet as consumed; unknown codes return false.
	 */
	@Override
	public final boolean handle(Packet packet) {
		switch (packet.getGroupCode()) {
			// Listing accepted: both listing candidates are dropped so the next "send" cannot
			// reuse them, and the block below resets the form to the placeholder picture, start
			// price 1, buyout 0 and an empty count label.
			case 2563:
				selectedGoods = null;
				SkillScreen.instance.petDummy = null;
			{
			// Writes into whatever screen is current, so the listing form is expected to still be
			// showing.
			DataNode dataMap = GameContext.getCurrentScreen().getContext();
			dataMap.setValue("pitm", itemIcon);
			dataMap.setInt("srpr", 1);
			dataMap.setInt("edpr", 0);
			dataMap.setValue("xnum", "");
			GameContext.showTip(GameContext
					.getMessage("AUCTION_SUCCEED"));
			return true;
			}
			case 2564:
			{
			final DataNode dataMap = GameContext.getCurrentScreen().getContext();
			// Old rows are removed first because fillAuctionList appends rows under "rpmi" instead
			// of replacing them.
			dataMap.removeAttribute("rpmi");
			// Header of two shorts (total rows, rows per page) read before the rows; the order
			// must match fillAuctionList's reads that follow.
			short numEntries = packet.readShort();
			short perPage = packet.readShort();
			// Page count is the ceiling of total/perPage, and 1 when there are no rows. Example:
			// 25 rows at 10 per page gives 25 % 10 = 5, so 2 + 1 = 3 pages.
			int pageSize = numEntries == 0 ? 1 : (numEntries % perPage != 0 ? numEntries / perPage + 1 : numEntries / perPage);
			if (perPage != 0 && dataMap != null) {
				dataMap.setInt("pn", pageSize);
				int pageOffset = Integer.parseInt(dataMap.getValue("pf").toString());
				// When the current page now lies past the last page, it steps back by one page but
				// never below 1. Example: pf 3 with 2 pages becomes 2.
				if (pageOffset > pageSize) {
					pageOffset = pageOffset - 1 <= 0 ? 1 : pageOffset - 1;
					dataMap.setInt("pf", pageOffset);
				}

				// Label such as "2/3" built from the possibly clamped page.
				dataMap.setValue("pfpn", pageOffset + "/" + pageSize);
				AuctionHandler.this.fillAuctionList(dataMap, packet);
			}

			return true;
			}
			case 2561:
			{
			final DataNode dataMap = GameContext.getCurrentScreen().getContext();
			dataMap.removeAttribute("rpmi");
			applyPagination(dataMap, packet);
			AuctionHandler.this.fillAuctionList(dataMap, packet);
			return true;
			}
			case 2565:
			{
			// Server-supplied text shown as is.
			MainMIDlet.showMessage(packet.readString());
			return true;
			}
			case 2566:
			{
			final DataNode dataMap = GameContext.getCurrentScreen().getContext();
			dataMap.removeAttribute("rpmi");
			applyPagination(dataMap, packet);
			AuctionHandler.this.fillAuctionList(dataMap, packet);
			return true;
			}
			// Same clamping recalculation as 2564, but the rows that follow are want-to-buy
			// entries.
			case 2570:
			{
			final DataNode dataMap = GameContext.getCurrentScreen().getContext();
			dataMap.removeAttribute("rpmi");
			short numEntries = packet.readShort();
			short perPage = packet.readShort();
			int pageSize = numEntries == 0 ? 1 : (numEntries % perPage != 0 ? numEntries / perPage + 1 : numEntries / perPage);
			if (perPage != 0 && dataMap != null) {
				dataMap.setInt("pn", pageSize);
				int pageOffset = Integer.parseInt(dataMap.getValue("pf").toString());
				if (pageOffset > pageSize) {
					pageOffset = pageOffset - 1 <= 0 ? 1 : pageOffset - 1;
					dataMap.setInt("pf", pageOffset);
				}

				dataMap.setValue("pfpn", pageOffset + "/" + pageSize);
				AuctionHandler.this.fillWantBuyList(dataMap, packet);
			}

			return true;
			}
			case 2568:
			{
			final DataNode dataMap = GameContext.getCurrentScreen().getContext();
			dataMap.removeAttribute("rpmi");
			applyPagination(dataMap, packet);
			AuctionHandler.this.fillWantBuyList(dataMap, packet);
			return true;
			}
			case 2571:
			{
			final DataNode dataMap = GameContext.getCurrentScreen().getContext();
			dataMap.removeAttribute("rpmi");
			applyPagination(dataMap, packet);
			AuctionHandler.this.fillWantBuyList(dataMap, packet);
			return true;
			}
			case 2567:
			{
			final DataNode dataMap = GameContext.getCurrentScreen().getContext();
			GameContext.showTip(GameContext.getMessage("AUCTION_WANT_BUY_SUCCEED"));
			dataMap.setValue("pmtf", "");
			dataMap.setInt("sgsl", 0);
			dataMap.setInt("srpr", 0);
			return true;
			}
			case 3073:
			case 4123:
			case 4124:
			{
			// These reply codes only forward the "!risk" command with no arguments to
			// MenuController.
			MenuController.instance.handle("!risk", new String[0]);
			return true;
			}
			case 2569:
			{
			MainMIDlet.showMessage(packet.readString());
			return true;
			}
			case 2573:
			{
			// The payload is re-dispatched through this same handler under header (10,1). It is
			// then parsed by whichever case that header's group code selects; the new packet
			// shares the original buffer.
			final Packet forwarded = packetChannel.newPacket((byte) 10, (byte) 1);
			forwarded.buffer = packet.buffer;
			AuctionHandler.this.handle(forwarded);
			return true;
			}
			case 2572:
				// Refresh request: "abtg" decides whether the stored page offset goes out as a
				// plain page request or as a search that repeats the stored filters.
				if (GameContext.getCurrentScreen().getContext().getBoolean("abtg")) {
					sendAuctionPage(pageOffset);
				} else {
					sendAuctionQuery(searchArgs[0], searchArgs[1], searchArgs[2], pageOffset);
				}

				return true;
			case 2574: {
				// Like 2573, but it re-dispatches under header (10,8), and this case reports false
				// afterwards.
				final Packet forwarded = packetChannel.newPacket((byte) 10, (byte) 8);
				forwarded.buffer = packet.buffer;
				AuctionHandler.this.handle(forwarded);
				return false;
			}
			case 2562:
				// Same refresh choice as 2572, but with the auction-list requests sendPageNumber
				// and sendQuery.
				if (GameContext.getCurrentScreen().getContext().getBoolean("abtg")) {
					sendPageNumber(pageOffset);
				} else {
					sendQuery(searchArgs[0], searchArgs[1], searchArgs[2], pageOffset);
				}

				return true;
			default:
				return false;
		}
	}
	// 处理界面命令：已处理的命令返回false，未识别的命令返回true
	@Override
	public final boolean handle(Object cmd, Object[] args) {
		// Commands are scoped by the current screen's name, so the same command string, such as
		// "msg" or "inau", does different work on different screens.
		String module = GameContext.getCurrentScreen()
				.getName();
		// Each "cfac" command takes its first argument as a string and sends it only when it is
		// non-empty; an empty string shows CODE_NULL instead.
		if ("cfac".equals(module)) {
            if ("awget".equals(cmd)) {
    			DataNode dataMap = GameContext.getCurrentScreen().getContext();
    			String num = args[0].toString();
    			
    			// The "!risk" command is issued before the empty check, so it runs even when
    			// nothing is sent.
    			MenuController.instance.handle("!risk", new String[0]);
    			if (!"".equals(num)) {
	    			Packet packet = packetChannel.newPacket((byte) 14,
	    					(byte) 17);
	    			// The packet carries the context's "awid" integer followed by the typed
	    			// string.
	    			packet.writeInt(dataMap.getInt("awid"));
	    			packet.writeString(args[0].toString());
	    			packet.send();
    			} else {
        			MainMIDlet.showMessage(GameContext
        					.getMessage("CODE_NULL"));
        		}
    		} else if ("cfac".equals(cmd)) {
    			String num = args[0].toString();
    			if (!"".equals(num)) {
	    			Packet packet = packetChannel.newPacket((byte) 12,
	    					(byte) 1);
	    			packet.writeString(num);
	    			packet.send();
    			} else {
        			MainMIDlet.showMessage(GameContext
        					.getMessage("CODE_NULL"));
        		}
    		} else if ("fadd".equals(cmd)) {
    			String num = args[0].toString();
    			if (!"".equals(num)) {
	    			Packet packet = packetChannel.newPacket((byte) 16,
	    					(byte) 27);
	    			packet.writeString(num);
	    			packet.send();
    			} else {
        			MainMIDlet.showMessage(GameContext
        					.getMessage("CODE_NULL"));
        		}
    		} else if ("badd".equals(cmd)) {
    			String num = args[0].toString();
    			if (!"".equals(num)) {
	        		Packet packet = packetChannel.newPacket((byte) 16,
					(byte) 28);
			packet.writeString(num);
			packet.send();
    			} else {
        			MainMIDlet.showMessage(GameContext
        					.getMessage("CODE_NULL"));
        		}
			} else {
				return true;
			}
			return false;
		}
		if ("risk".equals(module)) {
			if ("batn".equals(cmd)) {
				// In net modes 4 and 5 a new "nmenu" form is loaded on every press. Otherwise the
				// form is created once, stored on mainRole.menu and shown again through showPopup.
				if (MainMIDlet.isNetMode4() || MainMIDlet.isNetMode5()) {
					MainMIDlet.loadForm("nmenu", MenuController.mainRole, true);
				} else {
					if(MenuController.mainRole.menu == null){
						MenuController.mainRole.menu = MainMIDlet
								.loadForm("nmenu",
										MenuController.mainRole, true);
						MenuController.mainRole.menu
								.setName("nmenu");
					}else {
						GameContext.getDisplay().showPopup(MenuController.mainRole.menu);
					}	
				}

			} else if ("auct".equals(cmd)) {
				// Builds a six-entry option popup from the "rauct" bundle; each entry's key comes
				// back as one of the commands handled below.
				DataNode dataMap = new DataNode();
				PropertyBundle propertyBundle = PropertyBundle.load("rauct");
				dataMap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "lljp"));
				dataMap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "yxpm"));
				dataMap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "wopm"));
				dataMap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "lisg"));
				dataMap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "yxsg"));
				dataMap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "wdsg"));
				MainMIDlet.loadForm("opsp", dataMap, true);
			} else if ("lljp".equals(cmd)) {

				// openMenu gives the list screen a fresh context in plain-page mode ("abtg" true),
				// so the request for offset 0 matches the mode later paging will use.
				openMenu("ault");
				sendPageNumber((short) 0);
			} else if ("yxpm".equals(cmd)) {
				// "mxsz" is 8 here and becomes 6 for gold or silver in "selg", matching the
				// 8-digit and 6-digit dialog limits 99999999 and 999999 used for price entry.
				if (itemIcon == null) {
					itemIcon = ResourceCache.INSTANCE.loadNewModel("ui_itbg1.cpng");
				}
				DataNode dataMap = new DataNode();
				dataMap.setInt("mxsz", 8);
				dataMap.setValue("pitm", itemIcon);
				dataMap.setInt("srpr", 1);
				dataMap.setInt("edpr", 0);
				dataMap.setValue("xnum", "");
				MainMIDlet.loadCachedPage("rauct", dataMap).show();
			} else if ("wopm".equals(cmd)) {
				// This screen also opens in plain-page mode, but every request from the "ausl"
				// branch is a filtered query, here with blank filters.
				openMenu("ausl");
				sendQuery("", "", "", (short) 0);

			} else if ("yxsg".equals(cmd)) {
				// Want-to-buy form starts with an empty remark, quantity 0 and price 0.
				DataNode dataMap = new DataNode();
				dataMap.setInt("mxsz", 8);
				dataMap.setValue("pmtf", "");
				dataMap.setInt("sgsl", 0);
				dataMap.setInt("srpr", 0);
				MainMIDlet.loadCachedPage("wtob", dataMap).show();
			} else if ("wdsg".equals(cmd)) {
				openMenu("wblt");
				sendAuctionQuery("", "", "", (short) 0);
			} else if ("lisg".equals(cmd)) {
				openMenu("wbsr");
				sendAuctionPage((short) 0);
			} else {
				return true;
			}
			return false;
		}
		if ("rauct".equals(module)) {
			// The remaining screen branches return false (handled) when no screen is current.
			RootScreen rootScreen = GameContext.getCurrentScreen();
			if (rootScreen == null) {
				return false;
			}
			DataNode dataMap = rootScreen.getContext();
			// In net modes 1 and 5, price fields are edited through a numeric dialog instead of
			// directly.
			if (MainMIDlet.isNetMode1() || MainMIDlet.isNetMode5()) {
				if ("qpfous".equals(cmd)) {
					// The focused field is remembered so the dialog's "inpr" result knows where to
					// go. Its maximum length of 6 selects the 999999 limit; any other length
					// selects 99999999.
					selectedPet = ( InputField ) GameContext.getDisplay().getFocusOwner().getFocus();
					if (selectedPet.getMaxLength() == 6) {
						MainMIDlet.showInputDialog("aupr", Integer
								.parseInt(selectedPet.getText()), 999999);
					} else {
						MainMIDlet.showInputDialog("oauc", Integer
								.parseInt(selectedPet.getText()), 99999999);
					}
					return false;
				} else if ("inpr".equals(cmd)) {
					if (selectedPet == null) {
						return false;
					}
					final StyledText inputText = ( StyledText ) GameContext.getCurrentScreen().findByName("inp");
					String s = inputText.getText();
					// A field named "qpj" receives the start price "srpr"; any other remembered
					// field receives "edpr". Forgetting the field afterwards makes a repeated
					// "inpr" do nothing.
					if ("qpj".equals(selectedPet.getName())) {
						dataMap.setValue("srpr", s);
					} else {
						dataMap.setValue("edpr", s);
					}

					selectedPet = null;
					return false;
				}
			}
			// Asks whether an item ("pmwp") or a pet ("pmcw") will be listed.
			if ("seli".equals(cmd)) {
				DataNode submap = new DataNode();
				final PropertyBundle propertyBundle = PropertyBundle
						.load("rauct");
				submap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "pmwp"));
				submap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "pmcw"));
				MainMIDlet.loadForm("optn", submap, true);
			} else if ("pmwp".equals(cmd)) {
				// "type" records the chosen source; "send" later reads it to pick selectedGoods or
				// SkillScreen.instance.petDummy.
				dataMap.setValue("type", cmd);
				ChatController.showPanel("selt", 9);
			} else if ("pmcw".equals(cmd)) {
				dataMap.setValue("type", cmd);
				// Marks the shared pet screen with state "auct" before showing its "plst" page.
				SkillScreen.instance.setValue("state", "auct")
;				MainMIDlet.loadCachedPage("plst", SkillScreen.instance).show();
			} else if ("selt".equals(cmd)) {
				DataNode params = new DataNode();
				final PropertyBundle propertyBundle = PropertyBundle
						.load("ausl");
				params.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "msg"));
				params.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "auto"));
				MainMIDlet.loadForm("optn", params, true);
			} else if ("msg".equals(cmd)) {
				if (selectedGoods == null || selectedGoods.done) {
					return false;
				}
				ShopPanel.showItemInfo((GameItem)selectedGoods.getItem());
			} else if ("auto".equals(cmd)) {
				if (selectedGoods == null || selectedGoods.done) {
					return false;
				}
				final GameItem item = ((GameItem)selectedGoods.getItem());
				// Only unbound equipment, props, stones or formulas whose "cntra" attribute is
				// non-zero, and any "skil" item, may be listed; everything else shows
				// AUCTION_BIND_GOODS.
				if ((item.isType("equp") && !item.isBound()) || (item.isType("prop") && !item.isAttrZero("cntra")) || (item.isType("stone") && !item.isAttrZero("cntra")) || (item.isType("fmla") && !item.isAttrZero("cntra")) || item.isType("skil")) {
					// A stack larger than one asks for a count from 1 to the stack size; the
					// dialog's answer comes back as "inau". A single item is set to count 1 at
					// once.
					if (selectedGoods.getIntValue("num") > 1) {
						MainMIDlet.showInputDialog("auct", 1, selectedGoods.getIntValue("num"));
					} else {
						auctionType = 1;
						setItemParams(dataMap, item.computeValue("icon"), auctionType);
					}
				} else {
					MainMIDlet.showMessage(GameContext.getMessage("AUCTION_BIND_GOODS"));
				}
			} else if ("inau".equals(cmd)) {
				if (selectedGoods == null || selectedGoods.done) {
					return false;
				}
				final StyledText styledText = ( StyledText ) GameContext.getCurrentScreen().findByName("inp");
				String num = styledText.getText();
				// The count is applied only after MainMIDlet.checkNumber accepts the text against
				// the selected slot; it is then stored as a byte.
				if (MainMIDlet.checkNumber(num, selectedGoods)) {
					auctionType = Byte.parseByte(num);
					setItemParams(dataMap, selectedGoods.computeValue("icon"), auctionType);
				}
			} else if ("selg".equals(cmd)) {
				// Changing currency sets the digit limit (6 for gold or silver, 8 otherwise) and
				// resets start price to 1 and buyout to 0.
				if (args[0].equals("gold") || args[0].equals("slver")) {
					dataMap.setInt("mxsz", 6);
				} else {
					dataMap.setInt("mxsz", 8);
				}
				dataMap.setInt("srpr", 1);
				dataMap.setInt("edpr", 0);
			} else {
				// Arguments are money type, start price, buyout price and note, in that order.
				if ("send".equals(cmd)) {
					// With no count label, validateAuctionPrice is called with no goods, so it
					// shows the first failing price or item message and nothing is sent.
					if (dataMap.getValue("xnum") == null) {
						validateAuctionPrice(Integer.parseInt(args[1]
								.toString()), Integer.parseInt(args[2]
								.toString()), null);
						return false;
					}
					Object params = dataMap.getValue("type");
					// Without a chosen source the command is dropped silently.
					if (params == null) {
						return false;
					}
					GameModule goods = null;
					if (params.equals("pmwp")) {
						goods = selectedGoods;
					} else {
						goods = SkillScreen.instance.petDummy;
					}
					// Requires start price > 0, and a buyout of 0 or strictly above the start
					// price. Example: start 100 with buyout 100 is refused, while buyout 0 passes.
					if (!validateAuctionPrice(Integer.parseInt(args[1]
							.toString()), Integer.parseInt(args[2]
							.toString()), goods)) {
						return false;
					}
					String moneyType = args[0].toString();
					String note = args[3].toString();
					int startPrice = Integer.parseInt(args[1].toString());
					int buyoutPrice = Integer.parseInt(args[2].toString());
					// The count is whatever auctionType was last set to by "auto" or "inau",
					// including for pets.
					byte count = auctionType;
					final Packet packet = packetChannel.newPacket((byte) 10,
							(byte) 3);
					// Item layout is byte 0, short slot index, string "cate", int item id; a pet
					// sends byte 0, short 0, "pet" and the pet id. Both continue with count, money
					// type, note, start and buyout, and this field order is what the server reads.
					if (goods instanceof ItemSlot) {
						packet.writeByte((byte) 0);
						packet.writeShort(Short.parseShort(String
								.valueOf(goods.computeValue("index"))));
						packet.writeString(goods.getStringField("cate"));

						packet.writeInt(((ItemSlot)goods).getItem().getId());
					} else {
						packet.writeByte((byte) 0);
						packet.writeShort((short) 0);
						packet.writeString("pet");
						packet.writeInt(goods.getId());
					}
					packet.writeByte(count);
					packet.writeString(moneyType);
					packet.writeString(note);
					packet.writeInt(startPrice);
					packet.writeInt(buyoutPrice);
					packet.send();
				} else {
					return true;
				}
			}
		} else if ("ausl".equals(module)) {
			RootScreen screen = GameContext.getCurrentScreen();

			if (screen == null) {
				return false;
			} else {
				DataNode params = screen.getContext();
				Object pageNumberObj = params.getValue("pf");
				Object pageCountObj = params.getValue("pn");
				// "cnum" is the rows-per-page value. openMenu sets it to 0 and applyPagination
				// replaces it once a page arrives; it is parsed as a byte.
				byte pageSize = Byte.parseByte(params.getValue("cnum").toString());

				if ("menu".equals(cmd)) {
					// The focused row's context is kept in menuGoods for the follow-up option
					// ("msg", "quit" and so on).
					menuGoods = screen.getFocusOwner().getFocusTarget().getContext();
					if (pageNumberObj == null || pageCountObj == null) return false;
					byte pageNumber = Byte.parseByte(pageNumberObj.toString());
					byte pageCount = Byte.parseByte(pageCountObj.toString());
					DataNode submap = new DataNode();
					final PropertyBundle propertyBundle = PropertyBundle.load("ausl");
					submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "msg"));
					// Options depend on position. "prev" appears only after page 1, "next" only
					// before the last page, and "turn" only when there are more than 3 pages.
					// Example: page 1 of 3 offers msg, next and quit.
					if (pageNumber > 1) {
						submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "prev"));
					}

					if (pageNumber > 0 && pageNumber < pageCount) {
						submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "next"));
					}

					if (pageCount > 3) {
						submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "turn"));
					}

					submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "quit"));
					MainMIDlet.loadForm("optn", submap, true);
				} else if ("msg".equals(cmd)) {
					if (menuGoods == null) return false;
					// Pet rows ask for details under header (13,8) with "itid" and a zero byte;
					// other rows send byte command 5 with the row id.
					if (menuGoods.getValue("type").equals("pet")) {
						packetChannel.newPacket((byte) 13, (byte) 8).writeInt(menuGoods.getInt("itid")).writeByte((byte) 0).send();
					} else {
						sendByteCommand((byte) 5, menuGoods.getInt("id"));
					}
				} else if ("prev".equals(cmd)) {
					if (pageNumberObj == null) return false;
					// Steps one page back, and applyPrevPage recomputes pageOffset before the
					// query uses it. Example: page 3 at 10 rows becomes page 2 with offset 10.
					applyPrevPage(params, Integer.parseInt(pageNumberObj.toString()), pageSize);

					sendQuery("", "", "", pageOffset);
				} else if ("next".equals(cmd)) {
					if (pageNumberObj == null) return false;
					applyNextPage(params, Integer.parseInt(pageNumberObj.toString()), pageSize);

					sendQuery("", "", "", pageOffset);
				} else if ("turn".equals(cmd)) {
					// Asks for a page number; the answer comes back as "inau".
					MainMIDlet.showInput("auct", 1);
				} else if ("inau".equals(cmd)) {
					// The typed number becomes the page directly; the offset is (page - 1) * rows
					// per page.
					applyPage(params, Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText()), pageSize);

					sendQuery("", "", "", pageOffset);
				} else if ("quit".equals(cmd)) {
					if (pageNumberObj != null && pageCountObj != null && menuGoods != null) {
						// Sends the row id with the current page's offset under header (10,4). The
						// 2564 reply then reports new totals, and the page is clamped there.
						pageOffset = computePageOffset(Integer.parseInt(pageNumberObj.toString()), pageSize);
						int id = menuGoods.getInt("id");
						short offset = pageOffset;
						packetChannel.newPacket((byte) 10, (byte) 4).writeInt(id).writeShort(offset).send();
					} else {
						return false;
					}
				} else {
					return true;
				}
			}
		} else if ("ault".equals(module)) {
			RootScreen node = GameContext.getCurrentScreen();
			if (node == null) {
				return false;
			}
			DataNode contextMap = node.getContext();
			Object pageNumberObj = contextMap.getValue("pf");
			Object pageCountObj = contextMap.getValue("pn");
			byte pageSize = Byte.parseByte(contextMap.getValue("cnum").toString());
			if ("serh".equals(cmd)) {
				// A search switches the screen to filter mode and back to page 1. Its arguments
				// are kept in searchArgs, so later paging repeats the same filters.
				contextMap.setFlag("abtg", false);
				contextMap.setInt("pf", 1);
				for (int i = 0; i < args.length; i++) {
					searchArgs[i] = args[i].toString();
				}

				sendQuery(searchArgs[0], searchArgs[1], searchArgs[2], (short) 0);
			} else if ("menu".equals(cmd)) {
				menuGoods = node.getFocusOwner().getFocusTarget().getContext();

				if (pageNumberObj != null && pageCountObj != null && menuGoods != null) {
					byte pageNumber = Byte.parseByte(pageNumberObj.toString());
					byte pageCount = Byte.parseByte(pageCountObj.toString());
					DataNode submap = new DataNode();

					final PropertyBundle propertyBundle = PropertyBundle
							.load("ausl");

					// "seac" (search within results) is offered only in plain-page mode.
					if (!contextMap.getBoolean("abtg")) {
						submap.addWatcher("opts", MainMIDlet.makeOption(
								propertyBundle, "seac"));
					}

					submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
							"msg"));
					if (pageNumber > 1) {
						submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
								"prev"));
					}

					if (pageNumber > 0 && pageNumber < pageCount) {
						submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
								"next"));
					}

					if (pageCount > 3) {
						submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
								"turn"));
					}

					submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
							"auct"));
					// "ouct" is offered only when the row's "ykj" value is positive; it sends a
					// bid of 0 for that row.
					if (Integer.parseInt(menuGoods.getValue("ykj").toString()) > 0) {
						submap.addWatcher("opts", MainMIDlet.makeOption(
								propertyBundle, "ouct"));
					}

					MainMIDlet.loadForm("optn", submap, true);
				} else {
					return false;
				}
			} else if ("seac".equals(cmd)) {
				MainMIDlet.loadForm("serc", null, true);
			} else if ("msg".equals(cmd)) {
				if (menuGoods == null) {
					return false;
				}
				if (menuGoods.getValue("type").equals("pet")) {
					final Packet detailPacket = packetChannel.newPacket((byte) 13, (byte) 8);
					detailPacket.writeInt(menuGoods.getInt("itid"));
					detailPacket.writeByte((byte) 0);
					detailPacket.send();
				} else {
					sendByteCommand((byte) 5, menuGoods.getInt("id"));
				}
			} else if ("prev".equals(cmd)) {
				if (pageNumberObj == null) {
					return false;
				}
				applyPrevPage(contextMap, Integer.parseInt(pageNumberObj.toString()), pageSize);

				// "abtg" keeps paging in the same mode as the first request: plain pages use
				// sendPageNumber, searches use sendQuery with the stored filters.
				if (contextMap.getBoolean("abtg")) {
					sendPageNumber(pageOffset);
				} else {
					sendQuery(searchArgs[0], searchArgs[1], searchArgs[2],
							pageOffset);
				}

			} else if ("next".equals(cmd)) {
				if (pageNumberObj == null) {
					return false;
				}
				applyNextPage(contextMap, Integer.parseInt(pageNumberObj.toString()), pageSize);

				if (contextMap.getBoolean("abtg")) {
					sendPageNumber(pageOffset);
				} else {
					sendQuery(searchArgs[0], searchArgs[1], searchArgs[2],
							pageOffset);
				}

			} else if ("turn".equals(cmd)) {
				MainMIDlet.showInput("auct", 1);
			} else if ("inau".equals(cmd)) {
				applyPage(contextMap, Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText()), pageSize);
				if (contextMap.getBoolean("abtg")) {
					sendPageNumber(pageOffset);
				} else {
					sendQuery(searchArgs[0], searchArgs[1], searchArgs[2],
							pageOffset);
				}

			} else if ("auct".equals(cmd)) {
				if (menuGoods == null) {
					return false;
				}
				// The dialog's starting value is the current price plus a tenth, using integer
				// division. Example: 95 gives 95 + 9 = 104.
				int price = Integer.parseInt(menuGoods.getValue("jpj").toString());
				int minPrice = price + price / 10;
				String goodsType = menuGoods.getValue("moty").toString();
				if (goodsType.equals("gold") || goodsType.equals("slver")) {
					MainMIDlet.showInputDialog("aupr", minPrice, 999999);
				} else {
					MainMIDlet.showInputDialog("oauc", minPrice, 99999999);
				}
			} else if ("inpr".equals(cmd)) {
				int goodsId = Integer.parseInt(menuGoods.getValue("id").toString());
				int price = Integer.parseInt(menuGoods.getValue("jpj").toString());
				// The check computes price / 100 * 10, so the tenth is rounded down to a multiple
				// of 10. Example: 1050 gives 1050 + 100 = 1150, and any bid below that shows
				// AUCTION_BUY with the minimum.
				int minPrice = price + price / 100 * 10;
				int bid = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText());
				if (bid < minPrice) {
					MainMIDlet.showMessage(GameContext.formatString("AUCTION_BUY", new String[] { String.valueOf(minPrice) }));
				} else {
					sendBid(goodsId, bid);
				}
			} else if ("ouct".equals(cmd)) {
				if (menuGoods == null) {
					return false;
				}
				sendBid(Integer.parseInt(menuGoods.getValue("id").toString()), 0);
			} else if ("serc".equals(cmd)) {
				if (args[0] == null) {
					return false;
				}
				// The typed keyword goes first, followed by the stored filters, with search
				// command 6 and offset 0.
				sendSearchCommand((byte) 6, args[0].toString(), searchArgs[0],
						searchArgs[1], searchArgs[2]);
			} else {
				return true;
			}
		} else if ("wtob".equals(module)) {
			RootScreen node = GameContext.getCurrentScreen();
			if (node == null) {
				return false;
			}
			DataNode contextMap = node.getContext();
			// In net modes 1 and 5 the price and quantity fields go through dialogs. The price
			// limit follows the field length as on the listing form, and the quantity limit is
			// 999.
			if (MainMIDlet.isNetMode1() || MainMIDlet.isNetMode5()) {
				if ("qpfous".equals(cmd)) {
					InputField inputfield = (InputField) GameContext.getDisplay().getFocusOwner().getFocus();
					if (inputfield.getMaxLength() == 6) {
						MainMIDlet.showInputDialog("aupr", Integer
								.parseInt(inputfield.getText()), 999999);
					} else {
						MainMIDlet.showInputDialog("oauc", Integer
								.parseInt(inputfield.getText()), 99999999);
					}

					return false;
				}
				if ("inpr".equals(cmd)) {
					final StyledText styledText = ( StyledText ) GameContext.getCurrentScreen().findByName("inp");
					String s = styledText.getText();
					contextMap.setValue("srpr", s);

					return false;
				} else if ("brfous".equals(cmd)) {
					final InputField inputfield = ( InputField ) GameContext.getDisplay().getFocusOwner().getFocus();
					MainMIDlet.showInputDialog("innm", Integer
							.parseInt(inputfield.getText()), 999);
					return false;
				} else if ("innm".equals(cmd)) {
					final StyledText styledText = ( StyledText ) GameContext.getCurrentScreen().findByName("inp");
					String s = styledText.getText();
					contextMap.setValue("sgsl", s);

					return false;
				}
			}
			// Changing currency resets the price to 0 and sets the digit limit, as on the listing
			// form.
			if ("selg".equals(cmd)) {
				if (args[0].equals("gold") || args[0].equals("slver")) {
					contextMap.setInt("mxsz", 6);
				} else {
					contextMap.setInt("mxsz", 8);
				}
				contextMap.setInt("srpr", 0);
			} else if ("wbuy".equals(cmd)) {
				// Arguments are item name, quantity, money type, price and remark.
				// Short.parseShort and Integer.parseInt throw on non-numeric text.
				String itemName = args[0].toString();
				short quantity = Short.parseShort(args[1].toString());
				String moneyType = args[2].toString();
				int price = Integer.parseInt(args[3].toString());
				String remark = args[4].toString();
				boolean valid = true;
				// Checks run in order and only the first failure is shown: price must be positive
				// and quantity must be 1 to 999.
				if (price <= 0) {
					MainMIDlet.showMessage(GameContext
							.getMessage("AUCTION_WANGBUY_PRICE"));
					valid = false;
				} else if (quantity <= 0) {
					MainMIDlet.showMessage(GameContext
							.getMessage("AUCTION_WANTBUY_NUM"));
					valid = false;
				} else if (quantity > 999) {
					MainMIDlet.showMessage(GameContext
							.getMessage("AUCTION_WANTBUY_MAXSIZE"));
					valid = false;
				}

				if (valid) {
					// The category is always "prop", followed by the fields in argument order
					// except that quantity is written as a short.
					packetChannel.newPacket((byte) 10, (byte) 7)
							.writeString("prop").writeString(itemName).writeShort(
									quantity).writeString(moneyType).writeInt(price)
							.writeString(remark).send();
				}
			} else {
				return true;
			}
		} else if ("wblt".equals(module)) {
			RootScreen node = GameContext.getCurrentScreen();
            if (node == null) {
                return false;
            }
			DataNode contextMap = node.getContext();
			Object pageNumberObj = contextMap.getValue("pf");
			Object pageCountObj = contextMap.getValue("pn");
			byte pageSize = Byte.parseByte(contextMap.getValue("cnum").toString());
			// Same menu rules as the other lists, ending with the cancel option "cxsg".
			if ("menu".equals(cmd)) {
				menuGoods = GameContext.getCurrentScreen().getFocusOwner()
						.getFocusTarget().getContext();
				if (pageNumberObj == null || pageCountObj == null
						|| menuGoods == null) {
					return false;
				}
				byte pageNumber = Byte.parseByte(pageNumberObj.toString());
				byte pageCount = Byte.parseByte(pageCountObj.toString());
				DataNode submap = new DataNode();

				final PropertyBundle propertyBundle = PropertyBundle
						.load("ausl");
				submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
						"msg"));
				if (pageNumber > 1) {
					submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
							"prev"));
				}

				if (pageNumber > 0 && pageNumber < pageCount) {
					submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
							"next"));
				}

				if (pageCount > 3) {
					submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
							"turn"));
				}

				submap.addWatcher("opts", MainMIDlet.makeOption(propertyBundle,
						"cxsg"));
				MainMIDlet.loadForm("optn", submap, true);
			} else if ("msg".equals(cmd)) {
				if (menuGoods == null) {
					return false;
				}
				// Details for want-to-buy rows use byte command 9.
				sendByteCommand((byte) 9, menuGoods.getInt("id"));
			} else if ("prev".equals(cmd)) {
				if (pageNumberObj == null) {
					return false;
				}
				applyPrevPage(contextMap, Integer.parseInt(pageNumberObj.toString()), pageSize);

				sendAuctionQuery(searchArgs[0], searchArgs[1], searchArgs[2],
						pageOffset);
			} else if ("next".equals(cmd)) {
				if (pageNumberObj == null) {
					return false;
				}
				applyNextPage(contextMap, Integer.parseInt(pageNumberObj.toString()), pageSize);

				sendAuctionQuery(searchArgs[0], searchArgs[1], searchArgs[2],
						pageOffset);
			} else if ("turn".equals(cmd)) {
				MainMIDlet.showInput("auct", 1);
			} else if ("inau".equals(cmd)) {
				applyPage(contextMap, Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText()), pageSize);

				sendAuctionQuery(searchArgs[0], searchArgs[1], searchArgs[2],
						pageOffset);
			} else if ("cxsg".equals(cmd)) {
				if (pageNumberObj == null || pageCountObj == null
						|| menuGoods == null) {
					return false;
				}
				// Sends the row id with the current page's offset under header (10,10); the 2570
				// reply clamps the page afterwards.
				pageOffset = computePageOffset(Integer
						.parseInt(pageNumberObj.toString()), pageSize);
				int id = menuGoods.getInt("id");
				// This local shadows the field but holds the same value just computed.
				short pageOffset = this.pageOffset;
				packetChannel.newPacket((byte) 10, (byte) 10).writeInt(id)
						.writeShort(pageOffset).send();
			} else {
				return true;
			}
		} else if ("wbsr".equals(module)) {
			RootScreen node = GameContext.getCurrentScreen();
            if (node == null) {
                return false;
            }
			DataNode contextMap = node.getContext();
			Object pageNumberObj = contextMap.getValue("pf");
			Object pageCountObj = contextMap.getValue("pn");
			byte pageSize = Byte.parseByte(contextMap.getValue("cnum").toString());
			// Same search switch as on "ault", but the filtered request goes out under header
			// (10,8).
			if ("serh".equals(cmd)) {
				contextMap.setFlag("abtg", false);
				contextMap.setInt("pf", 1);
				for (int i = 0; i < args.length; i++) {
					searchArgs[i] = args[i].toString();
				}

				sendAuctionQuery(searchArgs[0], searchArgs[1], searchArgs[2],
						(short) 0);
			} else if ("menu".equals(cmd)) {
				menuGoods = node.getFocusOwner().getFocusTarget().getContext();
				if (pageNumberObj == null || pageCountObj == null
						|| menuGoods == null) {
					return false;
				}
				byte pageNumber = Byte.parseByte(pageNumberObj.toString());
				byte pageCount = Byte.parseByte(pageCountObj.toString());
				DataNode submap = new DataNode();
				final PropertyBundle propertyBundle = PropertyBundle
						.load("ausl");
				if (!contextMap.getBoolean("abtg")) {
					submap.addWatcher("opts", MainMIDlet.makeOption(
							propertyBundle, "seac"));
				}

				submap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "msg"));
				if (pageNumber > 1) {
					submap.addWatcher("opts", MainMIDlet.makeOption(
							propertyBundle, "prev"));
				}

				if (pageNumber > 0 && pageNumber < pageCount) {
					submap.addWatcher("opts", MainMIDlet.makeOption(
							propertyBundle, "next"));
				}

				if (pageCount > 3) {
					submap.addWatcher("opts", MainMIDlet.makeOption(
							propertyBundle, "turn"));
				}

				submap.addWatcher("opts", MainMIDlet.makeOption(
						propertyBundle, "sale"));
				MainMIDlet.loadForm("optn", submap, true);
			} else if ("seac".equals(cmd)) {
				MainMIDlet.loadForm("serc", null, true);
			} else if ("msg".equals(cmd)) {
				if (menuGoods == null) {
					return false;
				}
				sendByteCommand((byte) 9, menuGoods.getInt("id"));
			} else if ("prev".equals(cmd)) {
				if (pageNumberObj == null) {
					return false;
				}
				applyPrevPage(contextMap, Integer.parseInt(pageNumberObj.toString()), pageSize);

				// Plain-page mode uses sendAuctionPage (10,14) here, not sendPageNumber.
				if (contextMap.getBoolean("abtg")) {
					sendAuctionPage(pageOffset);
				} else {
					sendAuctionQuery(searchArgs[0], searchArgs[1],
							searchArgs[2], pageOffset);
				}

			} else if ("next".equals(cmd)) {
				if (pageNumberObj == null) {
					return false;
				}
				applyNextPage(contextMap, Integer.parseInt(pageNumberObj.toString()), pageSize);

				if (contextMap.getBoolean("abtg")) {
					sendAuctionPage(pageOffset);
				} else {
					sendAuctionQuery(searchArgs[0], searchArgs[1],
							searchArgs[2], pageOffset);
				}

			} else if ("turn".equals(cmd)) {
				MainMIDlet.showInput("auct", 1);
			} else if ("inau".equals(cmd)) {
				applyPage(contextMap, Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText()), pageSize);

				if (contextMap.getBoolean("abtg")) {
					sendAuctionPage(pageOffset);
				} else {
					sendAuctionQuery(searchArgs[0], searchArgs[1],
							searchArgs[2], pageOffset);
				}

			} else if ("sale".equals(cmd)) {
				// Asks for a quantity; the answer comes back as "wbse".
				MainMIDlet.showInput("wbse", 1);
			} else if ("wbse".equals(cmd)) {
				if (menuGoods == null) {
					return false;
				}
				int quantity = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText());
				int goodsId = Integer.parseInt(menuGoods.getValue("id").toString());
				// Sends the row id and the typed quantity under header (10,12).
				packetChannel.newPacket((byte) 10, (byte) 12).writeInt(goodsId).writeInt(quantity).send();

			} else if ("serc".equals(cmd)) {
				if (args[0] == null) {
					return false;
				}
				// The same search shape as on "ault", but with command 11.
				sendSearchCommand((byte) 11, args[0].toString(), searchArgs[0],
						searchArgs[1], searchArgs[2]);
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Each icon is fetched only while its field is null, so the per-row calls from the list
	 * fillers load each icon at most once.
	 */
	private void loadIcons() {
		if (jinIcon == null) {
			jinIcon = MainMIDlet.getResource(false, "ui_jin.cpng")
					.getImageObject();
		}
		if (yingIcon == null) {
			yingIcon = MainMIDlet.getResource(false, "ui_ying.cpng")
					.getImageObject();
		}
		if (tongIcon == null) {
			tongIcon = MainMIDlet.getResource(false, "ui_tong.cpng")
					.getImageObject();
		}
	}

	/**
	 * Example: count 3 produces the label "x3".
	 */
	private static void setItemParams(final DataNode data, final Object icon,
								 final byte count) {
		data.setValue("pitm", icon);
		data.setValue("xnum", new StringBuffer().append("x").append(count)
				.toString());
	}

	private String[] searchArgs;// 搜索的参数
	private short pageOffset;// 分页偏移
	private byte auctionType;// 拍卖数量
	private DataNode menuGoods;// 当前选择的物品
	private InputField selectedPet;

	/**
	 * Converts a 1-based page into a row offset; page 1 or less gives 0. Example: page 3 at 10
	 * rows gives 20. The cast to short wraps offsets above 32767.
	 */
	private static short computePageOffset(final int page, final int size) {
		final int index = ((page - 1 > 0) ? (page - 1) : 0);
		if (index == 0) {
			return 0;
		}
		return (short) (index * size);
	}

	/**
	 * Both header shorts are consumed even when it returns false, so the caller's row read still
	 * starts at the row count. The current page is kept unchanged, unlike the clamping in 2564 and
	 * 2570. Example: 0 rows gives 0 pages, shown as 1.
	 */
	private static boolean applyPagination(final DataNode dataMap,
										   final Packet packet) {
		final short total = packet.readShort();
		final short perPage = packet.readShort();
		if (perPage > 0 && dataMap != null) {
			final int pageFirst = Integer.parseInt(dataMap.getValue("pf")
					.toString());
			final int pages = (total % perPage == 0) ? (total / perPage)
					: (total / perPage + 1);
			final int pageCount = (pages == 0) ? 1 : pages;
			dataMap.setInt("pf", pageFirst);
			dataMap.setInt("pn", pageCount);
			dataMap.setValue("pfpn", pageFirst + "/" + pageCount);
			dataMap.setInt("cnum", perPage);
			return true;
		}
		return false;
	}

	/**
	 * The checks run in a fixed order and only the first failing message is shown. A null module
	 * fails only after both prices pass.
	 */
	private static boolean validateAuctionPrice(final long startPrice, final long buyoutPrice,
												final GameModule gameModule) {
		boolean valid = true;
		if (startPrice <= 0L) {
			MainMIDlet.showMessage(GameContext
					.getMessage("AUCTION_START_PRICE"));
			valid = false;
		} else if (buyoutPrice != 0L && buyoutPrice <= startPrice) {
			MainMIDlet.showMessage(GameContext.getMessage("AUCTION_PRICE"));
			valid = false;
		} else if (gameModule == null) {
			MainMIDlet.showMessage(GameContext.getMessage("AUCTION_ITEM"));
			valid = false;
		}
		return valid;
	}

	/**
	 * Filtered auction query (10,1): three filter strings, then the row offset.
	 */
	private static void sendQuery(final String first, final String second,
								  final String third, final short offset) {
		packetChannel.newPacket((byte) 10, (byte) 1).writeString(first)
				.writeString(second).writeString(third).writeShort(offset).send();
	}

	/**
	 * Same layout under (10,8); it serves the want-to-buy lists.
	 */
	private static void sendAuctionQuery(final String first, final String second,
										 final String third, final short offset) {
		packetChannel.newPacket((byte) 10, (byte) 8).writeString(first)
				.writeString(second).writeString(third).writeShort(offset).send();
	}

	private static void sendByteCommand(final byte command, final int id) {
		packetChannel.newPacket((byte) 10, command).writeInt(id).send();
	}

	/**
	 * Keyword first, then the three stored filters, and the offset is always 0, so results start
	 * at the first page.
	 */
	private static void sendSearchCommand(final byte command, final String keyword,
										  final String first, final String second, final String third) {
		packetChannel.newPacket((byte) 10, command).writeString(keyword).writeString(first)
				.writeString(second).writeString(third).writeShort((short) 0).send();
	}

	/**
	 * Plain-page request for the auction list, carrying only the row offset.
	 */
	private static void sendPageNumber(final short offset) {
		packetChannel.newPacket((byte) 10, (byte) 13).writeShort(offset).send();
	}

	/**
	 * Plain-page request for the want-to-buy list under (10,14).
	 */
	private static void sendAuctionPage(final short offset) {
		packetChannel.newPacket((byte) 10, (byte) 14).writeShort(offset).send();
	}

	/**
	 * A price of 0 is sent by "ouct".
	 */
	private static void sendBid(final int goodsId, final int price) {
		packetChannel.newPacket((byte) 10, (byte) 2).writeInt(goodsId)
				.writeInt(price).send();
	}

	/**
	 * Fresh list context: 0 rows per page until the first reply, page "1/1" and plain-page mode.
	 */
	private static void openMenu(final String pageName) {
		DataNode dataMap = new DataNode();
		dataMap.setInt("cnum", 0);
		dataMap.setInt("pf", 1);
		dataMap.setValue("pfpn", "1/1");
		dataMap.setFlag("abtg", true);
		MainMIDlet.loadCachedPage(pageName, dataMap).show();
	}

	/**
	 * Only updates the page and the offset; each caller sends the request afterwards.
	 */
	private void applyPage(final DataNode dataMap, final int page, final int size) {
		pageOffset = computePageOffset(page, size);
		dataMap.setInt("pf", page);
	}

	private void applyNextPage(final DataNode dataMap, int page, final int size) {
		++page;
		pageOffset = computePageOffset(page, size);
		dataMap.setInt("pf", page);
	}

	/**
	 * From page 1 this yields page 0 with offset 0; the menus offer "prev" only above page 1.
	 */
	private void applyPrevPage(final DataNode dataMap, int page, final int size) {
		--page;
		pageOffset = computePageOffset(page, size);
		dataMap.setInt("pf", page);
	}

	/**
	 * Row layout: int id, string type, int "itid", string name, a byte, string money type, int
	 * "jpj" and int "ykj". Each row becomes its own node appended under "rpmi".
	 */
	private void fillAuctionList(final DataNode dataMap, final Packet packet) {
		final short count = packet.readShort();
		for (int i = 0; i < count; ++i) {
			DataNode dataMap2 = new DataNode();
			dataMap2.setInt("id", packet.readInt());
			String itemType = packet.readString();
			dataMap2.setValue("type", itemType);
			dataMap2.setInt("itid", packet.readInt());
			String itemName = packet.readString();
			if (itemType.equals("pet")) {
				dataMap2.setValue("name", itemName);
				// Pet rows still carry the byte, so it is read and dropped to keep the later
				// fields aligned.
				packet.readByte();
			} else {
				// For other rows the byte is shown in brackets. Example: name "Sword" with byte 5
				// becomes "Sword(5)".
				dataMap2.setValue("name", new StringBuffer(itemName).append("(")
						.append(packet.readByte()).append(")").toString());
			}
			String moneyType = packet.readString();
			dataMap2.setValue("moty", moneyType);
			loadIcons();
			if ("gold".equals(moneyType)) {
				dataMap2.setValue("pict", jinIcon);
			} else if ("slver".equals(moneyType)) {
				dataMap2.setValue("pict", yingIcon);
			} else {
				dataMap2.setValue("pict", tongIcon);
			}
			dataMap2.setInt("jpj", packet.readInt());
			dataMap2.setInt("ykj", packet.readInt());
			dataMap.addWatcher("rpmi", dataMap2);
		}
		// A zero or negative count shows the empty-list tip after the loop has read nothing.
		if (count <= 0) {
			GameContext.showTip(GameContext
					.getMessage("AUCTION_NOT_LIST"));
		}
	}

	/**
	 * Row layout: int id, string name, short "num", string money type and int "pri", appended
	 * under "rpmi" like the auction rows.
	 */
	private void fillWantBuyList(final DataNode dataMap,
								 final Packet packet) {
		final short count = packet.readShort();
		for (int i = 0; i < count; ++i) {
			DataNode dataMap2 = new DataNode();
			dataMap2.setInt("id", packet.readInt());
			dataMap2.setValue("name", packet.readString());
			dataMap2.setInt("num", packet.readShort());
			String moneyType = packet.readString();
			dataMap2.setValue("moty", moneyType);
			loadIcons();
			if ("gold".equals(moneyType)) {
				dataMap2.setValue("pict", jinIcon);
			} else if ("slver".equals(moneyType)) {
				dataMap2.setValue("pict", yingIcon);
			} else {
				dataMap2.setValue("pict", tongIcon);
			}
			dataMap2.setInt("pri", packet.readInt());
			dataMap.addWatcher("rpmi", dataMap2);
		}
		// A zero or negative count shows the empty want-to-buy tip.
		if (count <= 0) {
			GameContext.showTip(GameContext
					.getMessage("AUCTION_WANGBUY_NOT_LIST"));
		}
	}
}
