/*
 * Runs the in-game mail screens: the mail list ("mlst"), the two read pages ("mlrd" and "mlrm"),
 * the compose page ("msed") and the "gmml" page. UI actions come in through handle(Object,
 * Object[]) and mostly become packets in group 11, built on the shared static packetSender. Server
 * replies come in through handle(Packet), which rebuilds the list in the current screen's context,
 * clears a mail's money and attachments, or asks for the current page again. curPage, perPage and
 * pageTotal carry paging between both handlers, curMail carries the mail focused on the list to
 * the read page, and draftItem and targetItem carry an item being attached through the option
 * menu, the count input and slot placement.
 */
package unnamed;

import com.ea.product.MainMIDlet;

/**
 * One shared instance serves as both the frame handler and the packet handler, so list state read
 * from packets is what the UI actions see.
 */
public final class MailPage implements FrameHandler, PacketHandler {
	/**
	 * Assigned in the static block before INSTANCE is built, and used to build every outgoing mail
	 * packet.
	 */
	private static PacketChannel packetSender;
	public static final MailPage INSTANCE;
	/**
	 * Total mail count from the last list reply; it is used only to derive pageTotal.
	 */
	private short mailCount;
	/**
	 * Number of mail records in the last list reply, which is the length of mails; the list "menu"
	 * is only built when this is above zero.
	 */
	private short pageCount;
	/**
	 * Page size from the last list reply, used to turn a 1-based page number into a record offset.
	 */
	private short perPage;
	private int curPage;
	private int pageTotal;
	/**
	 * Records of the page currently shown; findMail searches only these.
	 */
	private MailModule[] mails;
	private MailModule curMail;
	/**
	 * Money input field whose value is being edited in a dialog on the compose page; set by
	 * "mfouse", read and then cleared by "inpr".
	 */
	private InputField selectedItem;
	/**
	 * Draft item saved by "into" when a count must be entered, so that "incn" can place it after
	 * the input closes.
	 */
	private ItemSlot targetItem;
	/**
	 * Item picked for attaching, set by "cnal" or prepareDraft; cleared when the compose page
	 * opens and after a mail is sent.
	 */
	private ItemSlot draftItem;

	/**
	 * Linear search of the current page by id; returns null when no record matches.
	 */
	private MailModule findMail(final int id) {
		final MailModule[] mails = this.mails;
		for (int length = mails.length, i = 0; i < length; ++i) {
			if (id == mails[i].getId()) {
				return mails[i];
			}
		}
		return null;
	}

