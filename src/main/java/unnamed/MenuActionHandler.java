/*
 * Routes UI actions and server replies for NPC task offers, the pet list, pet skill books and mall
 * buying. handle(Object, Object[]) tests the action string against a fixed order of cases and
 * sends requests through gameTab, while handle(Packet) reads the replies by group code and updates
 * shared state in SkillScreen and MailPage. The two halves communicate through the task, pet,
 * selectedItem and subState fields, so each reply or follow-up action relies on an earlier one
 * having set them. Case numbers are the group and code combined as group*256+code, so 3585 is
 * 14*256+1.
 */
package unnamed;

import com.ea.product.MainMIDlet;

/**
 * NPC dialogue and task offers: the reply to an NPC talk (14,1) shows the NPC's words and the task
 * it offers in an accept dialog; accepting sends (14,2) and the reply puts the task in the task
 * list and starts the tutorial tied to it. Also opens the pet list ("gopets"), a chosen pet's menu, the main menu's
 * shop entries (the mall's buying page "nbuy", whose focused good's details it fills and which it buys, and the
 * points' spending records).
 */
public final class MenuActionHandler implements FrameHandler, PacketHandler {
  /**
   * The single shared instance; the static helpers read its talk and task fields, so they always
   * act on the dialogue held here.
   */
  public static final MenuActionHandler instance = new MenuActionHandler();

  /**
   * Task ids whose tutorial starts when the task is taken, in the order of the tutorials: equipment,
   * pet battle, pet skill, storage, skill keys.
   */
  public static int[] triggerIds = { 1, 2, 3, 4, 5 };

  public TaskDetail task; // task offered by the NPC dialogue now open; null when none is open
  public String subState = ""; // what the pet list was opened for ("mp1": a pet for a mail)
  public ItemSlot selectedItem; // item focused on the NPC shop screen
  private String talk = ""; // the NPC's words shown above the offered task
  private PlayerData pet; // the pet whose menu is open (the pets list)

  /**
   * Starts the tutorial tied to a trigger task; the touch variants are used on touch screens. Ids
   * that are not in triggerIds start nothing.
   */
  public static void dispatchStatEvent(int taskId) {
    boolean touch = MainMIDlet.isTouchScreen();
    for (int i = 0; i < triggerIds.length; i++) {
      if (triggerIds[i] != taskId) {
        continue;
      }
      // The position in triggerIds picks the tutorial, not the id's value, so reordering the array
      // changes which task starts which tutorial. The return means only the first match runs.
      switch (i) {
        case 0:
          if (touch) TutorialGuide.beginEquipTouchTutorial(); else TutorialGuide.beginEquipTutorial();
          break;
        case 1:
          if (touch) TutorialGuide.beginPetBattleTouchTutorial(); else TutorialGuide.beginPetBattleTutorial();
          break;
        case 2:
          if (touch) TutorialGuide.beginPetSkillTouchTutorial(); else TutorialGuide.beginPetSkillTutorial();
          break;
        case 3:
          if (touch) TutorialGuide.beginStorageTouchTutorial(); else TutorialGuide.beginStorageTutorial();
          break;
        case 4:
          if (touch) TutorialGuide.beginSkillKeyTouchTutorial(); else TutorialGuide.beginSkillKeyTutorial();
          break;
      }
      return;
    }
  }

  /**
   * Shows the offered task with the given text (an item, skill or pet detail asked for from the
   * dialog) inside the accept dialog, so the task can still be taken.
   */
  public static void showAcceptDialog(String html) {
    // The NPC's words come first, then the task's "mesn", "mesd" and "fixa" texts, then the extra
    // html. With no task open, only the words and the html show.
    StringBuffer text = new StringBuffer(instance.talk);
    if (instance.task != null) {
      text.append("<br/>").append(instance.task.computeValue("mesn")).append(instance.task.computeValue("mesd"));
      text.append(instance.task.computeValue("fixa"));
    }
    if (html != null && !"".equals(html)) {
      text.append("<br/>").append(html);
    }
    // Labels and actions pair by position, so the first button sends "tquit" and the second sends
    // "tacc"; both are handled below only while task is non-null.
    MainMIDlet.showMessageDialog(text.toString(), new String[] { "\u8fd4\u56de", "\u63a5\u53d7" }, new String[] { "tquit", "tacc" });
  }

