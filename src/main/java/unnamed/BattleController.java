/*
 * Turns battle packets from the server into a live BattleCanvas and turns taps on the battle page
 * into queued skill, prop, catch, defend and run commands. Roster packets are read in a fixed
 * order: 16 slot records, then any cooldown rows. The first team id seen becomes one side, and the
 * side holding the local role becomes the player side. After that, BattleCanvas.instance is
 * replaced and only then is the cached "batl" page shown, because showing it binds its view to
 * whatever canvas is current. Later actions read that shared canvas, SkillMenuHandler.shortcutMap
 * and SkillScreen.instance. reset() drops the cached page so the next battle builds a new one.
 */
package unnamed;

import com.ea.product.MainMIDlet;

/**
 * The single shared instance in instance serves both as a packet handler for battle group codes
 * and as the action handler for the "batl" page.
 */
public final class BattleController implements FrameHandler, PacketHandler {
    public static int roleAction = 0;
    public static int roleTargetSide = 0;
    public static int roleTargetIndex = 0;
    public static GameItem roleSkill = null;
    public static ItemSlot roleItem = null;
    public static int petAction = 0;
    public static int petTargetSide = 0;
    public static int petTargetIndex = 0;
    public static GameItem petSkill = null;
    public static ItemSlot petItem = null;

    /**
     * The reference is taken once, when the class is initialised. Its only use here is sending the
     * request behind the spectator's "vbac" action.
     */
    private static PacketChannel uiPanel = MainMIDlet.gameTab;
    /**
     * Set back to 0 by reset().
     */
    public static int autoActionCount = 0;
    /**
     * Created eagerly, so it exists before any packet or action reaches it.
     */
    public static BattleController instance = new BattleController();
    /**
     * The "batl" page is built on the first showBattleMenu call and reused for later battles. It
     * is rebuilt only after reset() sets this field back to null.
     */
    private RootScreen battleMenu;

    /**
     * Maps a shortcut key to the skill or prop it names. It returns null for a missing or empty
     * entry, a prefix other than "s_" or "p_", or an id the lookups don't find.
     */
    public static GameModule resolveEntry(int shortCut) {
        String key = (String)SkillMenuHandler.shortcutMap.get(new Integer(shortCut));
        GameModule entry = null;
        if (key != null && !"".equals(key)) {
            // The id is parsed before the prefix is tested. For example, "s_105" becomes id 105
            // and goes to findOwnedSkill, while "p_7" becomes findSkillLevel(7, "prop"). If the
            // text after the prefix isn't a number, parseInt throws.
            int id = Integer.parseInt(key.substring(2, key.length()));
            // For a "p_" key the result is the owning ItemSlot, not the prop item itself. That is
            // why callers unwrap it with getItem().
            entry = key.startsWith("s_") ? SkillScreen.instance.findOwnedSkill(id) : (key.startsWith("p_") ? SkillScreen.instance.getState().findSkillLevel(id, "prop") : null);
        }

        return entry;
    }

    /**
     * Rebuilds the node's "skills" list with one child per entry of SHORTCUT_KEYS, in array order.
     * Each child has the key as "id" and an icon file as "pico". The ui_itbg1 placeholder is used
     * whenever the key is unset, does not resolve, is done, or wraps a done item.
     */
    private static void addSkillList(DataNode node) {
        // Clearing first means a reused page context holds only this pass's entries rather than
        // stacking them on top of a previous battle's list.
        node.removeAttribute("skills");

        for(int i = 0; i < SkillMenuHandler.SHORTCUT_KEYS.length; ++i) {
            DataNode skb = new DataNode();
            String key = (String)SkillMenuHandler.shortcutMap.get(new Integer(SkillMenuHandler.SHORTCUT_KEYS[i]));
            if (key != null && !"".equals(key)) {
                GameModule skso = resolveEntry(SkillMenuHandler.SHORTCUT_KEYS[i]);
                // A done entry counts the same as an empty one, so it gets the placeholder and not
                // its icon.
                if (skso != null && !skso.done) {
                    GameItem skid;
                    // Skills are the module itself. Anything else is treated as a prop slot and
                    // unwrapped to its item, so the icon always comes from a GameItem.
                    if (skso.isType("skil")) {
                        skid = (GameItem)skso;
                    } else {
                        skid = (GameItem)((ItemSlot)skso).getItem();
                    }

                    skb.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                    // A live slot can still wrap a used-up item. The item's own done flag is
                    // tested here, separately from the slot's.
                    if (skid.done) {
                        skb.setValue("pico", "ui_itbg1.cpng");
                    } else {
                        // The icon field plus the ".cpng" suffix gives the file name. For example,
                        // an icon "sk3" gives "sk3.cpng".
                        skb.setValue("pico", skid.getStringField("icon") + ".cpng");
                    }
                } else {
                    skb.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                    skb.setValue("pico", "ui_itbg1.cpng");
                }
            } else {
                skb.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                skb.setValue("pico", "ui_itbg1.cpng");
            }

            node.addWatcher("skills", skb);
        }
    }