	/**
	 * Requests the page at curPage: with curPage 3 and perPage 10 the offset is (3 - 1) * 10 = 20,
	 * sent as a short.
	 */
	private void refreshPage() {
		final int offset = (this.curPage - 1) * this.perPage;
		final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 1);
		packet.writeShort((short) offset);
		packet.send();
	}

	/**
	 * Sends the same request as refreshPage but takes the offset directly, so callers can pass 0
	 * before perPage is known.
	 */
	private static void requestPage(final int offset) {
		final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 1);
		packet.writeShort((short) offset);
		packet.send();
	}

	@Override
	public final void activate() {
	}

	/**
	 * Wraps a pet as a draft attachment: index -1, category "pet" and count 1, holding a new
	 * PlayerData filled with copyFrom rather than the pet object itself. "into" then matches it
	 * against filled pet slots by item level rather than by index.
	 */
	public final void prepareDraft(final PlayerData pet) {
		this.draftItem = new ItemSlot();
		this.draftItem.setIntValue("index", -1);
		this.draftItem.setStringValue("cate", "pet");
		final PlayerData item = new PlayerData();
		item.copyFrom(pet);
		this.draftItem.setModuleValue("item", item);
		this.draftItem.setIntValue("num", 1);
	}

	@Override
	public final boolean handle(final Packet packet) {
		// Returns true for the group codes listed below and false for any other code.
		boolean handled = true;
		switch (packet.getGroupCode()) {
		case 2817: {
			final DataNode dataNode = GameContext.getCurrentScreen().getContext();
			// The old list entries are removed before the new ones are added, because addWatcher on
			// "_imail" appends to the list rather than replacing it.
			dataNode.removeAttribute("_imail");
			// The three shorts are read in this order, and the mail records follow them in the
			// same stream.
			this.mailCount = packet.readShort();
			this.perPage = packet.readShort();
			this.pageCount = packet.readShort();
			this.mails = new MailModule[this.pageCount];
			// Rounds up: 25 mails at 10 per page gives 3 pages, 20 gives 2, and 0 mails gives 0.
			this.pageTotal = ((this.mailCount % this.perPage == 0) ? (this.mailCount / this.perPage) : (this.mailCount / this.perPage + 1));
			// curPage is kept unless it now lies past the last page, and then it steps back by
			// one: on page 3 of 3, losing the last mail of that page gives pageTotal 2 and curPage
			// 2.
			this.curPage = ((this.pageTotal >= this.curPage) ? ((this.curPage == 1) ? 1 : this.curPage) : (this.curPage - 1));
			// Paging values are published into the screen context for the list page to display.
			dataNode.setInt("mnum", this.perPage);
			dataNode.setInt("mpnu", this.pageCount);
			dataNode.setInt("cpage", this.curPage);
			dataNode.setInt("apage", this.pageTotal);
			for (int i = 0; i < this.mails.length; ++i) {
				// Each record is decoded straight from the packet's input stream, so it has to be
				// read after the three shorts.
				this.mails[i] = (MailModule) GameModule.createModule(packet.buffer.input, "mail", null);
				dataNode.addWatcher("_imail", this.mails[i]);
			}
			break;
		}
		case 2820: {
			// Zeroes all six money fields of the mail with the received id and resets every
			// attachment slot, then goes back and asks for the current page again.
			this.curMail = null;
			final MailModule mail = this.findMail(packet.readInt());
			mail.setStringValue("gold", "0");
			mail.setStringValue("slver", "0");
			mail.setStringValue("coper", "0");
			mail.setStringValue("fgld", "0");
			mail.setStringValue("fslv", "0");
			mail.setStringValue("fcoe", "0");
			final LinkedNodeList list = (LinkedNodeList) mail.computeValue("pack");
			for (ListNode node = list.getHead(); node != null; node = node.getNext()) {
				((ItemSlot) node).reset();
				((ItemSlot) node).onLoaded();
			}
			mail.setIntValue("ibag", 0);
			// "!back" is posted before the page request goes out.
			GameContext.post(new FunctionCall("!back"));
			this.refreshPage();
			break;
		}
		// These replies only ask again for the page at curPage.
		case 2819:
		case 2821:
		case 2823: {
			this.refreshPage();
			break;
		}
		case 2822: {
			// Sets the read flag that "mread" and "mdel" test on this mail.
			this.findMail(packet.readInt()).setIntValue("read", 1);
			break;
		}
		case 2814: {
			// The alert flag is true only when the byte is exactly 1.
			MapCanvas.showRedAlert = (packet.readByte() == 1);
			break;
		}
		case 2818: {
			// Clears the same two filters that "msba" clears, then leaves the compose page.
			MenuController.instance.nameFilter = "";
			MenuActionHandler.instance.subState = "";
			GameContext.post(new FunctionCall("!back"));
			break;
		}
		case 2824: {
			GameContext.post(new FunctionCall("!back"));
			this.refreshPage();
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		return handled;
	}

	@Override
	public final boolean handle(final Object action, final Object[] args) {
		// Returns false once an action has been consumed and true when the action or page is not
		// one it recognizes.
		boolean handled = true;
		if ("gomail".equals(action)) {
			final String page = (String) args[0];
			if ("mlst".equals(page)) {
				// The list page is shown at once as page 1 of 1, with a placeholder page size of
				// 16; the reply to requestPage(0) then overwrites these values through the list
				// reply.
				this.curPage = 1;
				this.pageTotal = 1;
				final DataNode data = new DataNode();
				data.setInt("mnum", 16);
				data.setInt("cpage", this.curPage);
				data.setInt("apage", this.pageTotal);
				MainMIDlet.loadCachedPage(page, data).show();
				MailPage.requestPage(0);
				handled = false;
			} else if ("msed".equals(page)) {
				// args[1] fills in the recipient; the money fields start as "0" because "smail"
				// passes them to Integer.parseInt.
				this.draftItem = null;
				final DataNode data = new DataNode();
				data.setValue("send", args[1]);
				data.setValue("mes", "");
				data.setValue("focu", "true");
				data.setValue("gold", "0");
				data.setValue("slver", "0");
				data.setValue("coper", "0");
				data.setValue("fgld", "0");
				data.setValue("fslv", "0");
				data.setValue("fcoe", "0");
				// Five attachment slots are created; addWatcher on "mpg" appends each one to a list.
				for (int i = 0; i < 5; ++i) {
					data.addWatcher("mpg", new ItemSlot());
				}
				MainMIDlet.loadCachedPage(page, data).show();
				handled = false;
			} else {
				handled = true;
			}
		} else if ("gogm".equals(action)) {
			final String page = (String) args[0];
			if ("gmml".equals(page)) {
				MainMIDlet.loadCachedPage(page, new DataNode()).show();
				handled = false;
			} else {
				handled = true;
			}
		} else {
			// Every other action is routed by the name of the screen currently shown.
			final String pageName = GameContext.getCurrentScreen().getName();
			if ("mlst".equals(pageName)) {
				// On the list page each entry's component name is the mail id as a decimal string,
				// which findMail receives after parsing.
				final Component focus = GameContext.getCurrentScreen().getFocusOwner().getFocus();
				// "mdok" is the confirm button of the delete dialogs opened by "mdel"; it sends
				// the focused mail's id.
				if ("mdok".equals(action)) {
					this.curMail = this.findMail(Integer.parseInt(focus.getName()));
					final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 3);
					packet.writeInt(this.curMail.getId());
					packet.send();
					return false;
				}
				// Sub-code 7 is sent with no body.
				if ("madel".equals(action)) {
					final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 7);
					packet.send();
					return false;
				}
				// Page jump: with "2" typed and perPage 10, curPage becomes 2 and offset 10 is
				// requested; an empty entry or a page above pageTotal only shows a message.
				if ("incn".equals(action)) {
					final String pageText = ((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText();
					if ("".equals(pageText)) {
						MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER"));
						return false;
					}
					if (Integer.parseInt(pageText) > this.pageTotal) {
						MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER1"));
						return false;
					}
					this.curPage = Integer.parseInt(pageText);
					MailPage.requestPage((this.curPage - 1) * this.perPage);
					return false;
				} else {
					// The remaining actions need a focused entry whose name is not empty, and set
					// curMail from it first.
					if (focus != null && !"".equals(focus.getName())) {
						this.curMail = this.findMail(Integer.parseInt(focus.getName()));
						if ("menu".equals(action)) {
							final DataNode options = new DataNode();
							final PropertyBundle bundle = PropertyBundle.load("mlst");
							if (this.pageCount > 0) {
								// Navigation options: page 1 offers only "npage", the last page
								// only "ppage", pages in between offer both, and a single page
								// offers neither.
								if (this.pageTotal > 1) {
									if (this.curPage == 1) {
										options.addWatcher("opts", MainMIDlet.makeOption(bundle, "npage"));
									} else if (this.curPage == this.pageTotal) {
										options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppage"));
									} else {
										options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppage"));
										options.addWatcher("opts", MainMIDlet.makeOption(bundle, "npage"));
									}
								}
								options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mread"));
								options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mrepy"));
								options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mdel"));
								options.addWatcher("opts", MainMIDlet.makeOption(bundle, "madel"));
								options.addWatcher("opts", MainMIDlet.makeOption(bundle, "afrie"));
								options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ablist"));
								options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mbouc"));
								// "jump" is only offered when there are more than three pages.
								if (this.pageTotal > 3) {
									options.addWatcher("opts", MainMIDlet.makeOption(bundle, "jump"));
								}
								options.setValue("pid", "pmlst");
								MainMIDlet.loadForm("optn", options, true);
							}
							return false;
						}
						if ("mread".equals(action)) {
							// A mail with any attachment or any money field above zero opens
							// "mlrd"; otherwise it opens "mlrm".
							if (((LinkedNodeList) this.curMail.computeValue("pack")).getSize() > 0 || this.curMail.getIntValue("fgld") > 0 || this.curMail.getIntValue("fslv") > 0 || this.curMail.getIntValue("fcoe") > 0 || this.curMail.getIntValue("gold") > 0 || this.curMail.getIntValue("slver") > 0 || this.curMail.getIntValue("coper") > 0) {
								this.curMail.setValue("focu", (Object) "false");
								MainMIDlet.loadCachedPage("mlrd", this.curMail).show();
							} else {
								MainMIDlet.loadCachedPage("mlrm", this.curMail).show();
							}
							// The read packet is only sent for a mail whose "read" field is empty,
							// and it is sent without needing an ack.
							if (this.curMail.isEmpty("read")) {
								final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 6);
								packet.writeInt(this.curMail.getId());
								packet.setNeedsAck(false);
								packet.send();
							}
							return false;
						}
						if ("mrepy".equals(action)) {
							// A reply reuses the compose path with the mail's "from" field as the
							// recipient.
							this.handle("gomail", new String[] { "msed", this.curMail.getStringField("from") });
							return false;
						}
						if ("mdel".equals(action)) {
							// The warning is chosen in order: the "ibag" field set first, then
							// unread, then the plain message; each dialog confirms through "mdok".
							if (!this.curMail.isEmpty("ibag")) {
								MainMIDlet.showMessageDialog(GameContext.getMessage("MAIL_DEL_MSG2"), new String[] { "返回", "确定" }, new String[] { "close", "mdok" });
							} else if (this.curMail.isEmpty("read")) {
								MainMIDlet.showMessageDialog(GameContext.getMessage("MAIL_DEL_MSG1"), new String[] { "返回", "确定" }, new String[] { "close", "mdok" });
							} else {
								MainMIDlet.showMessageDialog(GameContext.getMessage("MAIL_DEL_MSG"), new String[] { "返回", "确定" }, new String[] { "close", "mdok" });
							}
							return false;
						}
						if ("afrie".equals(action)) {
							// Both friend commands take the mail's "frid" value.
							MenuController.sendIntCommand(this.curMail.getIntValue("frid"));
							return false;
						}
						if ("ablist".equals(action)) {
							MenuController.sendCodeTwo(this.curMail.getIntValue("frid"));
							return false;
						}
						if ("mbouc".equals(action)) {
							final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 5);
							packet.writeInt(this.curMail.getId());
							packet.send();
							return false;
						}
						if ("jump".equals(action)) {
							// The input opened here returns through "incn", which the list branch
							// above turns into a page request.
							MainMIDlet.showInput("inpu", 3);
							return false;
						}
						if ("ppage".equals(action)) {
							// Steps one page and requests it: on page 2 with perPage 10 this goes
							// to page 1 at offset 0. At the first or last page nothing is sent.
							if (this.curPage - 1 > 0) {
								--this.curPage;
								MailPage.requestPage((this.curPage - 1) * this.perPage);
							}
						} else if ("npage".equals(action)) {
							if (this.curPage < this.pageTotal) {
								++this.curPage;
								MailPage.requestPage((this.curPage - 1) * this.perPage);
							}
						} else {
							// Unknown actions on a focused list entry return true.
							return true;
						}
						return false;
					}
					handled = true;
				}
			} else if ("mlrd".equals(pageName)) {
				// On this page the focused component's context is an attachment slot of curMail.
				final ItemSlot slot = (ItemSlot) GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
				if ("menu".equals(action)) {
					final DataNode options = new DataNode();
					// The details option is offered only for a slot whose done flag is false,
					// which is the kind of slot "into" does not pick as free.
					if (!slot.done) {
						options.addWatcher("opts", MainMIDlet.makeNamedOption("\u8be6\u7ec6\u4fe1\u606f", "mes"));
					}
					options.addWatcher("opts", MainMIDlet.makeNamedOption("\u9886\u53d6\u9644\u4ef6", "ganex"));
					options.addWatcher("opts", MainMIDlet.makeNamedOption("\u9886\u53d6\u5e76\u5220\u9664\u90ae\u4ef6", "gedel"));
					options.setValue("pid", "pmlrd");
					MainMIDlet.loadForm("optn", options, true);
					return false;
				}
				if ("mes".equals(action)) {
					// Pets open the "pmsg" page through SkillScreen's petDummy; other items open
					// ShopPanel's item info.
					if ("pet".equals(slot.getStringField("cate"))) {
						SkillScreen.instance.petDummy = (PlayerData) slot.getItem();
						SkillScreen.instance.petDummy.setValue("pnum", (Object) "1");
						SkillScreen.instance.petDummy.setFlag("enbd", false);
						SkillScreen.instance.petDummy.points = SkillScreen.instance.petDummy.getIntValue("point");
						final RootScreen screen = MainMIDlet.loadCachedPage("pmsg", SkillScreen.instance.petDummy);
						// Outside net mode 1 the "tb1" tab is selected before the page is shown.
						if (!MainMIDlet.isNetMode1()) {
							((ItemList) screen.findByName("tbp")).setSelectedItem((ListItem) screen.findByName("tb1"));
						}
						screen.show();
					} else {
						ShopPanel.showItemInfo((GameItem) slot.getItem());
					}
					return false;
				}
				if ("gedel".equals(action)) {
					// Both requests use the id of curMail, which the list page set.
					final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 8);
					packet.writeInt(this.curMail.getId());
					packet.send();
					return false;
				}
				if ("ganex".equals(action)) {
					final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 4);
					packet.writeInt(this.curMail.getId());
					packet.send();
					return false;
				}
				handled = true;
			} else if ("msed".equals(pageName)) {
				final Component focusTarget = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget();
				final DataNode context = GameContext.getCurrentScreen().getContext();
				// Editing money through a dialog is only handled in net modes 1 and 5.
				if (MainMIDlet.isNetMode1() || MainMIDlet.isNetMode5()) {
					if ("mfouse".equals(action)) {
						this.selectedItem = (InputField) GameContext.getCurrentScreen().readFlash().getFocus();
						// A field with a maximum length of 6 gets a cap of 999999; any other field
						// gets 999999999.
						if (this.selectedItem.getMaxLength() == 6) {
							MainMIDlet.showInputDialog("aupr", Integer.parseInt(this.selectedItem.getText()), 999999);
						} else {
							MainMIDlet.showInputDialog("oauc", Integer.parseInt(this.selectedItem.getText()), 999999999);
						}
						return false;
					}
					if ("inpr".equals(action)) {
						if (this.selectedItem == null) {
							return false;
						}
						final String amountText = ((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText();
						// The field's name picks which context key receives the typed amount.
						if ("pgo".equals(this.selectedItem.getName())) {
							context.setValue("gold", amountText);
						} else if ("psl".equals(this.selectedItem.getName())) {
							context.setValue("slver", amountText);
						} else if ("pco".equals(this.selectedItem.getName())) {
							context.setValue("coper", amountText);
						} else if ("pago".equals(this.selectedItem.getName())) {
							context.setValue("fgld", amountText);
						} else if ("pasl".equals(this.selectedItem.getName())) {
							context.setValue("fslv", amountText);
						} else if ("paco".equals(this.selectedItem.getName())) {
							context.setValue("fcoe", amountText);
						}
						// Cleared so that a later "inpr" without a new "mfouse" does nothing.
						this.selectedItem = null;
						return false;
					}
				}
				if ("msba".equals(action)) {
					MenuController.instance.nameFilter = "";
					MenuActionHandler.instance.subState = "";
					GameContext.post(new FunctionCall("!back"));
					return false;
				} else if ("smail".equals(action)) {
					// Checks run in order: empty address, the player's own name, empty message,
					// then a message that is empty after stripAngles.
					final String address = ((StyledText) GameContext.getCurrentScreen().findByName("addr")).getText();
					if ("".equals(address)) {
						MainMIDlet.showMessage(GameContext.getMessage("MAIL_SEND_MSG"));
						return false;
					}
					if (address.equals(SkillScreen.instance.getName())) {
						MainMIDlet.showMessage(GameContext.getMessage("MAIL_SEND_MSG1"));
						return false;
					}
					final String message = ((StyledText) GameContext.getCurrentScreen().findByName("mess")).getText();
					if ("".equals(message)) {
						MainMIDlet.showMessage(GameContext.getMessage("MAIL_SEND_MSG2"));
						return false;
					}
					final String content = ChatView.stripAngles(message);
					if (content.equals("") || content.length() <= 0) {
						MainMIDlet.showMessage(GameContext.getMessage("CHAT_SEND_MSG"));
						return false;
					}
					// Each of the six amounts is parsed from its field, which starts as "0".
					final int gold = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("pgo")).getText());
					final int silver = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("psl")).getText());
					final int copper = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("pco")).getText());
					final int payGold = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("pago")).getText());
					final int paySilver = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("pasl")).getText());
					final int payCopper = Integer.parseInt(((StyledText) GameContext.getCurrentScreen().findByName("paco")).getText());
					final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 2);
					// Body order: address, content, three amounts, three more amounts, then the
					// attachment count and entries.
					packet.writeString(address).writeString(content).writeInt(gold).writeInt(silver).writeInt(copper).writeInt(payGold).writeInt(paySilver).writeInt(payCopper);
					final LinkedNodeList list = new LinkedNodeList();
					// Slots whose done flag is false are copied into a new list first, so that the
					// count can be written before the entries: with 2 such slots of 5, the short 2
					// is followed by 2 entries.
					for (ListNode node = context.getAttribute("mpg").getHead(); node != null; node = node.getNext()) {
						final ItemSlot slot = (ItemSlot) node;
						if (!slot.done) {
							final ItemSlot copy = new ItemSlot();
							copy.copyFrom(slot);
							list.append(copy);
						}
					}
					packet.writeShort((short) list.getSize());
					for (ListNode node = list.getHead(); node != null; node = node.getNext()) {
						final ItemSlot slot = (ItemSlot) node;
						// Each entry holds an index short, a category string, the item id as an
						// int and a count short.
						packet.writeShort(slot.getShortValue("index")).writeString(slot.getStringField("cate")).writeInt(slot.getItem().getId()).writeShort(slot.getShortValue("num"));
					}
					packet.send();
					this.draftItem = null;
					return false;
				}
				if ("mes".equals(action)) {
					final ItemSlot slot = (ItemSlot) focusTarget.getContext();
					if ("pet".equals(slot.getStringField("cate"))) {
						SkillScreen.instance.petDummy = (PlayerData) slot.getItem();
						SkillScreen.instance.petDummy.setValue("pnum", (Object) "1");
						SkillScreen.instance.petDummy.setFlag("enbd", false);
						SkillScreen.instance.petDummy.setValue("sknt", (Object) "技能列表");
						final RootScreen screen = MainMIDlet.loadCachedPage("pmsg", SkillScreen.instance.petDummy);
						if (!MainMIDlet.isNetMode1()) {
							((ItemList) screen.findByName("tbp")).setSelectedItem((ListItem) screen.findByName("tb1"));
						}
						screen.show();
					} else {
						ShopPanel.showItemInfo((GameItem) slot.getItem());
					}
					// Like "mes" on the read page, but the pet's "sknt" value is also set before
					// "pmsg" opens.
					return false;
				}
				if ("caex".equals(action)) {
					final ItemSlot slot = (ItemSlot) focusTarget.getContext();
					// Resets the focused slot; "caal" below does the same for every slot.
					slot.reset();
					slot.onLoaded();
					return false;
				}
				if ("caal".equals(action)) {
					for (ListNode node = context.getAttribute("mpg").getHead(); node != null; node = node.getNext()) {
						((ItemSlot) node).reset();
						((ItemSlot) node).onLoaded();
					}
					return false;
				}
				if ("mes1".equals(action)) {
					// Shows the current draft: pets through "pmsg", other items by showing their
					// tag as a message.
					if (this.draftItem != null) {
						if ("pet".equals(this.draftItem.getStringField("cate"))) {
							SkillScreen.instance.petDummy = (PlayerData) this.draftItem.getItem();
							SkillScreen.instance.petDummy.setValue("pnum", (Object) "1");
							SkillScreen.instance.petDummy.setFlag("enbd", false);
							final RootScreen screen = MainMIDlet.loadCachedPage("pmsg", SkillScreen.instance.petDummy);
							if (!MainMIDlet.isNetMode1()) {
								((ItemList) screen.findByName("tbp")).setSelectedItem((ListItem) screen.findByName("tb1"));
							}
							screen.show();
						} else {
							MainMIDlet.showMessage(this.draftItem.getItem().getTag());
						}
					}
					return false;
				}
				if ("into".equals(action)) {
					// Saved so that "incn" still knows the item after the count input.
					this.targetItem = this.draftItem;
					// A count of 1 or less is placed at once; a larger count opens the count input
					// first.
					if (this.draftItem.getShortValue("num") <= 1) {
						final LinkedNodeList slots = context.getAttribute("mpg");
						boolean placed = false;
						// First pass over the slots whose done flag is false: a pet slot with the
						// same item level ends the search unchanged, and another slot with the
						// same index is overwritten with count 1.
						for (ListNode node = slots.getHead(); node != null; node = node.getNext()) {
							final ItemSlot slot = (ItemSlot) node;
							if (!slot.done) {
								if ("pet".equals(slot.getStringField("cate"))) {
									if (slot.getItemLevel() == this.draftItem.getItemLevel()) {
										placed = true;
										break;
									}
								} else {
									final short index = this.draftItem.getShortValue("index");
									if (slot.getShortValue("index") == index) {
										slot.copyFrom(this.draftItem);
										slot.setIntValue("num", 1);
										placed = true;
										break;
									}
								}
							}
						}
						if (!placed) {
							// Second pass: the first slot whose done flag is set receives the
							// draft; when there is none, nothing is placed.
							for (ListNode node = slots.getHead(); node != null; node = node.getNext()) {
								final GameModule module = (GameModule) node;
								if (module.done) {
									module.copyFrom(this.draftItem);
									return false;
								}
							}
						}
						return false;
					}
					MainMIDlet.showInput("inpu", 1);
					return false;
				} else if ("incn".equals(action)) {
					final String countText = ((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText();
					// After checkNumber passes, the same two passes run with the typed count: with
					// "3" for an item whose index already sits in slot 2, slot 2 is overwritten
					// with count 3 and no free slot is used.
					if (MainMIDlet.checkNumber(countText, this.targetItem)) {
						final LinkedNodeList slots = context.getAttribute("mpg");
						boolean placed = false;
						for (ListNode node = slots.getHead(); node != null; node = node.getNext()) {
							final ItemSlot slot = (ItemSlot) node;
							// Pet slots are skipped in this pass, so only a matching index counts.
							if (!slot.done && !"pet".equals(slot.getStringField("cate")) && slot.getShortValue("index") == this.targetItem.getShortValue("index")) {
								final ItemSlot copy = new ItemSlot();
								copy.copyFrom(this.targetItem);
								copy.setIntValue("num", Short.parseShort(countText));
								slot.copyFrom(copy);
								placed = true;
								break;
							}
						}
						if (!placed) {
							for (int j = 0; j < slots.getSize(); ++j) {
								final ItemSlot slot = (ItemSlot) slots.nodeAt(j);
								if (slot.done) {
									final ItemSlot copy = new ItemSlot();
									copy.copyFrom(this.targetItem);
									copy.setIntValue("num", Short.parseShort(countText));
									slot.copyFrom(copy);
									return false;
								}
							}
						}
						return false;
					}
					return false;
				} else if ("cnal".equals(action)) {
					// Picking an item from the bag panel: nothing happens for a missing context or
					// a slot whose done flag is set; otherwise the item becomes the draft and
					// details or put-in are offered.
					final DataNode selected = GameContext.getCurrentScreen().readFlash().getFocusTarget().getContext();
					if (selected == null) {
						return false;
					}
					if (((ItemSlot) selected).done) {
						return false;
					}
					this.draftItem = (ItemSlot) selected;
					final DataNode options = new DataNode();
					options.addWatcher("opts", MainMIDlet.makeNamedOption("\u8be6\u7ec6\u4fe1\u606f", "mes1"));
					options.addWatcher("opts", MainMIDlet.makeNamedOption("放入", "into"));
					options.setValue("pid", "pspag");
					MainMIDlet.loadForm("optn", options, true);
					return false;
				} else if ("pprp".equals(action)) {
					// Opens the chat controller's panel with "cnal(spag)", the command whose
					// "cnal" action is handled above.
					ChatController.showPanel("cnal(spag)", 4);
					return false;
				} else if ("ppet".equals(action)) {
					// Adding a pet needs at least one pet; otherwise only a message is shown.
					if (SkillScreen.instance.countPets() <= 0) {
						MainMIDlet.showMessage(GameContext.getMessage("MAIL_SEND_PET"));
						return false;
					}
					MenuActionHandler.instance.handle("gopets", new String[] { "plst", "mp1" });
					return false;
				} else {
					if ("menu".equals(action)) {
						// A slot whose done flag is set offers adding an item or a pet; any other
						// slot offers details, clearing it or clearing every slot.
						final ItemSlot slot = (ItemSlot) focusTarget.getContext();
						if (slot.done) {
							final DataNode options = new DataNode();
							final PropertyBundle bundle = PropertyBundle.load("msed");
							options.addWatcher("opts", MainMIDlet.makeOption(bundle, "pprp"));
							options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppet"));
							MainMIDlet.loadForm("optn", options, true);
							return false;
						}
						final DataNode options = new DataNode();
						final PropertyBundle bundle = PropertyBundle.load("msed");
						options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mes"));
						options.addWatcher("opts", MainMIDlet.makeOption(bundle, "caex"));
						options.addWatcher("opts", MainMIDlet.makeOption(bundle, "caal"));
						options.setValue("pid", "pmsed");
						MainMIDlet.loadForm("optn", options, true);
						return false;
					} else {
						if ("sfrl".equals(action)) {
							// The "mfri" filter is set before the friend list opens; "msba" and
							// the 2818 reply set it back to "".
							MenuController.instance.nameFilter = "mfri";
							MenuController.instance.handle("gofred", new String[] { "fdls" });
							return false;
						}
						handled = true;
					}
				}
			} else if ("gmml".equals(pageName)) {
				if ("smgm".equals(action)) {
					// args[0] is the recipient and args[1] the text; the packet uses the compose
					// layout with six zero amounts and a zero attachment count.
					final String text = args[1].toString();
					if (!text.equals("") && text.length() > 0) {
						final Packet packet = MailPage.packetSender.newPacket((byte) 11, (byte) 2);
						packet.writeString(args[0].toString()).writeString(args[1].toString()).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeShort((short) 0);
						packet.send();
						return false;
					}
					MainMIDlet.showMessage(GameContext.getMessage("MAIL_SEND_MSG2"));
					return false;
				} else {
					handled = true;
				}
			} else {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Always returns false.
	 */
	@Override
	public final boolean accepts(final Packet packet) {
		return false;
	}

	static {
		// The channel is assigned before INSTANCE is built.
		MailPage.packetSender = MainMIDlet.gameTab;
		INSTANCE = new MailPage();
	}
}