  /**
   * Looks an item up in the player's bag by category and id; null when the player does not hold
   * it.
   */
  public static ItemSlot findItemByIdAndCate(int id, String cate) {
    return SkillScreen.instance.getState().findSkillLevel(id, cate);
  }

  public static void fillItemDetail(ItemSlot slot, RootScreen scre) {
    GameModule item = slot.getItem();
    // "enam" gets the name followed by the slot's "xnum" text. "emes" is set to empty for anything
    // that is not a GameItem, so no earlier item's text is left behind.
    scre.getContext().setValue("enam", new StringBuffer().append(item.getName()).append(slot.computeValue("xnum")).toString());
    scre.getContext().setValue("emes", item instanceof GameItem ? ((GameItem) item).getExtra() : "");
  }

  public static void clearItemDetail(RootScreen scre) {
    // Called when the buying page opens, so no earlier good's name or text shows on it.
    scre.getContext().setValue("enam", "");
    scre.getContext().setValue("emes", "");
  }

  @Override
  public final void activate() {
  }

  @Override
  public final boolean handle(Object action, Object[] args) {
    // Main menu -> Shop: 进入商城 asks for the mall's goods (14/3; the answer opens "nbuy"), 消费信息 opens the points'
    // spending records as the recharge pages' record menu does (dscx(dsxf)). Buy sends the focused good (14/4); the
    // answer takes its price (2/-5, RoleManager.syncMoneyToRole) and puts it in the bag (7/3).
    if ("gomall".equals(action)) {
      // Every handled branch returns false except "gopets". Actions that match no case fall
      // through and return true.
      MainMIDlet.gameTab.newPacket((byte) 14, (byte) 3).send();
      return false;
    }
    if ("gocm".equals(action)) {
      GameHandler.instance.handle("dscx", new Object[] { "dsxf" });
      return false;
    }
    // selectedItem is set to null when the buying page opens (3587), so Buy sends nothing until
    // selectedItem is set again; a good marked done is never bought.
    if ("buy".equals(action) && selectedItem != null && !selectedItem.done) {
      // The request carries the good's category string, then its item level as an int.
      MainMIDlet.gameTab.newPacket((byte) 14, (byte) 4).writeString(selectedItem.getStringField("cate"))
          .writeInt(selectedItem.getItemLevel()).send();
      return false;
    }
    // Opening the pet list passes the event on, so the tutorial sees it as well.
    if ("gopets".equals(action)) {
      // args[0] is the page to load and must be present. The optional args[1] becomes the list's
      // state; without it the state is "", which the menu case below treats as the plain pet list.
      subState = args.length > 1 ? (String) args[1] : "";
      SkillScreen.instance.setValue("state", subState);
      MainMIDlet.loadCachedPage((String) args[0], SkillScreen.instance).show();
      return true;
    }
    // A pet picked from the list opened for a mail goes into the mail's first free slot.
    if ("mp1".equals(subState) && "menu".equals(action) && "plst".equals(GameContext.getCurrentScreen().getName())) {
      Component focus = GameContext.getDisplay().getFocusOwner().getFocus();
      DataNode pet = focus == null ? null : focus.getContext();
      if (pet instanceof PlayerData) {
        MailPage.INSTANCE.prepareDraft((PlayerData) pet);
        GameContext.post(new FunctionCall("!back"));
        MailPage.INSTANCE.handle("into", new Object[0]);
      }
      return false;
    }
    // A pet chosen from the pets list: its menu, 学习 ("study") and, from the main menu's list, 出战 ("figh") while it
    // rests. Fight's answer (13/1) sets the pet's state. Learn from a pet's skill book's list (ShopPanel "stskl", state
    // "study") asks to teach it that book (6/10: what stskl stored, the pet); from the main menu it lists the bag's pet
    // skill books ("pic" + id, "sexe" stores the chosen one as stskl does) and OK ("bt0", "stap") asks the same (with
    // none chosen, nothing). The answer (1546) fills petDummy's slot.
    if ("menu".equals(action) && "plst".equals(GameContext.getCurrentScreen().getName())
        && ("".equals(SkillScreen.instance.getString("state")) || "study".equals(SkillScreen.instance.getString("state")))) {
      Component focus = GameContext.getDisplay().getFocusOwner().getFocus();
      // The chosen pet stays in the field after the menu closes, so "figh", "study" and "stap" act
      // on it later. A focus that is not a pet sets it to null, which turns those branches off.
      pet = focus == null || !(focus.getContext() instanceof PlayerData) ? null : (PlayerData) focus.getContext();
      if (pet != null && !pet.done) {
        DataNode options = new DataNode();
        // Fight is offered only from the plain list and only while the pet rests.
        if ("".equals(SkillScreen.instance.getString("state")) && pet.isResting()) {
          options.addWatcher("opts", MainMIDlet.makeOption(PropertyBundle.load("plst"), "figh"));
        }
        options.addWatcher("opts", MainMIDlet.makeOption(PropertyBundle.load("plst"), "study"));
        MainMIDlet.loadForm("optn", options, true);
        TutorialGuide.instance.handle(action, args);
      }
      return false;
    }
    if ("figh".equals(action) && pet != null) {
      MainMIDlet.gameTab.newPacket((byte) 13, (byte) 1).writeInt(pet.getId()).send();
      TutorialGuide.instance.handle(action, args);
      return false;
    }
    // With state "study" this branch is skipped, and the next "study" branch sends the request at
    // once with the book stored earlier. Resetting itemid to 0 makes OK do nothing until a book is
    // chosen.
    if ("study".equals(action) && pet != null && "".equals(SkillScreen.instance.getString("state"))) {
      SkillScreen.instance.setInt("itemid", 0);
      DataNode books = new DataNode();
      for (ListNode node = SkillScreen.instance.getState().getMainSlot().getItems().getHead(); node != null; node = node.getNext()) {
        ItemSlot slot = (ItemSlot) node;
        // Only live items of type "skil" whose "sys" is "pslat" are listed. Each option stores the
        // slot's bag index as "pgst" and its id as "itemid" for "sexe" to copy.
        if (!slot.done && slot.getItem().isType("skil") && "pslat".equals(slot.getItem().getStringField("sys"))) {
          books.addWatcher("opts", MainMIDlet.makeActionOption("pic" + slot.getItemLevel(), "sexe", slot.getItem().getName())
              .setInt("pgst", slot.getShortValue("index")).setInt("itemid", slot.getItemLevel()));
        }
      }
      MainMIDlet.loadCachedPage("pbks", books).show();
      TutorialGuide.instance.handle(action, args);
      return false;
    }
    if ("sexe".equals(action)) {
      // The focused option's stored numbers become the request's fields; pagid is always 0 from
      // this list.
      DataNode book = GameContext.getDisplay().getFocusOwner().getFocus().getContext();
      SkillScreen.instance.setInt("pagid", 0);
      SkillScreen.instance.setInt("pgst", book.getInt("pgst"));
      SkillScreen.instance.setInt("itemid", book.getInt("itemid"));
      TutorialGuide.instance.handle(action, args);
      return false;
    }
    if (("study".equals(action) || "stap".equals(action)) && pet != null) {
      // An itemid of 0 means no book is chosen, so nothing is sent.
      if (SkillScreen.instance.getInt("itemid") == 0) {
        return false;
      }
      SkillScreen.instance.petDummy = pet;
      // The request is a byte pagid, a short pgst, an int item id and an int pet id; the casts
      // keep only the low bits of larger values.
      MainMIDlet.gameTab.newPacket((byte) 6, (byte) 10).writeByte((byte) SkillScreen.instance.getInt("pagid"))
          .writeShort((short) SkillScreen.instance.getInt("pgst")).writeInt(SkillScreen.instance.getInt("itemid"))
          .writeInt(pet.getId()).send();
      TutorialGuide.instance.handle(action, args);
      return false;
    }
    // These actions count only while an offered task is open; otherwise they fall through to
    // return true.
    if (task != null) {
      if ("chos".equals(action)) {
        // Reward details come back to the packet handlers, which show them through
        // showAcceptDialog while the task is open.
        TaskHandler.sendChoice((String) args[1], Integer.parseInt((String) args[0]));
        return false;
      }
      if ("tacc".equals(action)) {
        MainMIDlet.gameTab.newPacket((byte) 14, (byte) 2).writeInt(task.getId()).send();
        return false;
      }
      if ("tquit".equals(action)) {
        // Clearing task before closing makes any later "tacc" or "chos" fall through unhandled.
        task = null;
        GameContext.post(new FunctionCall("close"));
        return false;
      }
    }
    return true;
  }