    /**
     * Shows the battle page. The argument "true" gives spectator mode; any other string gives a
     * fight. The context is built on the first call and edited in place on later calls. Every
     * caller assigns BattleCanvas.instance first, because the page's "wbatl" view is bound to it
     * here.
     */
    private void showBattleMenu(String type) {
        if (this.battleMenu == null) {
            DataNode node = new DataNode();
            // Spectators get a visible button labelled with the exit text. Its "onact" is "vbac",
            // which handle(Object, Object[]) answers by sending a request through uiPanel.
            if ("true".equals(type)) {
                node.setFlag("vbsh", true);
                node.setValue("name", "退出");
                node.setValue("onact", "vbac");
            } else {
                node.setFlag("vbsh", false);
                // The shortcut-key strip and its icon list are filled only when the screen size
                // code is 1. In every other case "shke" is false and the list is left as it was.
                boolean showKeys = MainMIDlet.getScreenSize() == 1;
                node.setFlag("shke", showKeys);
                if (showKeys) {
                    addSkillList(node);
                }
            }

            // In net mode 1 this runs after addSkillList. Because it removes "skills" first, the
            // ui_bn1 version replaces the list built just above, and it is also built in spectator
            // mode.
            if (MainMIDlet.isNetMode1()) {
                addSkillListBonus(node);
            }

            this.battleMenu = MainMIDlet.loadCachedPage("batl", node);
            this.battleMenu.refreshOnShow = false;
        } else {
            // On reuse, only the flags and lists are rewritten. Keys that only one branch sets,
            // such as "shke" in a fight, keep their last value when the other branch runs.
            DataNode node = this.battleMenu.getContext();
            if ("true".equals(type)) {
                node.setFlag("vbsh", true);
                node.setValue("name", "退出");
                node.setValue("onact", "vbac");
            } else {
                node.setFlag("vbsh", false);
                boolean showKeys = MainMIDlet.getScreenSize() == 1;
                node.setFlag("shke", showKeys);
                if (showKeys) {
                    addSkillList(node);
                }
            }

            if (MainMIDlet.isNetMode1()) {
                addSkillListBonus(node);
            }
        }

        ((ShapeNode)this.battleMenu.findByName("wbatl")).setShape(BattleCanvas.instance);
        // Puts the local character into its waiting state before the page appears.
        SkillScreen.instance.getCharacter().setWaiting();
        this.battleMenu.show();
    }