  @Override
  public final boolean handle(Packet packet) {
    switch (packet.getGroupCode()) {
      // NPC talk: the NPC's words, then a byte 1 and a task record when it offers a task.
      case 3585: {
        // Reads must follow the wire order: string, flag byte, then the task record, which
        // createModule takes straight from the packet's input stream.
        talk = packet.readString();
        if (packet.readByte() == 1) {
          task = (TaskDetail) GameModule.createModule(packet.buffer.input, "task", null);
          showAcceptDialog("");
        } else {
          task = null;
          MainMIDlet.showMessage(talk);
        }
        return true;
      }
      // Task taken: the task record as the player now holds it.
      case 3586: {
        TaskDetail taken = (TaskDetail) GameModule.createModule(packet.buffer.input, "task", null);
        task = null;
        // Removing the old record first keeps one entry per task id after updateTask.
        if (SkillScreen.instance.findTaskById(taken.getId()) != null) {
          SkillScreen.instance.removeTaskById(taken.getId());
        }
        SkillScreen.instance.updateTask(taken);
        GameContext.post(new FunctionCall("close"));
        // The tutorial starts only for a task in state "get"; for example, task 3 in that state
        // starts the pet skill tutorial, index 2.
        if ("get".equals(taken.getStringField("state"))) {
          dispatchStatEvent(taken.getId());
        }
        return true;
      }
      // The mall's goods (14/3: short n, n x (UTF cate, int id, int price)): the buying page with the role's money.
      case 3587: {
        DataNode page = new DataNode();
        // Java evaluates arguments left to right, so the category string, then the id, then
        // (through setInt) the price are read in wire order. The count is a short; zero or
        // negative gives an empty page.
        for (int n = packet.readShort(); n > 0; n--) {
          page.addWatcher("goods", RoleManager.newItem((short) 0, packet.readString(), packet.readInt(), (short) 1)
              .setInt("pric", packet.readInt()));
        }
        // The money shown is copied from SkillScreen when the page opens and is not refreshed
        // while it stays open.
        page.setInt("gold", SkillScreen.instance.getInt("gold"));
        page.setInt("slver", SkillScreen.instance.getInt("slver"));
        page.setInt("coper", SkillScreen.instance.getInt("coper"));
        selectedItem = null;
        RootScreen scre = MainMIDlet.loadCachedPage("nbuy", page);
        clearItemDetail(scre);
        scre.show();
        return true;
      }
      // A pet's fields (13/1: pet id, n, n x (name, value)), read as the role's are (2/-2): its "state" shows it on
      // the map ("fight") or drops it.
      case 3329: {
        int id = packet.readInt();
        // Only a live pet with the same id takes the fields. When none matches, the field count
        // and pairs are left unread.
        for (ListNode node = SkillScreen.instance.loadPetList().getHead(); node != null; node = node.getNext()) {
          PlayerData listed = (PlayerData) node;
          if (!listed.done && listed.getId() == id) {
            for (int n = packet.readInt(); n > 0; n--) {
              listed.setValueFrom(packet.readString(), packet);
            }
            // "vfigt" is true exactly while the pet is not resting, after its new fields are
            // applied.
            listed.setFlag("vfigt", !listed.isResting());
            break;
          }
        }
        return true;
      }
      // Any other group code is not handled here and returns false.
      default:
        return false;
    }
  }

  @Override
  public final boolean accepts(Packet packet) {
    // Always false, whatever the packet.
    return false;
  }
}