    /**
     * Hero-side checks before a skill is queued. The checks run in order, and the first to fail
     * shows its message and returns false. An "hj" skill needs petCanAct(). The hero cooldown
     * counter "r-" plus the skill's cooldown key must be absent. canUseSkill must pass; otherwise
     * the not-enough-magic text is shown. The pet path in the "use" action does its own checks
     * with "p-" keys instead.
     */
    private static boolean canCastSkill(GameItem skill) {
        if ("hj".equals(skill.getStringField("type")) && !BattleCanvas.instance.petCanAct()) {
            MainMIDlet.showMessage(GameContext.getMessage("BATTLE_SKILL_HJ"));
            return false;
        } else if (BattleCanvas.instance.hasCounter("r-" + BattleCanvas.cooldownKey(skill))) {
            MainMIDlet.showMessage(GameContext.getMessage("BATTLE_SKILL_CD"));
            return false;
        } else if (!BattleCanvas.instance.canUseSkill(skill)) {
            MainMIDlet.showMessage("魔法不够!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same as addSkillList, but every empty, unresolved or done entry gets the "ui_bn1.cpng"
     * placeholder instead of ui_itbg1.
     */
    private static void addSkillListBonus(DataNode node) {
        node.removeAttribute("skills");

        for(int i = 0; i < SkillMenuHandler.SHORTCUT_KEYS.length; ++i) {
            DataNode skb = new DataNode();
            String key = (String) SkillMenuHandler.shortcutMap.get(new Integer(SkillMenuHandler.SHORTCUT_KEYS[i]));
            if (key != null && !"".equals(key)) {
                GameModule skso = resolveEntry(SkillMenuHandler.SHORTCUT_KEYS[i]);
                if (skso != null && !skso.done) {
                    GameItem skid;
                    if (skso.isType("skil")) {
                        skid = (GameItem)skso;
                    } else {
                        skid = (GameItem)((ItemSlot)skso).getItem();
                    }

                    skb.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                    if (skid.done) {
                        skb.setValue("pico", "ui_bn1.cpng");
                    } else {
                        skb.setValue("pico", skid.getStringField("icon") + ".cpng");
                    }
                } else {
                    skb.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                    skb.setValue("pico", "ui_bn1.cpng");
                }
            } else {
                skb.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                skb.setValue("pico", "ui_bn1.cpng");
            }

            node.addWatcher("skills", skb);
        }
    }

    /**
     * Runs one shortcut key for the hero. It does anything only when getActionState() is 0, the
     * state in which the gskn action writes to the hero rather than the pet. It returns true only
     * when a skill or prop was queued, after which the home page is shown and phase 1 is set. An
     * empty or done shortcut shows SHORTKEY_SET_4. Failed checks show their own message, and in
     * every failing case the result is false.
     */
    private static boolean useShortcutSlot(int shortcutIndex) {
        if (BattleCanvas.instance.getActionState() == 0) {
            GameModule module = resolveEntry(shortcutIndex);
            if (module != null && !module.done) {
                boolean handled = false;
                GameItem skill;
                // This uses instanceof rather than isType("skil"), which the icon builders use.
                // Any module that is neither type is ignored and gives false without a message.
                if (module instanceof GameItem) {
                    skill = (GameItem)module;
                    if (canCastSkill(skill)) {
                        handled = true;
                        BattleCanvas.instance.setPendingPrimary(skill);
                    }
                } else if (module instanceof ItemSlot) {
                    ItemSlot slot = (ItemSlot)module;
                    skill = (GameItem)slot.getItem();
                    // a used-up prop is ignored without a message
                    if (!skill.done) {
                        // A prop whose "grade" is above the hero's grade stat is refused. For
                        // example, a grade 30 prop with the hero at grade 25 shows
                        // BATTLE_PROPCANNOUSE.
                        if (skill.getIntValue("grade") > SkillScreen.instance.getStat("grade")) {
                            MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROPCANNOUSE"));
                        } else if ("frien".equals(skill.getStringField("useob")) && BattleCanvas.instance.enemyCount < 2) {
                            MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_USE"));
                        } else {
                            // Only the hero's "r-" cooldown is tested, because a shortcut always
                            // acts for the hero.
                            if (!BattleCanvas.instance.hasCounter("r-" + BattleCanvas.cooldownKey(skill))) {
                                handled = true;
                                BattleCanvas.instance.setPendingProp(slot);
                            } else {
                                MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_CD"));
                            }
                        }
                    }
                }

                // This is the same home-page-then-phase-1 step that the "use" action takes after
                // queuing from the skill or prop list.
                if (handled) {
                    MainMIDlet.showHomePage();
                    BattleCanvas.instance.setPhase(1);
                    return true;
                }
            } else {
                MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_4"));
            }
        }

        return false;
    }

    /**
     * Starts at the first slot and reports whether any live slot holds a prop of type "cpet",
     * which is required before a catch is allowed.
     */
    private static boolean hasCatchablePet() {
        ItemSlot slotItem;
        // Walks the main slot's linked item list from its head through getNext() until the end.
        // The first match returns at once, so a list with no matching slot is walked to the end.
        for(ListNode node = SkillScreen.instance.getState().getMainSlot().getItems().getHead(); node != null; node = node.getNext()) {
            slotItem = (ItemSlot)node;
            if (slotItem != null && !slotItem.done && slotItem.getItem().isType("prop") && "cpet".equals(slotItem.getItem().getStringField("type"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decides whether catching one more pet would go over the limit. The limit is the "plnm" byte,
     * with a fixed cap of 4 on top of it. For example, with plnm 5, 3 live pets and 1 pet caught
     * this battle, the total is 1 + 3 + 1 = 5. That is not over 5 but is over 4, so the team
     * counts as full. With plnm 3, 1 live pet and none caught, the total is 2, so a catch is
     * allowed.
     */
    private static boolean isPetTeamFull() {
        byte maxPets = SkillScreen.instance.getState().getByteValue("plnm");
        PlayerData node = (PlayerData)SkillScreen.instance.loadPetList().getHead();
        int aliveCount = 0;

        int index;
        PlayerData petSlot;
        // The index rises on every pass even after the list runs out. So exactly plnm nodes are
        // looked at, missing ones count as null, and pets beyond the first plnm nodes are never
        // counted. A plnm of 0 or less skips the loop.
        for(index = 0; index < maxPets; node = petSlot) {
            ++index;
            petSlot = node == null ? null : (PlayerData)node.getNext();
            if (node != null && !node.done) {
                ++aliveCount;
            }
        }

        // The index variable is reused to hold the number of pets caught so far in this battle.
        index = BattleCanvas.instance.getCaughtCount();
        // The trailing 1 is the pet this catch would add.
        int projected = index + aliveCount + 1;
        if (projected > maxPets) {
            return true;
        } else {
            return projected > 4;
        }
    }

    /**
     * Does nothing when activated.
     */
    @Override
    public final void activate() {
    }

    /**
     * Dispatches battle packets by group code. Every listed code is consumed and returns true,
     * even when its body fails to parse. Any other code returns false.
     */
    @Override
    public final boolean handle(Packet packet) {
        switch(packet.getGroupCode()) {
            // In-battle event packets are queued on the current canvas as one-element arrays. With
            // no canvas they are dropped but still reported as handled.
            case 2297:
            case 2300:
            case 2301:
            case 2302:
                if (BattleCanvas.instance != null) {
                    BattleCanvas.instance.enqueueEvents(new Packet[]{packet});
                }

                return true;
            // Restores a battle in progress. It reads a battle mode short, 16 roster records, and
            // hero and pet cooldown rows, then finds the side holding the local role and builds a
            // new canvas from them.
            case 2298:
                try {
                    short battleMode = packet.readShort();
                    int currentLevel = SkillScreen.instance.getRoleId();
                    GameCharacter[] teamA = new GameCharacter[8];
                    GameCharacter[] teamB = new GameCharacter[8];
                    byte[] teamAData = new byte[8];
                    byte[] teamBData = new byte[8];
                    int firstTeam = -1;

                    // Each of the 16 records starts with a flag byte, and -1 means an empty record
                    // with nothing more to read. Otherwise an int team id and a slot byte follow.
                    // The first team id seen picks teamA, and every other id goes to teamB. The
                    // slot must lie within 0 to 7 for the arrays to hold it.
                    for(int i = 0; i < 16; ++i) {
                        byte recordFlag = packet.readByte();
                        if (recordFlag != -1) {
                            int team = packet.readInt();
                            byte slot = packet.readByte();
                            if (firstTeam == -1) {
                                firstTeam = team;
                            }

                            // The character array and the per-slot byte array are picked by the
                            // same test, so a slot's character and its trailing byte always land
                            // on the same side.
                            GameCharacter[] monsters = firstTeam == team ? teamA : teamB;
                            byte[] playerData = firstTeam == team ? teamAData : teamBData;
                            PlayerData characterData;
                            SkillScreen player;
                            if (recordFlag == 0) {
                                // The PlayerData constructor reads its body straight from the
                                // packet's input stream. Record bodies must therefore be read in
                                // wire order, before the trailing byte.
                                characterData = new PlayerData(packet.buffer.input, GameModule.loadDef("mnst"));
                                monsters[slot] = new MonsterCharacter(characterData);
                            } else if (recordFlag != 1) {
                                continue;
                            } else {
                                characterData = new PlayerData(packet.buffer.input, GameModule.loadDef("srle"));
                                player = new SkillScreen(characterData);
                                monsters[slot] = player;
                                MonsterCharacter petState = player.getPetScreen();
                                if (petState != null) {
                                    // A player in slot s puts its pet in slot s + 4. This assumes
                                    // players use slots 0 to 3, so their pets land in 4 to 7.
                                    monsters[slot + 4] = petState;
                                }
                            }

                            // One extra byte per record. For the local player's slot it becomes
                            // the second argument of the BattleCanvas constructor.
                            playerData[slot] = packet.readByte();
                        }
                    }

                    // cooldowns of the hero ("r-") and of the pet ("p-")
                    byte heroCooldownCount = packet.readByte();
                    // Each row keeps a key string and an int value, in the order read. A count
                    // byte of 0 gives an empty array, and the loop below records nothing.
                    Object[][] heroCooldowns = new Object[heroCooldownCount][2];
                    int row = 0;

                    int index;
                    for(index = 0; index < heroCooldownCount; ++index) {
                        heroCooldowns[row][0] = packet.readString();
                        heroCooldowns[row][1] = new Integer(packet.readInt());
                        ++row;
                    }

                    byte petCooldownCount = packet.readByte();
                    Object[][] petCooldowns = new Object[petCooldownCount][2];
                    row = 0;

                    for(index = 0; index < petCooldownCount; ++index) {
                        petCooldowns[row][0] = packet.readString();
                        petCooldowns[row][1] = new Integer(packet.readInt());
                        ++row;
                    }

                    boolean inTeamA = false;
                    int playerSlot = -1;

                    for(index = 0; index < teamA.length; ++index) {
                        // Matches each character's getRoleId() against currentLevel, which holds
                        // SkillScreen.instance.getRoleId(). The first match in teamA wins.
                        if (teamA[index] != null && teamA[index].getRoleId() == currentLevel) {
                            inTeamA = true;
                            playerSlot = index;
                            break;
                        }
                    }

                    // teamB is searched only when teamA had no match. In that case inTeamA stays
                    // false, so teamB becomes the player side below.
                    if (playerSlot == -1) {
                        for(index = 0; index < teamB.length; ++index) {
                            if (teamB[index] != null && teamB[index].getRoleId() == currentLevel) {
                                playerSlot = index;
                                break;
                            }
                        }
                    }

                    GameCharacter[] playerSide = inTeamA ? teamA : teamB;
                    GameCharacter[] otherSide = inTeamA ? teamB : teamA;
                    byte[] playerSideData = inTeamA ? teamAData : teamBData;
                    // The canvas is constructed with the opposing side before the player's own
                    // side. The last argument is 0 here and 1 in the spectator packet 2323.
                    BattleCanvas.instance = new BattleCanvas(battleMode, playerSideData[playerSlot], otherSide, playerSide, 0);

                    // The "r-" and "p-" prefixes are added only here. They make the same keys that
                    // canCastSkill, useShortcutSlot and the "use" action test with hasCounter.
                    for(index = 0; index < heroCooldowns.length; ++index) {
                        String key = "r-" + (String)heroCooldowns[index][0];
                        BattleCanvas.instance.recordCounter(key, ((Integer)heroCooldowns[index][1]).intValue());
                    }

                    for(index = 0; index < petCooldowns.length; ++index) {
                        String key = "p-" + (String)petCooldowns[index][0];
                        BattleCanvas.instance.recordCounter(key, ((Integer)petCooldowns[index][1]).intValue());
                    }

                    // The menu is shown only after the canvas and its counters exist, because
                    // showBattleMenu binds the page view to BattleCanvas.instance.
                    this.showBattleMenu("false");
                    BattleCanvas.instance.leaveBattle();
                } catch (Exception e) {
                    Console.logError("恢复战斗出错", e);
                }

                return true;
            case 2299:
                // Events go to the canvas only for a battle that is not standalone. Otherwise the
                // character of stateData's first element is simply set waiting.
                if (BattleCanvas.instance != null && !BattleCanvas.instance.isStandalone()) {
                    BattleCanvas.instance.enqueueEvents(new Packet[]{packet});
                } else {
                    SkillScreen.instance.stateData.getElement(0).getCharacter().setWaiting();
                }

                return true;
            case 2303:

                // Entering a new battle ends any running tutorial step.
                if (TutorialGuide.instance.hasStep()) {
                    TutorialGuide.instance.reset();
                }

                // The local character is set waiting when the screen is ready. Otherwise the first
                // state element is set waiting, but only if every link in the chain is non-null,
                // it has a sprite, and its role id differs from the local one.
                if (SkillScreen.instance != null && SkillScreen.instance.isReady2() && SkillScreen.instance.getCharacter() != null) {
                    SkillScreen.instance.getCharacter().setWaiting();
                } else if (SkillScreen.instance != null && SkillScreen.instance.stateData != null && SkillScreen.instance.stateData.getElement(0) != null && SkillScreen.instance.stateData.getElement(0).getState() != null && SkillScreen.instance.stateData.getElement(0).getCharacter() != null && SkillScreen.instance.stateData.getElement(0).getCharacter().sprite != null && SkillScreen.instance.stateData.getElement(0).getRoleId() != SkillScreen.instance.getRoleId()) {
                    SkillScreen.instance.stateData.getElement(0).getCharacter().setWaiting();
                }

                try {
                    int level = SkillScreen.instance.getRoleId();
                    GameCharacter[] monsters = new GameCharacter[8];
                    GameCharacter[] monsters2 = new GameCharacter[8];

                    int firstTeam = -1;

                    // The same 16-record roster layout as packet 2298, except that no trailing
                    // byte follows each record and unknown flags just leave the slot empty.
                    for(int i = 0; i < 16; ++i) {
                        byte recordFlag = packet.readByte();
                        if (recordFlag != -1) {
                            int team = packet.readInt();
                            byte slot = packet.readByte();
                            if (firstTeam == -1) {
                                firstTeam = team;
                            }

                            GameCharacter[] target = firstTeam == team ? monsters : monsters2;
                            if (recordFlag == 0) {
                                PlayerData monsterData = new PlayerData(packet.buffer.input, GameModule.loadDef("mnst"));
                                target[slot] = new MonsterCharacter(monsterData);
                            } else if (recordFlag == 1) {
                                PlayerData playerData = new PlayerData(packet.buffer.input, GameModule.loadDef("srle"));
                                SkillScreen player = new SkillScreen(playerData);
                                target[slot] = player;
                                if (player.getPetScreen() != null) {
                                    // Unlike 2298, the pet placed at slot + 4 is a new
                                    // MonsterCharacter built from the pet screen's state, not the
                                    // pet screen object itself.
                                    target[slot + 4] = new MonsterCharacter(player.getPetScreen().getState());
                                }
                            }
                        }
                    }

                    boolean isSideAPlayer = false;

                    int i;
                    // If the local role id is not found in the first side, the second side is
                    // taken as the player's, with no search of it.
                    for(i = 0; i < monsters.length; ++i) {
                        if (monsters[i] != null && monsters[i].getRoleId() == level) {
                            isSideAPlayer = true;
                            break;
                        }
                    }

                    GameCharacter[] playerSide = isSideAPlayer ? monsters : monsters2;
                    GameCharacter[] otherSide = isSideAPlayer ? monsters2 : monsters;
                    // This packet carries no mode, so the mode is fixed at 1 and the per-slot byte
                    // at -1.
                    BattleCanvas.instance = new BattleCanvas((short)1, (byte)-1, otherSide, playerSide, 0);
                    this.showBattleMenu("false");
                    BattleCanvas.instance.leaveBattle();
                } catch (Exception e) {
                    Console.logError("进入战斗", e);
                }

                return true;
            // Starts a standalone encounter. Nothing happens when MonsterCharacter.instance is
            // null or when the first byte is not 0, but both bytes are still read in the second
            // case.
            case 2305:
                if (TutorialGuide.instance.hasStep()) {
                    TutorialGuide.instance.reset();
                }

                // Any pending map touch flags are cleared so they don't carry over into the
                // battle.
                if (MapCanvas.touchFlags != 0) {
                    MapCanvas.touchFlags = 0;
                }

                if (MonsterCharacter.instance == null) {
                    return true;
                } else {
                    byte encounterType = packet.readByte();
                    byte extraMonster = packet.readByte();
                    boolean isEncounter = encounterType == 0;
                    if (!isEncounter) {
                        return true;
                    } else {
                        try {
                            int index;
                            // Makes sure the party list holds at least the local SkillScreen
                            // before heroes are loaded from it.
                            if (SkillScreen.instance.stateData.elements.size() <= 0) {
                                SkillScreen.instance.stateData = new ElementList();
                                SkillScreen.instance.stateData.add(SkillScreen.instance);
                            }

                            BattleCanvas.instance = new BattleCanvas();
                            ElementList battleList = new ElementList();

                            for(index = 0; index < SkillScreen.instance.stateData.elements.size(); ++index) {
                                Object state = SkillScreen.instance.stateData.elements.elementAt(index);
                                // SkillScreen entries of other role ids are left out. Only the
                                // local role and entries of other types go into the battle list.
                                if (!(state instanceof SkillScreen) || ((SkillScreen)state).getRoleId() == SkillScreen.instance.getRoleId()) {
                                    battleList.add((SkillScreen)state);
                                }
                            }

                            BattleCanvas.instance.loadHeroes(battleList);
                            // A second byte of 0 means only the current monster group. Any other
                            // value is followed by a slot byte and a monster body. That extra
                            // monster overwrites enemy slot frameIndex after the group is loaded.
                            if (extraMonster == 0) {
                                BattleCanvas.instance.loadPets(MonsterCharacter.instance);
                            } else {
                                byte frameIndex = packet.readByte();
                                BattleCanvas.instance.loadPets(MonsterCharacter.instance);
                                // The slot byte must be read before createModule, because both
                                // come from the same stream in order.
                                PlayerData petData = (PlayerData)GameModule.createModule(packet.buffer.input, "mnst", null);
                                MonsterCharacter petState = new MonsterCharacter(petData);
                                petState.getCharacter().setDrawOffset(16, 16);
                                petState.getCharacter().playAction(6);
                                // leftSlotXY holds x,y pairs, so index 2 uses entries 4 and 5.
                                petState.getCharacter().setPosition(BattleCanvas.leftSlotXY[frameIndex << 1], BattleCanvas.leftSlotXY[(frameIndex << 1) + 1]);
                                petState.getCharacter().setNameAndOffsets(petState.getName(), 14863871, 14090420);
                                petState.getCharacter().setVisible(true);
                                BattleCanvas.instance.getEnemies()[frameIndex] = petState;
                            }

                            // Unlike the network paths, this standalone path sets phase 0 instead
                            // of calling leaveBattle().
                            this.showBattleMenu("false");
                            BattleCanvas.instance.setPhase(0);
                            // When MenuController.dmapFlag is 1, the map camera's renderer is
                            // released once the battle is set up.
                            if (MenuController.dmapFlag == 1) {
                                MapCanvas.getCamera().releaseRenderer();
                            }
                        } catch (Exception e) {
                            Console.logError("单机遇怪出错", e);
                        }

                        return true;
                    }
                }
            // Returns to the home page and consumes the packet.
            case 2318:
                MainMIDlet.showHomePage();
                return true;
            // Starts spectating. The watched role id comes first in the packet, then the battle
            // mode, then the usual 16 records without trailing bytes.
            case 2323:
                try {
                    int watchedLevel = packet.readInt();
                    short battleMode = packet.readShort();
                    GameCharacter[] monsters = new GameCharacter[8];
                    GameCharacter[] monsters2 = new GameCharacter[8];

                    int firstTeam = -1;

                    for(int i = 0; i < 16; ++i) {
                        byte recordFlag = packet.readByte();
                        if (recordFlag != -1) {
                            int team = packet.readInt();
                            byte slot = packet.readByte();
                            if (firstTeam == -1) {
                                firstTeam = team;
                            }

                            GameCharacter[] target = firstTeam == team ? monsters : monsters2;
                            if (recordFlag == 0) {
                                PlayerData monsterData = new PlayerData(packet.buffer.input, GameModule.loadDef("mnst"));
                                target[slot] = new MonsterCharacter(monsterData);
                            } else if (recordFlag == 1) {
                                PlayerData playerData = new PlayerData(packet.buffer.input, GameModule.loadDef("srle"));
                                SkillScreen player = new SkillScreen(playerData);
                                target[slot] = player;
                                // The pet screen is stored as it is, so a player with no pet
                                // leaves slot + 4 null.
                                target[slot + 4] = player.getPetScreen();
                            }
                        }
                    }

                    boolean isSideAPlayer = false;

                    int i;
                    for(i = 0; i < monsters.length; ++i) {
                        // The side is chosen by the watched role id from the packet, not by the
                        // local role.
                        if (monsters[i] != null && monsters[i].getRoleId() == watchedLevel) {
                            isSideAPlayer = true;
                            break;
                        }
                    }

                    GameCharacter[] playerSide = isSideAPlayer ? monsters : monsters2;
                    GameCharacter[] otherSide = isSideAPlayer ? monsters2 : monsters;
                    // The last argument is 1, where the other packets pass 0. The menu is then
                    // shown in "true" mode with the exit button.
                    BattleCanvas.instance = new BattleCanvas(battleMode, (byte)-1, otherSide, playerSide, 1);
                    this.showBattleMenu("true");
                    BattleCanvas.instance.leaveBattle();
                } catch (Exception e) {
                    Console.logError("观察战斗出错", e);
                }

                return true;
            // Ends spectating. The "!risk" action is run only while the battle page is on top.
            // Pending canvas packets are then flushed before the canvas is removed.
            case 2324:
                MainMIDlet.showHomePage();
                if ("batl".equals(GameContext.getCurrentScreen().getName())) {
                    MenuController.instance.handle("!risk", new String[0]);
                }

                BattleCanvas.flushPendingPackets();
                BattleCanvas.instance.onRemoved(3); // the watched fight ends, so a fight of one's own can start
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles taps on the battle page. Most actions consume the event and return false. True comes
     * back when the battle page is not on top, and for the command group at the end, including any
     * action none of the branches names.
     */
    @Override
    public final boolean handle(Object action, Object[] params) {
        // While the battle page is not the top screen, every action is passed on (true) to the other
        // handlers without doing anything.
        if ("batl".equals(GameContext.getCurrentScreen().getName())) {
            DataNode uiNode;
            Component widget;
            // "gshp" and "shna" both only advance the blink state.
            if ("gshp".equals(action)) {
                BattleCanvas.advanceBlink();
                return false;
            } else if ("pkset".equals(action)) {
                // Shortcut taps are ignored in phase 4. Otherwise the shortcut in params[0] is
                // tried, and the back button is switched to "blpop" even when nothing was queued.
                if (BattleCanvas.instance.getPhase() == 4) {
                    return false;
                } else {
                    useShortcutSlot(Integer.parseInt(params[0].toString()));
                    uiNode = GameContext.getCurrentScreen().getContext();
                    uiNode.setFlag("vbsh", true);
                    uiNode.setValue("name", "返回");
                    uiNode.setValue("onact", "blpop");
                    return false;
                }
            } else if ("gtak".equals(action)) {
                // Outside net mode 1 this always runs. In net mode 1 it is blocked during phases 1
                // and 6. An open role or pet menu is closed first so chat opens over the battle
                // view.
                if (!MainMIDlet.isNetMode1() || BattleCanvas.instance.getPhase() != 1 && BattleCanvas.instance.getPhase() != 6) {
                    if ((BattleCanvas.roleMenu != null && BattleCanvas.roleMenu.isShown()) || (BattleCanvas.petMenu != null && BattleCanvas.petMenu.isShown())) {
                        MainMIDlet.showHomePage();
                    }

                    ChatController.refreshChat();
                    return false;
                } else {
                    return false;
                }
            } else if ("gcls".equals(action)) {
                // Same guard and menu closing as "gtak", but it opens the chat log instead of
                // refreshing chat.
                if (!MainMIDlet.isNetMode1() || BattleCanvas.instance.getPhase() != 1 && BattleCanvas.instance.getPhase() != 6) {
                    if ((BattleCanvas.roleMenu != null && BattleCanvas.roleMenu.isShown()) || (BattleCanvas.petMenu != null && BattleCanvas.petMenu.isShown())) {
                        MainMIDlet.showHomePage();
                    }

                    ChatController.showChatLog();
                    return false;
                } else {
                    return false;
                }
            } else if ("vbac".equals(action)) {
                // The spectator's exit sends a new (9, 20) packet through uiPanel. The watch
                // itself ends later, when the 2324 packet arrives.
                uiPanel.newPacket((byte) 9, (byte) 20).send();
                return false;
            } else if ("blpop".equals(action)) {
                // "blpop" is the back action set by pkset, catch and att. It forwards a fixed key
                // event to the canvas.
                BattleCanvas.instance.onKeyEvent((byte)10, 64);
                return false;
            } else {
                GameItem userItem;
                if ("shna".equals(action)) {
                    BattleCanvas.advanceBlink();
                    return false;
                } else {
                    // The digit itself is the shortcutMap key. Each press stores the "clatt"
                    // options and resets the timers before trying that shortcut.
                    if ("key1".equals(action)) {
                        BattleCanvas.instance.resetTimers();
                        BattleCanvas.loadOptions("clatt");
                        useShortcutSlot(1);
                    } else if ("key3".equals(action)) {
                        BattleCanvas.instance.resetTimers();
                        BattleCanvas.loadOptions("clatt");
                        useShortcutSlot(3);
                    } else if ("key7".equals(action)) {
                        BattleCanvas.instance.resetTimers();
                        BattleCanvas.loadOptions("clatt");
                        useShortcutSlot(7);
                    } else if ("key9".equals(action)) {
                        BattleCanvas.instance.resetTimers();
                        BattleCanvas.loadOptions("clatt");
                        useShortcutSlot(9);
                    } else if ("gskn".equals(action)) {
                        // Shows the focused list item's name and extra text in the hero's state on
                        // the hero's turn, or in the pet's state when the pet can act. onChange
                        // then pushes both "bkna" and "bkmes" to whatever displays them.
                        widget = GameContext.getDisplay().getFocusOwner().getFocus();
                        if (widget == null || widget.getContext() == null) {
                            return false;
                        }

                        userItem = (GameItem)widget.getContext();
                        if (BattleCanvas.instance.getActionState() == 0) {
                            SkillScreen.instance.getState().bookName = userItem.getName();
                            SkillScreen.instance.getState().battleMessage = userItem.getExtra();
                            SkillScreen.instance.getState().onChange("bkna");
                            SkillScreen.instance.getState().onChange("bkmes");
                        } else if (BattleCanvas.instance.petCanAct()) {
                            PlayerData currentState = SkillScreen.instance.getPetScreen().getState();
                            currentState.bookName = userItem.getName();
                            currentState.battleMessage = userItem.getExtra();
                            currentState.onChange("bkna");
                            currentState.onChange("bkmes");
                        }
                    } else if ("csk".equals(action)) {
                        // Cancelling the skill or prop list returns to phase 0 from the home page.
                        MainMIDlet.showHomePage();
                        BattleCanvas.instance.setPhase(0);
                    } else if ("cprp".equals(action)) {
                        MainMIDlet.showHomePage();
                        BattleCanvas.instance.setPhase(0);
                    } else if ("use".equals(action)) {
                        // Queues the focused skill from the "btsk" list. With no focus, the list
                        // is detached and nothing is queued. On the hero's turn, canCastSkill
                        // runs; when the pet can act, the pet's "p-" cooldown and
                        // canUseSkillOnHero are checked instead. Any failure shows its message and
                        // leaves the phase unchanged.
                        if ("skil".equals(params[0])) {
                            widget = GameContext.getCurrentScreen().findByName("btsk");
                            if (widget != null) {
                                Component selectedSkillWidget = GameContext.getDisplay().getFocusOwner().getFocus();
                                if (selectedSkillWidget == null) {
                                    widget.detach();
                                    return false;
                                }

                                GameItem selectedSkillItem = (GameItem)selectedSkillWidget.getContext();
                                if (selectedSkillItem == null || selectedSkillItem.done) {
                                    MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_4"));
                                    return false;
                                }

                                if ("hj".equals(selectedSkillItem.getStringField("type")) && !BattleCanvas.instance.petCanAct()) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_SKILL_HJ"));
                                    return false;
                                }

                                if (BattleCanvas.instance.getActionState() == 0) {
                                    if (!canCastSkill(selectedSkillItem)) {
                                        return false;
                                    }

                                    BattleCanvas.instance.setPendingPrimary(selectedSkillItem);
                                } else if (BattleCanvas.instance.petCanAct()) {
                                    if (BattleCanvas.instance.hasCounter("p-" + BattleCanvas.cooldownKey(selectedSkillItem))) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATTLE_SKILL_CD"));
                                        return false;
                                    }

                                    if (!BattleCanvas.instance.canUseSkillOnHero(selectedSkillItem)) {
                                        MainMIDlet.showMessage("魔法不够!");
                                        return false;
                                    }

                                    BattleCanvas.instance.setPendingSecondary(selectedSkillItem);
                                }

                                MainMIDlet.showHomePage();
                                BattleCanvas.instance.setPhase(1);
                            }

                            return false;
                        } else {
                            // Any "use" argument other than "skil" or "prop" is ignored.
                            if (!"prop".equals(params[0])) {
                                return false;
                            }

                            // Queues the focused prop from the "_bprp" list. Slot done, grade and
                            // "frien" checks apply to both hero and pet. The hero then checks its
                            // "r-" cooldown. The pet checks "p-" and refuses props whose "cnpeu"
                            // attribute is zero.
                            if (GameContext.getCurrentScreen().findByName("_bprp") != null) {
                                Component selectedPropWidget = GameContext.getDisplay().getFocusOwner().getFocus();
                                if (selectedPropWidget == null) {
                                    return false;
                                }

                                DataNode propNode = selectedPropWidget.getContext();
                                ItemSlot selectedPropSlot = (ItemSlot)propNode;
                                if (selectedPropSlot.done) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_USE1"));
                                    return false;
                                }

                                GameItem selectedPropItem = (GameItem)selectedPropSlot.getItem();
                                if (selectedPropItem.getIntValue("grade") > SkillScreen.instance.getStat("grade")) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROPCANNOUSE"));
                                    return false;
                                }

                                if ("frien".equals(selectedPropItem.getStringField("useob")) && BattleCanvas.instance.enemyCount < 2) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_USE"));
                                    return false;
                                }

                                if (BattleCanvas.instance.getActionState() == 0) {
                                    if (BattleCanvas.instance.hasCounter("r-" + BattleCanvas.cooldownKey(selectedPropItem))) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_CD"));
                                        return false;
                                    }

                                    BattleCanvas.instance.setPendingProp((ItemSlot)propNode);
                                } else if (BattleCanvas.instance.petCanAct()) {
                                    if (BattleCanvas.instance.hasCounter("p-" + BattleCanvas.cooldownKey(selectedPropItem))) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_CD"));
                                        return false;
                                    }

                                    if (selectedPropItem.isAttrZero("cnpeu")) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_USE3"));
                                        return false;
                                    }

                                    BattleCanvas.instance.setSecondaryProp((ItemSlot)propNode);
                                }

                                MainMIDlet.showHomePage();
                                BattleCanvas.instance.setPhase(1);
                            }

                            return false;
                        }
                    } else if ("catch".equals(action)) {
                        // In auto battle, "catch" and the commands below only store their option
                        // name and reset the timers. A manual catch needs getEnemySide() to be 0,
                        // a "cpet" prop in the main slot, and room in the pet team. Only then is
                        // phase 6 entered with the back button.
                        if (BattleCanvas.autoBattle) {
                            BattleCanvas.loadOptions("catch");
                            BattleCanvas.instance.resetTimers();
                            return false;
                        } else if (BattleCanvas.instance.getEnemySide() != 0) {
                            MainMIDlet.showMessage(GameContext.getMessage("BATTLE_CATCH"));
                            return false;
                        } else if (!hasCatchablePet()) {
                            MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PET_CATCH"));
                            return false;
                        } else if (isPetTeamFull()) {
                            MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PET_CATCH1"));
                            return false;
                        } else {
                            MainMIDlet.showHomePage();
                            BattleCanvas.instance.setPhase(6);
                            uiNode = GameContext.getCurrentScreen().getContext();
                            uiNode.setFlag("vbsh", true);
                            uiNode.setValue("name", "返回");
                            uiNode.setValue("onact", "blpop");
                            return false;
                        }
                    } else if ("dore".equals(action)) {
                        // In auto battle the "dore" option is stored and the action advanced
                        // twice. Manually it is advanced once after leaving the menu.
                        if (BattleCanvas.autoBattle) {
                            BattleCanvas.loadOptions("dore");
                            BattleCanvas.instance.resetTimers();
                            BattleCanvas.instance.advanceAction();
                            BattleCanvas.instance.advanceAction();
                            MainMIDlet.showHomePage();
                        } else {
                            MainMIDlet.showHomePage();
                            BattleCanvas.instance.advanceAction();
                        }

                        return false;
                    } else {
                        // These two swap with each other. "clatt" stores the "zdatt" options and
                        // resets the timers, and "zdatt" stores "clatt" and starts auto battle.
                        if ("clatt".equals(action)) {
                            BattleCanvas.loadOptions("zdatt");
                            BattleCanvas.instance.resetTimers();
                        } else if ("zdatt".equals(action)) {
                            BattleCanvas.loadOptions("clatt");
                            BattleCanvas.instance.startAutoBattle();
                            MainMIDlet.showHomePage();
                        } else if ("att".equals(action)) {
                            if (BattleCanvas.autoBattle) {
                                BattleCanvas.loadOptions("att");
                                BattleCanvas.instance.resetTimers();
                                return false;
                            }

                            MainMIDlet.showHomePage();
                            BattleCanvas.instance.setPhase(1);
                            uiNode = GameContext.getCurrentScreen().getContext();
                            uiNode.setFlag("vbsh", true);
                            uiNode.setValue("name", "返回");
                            uiNode.setValue("onact", "blpop");
                        } else if ("skl".equals(action)) {
                            if (BattleCanvas.autoBattle) {
                                BattleCanvas.loadOptions("skl");
                                BattleCanvas.instance.resetTimers();
                                return false;
                            }

                            // A skill list is refused with BATTLE_SKILL_NUSE when roleCanDefend()
                            // is true on the hero's turn, or when petCanDefend() is true for a pet
                            // that can act. Otherwise phase 3 opens the list.
                            if (BattleCanvas.instance.getActionState() == 0) {
                                if (BattleCanvas.instance.roleCanDefend()) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_SKILL_NUSE"));
                                    return false;
                                }
                            } else if (BattleCanvas.instance.petCanAct() && BattleCanvas.instance.petCanDefend()) {
                                MainMIDlet.showMessage(GameContext.getMessage("BATTLE_SKILL_NUSE"));
                                return false;
                            }

                            BattleCanvas.instance.setPhase(3);
                        } else if ("prp".equals(action)) {
                            if (BattleCanvas.autoBattle) {
                                BattleCanvas.loadOptions("prp");
                                BattleCanvas.instance.resetTimers();
                                return false;
                            }

                            // The prop list is refused when roleCanMove() is true on the hero's
                            // turn, or petCanMove() for an acting pet. Otherwise phase 5 opens it.
                            if (BattleCanvas.instance.getActionState() == 0) {
                                if (BattleCanvas.instance.roleCanMove()) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_NUSE"));
                                    return false;
                                }
                            } else if (BattleCanvas.instance.petCanAct() && BattleCanvas.instance.petCanMove()) {
                                MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_NUSE"));
                                return false;
                            }

                            BattleCanvas.instance.setPhase(5);
                        } else if ("wait".equals(action)) {
                            if (BattleCanvas.autoBattle) {
                                BattleCanvas.loadOptions("wait");
                                BattleCanvas.instance.resetTimers();
                                return false;
                            }

                            MainMIDlet.showHomePage();
                            // The defend command is sent before switching to phase 2.
                            BattleCanvas.instance.sendDefend();
                            BattleCanvas.instance.setPhase(2);
                        } else if ("espe".equals(action)) {
                            if (BattleCanvas.autoBattle) {
                                BattleCanvas.loadOptions("espe");
                                BattleCanvas.instance.resetTimers();
                                return false;
                            }

                            // Running away is refused while the hero's "rednm" stat is above 0.
                            // Otherwise the run command is sent and phase 2 set.
                            if (SkillScreen.instance.getStat("rednm") > 0) {
                                MainMIDlet.showMessage(GameContext.getMessage("BATTLE_RED"));
                                return false;
                            }

                            MainMIDlet.showHomePage();
                            BattleCanvas.instance.sendRun();
                            BattleCanvas.instance.setPhase(2);
                        }

                        // Reached by clatt, zdatt, att, skl, prp, wait and espe when they don't
                        // return early, and by any unnamed action.
                        return true;
                    }

                    return false;
                }
            }
        } else {
            return true;
        }
    }

    @Override
    public final boolean accepts(Packet packet) {
        return false;
    }

    /**
     * Clears auto battle and the counter, and drops the cached page. The next showBattleMenu then
     * loads "batl" again with a new context.
     */
    public final void reset() {
        autoActionCount = 0;
        BattleCanvas.autoBattle = false;
        this.battleMenu = null;
    }
}
