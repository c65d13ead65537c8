/*
 * Runs one turn-based battle screen between two eight-slot sides. The player's role and pet pick
 * actions through menus and a target cursor, and each choice becomes a packet. The packet is
 * either sent to the server or, in standalone mode, resolved by BattleEngine.runBattleTurn into
 * queued result packets. A repeating task with id 0 drives run, which animates units and, while
 * phase is 2, handles the head of packetQueue by group code. Action results are read by
 * onBattleUpdate and readAction and played by updateActionAnimation; round ends go to readRoundEnd
 * and the battle end to onBattleEnd. Timer ids 1 and 5 count seconds, and onRemoved repeats or
 * automates choices when they reach 0.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static fields such as the menus, digit labels, slot position tables and the cursor index
 * setSelectIndex survive from one battle to the next and are reused when already built. Per-battle
 * state sits in instance fields that initialize resets for each new battle.
 */
public final class BattleCanvas implements InputHandler, WorkerTask {

    // Currently selected slot index on the target side
    private static int setSelectIndex;

    /**
     * Animated cursor drawn over the chosen slot, or over every slot of a multi-slot range, while
     * phase is 1 or 6. run advances its frame on every call, whatever the task id.
     */
    private static AnimatedSprite handSprite;
    /**
     * Drawn 50 pixels above each SkillScreen on the ally side whose turnDone flag is set, marking
     * that it has already chosen this round.
     */
    private static PngModel okImage;
    /**
     * Digit labels built once by createLabel and kept across battles. timerLabel draws countdown
     * and roundLabel the round, both padded to two digits in draw.
     */
    private static BitmapLabel timerLabel;
    private static BitmapLabel roundLabel;
    /**
     * Option lists for the role and pet menus, filled once in initialize. updateActionMenu toggles
     * their visi flag and dore value depending on the round, and loadOptions rebuilds the role
     * list.
     */
    private static DataNode roleMenuData;
    private static DataNode petMenuData;
    /**
     * Rebuilt on every initialize and used for menu option text in every mode except net mode 1.
     */
    private static PropertyBundle battleBundle;
    /**
     * Read as the current battle by autoChooseAction, readAction and setPhase. This class does not
     * assign it, and onRemoved clears it when the exit task with id 3 ends.
     */
    public static BattleCanvas instance;
    /**
     * Labels created here with the digit character set; this class creates them but never draws
     * them itself.
     */
    public static BitmapLabel damageLabel1;
    public static BitmapLabel damageLabel2;
    public static BitmapLabel damageLabel3;
    public static BitmapLabel damageLabel4;
    public static BitmapLabel stateLabel;
    public static BitmapLabel uiNumberLabel;
    /**
     * Built lazily by updateActionMenu on first use and reopened through showMenu afterwards.
     * loadOptions calls roleMenu.setContext, so roleMenu must exist before it runs.
     */
    public static Dialog roleMenu;
    public static Dialog petMenu;
    // Text shown in the pet's speech bubble
    private static String popupText;
    /**
     * Offset passed to setDrawOffset for both axes. initialize overwrites it with half the slot
     * spacing, 25 normally or 20 in net mode 3, before any unit is placed.
     */
    private static byte drawOffset = 16;

    // Screen positions (x, y pairs) of the left side slots
    public static int[] leftSlotXY = null;

    // Screen positions (x, y pairs) of the right side slots
    private static int[] rightSlotXY = null;

    /**
     * Slot row spacing, also used as the height of each touch box in onPointerEvent; on a
     * 320-pixel-high screen it is (320 - 20) / 5 = 60.
     */
    private static int rowHeight = (MainMIDlet.screenHeight - 20) / 5;
    /**
     * Meeting point 20 pixels left of the screen centre where a unit attacking several targets on
     * the left side stands during the hit.
     */
    private static final int[] leftCenter = {
            (MainMIDlet.screenWidth >> 1) - 20,
            MainMIDlet.screenHeight >> 1
    };
    /**
     * Counterpart of leftCenter, 20 pixels right of centre, for attacks on several right-side
     * targets.
     */
    private static final int[] rightCenter = {
            (MainMIDlet.screenWidth >> 1) + 20,
            MainMIDlet.screenHeight >> 1
    };

    // No manual operation
    public static boolean autoBattle = false;
    /**
     * Toggled between 0 and 1 by advanceBlink; it starts at 1 and is public for other drawing code
     * to read.
     */
    public static int blinkPhase = 1;
    // Multi select range names
    private static String[] rangeNames =
            new String[]{"monor", "hori2", "hori3", "hori4", "vertl", "four", "six", "full"};
    /**
     * Slot offsets for the entry of rangeNames at the same index, added to the cursor slot by
     * getMultiChooseSlots. vertl adds 4 to reach the partner slot in the other group, and the full
     * entry's values are used as absolute slots.
     */
    private static int[][] rangeOffsets = new int[][]{
            {0},
            {0, 1},
            {-1, 0, 1},
            {-2, -1, 0, 1},
            {0, 4},
            {0, 1, 4, 5},
            {0, 1, 2, 4, 5, 6},
            {0, 1, 2, 3, 4, 5, 6, 7}
    };

    /**
     * turnOwners, turnSlots and turnStates are parallel arrays with one entry per unit listed at
     * round end; readRoundEnd derives readyState from the entries for the own role and pet.
     */
    private int[] turnOwners;
    /**
     * Which own units may not choose this round: -1 neither, 0 the role, 1 the pet, 2 both, as set
     * by readRoundEnd from a turn state of 0. roleTurnOpen and petTurnOpen read it, and run skips
     * the menu when it is 2.
     */
    private int readyState;
    /**
     * Screen state read by draw, onKeyEvent and run: 1 and 6 show and move the target cursor, 2
     * lets run take queued packets, 4 lets updateActionAnimation play, and 0 returns to the action
     * menu.
     */
    private int phase;
    /**
     * Owner id of the side being targeted, either enemySide or allySide, chosen in setPhase or
     * autoChooseAction and written into skill and item packets.
     */
    private int targetSide;
    /**
     * Pending choices for the role and pet, set by the setPending methods and the skill or prop
     * forms; sendAction turns them into packets and clears all four.
     */
    private GameItem roleSkill;
    private ItemSlot roleItem;
    private GameItem petSkill;
    private ItemSlot petItem;
    /**
     * Packets built this round. The role's packet waits here while the pet still has to choose,
     * and run clears both when the next round starts.
     */
    private Packet rolePacket;
    private Packet petPacket;
    /**
     * Replies waiting to be handled. run takes only the head element, and only while phase is
     * 2.
     */
    private Vector packetQueue;
    /**
     * Enemy slot of the current catch attempt, read back by updateActionAnimation when the catch
     * effect ends.
     */
    private byte catchSlot;
    /**
     * Item level of the last prop the role or pet used in standalone mode. autoChooseAction uses
     * it to find a bag slot of the same prop when the stored slot has its done flag set.
     */
    private int lastRoleItemId;
    private int lastPetItemId;
    /**
     * Result byte from the battle end packet; 0 makes the exit task take the map monster in
     * MonsterCharacter.instance off the map.
     */
    private byte battleResult;
    /**
     * Pairs of owner id and slot for units that got round-end buff messages. run waits until each
     * of these is idle before starting the next round, and null means nothing is pending.
     */
    private int[] buffTargets;
    // Remaining cooldown rounds by skill or prop key
    private Hashtable cooldowns;
    /**
     * One String pair per catch attempt, result first and slot second, reported in the battle end
     * packet.
     */
    private Vector caughtPets;
    /**
     * Which own unit is choosing: 0 the role, 1 the pet, -1 neither. Every choice, cursor and
     * packet method branches on this value.
     */
    private int isActionAutomatic;
    /**
     * Stream of the current action-results packet. readAction reads each action in turn from it,
     * and updateStats reads the trailing stat block once remainingActions reaches 0.
     */
    private DataInputStream actionStream;
    // Queued action count
    private int remainingActions;
    /**
     * The unit performing the action now shown, with its owner id and slot as read from the
     * stream; set to null between action packets.
     */
    private GameCharacter actor;
    private int actorOwner;
    private int actorSlot;
    /**
     * Skill name drawn centred at the top while non-empty; run blanks it after reading each
     * further action.
     */
    private String skillTitle;
    /**
     * Skill kind read for skil actions, such as jcgj, hj, ycgj or magic; it picks the animation
     * and decides whether the actor walks to the target.
     */
    private String skillType;
    // Use target
    private String useTarget;
    /**
     * Action kind read from the stream: prop, skil, attak, escap or cpet in readAction, and also
     * compared with wait in updateActionAnimation.
     */
    private String actionType;
    // Who get the hurt
    private GameCharacter[] targets;
    /**
     * Per-target arrays filled by readAction at the same index as targets: hit result, knockout
     * flag 0 or 1, protector slot or -1, counter damage where 0 or more means a counter happened,
     * reflect damage, and extra flags that above 0 make the target play action 7.
     */
    private int[] hitResults;
    private int[] knockoutFlags;
    private int[] protectorSlots;
    private int[] counterDamage;
    private int[] reflectDamage;
    private int[] extraFlags;
    /**
     * 1 when the catch succeeded, which empties the enemy slot once the catch effect ends.
     */
    private byte catchResult;
    /**
     * ItemSlot copies of the props used in standalone mode, listed in the battle end packet.
     */
    private Vector usedItems;
    private byte[] turnStates;
    private byte[] turnSlots;
    /**
     * Set when the low-health bubble for the role or pet has been shown, so it appears once per
     * drop to 30 percent or below; cleared when health rises above 30 percent.
     */
    private boolean roleLowHpWarned = false;
    private boolean petLowHpWarned = false;
    /**
     * Seconds left on the active timer, drawn when 0 or more. -1 hides it and also keeps onRemoved
     * from acting, since that needs exactly 0.
     */
    private int countdown = 40;
    /**
     * Round number drawn at the top; readRoundEnd adds one per round and onBattleEnd reports it.
     */
    private int round = 1;
    /**
     * True for a battle resolved on the device by BattleEngine; action packets are then passed to
     * runBattleTurn and its replies queued instead of being sent.
     */
    private boolean standalone = false;
    /**
     * Anchor for the round icon and number, shifted per net mode in draw.
     */
    private int roundX = 175;
    private int roundY = 11;
    /**
     * Set by readRoundEnd; run starts the next round when it is set, mode is 0 and the round-end
     * buffs are idle.
     */
    private boolean turnEnded = false;
    /**
     * Counts successful catches by the own role only.
     */
    private int caughtCount = 0;
    private Vector unusedVector;
    /**
     * 0 for a fight of the own units; any other value skips the status panel, the next-round setup
     * in run and reopenMenu.
     */
    private int mode = 0;
    /**
     * Passed by the server constructor; leaveBattle returns to the menu only when it is non-zero
     * and mode is 0.
     */
    private byte sideIndex = 0;

    /**
     * Counts the units placed on the ally side, roles and pets alike, in the constructor and
     * loadHeroes.
     */
    public int enemyCount = 0;

    /**
     * True while an action read by readAction is still being shown; run reads the next action only
     * after updateActionAnimation clears it.
     */
    private boolean comingBack = false;
    // Battle info
    private String actionText = "";
    /**
     * Owner ids of the two sides. 0 stands for a side without a role id, such as loaded monsters;
     * readAction rewrites a non-zero id to the owner of any unit it finds on that side.
     */
    private int enemySide;
    private int allySide;
    /**
     * Eight slots per side, enemies drawn at the left positions and allies at the right, with a
     * unit's pet four slots after it.
     */
    private GameCharacter[] enemies;
    private GameCharacter[] allies;
    /**
     * Slots of the own role and its pet in allies, -1 when not found; whenever set, petSlot is
     * roleSlot + 4.
     */
    private int roleSlot;
    private int petSlot;

    /**
     * Sets up a battle resolved on the device: round 1, BattleEngine's saved index and revive flag
     * cleared, then initialize. enemies and allies stay null until loadPets and loadHeroes fill
     * them.
     */
    public BattleCanvas() {
        standalone = true;
        round = 1;
        BattleEngine.savedIndex = 0;
        BattleEngine.revivePending = false;
        initialize();
    }

    /**
     * Sets up a battle from server data, with array1 as the left side and array2 as the right.
     * initialize runs first because it nulls both arrays and resets sides and slots, which the
     * lines below then fill.
     */
    public BattleCanvas(short battleOrder, byte sideIndex, GameCharacter[] array1,
                        GameCharacter[] array2, int mode) {
        standalone = false;
        initialize();
        this.mode = mode;
        enemySide = -1;
        allySide = -1;
        enemies = array1;
        allies = array2;

        // enemySide takes the role id of the first non-null unit when it is a SkillScreen, or 0
        // when it is not; it is set only once.
        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index] != null) {
                if (enemySide == -1) {
                    if (enemies[index] instanceof SkillScreen) {
                        enemySide = enemies[index].getRoleId();
                    } else {
                        enemySide = 0;
                    }
                }

                // Units of type mnst whose name contains the marker text get a recoloured name
                // label and face the other way; every other left-side unit is not flipped.
                if (enemies[index].getName().indexOf("宝宝") != -1 && enemies[index].getState().isType("mnst")) {
                    enemies[index].getCharacter().setNameAndOffsets(enemies[index].getName(), 14863871, 14090420);
                    enemies[index].getCharacter().setFlipped(true);
                } else {
                    enemies[index].getCharacter().setFlipped(false);
                }
                // Units start hidden at their slot's pair in leftSlotXY, x at 2 * index and y
                // right after it; a unit with no health is put into action 6 at once.
                enemies[index].getCharacter().setVisible(false);
                enemies[index].getCharacter().setDrawOffset(drawOffset, drawOffset);
                enemies[index].getCharacter().playAction(6);
                enemies[index].getCharacter().setPosition(leftSlotXY[index << 1], leftSlotXY[(index << 1) + 1]);

                // Dead
                if (enemies[index].getStat("hp") <= 0) {
                    enemies[index].onAction(6);
                }
            }
        }
        // Each right-side unit adds to enemyCount. allySide comes from the first SkillScreen found
        // and stays -1 when there is none.
        for (int index = 0; index < allies.length; index++) {
            if (allies[index] != null) {
                enemyCount++;
                if (allySide == -1 && allies[index] instanceof SkillScreen) {
                    allySide = allies[index].getRoleId();
                }
                // The own unit is swapped for a fresh SkillScreen built from a copy of
                // SkillScreen.instance state, and its pet, or null, goes four slots later; e.g.
                // found at index 2 gives roleSlot 2 and petSlot 6.
                if (allies[index].getRoleId() == SkillScreen.instance.getRoleId()) {
                    roleSlot = index;
                    petSlot = index + 4;

                    PlayerData data = new PlayerData();
                    data.copyFrom(SkillScreen.instance.getState());
                    SkillScreen newManCharacter = new SkillScreen(data);

                    allies[index] = newManCharacter;
                    allies[index].initAnimation();

                    MonsterCharacter newMonsterCharacter = null;
                    if (SkillScreen.instance.getPetScreen() != null) {
                        newMonsterCharacter = new MonsterCharacter(SkillScreen.instance.getPetScreen().getState());
                    }
                    allies[index + 4] = newMonsterCharacter;
                    if (allies[index + 4] != null) {
                        allies[index + 4].initAnimation();
                    }
                }

                allies[index].getCharacter().setFlipped(false);
                allies[index].getCharacter().setVisible(false);
                allies[index].getCharacter().setDrawOffset(drawOffset, drawOffset);
                allies[index].getCharacter().playAction(2);
                allies[index].getCharacter().setPosition(rightSlotXY[index << 1], rightSlotXY[(index << 1) + 1]);
                // Dead
                if (allies[index].getStat("hp") <= 0) {
                    allies[index].onAction(6);
                }
            }
        }
        // The round counter continues from the order number the server sent.
        this.round = battleOrder;
        this.sideIndex = sideIndex;

        // With dmapFlag 1, draw paints the map behind the battle through renderSimple, and the
        // camera's renderer is released here.
        if (MenuController.dmapFlag == 1) {
            MapCanvas.getCamera().releaseRenderer();
        }
    }

    /**
     * True while readyState is -1 or 1, meaning the role is not barred this round.
     */
    private boolean roleTurnOpen() {
        return readyState != 0 && readyState != 2;
    }

    /**
     * The role still has to choose: no packet built yet and it is alive.
     */
    private boolean roleCanChoose() {
        return rolePacket == null && allies[roleSlot].getStat("hp") > 0;
    }

    /**
     * True while readyState is -1 or 0, meaning the pet is not barred this round.
     */
    private boolean petTurnOpen() {
        return readyState != 1 && readyState != 2;
    }

    /**
     * A role hj skill takes the pet's turn as well, so the pet gets no choice then; otherwise it
     * may choose whenever petCanAct allows.
     */
    private boolean petCanChoose() {
        return roleSkill != null && "hj".equals(roleSkill.getStringField("type")) ? false : petCanAct();
    }

    /**
     * Called after each choice and at round start to move the round on: it either sends the
     * finished role packet or opens the menu for the next unit that must choose.
     */
    private void updateActionMenu() {
        // The role has chosen and the pet will not: the role packet goes out alone, the done marks
        // are set and phase 2 waits for replies.
        if (rolePacket != null && (!petTurnOpen() || !petCanChoose())) {
            if (rolePacket != null) {
                countdown = -1;
                rolePacket.send();
                markActorDone();
                setPhase(2);
            }
        } else {
            // Resets who is choosing; in auto battle it points at the first unit still to choose,
            // even though the pet menu below is not opened then.
            isActionAutomatic = -1;
            if (autoBattle) {
                if (roleTurnOpen() && roleCanChoose()) {
                    isActionAutomatic = 0;
                } else if (petTurnOpen() && petCanChoose()) {
                    isActionAutomatic = 1;
                }
            }

            // The visi flag and dore value are set only after the first round, so that entry
            // appears from round 2 on.
            if (round > 1) {
                roleMenuData.setFlag("visi", true);
                roleMenuData.setValue("dore", "dore");
                petMenuData.setFlag("visi", true);
                petMenuData.setValue("dore", "dore");
            } else {
                roleMenuData.setFlag("visi", false);
                roleMenuData.setValue("dore", "");
                petMenuData.setFlag("visi", false);
                petMenuData.setValue("dore", "");
            }

            // The role comes first; the pet's menu opens only once the role is done or barred, and
            // not at all during auto battle.
            if (roleTurnOpen() && roleCanChoose()) {
                isActionAutomatic = 0;
                if (roleMenu == null) {
                    roleMenu = GameContext.createDialog(MainMIDlet.resolvePath("optb.bxml"), roleMenuData);
                } else {
                    showMenu(roleMenu);
                }
            } else if (petTurnOpen() && petCanChoose() && !autoBattle) {
                isActionAutomatic = 1;
                if (petMenu == null) {
                    petMenu = GameContext.createDialog(MainMIDlet.resolvePath("optp.bxml"), petMenuData);
                } else {
                    showMenu(petMenu);
                }
            }
        }
    }

    /**
     * Send action packet to server
     */
    private void sendAction() {
        GameItem skill;
        ItemSlot item;
        // Takes the pending skill or item of the unit now choosing; for the pet only when
        // petCanAct, otherwise both stay null and a plain attack is built.
        if (isActionAutomatic == 0) {
            skill = roleSkill;
            item = roleItem;
        } else if (petCanAct()) {
            skill = petSkill;
            item = petItem;
        } else {
            item = null;
            skill = null;
        }

        // Use skill
        if (skill != null) {
            // Skill packets carry the unit byte (0 role, 1 pet), the skill id, the target side's
            // owner id and the cursor slot.
            switch (isActionAutomatic) {
                case 0:
                    BattleController.roleAction = 6;
                    rolePacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 6)
                            .writeByte((byte) 0)
                            .writeInt(skill.getIntValue("id"))
                            .writeInt(targetSide)
                            .writeByte((byte) setSelectIndex)
                            .setNeedsAck(false);

                    // Without a pet able to act, the role's packet goes out at once, or in
                    // standalone mode through runBattleTurn; otherwise it is held so both packets
                    // leave together in the pet branch.
                    if (!petCanAct()) {
                        if (standalone) {
                            enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                    rolePacket
                            }, enemies, allies, allySide));
                        } else {
                            rolePacket.send();
                            markActorDone();
                        }
                        countdown = -1;
                    } else if ("hj".equals(skill.getStringField("type"))) {
                        isActionAutomatic = 1;
                        sendDefend();
                    } else {
                        updateActionMenu();
                    }
                    BattleController.roleSkill = skill;
                    // Starts this skill's cooldown under the role prefix, e.g. r-skil-12 for a
                    // skill with id 12, lasting its usecd value in rounds.
                    recordCounter("r-" + cooldownKey(skill), skill.getIntValue("usecd"));
                    break;
                case 1:
                    BattleController.petAction = 6;
                    petPacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 6)
                            .writeByte((byte) 1)
                            .writeInt(skill.getIntValue("id"))
                            .writeInt(targetSide)
                            .writeByte((byte) setSelectIndex)
                            .setNeedsAck(false);

                    // The pet's choice completes the round: the held role packet, which may be
                    // null, goes out with it, and runBattleTurn gets both in one array.
                    if (standalone) {
                        enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                rolePacket,
                                petPacket
                        }, enemies, allies, allySide));
                    } else {
                        if (rolePacket != null) {
                            rolePacket.send();
                        }
                        petPacket.send();
                        markActorDone();
                    }

                    countdown = -1;
                    BattleController.petSkill = skill;
                    recordCounter("p-" + cooldownKey(skill), skill.getIntValue("usecd"));
                    break;
                default:
                    break;
            }
        }
        // Use prop
        else if (item != null) {
            switch (isActionAutomatic) {
                case 0:
                    BattleController.roleAction = 7;
                    // Item packets carry the unit byte, the item level, the bag index, the target
                    // side's owner id and the cursor slot.
                    rolePacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 7)
                            .writeByte((byte) 0)
                            .writeInt(item.getItemLevel())
                            .writeShort(item.getShortValue("index"))
                            .writeInt(targetSide)
                            .writeByte((byte) setSelectIndex)
                            .setNeedsAck(false);

                    if (!petCanAct()) {
                        if (standalone) {
                            enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                    rolePacket
                            }, enemies, allies, allySide));
                        } else {
                            rolePacket.send();
                            markActorDone();
                        }
                        countdown = -1;
                    } else {
                        updateActionMenu();
                    }
                    BattleController.roleItem = item;
                    // Item cooldowns are keyed on the slot's GameItem, so the prop form of the key
                    // is used, e.g. r-prop-7.
                    recordCounter("r-" + cooldownKey((GameItem) item.getItem()),
                            ((GameItem) item.getItem()).getIntValue("usecd"));
                    break;
                case 1:
                    BattleController.petAction = 7;
                    petPacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 7)
                            .writeByte((byte) 1)
                            .writeInt(item.getItemLevel())
                            .writeShort(item.getShortValue("index"))
                            .writeInt(targetSide)
                            .writeByte((byte) setSelectIndex)
                            .setNeedsAck(false);

                    if (standalone) {
                        enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                rolePacket,
                                petPacket
                        }, enemies, allies, allySide));
                    } else {
                        if (rolePacket != null) {
                            rolePacket.send();
                        }
                        petPacket.send();
                        markActorDone();
                    }

                    countdown = -1;
                    BattleController.petItem = item;
                    recordCounter("p-" + cooldownKey((GameItem) item.getItem()),
                            ((GameItem) item.getItem()).getIntValue("usecd"));
                    break;
                default:
                    break;
            }
        } else {
            // Common attack
            switch (isActionAutomatic) {
                case 0:
                    BattleController.roleAction = 5;
                    // A plain attack carries only the unit byte and the cursor slot, with no
                    // target side.
                    rolePacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 5)
                            .writeByte((byte) 0)
                            .writeByte((byte) setSelectIndex)
                            .setNeedsAck(false);

                    if (!petCanAct()) {
                        if (standalone) {
                            enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                    rolePacket
                            }, enemies, allies, allySide));
                        } else {
                            rolePacket.send();
                            markActorDone();
                        }
                        countdown = -1;
                        break;
                    }
                    updateActionMenu();
                    break;
                case 1:
                    BattleController.petAction = 5;
                    petPacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 5)
                            .writeByte((byte) 1)
                            .writeByte((byte) setSelectIndex)
                            .setNeedsAck(false);

                    if (standalone) {
                        enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                rolePacket,
                                petPacket
                        }, enemies, allies, allySide));
                    } else {
                        if (rolePacket != null) {
                            rolePacket.send();
                        }
                        petPacket.send();
                        markActorDone();
                    }
                    countdown = -1;
                    break;
                default:
                    break;
            }
        }
        // Choices are cleared whichever branch ran, and phase 2 lets run take replies from the
        // queue.
        roleSkill = null;
        roleItem = null;
        petSkill = null;
        petItem = null;

        setPhase(2);
    }

    /**
     * Repeat the last chosen action automatically
     */
    private void autoChooseAction() {
        // Repeats the stored action of the unit given by isActionAutomatic. A stored side flag of
        // 0 means the enemy side, anything else the ally side.
        if (isActionAutomatic == 0) {
            targetSide = BattleController.roleTargetSide == 0 ? enemySide : allySide;
        } else if (isActionAutomatic == 1) {
            targetSide = BattleController.petTargetSide == 0 ? enemySide : allySide;
        }
        switch (isActionAutomatic) {
            case 0:
                // Without auto battle the stored cursor slot is reused; in auto battle the first
                // living enemy from BattleEngine.findLivingTarget is taken, or the role's own slot
                // for an ally-side action.
                setSelectIndex = !autoBattle ? BattleController.roleTargetIndex
                        : BattleController.roleTargetSide == 0 ? BattleEngine.findLivingTarget(enemies, 0) : roleSlot;
                // Action codes are those the send methods store: 9 from sendDefend, 8 from
                // sendRun, 7 for items, 6 for skills and 5 for plain attacks.
                if (BattleController.roleAction == 9) {
                    sendDefend();
                    BattleController.roleSkill = null;
                    BattleController.roleItem = null;
                    setPhase(2);
                    break;
                }
                if (BattleController.roleAction == 8) {
                    sendRun();
                    BattleController.roleSkill = null;
                    BattleController.roleItem = null;
                    setPhase(2);
                    break;
                }
                // A repeated item is dropped when it is cooling down or no longer found. A slot
                // whose done flag is set is replaced by the bag slot holding the last used item
                // level, and a slot whose num would go below 0 by another slot of the same item
                // level.
                if (BattleController.roleAction == 7) {
                    roleItem = BattleController.roleItem;
                    if (roleItem != null) {
                        if (roleItem.done) {
                            ItemSlot equip = SkillScreen.instance.getState().findSkillLevel(lastRoleItemId, "prop");
                            if (equip == null) {
                                roleItem = null;
                            } else if (hasCounter("r-prop-" + lastRoleItemId)) {
                                roleItem = null;
                            } else {
                                roleItem = equip;
                            }
                        } else if (hasCounter("r-" + cooldownKey((GameItem) roleItem.getItem()))) {
                            roleItem = null;
                        } else if (roleItem.getShortValue("num") - 1 < 0) {
                            roleItem = SkillScreen.instance.getState().findSkillLevel(roleItem.getItemLevel(), "prop");
                        }
                    }
                } else if (BattleController.roleAction == 6) {
                    // A repeated skill is dropped when canUseSkill refuses it or its cooldown key
                    // is present, which turns the action into a plain attack in sendAction.
                    roleSkill = BattleController.roleSkill;
                    if (roleSkill == null || !canUseSkill(roleSkill) || hasCounter("r-" + cooldownKey(roleSkill))) {
                        roleSkill = null;
                    }
                }
                // The checked choices are stored back so the next repeat starts from them.
                BattleController.roleSkill = roleSkill;
                BattleController.roleItem = roleItem;
                sendAction();
                break;
            case 1:
                // The pet repeats only when petCanAct; otherwise nothing is built for it.
                if (instance.petCanAct()) {
                    setSelectIndex = !autoBattle ? BattleController.petTargetIndex
                            : BattleController.petTargetSide == 0 ? BattleEngine.findLivingTarget(enemies, 0) : petSlot;
                    if (BattleController.petAction == 9) {
                        sendDefend();
                        BattleController.petSkill = null;
                        BattleController.petItem = null;
                        setPhase(2);
                        break;
                    }
                    if (BattleController.petAction == 8) {
                        sendRun();
                        BattleController.petSkill = null;
                        BattleController.petItem = null;
                        setPhase(2);
                        break;
                    }
                    if (BattleController.petAction == 7) {
                        petItem = BattleController.petItem;
                        if (petItem != null) {
                            if (petItem.done) {
                                ItemSlot equip = SkillScreen.instance.getState().findSkillLevel(lastPetItemId, "prop");
                                if (equip == null) {
                                    petItem = null;
                                } else if (hasCounter("p-prop-" + lastPetItemId)) {
                                    petItem = null;
                                } else {
                                    petItem = equip;
                                }
                            } else if (hasCounter("p-" + cooldownKey((GameItem) petItem.getItem()))) {
                                petItem = null;
                            } else if (petItem.getShortValue("num") - 1 < 0) {
                                petItem = SkillScreen.instance.getState().findSkillLevel(petItem.getItemLevel(), "prop");
                            }
                        }
                    } else if (BattleController.petAction == 6) {
                        petSkill = BattleController.petSkill;
                        if (petSkill == null || !canUseSkill(petSkill) || hasCounter("p-" + cooldownKey(petSkill))) {
                            petSkill = null;
                        }
                    }
                    BattleController.petSkill = petSkill;
                    BattleController.petItem = petItem;
                    sendAction();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets everything readAction fills, so draw stops showing the skill title and no target
     * arrays from the last action remain.
     */
    private void clearActionInfo() {
        skillType = "";
        skillTitle = "";
        useTarget = "";
        actionType = "";
        targets = null;
        hitResults = null;
        knockoutFlags = null;
        protectorSlots = null;
        counterDamage = null;
        reflectDamage = null;
        extraFlags = null;
        actionText = "";
    }

    /**
     * Removes the head of packetQueue after run has handled it; it does nothing when the queue is
     * empty.
     */
    private void popPacket() {
        if (packetQueue.size() > 0) {
            packetQueue.removeElementAt(0);
        }
    }

    /**
     * Sets turnDone on the own role and pet so drawAllies marks them. The casts need a SkillScreen
     * at roleSlot and a MonsterCharacter at petSlot.
     */
    private void markActorDone() {
        ((SkillScreen) allies[roleSlot]).turnDone = true;
        if (allies[petSlot] != null) {
            ((MonsterCharacter) allies[petSlot]).turnDone = true;
        }
    }

    /**
     * Returns owner when any unit in array has that role id, otherwise -1; readAction uses this to
     * learn which side an owner id belongs to.
     */
    private static int matchOwner(GameCharacter[] array, int owner) {
        for (int index = 0; index < array.length; index++) {
            if (array[index] != null && array[index].getRoleId() == owner) {
                return owner;
            }
        }
        owner = -1;
        return owner;
    }

    /**
     * Returns label unchanged when it exists, so each static label is built once; a new one gets
     * its image path and character set through attributes 4 and 56.
     */
    private static BitmapLabel createLabel(BitmapLabel label, String imagePath, String imageText) {
        BitmapLabel result;
        if (label != null) {
            result = label;
        } else {
            result = new BitmapLabel();
            result.applyAttribute(4, imagePath);
            result.applyAttribute(56, imageText);
        }
        return result;
    }

    /**
     * Reads the useob field, preferring the item over the skill; it is empty when both are null,
     * which makes cursor keys move as for enemy targets.
     */
    private static String getUseTarget(ItemSlot equip, GameItem skill) {
        String target = "";
        if (equip != null) {
            target = equip.getItem().getStringField("useob");
        } else if (skill != null) {
            target = skill.getStringField("useob");
        }
        return target;
    }

    /**
     * Shows the dialog only while the current screen is named batl.
     */
    private static void showMenu(Dialog dialog) {
        if ("batl".equals(GameContext.getCurrentScreen().getName())) {
            GameContext.getDisplay().showPopup(dialog);
        }
    }

    /**
     * Writes the four health and mana values into the unit's state; a null slot is ignored.
     */
    private static void setStats(GameCharacter character, int hp, int maxHp, int mp, int maxMp) {
        if (character != null) {
            character.getState().setIntValue("hp", hp);
            character.getState().setIntValue("maxhp", maxHp);
            character.getState().setIntValue("mp", mp);
            character.getState().setIntValue("maxmp", maxMp);
        }
    }

    /**
     * Starts a packet of action results: the first byte is the action count, the first action is
     * read at once and run reads the rest one at a time. With a count of 0 the stream's stat block
     * is read immediately and phase goes back to 2.
     */
    private void onBattleUpdate(DataInputStream stream) {
        try {
            this.actionStream = stream;
            remainingActions = stream.readByte();
            // Clears turnDone on every SkillScreen on both sides so the done marks vanish while
            // results play.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i] instanceof SkillScreen) {
                    ((SkillScreen) enemies[i]).turnDone = false;
                }
            }
            for (int i = 0; i < allies.length; i++) {
                if (allies[i] != null && allies[i] instanceof SkillScreen) {
                    ((SkillScreen) allies[i]).turnDone = false;
                }
            }
            if (remainingActions > 0) {
                readAction(stream);
                remainingActions--;
            } else if (remainingActions == 0 && this.actionStream != null) {
                updateStats(this.actionStream);
                clearActionInfo();
                actor = null;
                setPhase(2);
            }
        } catch (Exception e) {
            Console.logError("战斗信息出错:", e);
        }
    }

    /**
     * Rebuilds the role menu options with clatt or zdatt first, followed by the same six options,
     * then points roleMenu at the data.
     */
    public static void loadOptions(String first) {
        roleMenuData.removeAttribute("opts");
        if (MainMIDlet.isNetMode1()) {
            if ("clatt".equals(first)) {
                // "!C": stopping auto battle keeps the menu open to choose this round's action
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("clatt", "!Cclatt", "clatt.cpng"));
            } else {
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("zdatt", "zdatt", "zdatt.cpng"));
            }
            roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("att", "att", "att.cpng"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("skl", "skl", "skl.cpng"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("prp", "prp", "prp.cpng"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("catch", "catch", "catch.cpng"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("wait", "wait", "wait.cpng"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("espe", "espe", "espe.cpng"));
        } else {
            if ("clatt".equals(first)) {
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "clatt"));
            } else {
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "zdatt"));
            }
            roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "att"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "skl"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "prp"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "catch"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "wait"));
            roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "espe"));
        }
        roleMenu.setContext(roleMenuData);
    }

    /**
     * Turns off effects on every unit and puts those with no health into action 6, the same step
     * taken when units are placed.
     */
    private static void resetSide(GameCharacter[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                array[i].setEffectActive(false);
                if (array[i].getStat("hp") <= 0) {
                    array[i].onAction(6);
                }
            }
        }
    }

    /**
     * True only when the sprite sits exactly on its home position, the point setPosition or
     * moveTo last gave it. This is how the end of a run to the target is detected.
     */
    private static boolean isAtHome(GameCharacter character) {
        return character.getCharacter().posX == character.getCharacter().homeX
                && character.getCharacter().posY == character.getCharacter().homeY;
    }

    /**
     * Checks a range for a usable target: null slots are skipped and the first occupied slot of
     * the range decides, true when it is alive or, with revive, when it has no health.
     */
    private static boolean hasTargetAlive(GameCharacter[] array, int slot, String range, boolean revive) {
        int[] slotIndices = getMultiChooseSlots(range, slot);
        int i = 0;
        while (i < slotIndices.length) {
            if (array[slotIndices[i]] == null) {
                i++;
                continue;
            }
            if (!revive && array[slotIndices[i]].getStat("hp") > 0) {
                return true;
            }
            if (revive && array[slotIndices[i]].getStat("hp") <= 0) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Returns the slots a range covers around slotIdx, with entries outside 0 to 7 set to -1, or
     * null for an unknown name. Ranges are then pulled back inside the group 0 to 3 or 4 to 7, and
     * setSelectIndex is moved with them, so calling this also moves the shared cursor.
     */
    public static final int[] getMultiChooseSlots(String rangeType, int slotIdx) {
        try {
            int k = 0;
            for (int i = 0; i < rangeNames.length; i++) {
                if (rangeNames[i].equals(rangeType)) {
                    int[] slots = new int[rangeOffsets[i].length];
                    for (; k < slots.length; k++) {
                        // full uses the offsets as slots, monor repeats slotIdx in its one entry,
                        // and the rest add each offset; e.g. hori3 at slot 5 gives 4, 5, 6.
                        slots[k] = "full".equals(rangeType) ? rangeOffsets[i][k]
                                : "monor".equals(rangeType) ? slotIdx : rangeOffsets[i][k] + slotIdx;
                        if (slots[k] < 0 || slots[k] > 7) {
                            slots[k] = -1;
                        }
                    }

                    // Shift ranges that run past a row edge back inside the row
                    if ("hori2".equals(rangeType)) {
                        // hori2 at slot 3 would give 3, 4 across the group edge, so it becomes 2,
                        // 3 with the cursor on 2; at slot 7 the 8 became -1 and the pair becomes
                        // 6, 7.
                        if (slots[0] > 2 && slotIdx == 3) {
                            setSelectIndex = 2;
                            slots[0] = 2;
                            slots[1] = 3;
                        } else if (slots[0] > 6 && slotIdx == 7) {
                            setSelectIndex = 6;
                            slots[0] = 6;
                            slots[1] = 7;
                        }
                    } else if ("hori3".equals(rangeType)) {
                        // hori3 at 3 gives 2, 3, 4 and becomes 1, 2, 3; at 0 gives -1, 0, 1 and
                        // becomes 0, 1, 2; at 7 becomes 5, 6, 7; at 4 gives 3, 4, 5 and becomes 4,
                        // 5, 6.
                        if (slots[1] > 2 && slotIdx == 3) {
                            setSelectIndex = 2;
                            slots[0] = 1;
                            slots[1] = 2;
                            slots[2] = 3;
                        } else if (slots[1] <= 0 && slotIdx <= 0) {
                            setSelectIndex = 1;
                            slots[0] = 0;
                            slots[1] = 1;
                            slots[2] = 2;
                        } else if (slots[1] > 6 && slotIdx == 7) {
                            setSelectIndex = 6;
                            slots[0] = 5;
                            slots[1] = 6;
                            slots[2] = 7;
                        } else if (slots[1] >= 4 && slotIdx == 4) {
                            setSelectIndex = 5;
                            slots[0] = 4;
                            slots[1] = 5;
                            slots[2] = 6;
                        }
                    } else if ("hori4".equals(rangeType)) {
                        // hori4 covers a whole group: a cursor in 4 to 7 gives 4 to 7 with the
                        // cursor on 6, and a cursor in 0 to 3 falls to the else branch giving 0 to
                        // 3 with the cursor on 2; e.g. slot 1 gives -1, 0, 1, 2, whose first entry
                        // is not above 0.
                        if (slots[0] > 0 && slotIdx != 3) {
                            if (slotIdx > 3) {
                                setSelectIndex = 6;
                                slots[0] = 4;
                                slots[1] = 5;
                                slots[2] = 6;
                                slots[3] = 7;
                            }
                        } else {
                            setSelectIndex = 2;
                            slots[0] = 0;
                            slots[1] = 1;
                            slots[2] = 2;
                            slots[3] = 3;
                        }
                    } else if ("vertl".equals(rangeType)) {
                        // vertl pairs a slot with the one four later; a cursor in 4 to 7 moves
                        // back to its partner, e.g. slot 6 gives 2, 6.
                        if (slots[0] > 3) {
                            setSelectIndex = slotIdx - 4;
                            slots[0] = setSelectIndex;
                            slots[1] = setSelectIndex + 4;
                        }
                    } else if ("four".equals(rangeType)) {
                        // four is a 2 by 2 block starting at the cursor. A cursor in 4 to 7 moves
                        // to its partner capped at 2, and a cursor of 2 or 3 moves to 2; e.g. slot
                        // 7 gives 2, 3, 6, 7.
                        if (slots[0] > 3) {
                            setSelectIndex = Math.min(slotIdx - 4, 2);
                            slots[0] = setSelectIndex;
                            slots[1] = setSelectIndex + 1;
                            slots[2] = setSelectIndex + 4;
                            slots[3] = setSelectIndex + 5;
                        } else if (slotIdx >= 2) {
                            setSelectIndex = 2;
                            slots[0] = setSelectIndex;
                            slots[1] = setSelectIndex + 1;
                            slots[2] = setSelectIndex + 4;
                            slots[3] = setSelectIndex + 5;
                        }
                    } else if ("six".equals(rangeType)) {
                        // six is a 3 by 2 block with the cursor capped at 1 the same way; e.g.
                        // slot 6 gives 1, 2, 3, 5, 6, 7.
                        if (slots[0] > 3) {
                            setSelectIndex = Math.min(slotIdx - 4, 1);
                            slots[0] = setSelectIndex;
                            slots[1] = setSelectIndex + 1;
                            slots[2] = setSelectIndex + 2;
                            slots[3] = setSelectIndex + 4;
                            slots[4] = setSelectIndex + 5;
                            slots[5] = setSelectIndex + 6;
                        } else if (slotIdx > 1) {
                            setSelectIndex = 1;
                            slots[0] = setSelectIndex;
                            slots[1] = setSelectIndex + 1;
                            slots[2] = setSelectIndex + 2;
                            slots[3] = setSelectIndex + 4;
                            slots[4] = setSelectIndex + 5;
                            slots[5] = setSelectIndex + 6;
                        }
                    }
                    return slots;
                }
            }
        } catch (Exception e) {
            Console.logError("getMultiChoose" + e);
        }
        return null;
    }

    /**
     * Flips blinkPhase between 0 and 1; onKeyEvent calls it for key code 524288 in any phase.
     */
    public static void advanceBlink() {
        if (++blinkPhase >= 2) {
            blinkPhase = 0;
        }
    }

    /**
     * Draws each enemy sprite, then its info at the sprite's position, then its message bubbles.
     */
    private void drawEnemies(Graphics g) {
        if (enemies != null) {
            int length = enemies.length;
            for (int index = 0; index < length; index++) {
                if (enemies[index] != null) {
                    enemies[index].getCharacter().drawAt(g, 0, 0);
                    enemies[index].drawInfo(g, enemies[index].getCharacter().posX, enemies[index].getCharacter().posY);
                    enemies[index].drawBubbles(g);
                }
            }
        }
    }

    /**
     * Read one action: actor, action type, targets and their results
     */
    private void readAction(DataInputStream stream) {
        // Reads one action record from the stream in a fixed field order and sets up the actor,
        // targets and messages that updateActionAnimation then plays; a read error is logged and
        // ends the record there.
        try {
            // Marks an action as in progress, so run does not read the next one until this one has
            // been shown.
            comingBack = true;
            actorOwner = stream.readInt();
            actorSlot = stream.readByte();
            // A side with an owner id takes the owner of each acting unit found on it, so every
            // role on that side is followed; a side of id 0 (monsters) keeps 0.
            int allyMatch = matchOwner(allies, actorOwner);
            if (allySide != 0 && allyMatch >= 0) {
                allySide = allyMatch;
            }
            int enemyMatch = matchOwner(enemies, actorOwner);
            if (enemySide != 0 && enemyMatch >= 0) {
                enemySide = enemyMatch;
            }
            // The actor is looked up on whichever side matches its owner; when neither matches,
            // actor keeps its previous value.
            if (actorOwner == allySide) {
                this.actor = allies[actorSlot];
            } else if (actorOwner == enemySide) {
                this.actor = enemies[actorSlot];
            }
            actionType = stream.readUTF();
            // prop records carry one extra string, which is read and dropped.
            if ("prop".equals(actionType)) {
                stream.readUTF();
                // Standalone mode updates the bag itself. The used item is recorded for the
                // end-of-battle report, and one unit is taken from its bag slot through removeItems.
                if (standalone && this.actor.getStat("hp") > 0) {
                    if (this.actor.getState().isType("role")) {
                        if (BattleController.roleItem != null) {
                            GameModule item = new ItemSlot();
                            item.copyFrom(BattleController.roleItem);
                            instance.usedItems.addElement(item);
                            lastRoleItemId = BattleController.roleItem.getItemLevel();
                            SkillScreen.instance.getState().getMainSlot().removeItems(
                                    BattleController.roleItem.getShortValue("index"), "prop",
                                    BattleController.roleItem.getItemLevel(), 1);
                        }
                    } else if (this.actor.getState().isType("pet") && BattleController.petItem != null) {
                        GameModule item = new ItemSlot();
                        item.copyFrom(BattleController.petItem);
                        instance.usedItems.addElement(item);
                        lastPetItemId = BattleController.petItem.getItemLevel();
                        SkillScreen.instance.getState().getMainSlot().removeItems(
                                BattleController.petItem.getShortValue("index"), "prop",
                                BattleController.petItem.getItemLevel(), 1);
                    }
                }
                // The effect name for props comes from the cprop property rather than from the
                // stream.
                actionText = MainMIDlet.gameProperties.getString("cprop");
            } else if ("skil".equals(actionType)) {
                // Skill records carry the title drawn at the top, the skill kind, its use target
                // and the effect name.
                skillTitle = stream.readUTF();
                skillType = stream.readUTF();
                useTarget = stream.readUTF();
                actionText = stream.readUTF();
                // With GameCharacter.updateEnabled off, the plain attack effect is shown instead
                // of the skill's own.
                if (!GameCharacter.updateEnabled) {
                    actionText = MainMIDlet.gameProperties.getString("comatt");
                }
            } else if ("attak".equals(actionType)) {
                actionText = MainMIDlet.gameProperties.getString("comatt");
            } else if ("escap".equals(actionType)) {
                // On a successful escape the actor, and its pet four slots later when present and
                // not locked in action 6, walk 100 pixels off their side: right for allies, left
                // for enemies.
                byte isEscaped = stream.readByte();
                if (isEscaped == 1 && actorOwner == allySide) {
                    this.actor.getCharacter().moveTo(this.actor.getCharacter().posX + 100, this.actor.getCharacter().posY);
                    // Escape with pet
                    if (allies[actorSlot + 4] != null && !allies[actorSlot + 4].isActionLocked(6)) {
                        allies[actorSlot + 4].getCharacter().moveTo(this.actor.getCharacter().posX + 100,
                                this.actor.getCharacter().posY);
                    }
                } else if (isEscaped == 1 && actorOwner == enemySide) {
                    this.actor.getCharacter().moveTo(this.actor.getCharacter().posX - 100, this.actor.getCharacter().posY);
                    if (enemies[actorSlot + 4] != null && !enemies[actorSlot + 4].isActionLocked(6)) {
                        enemies[actorSlot + 4].getCharacter().moveTo(this.actor.getCharacter().posX - 100,
                                this.actor.getCharacter().posY);
                    }
                }
                // The escaped unit's name label is hidden.
                if (isEscaped == 1) {
                    this.actor.setNameVisible(false);
                }
            } else if ("cpet".equals(actionType)) {
                // Catch records carry only the result and the enemy slot; the catch effect is
                // loaded on that enemy alone, and the buff, health and target fields below are not
                // read.
                catchResult = stream.readByte();
                catchSlot = stream.readByte();
                actionText = MainMIDlet.gameProperties.getString("cpet");
                targets = new GameCharacter[1];
                targets[0] = enemies[catchSlot];
                targets[0].loadEffect(actionText);
                targets[0].setMessages(new String[]{"", "0"}, -1);
                targets[0].setEffectActive(true);
                // caughtCount counts only the own role's successful catches, while every attempt
                // by any actor is added to caughtPets.
                if (catchResult == 1 && this.actor.getRoleId() == SkillScreen.instance.getRoleId()) {
                    caughtCount++;
                }
                caughtPets.addElement(new String[]{"" + catchResult, "" + catchSlot});
            }

            // All other records go on with the actor's buff messages as name and value pairs; e.g.
            // 2 buffs fill a 4-entry array.
            if (!"cpet".equals(actionType)) {
                int buffCount = stream.readByte();
                String[] buffs = new String[buffCount << 1];
                for (int i = 0; i < buffCount; i++) {
                    buffs[i << 1] = stream.readUTF();
                    buffs[(i << 1) + 1] = "" + stream.readInt();
                }
                // For an escape the buff list is replaced by what setMessages returns for the row
                // tp, 0, and the count raised so that list is applied.
                if ("escap".equals(actionType)) {
                    String[] row = {"tp", "0"};
                    buffs = this.actor.setMessages(row);
                    buffCount++;
                }
                if (buffCount > 0) {
                    this.actor.setMessages(buffs, -1);
                    this.actor.setEffectActive(true);
                }
                // The actor's new health and mana are written at once.
                int hp = stream.readInt();
                int mp = stream.readInt();
                this.actor.getState().setIntValue("hp", hp);
                this.actor.getState().setIntValue("mp", mp);

                // Every per-target array is sized by the target count so their indexes line up.
                byte targetCount = stream.readByte();
                targets = new GameCharacter[targetCount];
                hitResults = new int[targetCount];
                protectorSlots = new int[targetCount];
                knockoutFlags = new int[targetCount];
                extraFlags = new int[targetCount];
                counterDamage = new int[targetCount];
                reflectDamage = new int[targetCount];
                String[][] messages = new String[targetCount][];
                for (int i = 0; i < targetCount; i++) {
                    int targetOwner = stream.readInt();
                    // Target owners update the side ids just as the actor's owner did.
                    int targetAllyMatch = matchOwner(allies, targetOwner);
                    if (allySide != 0 && targetAllyMatch >= 0) {
                        allySide = targetAllyMatch;
                    }
                    int targetEnemyMatch = matchOwner(enemies, targetOwner);
                    if (enemySide != 0 && targetEnemyMatch >= 0) {
                        enemySide = targetEnemyMatch;
                    }
                    byte targetSlot = stream.readByte();
                    if (targetOwner == allySide) {
                        targets[i] = allies[targetSlot];
                    } else if (targetOwner == enemySide) {
                        targets[i] = enemies[targetSlot];
                    }
                    // Marked so updateActionAnimation plays the reaction on this target.
                    targets[i].targeted = true;
                    hitResults[i] = stream.readByte();
                    // A hit result of 0 switches off the actor's effect and gives it the wmz
                    // message row.
                    if (hitResults[i] == 0 && this.actor != null) {
                        this.actor.setEffectActive(false);
                        this.actor.setMessages(new String[]{"wmz", "0"}, -1);
                    }
                    // Slot of a unit standing in for the target, or -1; when set, that unit walks
                    // onto the target's spot, takes the health update and is sent home afterwards.
                    protectorSlots[i] = stream.readInt();

                    // Move the attacker (and a combo pet) next to the first target
                    if (targetOwner != actorOwner && i == 0
                            && (actionType.equals("attak")
                                    && !(this.actor instanceof SkillScreen
                                            && "gong".equals(this.actor.getEquipValue("rigtt")))
                                    || actionType.equals("skil") && "jcgj".equals(skillType)
                                    || actionType.equals("skil") && "hj".equals(skillType)
                                    || protectorSlots[i] != -1)) {
                        // Reached for the first target when it is on the other side and the action
                        // is a plain attack (unless the actor is a SkillScreen with gong in
                        // rigtt), a jcgj or hj skill, or a protected hit; a SkillScreen actor
                        // first plays action 8.
                        if (this.actor instanceof SkillScreen) {
                            this.actor.onAction(8);
                        }
                        // Several targets: the actor goes to the centre point of the target side,
                        // and with an hj skill from a SkillScreen the own pet goes with it.
                        if (targetCount > 1) {
                            if (targetOwner == allySide) {
                                this.actor.getCharacter().moveTo(rightCenter[0], rightCenter[1]);
                            } else {
                                this.actor.getCharacter().moveTo(leftCenter[0], leftCenter[1]);
                            }
                            if (actionType.equals("skil") && "hj".equals(skillType) && this.actor instanceof SkillScreen) {
                                if (targetOwner == allySide) {
                                    allies[petSlot].getCharacter().moveTo(rightCenter[0], rightCenter[1]);
                                } else {
                                    allies[petSlot].getCharacter().moveTo(leftCenter[0], leftCenter[1]);
                                }
                            }
                        } else if (targets[i] != null) {
                            // One target: the actor stops 40 pixels in front of it, left of
                            // right-side targets and right of left-side ones; e.g. a target at x
                            // 210 puts the actor at 170.
                            if (targetOwner == allySide) {
                                this.actor.getCharacter().moveTo(targets[i].getCharacter().posX - 40,
                                        targets[i].getCharacter().posY);
                            } else {
                                this.actor.getCharacter().moveTo(targets[i].getCharacter().posX + 40,
                                        targets[i].getCharacter().posY);
                            }
                            // A protector moves onto the target's spot; without one, an hj skill
                            // from a SkillScreen brings the own pet to the same spot as the actor.
                            if (protectorSlots[i] != -1) {
                                if (targetOwner == allySide) {
                                    allies[protectorSlots[i]].getCharacter().moveTo(targets[i].getCharacter().posX,
                                            targets[i].getCharacter().posY);
                                } else {
                                    enemies[protectorSlots[i]].getCharacter().moveTo(targets[i].getCharacter().posX,
                                            targets[i].getCharacter().posY);
                                }
                            } else if (actionType.equals("skil") && "hj".equals(skillType)
                                    && this.actor instanceof SkillScreen) {
                                if (targetOwner == allySide) {
                                    allies[petSlot].getCharacter().moveTo(targets[i].getCharacter().posX - 40,
                                            targets[i].getCharacter().posY);
                                } else {
                                    allies[petSlot].getCharacter().moveTo(targets[i].getCharacter().posX + 40,
                                            targets[i].getCharacter().posY);
                                }
                            }
                        }
                    }
                    // The remaining fields follow in this order: health change, knockout flag,
                    // extra flags, counter damage and the actor's counter value, reflect damage
                    // and the actor's reflect value, then the effect rows and the new health and
                    // mana.
                    int hpChange = stream.readInt();
                    knockoutFlags[i] = stream.readByte();
                    extraFlags[i] = stream.readInt();
                    counterDamage[i] = stream.readInt();
                    this.actor.counterValue = stream.readInt();
                    // Counter damage of 0 or more is shown on the actor as a negative number, e.g.
                    // 15 shows as -15.
                    if (counterDamage[i] >= 0) {
                        this.actor.setEffectActive(false);
                        this.actor.setMessages(new String[]{"", -counterDamage[i] + ""}, -1);
                    }
                    reflectDamage[i] = stream.readInt();
                    this.actor.reflectValue = stream.readInt();
                    if (reflectDamage[i] > 0) {
                        this.actor.setEffectActive(false);
                        this.actor.setMessages(new String[]{"", -reflectDamage[i] + ""}, -1);
                    }
                    int effectCount = stream.readByte();
                    int start;
                    // A non-zero health change becomes the first message row; e.g. a change of -30
                    // with 2 effects gives 3 rows, row 0 holding -30 and rows 1 and 2 read from
                    // the stream.
                    if (hpChange == 0) {
                        messages[i] = new String[effectCount << 1];
                        start = 0;
                    } else {
                        // One more row for the health change
                        effectCount++;
                        messages[i] = new String[effectCount << 1];
                        messages[i][0] = "";
                        messages[i][1] = "" + hpChange;
                        start = 1;
                    }
                    for (; start < effectCount; start++) {
                        messages[i][start << 1] = stream.readUTF();
                        messages[i][(start << 1) + 1] = "" + stream.readInt();
                    }
                    int targetHp = stream.readInt();
                    int targetMp = stream.readInt();
                    // With a protector, its health takes the new value at once; otherwise the
                    // value waits in deathCount with hidden set, and updateActionAnimation applies
                    // it when the hit plays, so the health bar drops together with the hit.
                    if (protectorSlots[i] != -1) {
                        if (targetOwner == allySide) {
                            allies[protectorSlots[i]].getState().setIntValue("hp", targetHp);
                        } else {
                            enemies[protectorSlots[i]].getState().setIntValue("hp", targetHp);
                        }
                    } else {
                        targets[i].deathCount = targetHp;
                        targets[i].hidden = true;
                    }
                    targets[i].getState().setIntValue("mp", targetMp);
                    // The messages and effect are loaded onto the target for updateActionAnimation
                    // to play.
                    if (targets[i] != null) {
                        targets[i].setMessages(messages[i], hitResults[i]);
                        targets[i].loadEffect(actionText);
                    }
                }
            }
        } catch (Exception e) {
            Console.logError("某个战斗信息出错:", e);
        }
    }

    /**
     * Calls setFinished on every unit of a side when the next round starts.
     */
    private static void finishRound(GameCharacter[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                array[i].setFinished();
            }
        }
    }

    /**
     * Slot of the first unit with health above 0, or 0 when none is alive.
     */
    private static int firstAliveIndex(GameCharacter[] array) {
        int length = array.length;
        int slot;
        for (slot = 0; slot < length; slot++) {
            if (array[slot] != null && array[slot].getStat("hp") > 0) {
                return slot;
            }
        }
        slot = 0;
        return slot;
    }

    /**
     * Hands each packet held in GameHandler.instance.pendingPackets to PacketChannel.instance,
     * taking the head each time and as many times as the list held when the call began.
     */
    public static void flushPendingPackets() {
        if (GameHandler.instance.pendingPackets.size() > 0) {
            for (int index = GameHandler.instance.pendingPackets.size(); index > 0; index--) {
                Packet packet = (Packet) GameHandler.instance.pendingPackets.elementAt(0);
                PacketChannel.instance.handle(packet);
                GameHandler.instance.pendingPackets.removeElement(packet);
            }
        }
    }

    /**
     * Draws ally units as drawEnemies does, plus the ok image over each SkillScreen whose turnDone
     * is set.
     */
    private void drawAllies(Graphics g) {
        if (allies != null) {
            int length = allies.length;
            for (int index = 0; index < length; index++) {
                if (allies[index] != null) {
                    if (allies[index] instanceof SkillScreen) {
                        GameCharacter player = (SkillScreen) allies[index];
                        if (player.turnDone) {
                            SymmetryTables.drawSafe(g, okImage.getImageObject(), 0, player.getCharacter().posX,
                                    player.getCharacter().posY - 50, 33);
                        }
                    }
                    allies[index].getCharacter().drawAt(g, 0, 0);
                    allies[index].drawInfo(g, allies[index].getCharacter().posX, allies[index].getCharacter().posY);
                    allies[index].drawBubbles(g);
                }
            }
        }
    }

    /**
     * Reports the result: the role's health and mana are copied back to SkillScreen.instance and
     * sent with the round, the pet's values, used props and catch attempts, then the exit task
     * with id 3 is scheduled.
     */
    private void onBattleEnd(DataInputStream stream) {
        try {
            byte result = battleResult = stream.readByte();
            int hpA = allies[roleSlot].getStat("hp");
            int mpA = allies[roleSlot].getStat("mp");
            SkillScreen.instance.getState().setIntValue("hp", hpA);
            SkillScreen.instance.getState().setIntValue("mp", mpA);
            Packet p = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 10)
                    .setNeedsAck(false)
                    .writeByte(result)
                    .writeShort((short) round)
                    .writeInt(hpA)
                    .writeInt(mpA);
            int mpB;
            int hpB;
            // Pet values are its health and mana, both sent as 0 when it has no health, or -1 and
            // -1 when there is no pet.
            if (allies[petSlot] != null) {
                hpB = allies[petSlot].getStat("hp");
                mpB = allies[petSlot].getStat("mp");
                if (hpB <= 0) {
                    mpB = 0;
                    hpB = 0;
                }
            } else {
                mpB = -1;
                hpB = -1;
            }
            p.writeInt(hpB);
            p.writeInt(mpB);

            // Each used prop is listed by item level and bag index, as copied when readAction
            // handled it.
            int propSize = usedItems.size();
            p.writeByte((byte) propSize);
            for (int i = 0; i < propSize; i++) {
                ItemSlot equip = (ItemSlot) usedItems.elementAt(i);
                p.writeInt(equip.getItemLevel());
                p.writeShort(equip.getShortValue("index"));
            }

            // Each catch attempt is sent as a result byte then a slot byte, parsed back from the
            // stored strings.
            p.writeByte((byte) caughtPets.size());
            for (int i = 0; i < caughtPets.size(); i++) {
                String[] pair = (String[]) caughtPets.elementAt(i);
                p.writeByte(Byte.parseByte(pair[0]));
                p.writeByte(Byte.parseByte(pair[1]));
            }
            p.send();
            TaskScheduler.primary.scheduleRepeating(this, 3, 1L, 1L);
        } catch (Exception e) {
            Console.logError("单机战斗结束出错" + e);
        }
    }

    /**
     * Show the pet's speech bubble for 4 seconds
     */
    private void showPopup(String text) {
        // Restarts popup timer id 101 so a new text gets its full time; onRemoved clears popupText
        // when it ends, and draw shows it only while the pet is not obedient.
        BattleCanvas.popupText = text;
        TaskScheduler.primary.cancelWithId(this, 101);
        TaskScheduler.primary.scheduleLimited(this, 101, 0L, 1000L, 4);
    }

    /**
     * A timeout of 5 runs on id 5, the auto-battle timer. Anything else runs on id 1. onRemoved
     * tells the two apart by this id.
     */
    private void setTimer(int timeout) {
        // countdown takes the timeout and run takes one from it per call with the timer's id; e.g.
        // 40 counts down to 0, after which onRemoved repeats the last actions.
        this.countdown = timeout;
        if (this.countdown == 5) {
            TaskScheduler.primary.scheduleLimited(this, 5, 0L, 1000L, timeout);
        } else {
            TaskScheduler.primary.scheduleLimited(this, 1, 0L, 1000L, timeout);
        }
    }

    /**
     * Read the data sent after one round ends
     */
    private void readRoundEnd(DataInputStream stream) {
        // Reads the round end record: buff messages per unit, then each unit's stats, turn state,
        // defense and move counts; it then works out readyState, shows pet warnings and sets
        // turnEnded.
        try {
            byte buffCount = stream.readByte();
            // Holds owner and slot of each listed unit so run can wait for their effects to become
            // idle.
            buffTargets = new int[buffCount << 1];
            for (int i = 0; i < buffCount; i++) {
                int owner = stream.readInt();
                byte slot = stream.readByte();
                byte count = stream.readByte();
                String[] messages = new String[count << 1];
                buffTargets[i << 1] = owner;
                buffTargets[(i << 1) + 1] = slot;
                for (int j = 0; j < count; j++) {
                    messages[j << 1] = stream.readUTF();
                    messages[(j << 1) + 1] = "" + stream.readInt();
                }
                // Units with messages show them and start their effect; an empty list clears the
                // unit's messages instead.
                if (count > 0) {
                    if (owner == allySide) {
                        allies[slot].setMessages(messages, -1);
                        allies[slot].setEffectActive(true);
                    } else {
                        enemies[slot].setMessages(messages, -1);
                        enemies[slot].setEffectActive(true);
                    }
                } else if (owner == allySide) {
                    if (allies[slot] != null) {
                        allies[slot].clearMessages();
                    }
                } else if (enemies[slot] != null) {
                    enemies[slot].clearMessages();
                }
            }
            byte actorCount = stream.readByte();
            // Parallel arrays sized by the listed unit count.
            turnStates = new byte[actorCount];
            turnSlots = new byte[actorCount];
            turnOwners = new int[actorCount];
            for (int i = 0; i < actorCount; i++) {
                turnOwners[i] = stream.readInt();
                turnSlots[i] = stream.readByte();
                int hp = stream.readInt();
                int maxHp = stream.readInt();
                int mp = stream.readInt();
                int maxMp = stream.readInt();
                GameCharacter[] side;
                // Any owner id other than allySide is taken as the enemy side.
                if (turnOwners[i] == allySide) {
                    side = allies;
                } else {
                    side = enemies;
                }
                setStats(side[turnSlots[i]], hp, maxHp, mp, maxMp);
                turnStates[i] = stream.readByte();
                // Defense and move counts are kept on the unit and read by roleCanDefend,
                // petCanDefend, roleCanMove and petCanMove.
                byte defense = stream.readByte();
                byte moves = stream.readByte();
                if (side[turnSlots[i]] != null) {
                    side[turnSlots[i]].defenseCount = defense;
                    side[turnSlots[i]].moveCount = moves;
                }
            }
            // readyState is rebuilt from turn states of 0: without a pet only the role can set 0;
            // with a pet the role gives 0 and the pet 1, or 2 when the role's entry came earlier
            // in the list. The last matching entry wins.
            readyState = -1;
            if (SkillScreen.instance.getPetScreen() == null) {
                for (int i = 0; i < actorCount; i++) {
                    if (turnOwners[i] == allySide && turnSlots[i] == roleSlot && turnStates[i] == 0) {
                        readyState = 0;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < actorCount; i++) {
                    int state;
                    if (turnOwners[i] == allySide && turnSlots[i] == roleSlot && turnStates[i] == 0) {
                        state = 0;
                    } else {
                        if (turnOwners[i] != allySide || turnSlots[i] != petSlot || turnStates[i] != 0) {
                            continue;
                        }
                        state = readyState == 0 ? 2 : 1;
                    }
                    readyState = state;
                }
            }
            round++;
            // A watched fight (mode 1) has no own role or pet in it: slots -1.
            if (petSlot >= 0 && allies[petSlot] != null) {
                // Health as a whole percentage; e.g. 25 of 90 gives 27, at or below the 30 warning
                // mark.
                int hpPerA = allies[roleSlot].getStat("hp") * 100 / allies[roleSlot].getStat("maxhp");
                int hpPerB = allies[petSlot].getStat("hp") * 100 / allies[petSlot].getStat("maxhp");
                if (hpPerA > 30) {
                    roleLowHpWarned = false;
                }
                if (hpPerB > 30) {
                    petLowHpWarned = false;
                }
                // Bubbles need a living pet and at most one shows per round: a dead role first,
                // then the role's low health, then the pet's.
                if (allies[petSlot].getStat("hp") > 0) {
                    if (allies[roleSlot].getStat("hp") <= 0) {
                        showPopup("等我救你哦!");
                    } else if (hpPerA <= 30 && !roleLowHpWarned) {
                        roleLowHpWarned = true;
                        showPopup("你快挂了哦!");
                    } else if (hpPerB <= 30 && !petLowHpWarned) {
                        petLowHpWarned = true;
                        showPopup("给我加点血!");
                    }
                }
            }
            // Leave auto battle when the player is dead
            if (autoBattle && allies[roleSlot].getStat("hp") <= 0) {
                BattleController.autoActionCount = 0;
                autoBattle = false;
                TaskScheduler.primary.cancelWithId(BattleCanvas.instance, 5);
                // The 40-second manual timer on id 1 replaces the auto-battle timer.
                setTimer(40);
            }
            MainMIDlet.showHomePage();
            // run starts the next round once every round-end effect has finished.
            turnEnded = true;
        } catch (Exception e) {
            Console.logError("回合结束出错" + e);
        }
    }

    /**
     * Reads the stat block that closes an action-results packet: per unit, its owner, slot and
     * four stats; owners other than enemySide are looked up in allies.
     */
    private void updateStats(DataInputStream stream) {
        try {
            byte entityCount = stream.readByte();
            for (int i = 0; i < entityCount; i++) {
                int owner = stream.readInt();
                byte slot = stream.readByte();
                int hp = stream.readInt();
                int maxHp = stream.readInt();
                int mp = stream.readInt();
                int maxMp = stream.readInt();
                setStats(owner == enemySide ? enemies[slot] : allies[slot], hp, maxHp, mp, maxMp);
            }
        } catch (IOException e) {
            Console.logError("更新战斗中对象数据出错：", e);
        }
    }

    /**
     * True when any effect of the skill has attty rescu; false for a null skill or none found.
     */
    public static boolean isEnabled(GameItem skill) {
        if (skill != null) {
            for (ListNode node = skill.getEffects().getHead(); node != null; node = node.getNext()) {
                if ("rescu".equals(((ChainCollector) node).getStringField("attty"))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Cooldown key without the unit prefix: prop- plus the id for props, skil- plus the id
     * otherwise; callers add r- or p-.
     */
    public static String cooldownKey(GameItem skill) {
        return skill.isType("prop") ? "prop-" + skill.getId() : "skil-" + skill.getId();
    }

    /**
     * Shared setup for both constructors: slot positions, queues, timers, labels and menus, with
     * slots, sides and arrays reset.
     */
    private void initialize() {
        // Slot layout, e.g. on a 240 by 320 screen column is 80 and row spacing 60, so left slots
        // 0 to 3 sit at x 30 and 4 to 7 at x 80, right slots 0 to 3 at x 210 and 4 to 7 at x 160,
        // each group on y 120, 180, 240 and 300.
        int column = MainMIDlet.screenWidth / 3;
        int divCell = 50;
        if (MainMIDlet.isNetMode3()) {
            divCell = 40;
        }
        // The tables are built only when null, so the first battle's screen size and spacing stay
        // for later battles.
        if (BattleCanvas.leftSlotXY == null) {
            BattleCanvas.leftSlotXY = new int[]{
                    column - divCell, (MainMIDlet.screenHeight - 20) / 5 << 1,
                    column - divCell, (MainMIDlet.screenHeight - 20) / 5 * 3,
                    column - divCell, (MainMIDlet.screenHeight - 20) / 5 << 2,
                    column - divCell, (MainMIDlet.screenHeight - 20) / 5 * 5,
                    column, (MainMIDlet.screenHeight - 20) / 5 << 1,
                    column, (MainMIDlet.screenHeight - 20) / 5 * 3,
                    column, (MainMIDlet.screenHeight - 20) / 5 << 2,
                    column, (MainMIDlet.screenHeight - 20) / 5 * 5
            };
        }
        if (rightSlotXY == null) {
            rightSlotXY = new int[]{
                    MainMIDlet.screenWidth - column + divCell, (MainMIDlet.screenHeight - 20) / 5 << 1,
                    MainMIDlet.screenWidth - column + divCell, (MainMIDlet.screenHeight - 20) / 5 * 3,
                    MainMIDlet.screenWidth - column + divCell, (MainMIDlet.screenHeight - 20) / 5 << 2,
                    MainMIDlet.screenWidth - column + divCell, (MainMIDlet.screenHeight - 20) / 5 * 5,
                    MainMIDlet.screenWidth - column, (MainMIDlet.screenHeight - 20) / 5 << 1,
                    MainMIDlet.screenWidth - column, (MainMIDlet.screenHeight - 20) / 5 * 3,
                    MainMIDlet.screenWidth - column, (MainMIDlet.screenHeight - 20) / 5 << 2,
                    MainMIDlet.screenWidth - column, (MainMIDlet.screenHeight - 20) / 5 * 5
            };
        }
        drawOffset = (byte) (divCell / 2);
        packetQueue = new Vector();
        usedItems = new Vector();
        cooldowns = new Hashtable();
        caughtPets = new Vector();

        // Task id 0 drives run's sprite updates, round start and queue handling.
        TaskScheduler.primary.schedule(this, 0);
        // A positive auto-battle count starts the 5-step timer on id 5; otherwise the count resets
        // to 0 and the 40-step choice timer starts on id 1.
        if (BattleController.autoActionCount > 0) {
            countdown = 5;
            TaskScheduler.primary.scheduleLimited(this, 5, 0L, 1000L, 5);
        } else {
            BattleController.autoActionCount = 0;
            countdown = 40;
            TaskScheduler.primary.scheduleLimited(this, 1, 0L, 1000L, 40);
        }
        handSprite = (AnimatedSprite) MainMIDlet.getResource(false, "hand.anmt");
        okImage = (PngModel) MainMIDlet.getResource(false, "ok.cpng");

        timerLabel = createLabel(timerLabel, "btime.cpng", "1234567890");
        roundLabel = createLabel(roundLabel, "huihz.cpng", "1234567890");
        damageLabel1 = createLabel(damageLabel1, "batn1.cpng", "1234567890");
        damageLabel2 = createLabel(damageLabel2, "batn2.cpng", "1234567890");
        damageLabel3 = createLabel(damageLabel3, "batn3.cpng", "1234567890");
        damageLabel4 = createLabel(damageLabel4, "batn4.cpng", "1234567890");
        stateLabel = createLabel(stateLabel, "staten.cpng", "1234567890-+");
        BattleCanvas.uiNumberLabel = createLabel(BattleCanvas.uiNumberLabel, "ui_num4.cpng", "1234567890/");

        // Slots are -1 and sides 0 until a constructor, or loadHeroes and loadPets, sets them.
        petSlot = -1;
        roleSlot = -1;
        readyState = -1;
        setSelectIndex = 0;
        allySide = 0;
        enemySide = 0;
        enemies = null;
        allies = null;
        lastRoleItemId = 0;
        lastPetItemId = 0;

        battleBundle = PropertyBundle.create("batl");

        // Menu data is built once and kept in static fields; net mode 1 uses image options, other
        // modes text from battleBundle.
        if (roleMenuData == null) {
            roleMenuData = new DataNode();
            if (MainMIDlet.isNetMode1()) {
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("zdatt", "zdatt", "zdatt.cpng"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("att", "att", "att.cpng"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("skl", "skl", "skl.cpng"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("prp", "prp", "prp.cpng"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("catch", "catch", "catch.cpng"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("wait", "wait", "wait.cpng"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeActionOption("espe", "espe", "espe.cpng"));
            } else {
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "zdatt"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "att"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "skl"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "prp"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "catch"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "wait"));
                roleMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "espe"));
            }
        }
        // Pet menu: attack, skill, prop and wait only
        if (petMenuData == null) {
            petMenuData = new DataNode();
            if (MainMIDlet.isNetMode1()) {
                petMenuData.addWatcher("opts", MainMIDlet.makeActionOption("att", "att", "att.cpng"));
                petMenuData.addWatcher("opts", MainMIDlet.makeActionOption("skl", "skl", "skl.cpng"));
                petMenuData.addWatcher("opts", MainMIDlet.makeActionOption("prp", "prp", "prp.cpng"));
                petMenuData.addWatcher("opts", MainMIDlet.makeActionOption("wait", "wait", "wait.cpng"));
            } else {
                petMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "att"));
                petMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "skl"));
                petMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "prp"));
                petMenuData.addWatcher("opts", MainMIDlet.makeOption(battleBundle, "wait"));
            }
        }

        // Hungry pet
        if (SkillScreen.instance.getPetScreen() != null
                && SkillScreen.instance.getPetScreen().getStat("happy") <= 20) {
            showPopup("好饿,罢工了");
        }
    }

    /**
     * Hides names on the side being targeted; draw turns them back on for slots under the cursor.
     */
    private void clearHighlights() {
        GameCharacter[] side;
        if (targetSide == enemySide) {
            side = enemies;
        } else {
            side = allies;
        }
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null && side[i].isNameVisible()) {
                side[i].setNameVisible(false);
            }
        }
    }

    /**
     * Drive the current action's animations and move the attacker back when done
     */
    private void updateActionAnimation() {
        // Animation index for the actor: 1 for plain attacks and jcgj or hj skills, 2 for ycgj,
        // buff, magic and zl skills, 0 for all else. Only index 1 puts the actor back at its slot
        // below.
        int action;
        if (actionType.equals("attak")) {
            action = 1;
        } else if (actionType.equals("skil")) {
            if ("jcgj".equals(skillType) || "hj".equals(skillType)) {
                action = 1;
            } else if ("ycgj".equals(skillType) || "buff".equals(skillType) || "magic".equals(skillType)
                    || "zl".equals(skillType)) {
                action = 2;
            } else {
                action = 0;
            }
        } else if (actionType.equals("prop") || actionType.equals("wait") || actionType.equals("escap")
                || actionType.equals("cpet")) {
            action = 0;
        } else {
            action = 0;
        }
        // Effects on every unit of both sides advance once per call.
        if (enemies != null) {
            int length = enemies.length;
            for (int i = 0; i < length; i++) {
                if (enemies[i] != null) {
                    enemies[i].tickEffects();
                }
            }
        }
        if (allies != null) {
            int length = allies.length;
            for (int i = 0; i < length; i++) {
                if (allies[i] != null) {
                    allies[i].tickEffects();
                }
            }
        }
        // Each marked target reacts: catch targets play action 3; otherwise a counter puts the
        // target in action 1, a hit result of 0 or a reflect only restarts the actor's effect, and
        // other hits play action 3 unless it is a prop, a wait or a skill not aimed at enemies.
        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null && targets[i].targeted) {
                    targets[i].setNameVisible(true);
                    if (actionType.equals("cpet")) {
                        targets[i].onAction(3);
                    } else {
                        if (counterDamage[i] >= 0) {
                            targets[i].onAction(1);
                            actor.setEffectActive(true);
                        } else if (hitResults[i] == 0) {
                            actor.setEffectActive(true);
                        } else if (reflectDamage[i] > 0) {
                            actor.setEffectActive(true);
                        } else if (!actionType.equals("prop") && !actionType.equals("wait")
                                && (!"skil".equals(actionType) || "enemy".equals(useTarget))) {
                            targets[i].onAction(3);
                        }
                        // Applies the health held back by readAction now that the hit is shown.
                        if (targets[i].hidden) {
                            targets[i].getState().setIntValue("hp", targets[i].deathCount);
                            targets[i].hidden = false;
                        }
                    }
                    targets[i].setEffectActive(true);
                }
            }
        }
        // Catch: once the effect ends, a success empties the enemy slot and a failure returns it
        // to action 0; after the packet's last action the stat block is read and phase returns to
        // 2.
        if ("cpet".equals(actionType)) {
            if (enemies[catchSlot].effect.isAnimationEnd()) {
                enemies[catchSlot].setNameVisible(false);
                enemies[catchSlot].setEffectActive(false);
                enemies[catchSlot].clearMessages();
                if (catchResult == 1) {
                    enemies[catchSlot] = null;
                } else {
                    enemies[catchSlot].onAction(0);
                    enemies[catchSlot].effect = null;
                }
                comingBack = false;
                if (remainingActions == 0 && actionStream != null) {
                    updateStats(actionStream);
                    clearActionInfo();
                    actor = null;
                    setPhase(2);
                }
            }
        } else if (actor.isActionLocked(action)) {
            if (targets != null) {
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] != null && targets[i].effect != null && targets[i].effect.isAnimationEnd()) {
                        targets[i].setNameVisible(false);
                        targets[i].targeted = false;
                        // Knockout 0: the protector returns to its slot with its idle animation,
                        // the target goes back to action 0 unless hit by a skill whose use target
                        // is not enemy, and extra flags above 0 restart it in action 7.
                        if (knockoutFlags[i] == 0) {
                            if (protectorSlots[i] != -1) {
                                if (actorOwner == allySide) {
                                    enemies[protectorSlots[i]].getCharacter().setPosition(
                                            leftSlotXY[protectorSlots[i] << 1], leftSlotXY[(protectorSlots[i] << 1) + 1]);
                                    enemies[protectorSlots[i]].getCharacter().playAction(6);
                                } else {
                                    allies[protectorSlots[i]].getCharacter().setPosition(
                                            rightSlotXY[protectorSlots[i] << 1], rightSlotXY[(protectorSlots[i] << 1) + 1]);
                                    allies[protectorSlots[i]].getCharacter().playAction(2);
                                }
                            }
                            if (!"skil".equals(actionType) || "enemy".equals(useTarget)) {
                                targets[i].onAction(0);
                            }
                            if (extraFlags[i] > 0) {
                                targets[i].resetActions();
                                targets[i].isActionLocked(7);
                                targets[i].onAction(7);
                            }
                            targets[i].setEffectActive(false);
                        } else if (knockoutFlags[i] == 1) {
                            countdown = -1;
                            targets[i].setEffectActive(false);
                            if (protectorSlots[i] != -1) {
                                if (actorOwner == allySide) {
                                    enemies[protectorSlots[i]].getCharacter().setPosition(
                                            leftSlotXY[protectorSlots[i] << 1], leftSlotXY[(protectorSlots[i] << 1) + 1]);
                                    enemies[protectorSlots[i]].getCharacter().playAction(6);
                                    enemies[protectorSlots[i]].onAction(6);
                                } else {
                                    allies[protectorSlots[i]].getCharacter().setPosition(
                                            rightSlotXY[protectorSlots[i] << 1], rightSlotXY[(protectorSlots[i] << 1) + 1]);
                                    allies[protectorSlots[i]].getCharacter().playAction(2);
                                    allies[protectorSlots[i]].onAction(6);
                                }
                                targets[i].onAction(0);
                            } else {
                                targets[i].onAction(6);
                            }
                            if (extraFlags[i] > 0) {
                                targets[i].resetActions();
                                targets[i].isActionLocked(7);
                                targets[i].onAction(7);
                            }
                        }
                    }
                }
            }
            // finished is false without targets; with targets it follows the state of the targets'
            // effects.
            boolean finished;
            if (targets != null) {
                finished = true;
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] != null && targets[i].effect != null) {
                        if (!targets[i].effect.isAnimationEnd()) {
                            finished = false;
                        } else {
                            targets[i].setEffectActive(false);
                            targets[i].effect = null;
                            finished = true;
                        }
                    }
                }
            } else {
                finished = false;
            }
            if (actor.isIdle() && !actor.isEffectActive()) {
                actor.setEffectActive(true);
            }
            // Unless the action was a prop or brought a counter or reflect value, the actor must
            // also be idle before the action counts as finished.
            if (!"prop".equals(actionType) && actor.counterValue <= 0 && actor.reflectValue <= 0) {
                if (actor.isIdle() && finished) {
                    finished = true;
                } else {
                    finished = false;
                }
            }
            if (finished) {
                // After a walking action the actor is placed back at its slot, and for an hj skill
                // from a SkillScreen with a pet, the own pet goes back to the slot four later.
                switch (action) {
                    case 1:
                        if (actorOwner == allySide) {
                            actor.getCharacter().setPosition(rightSlotXY[actorSlot << 1], rightSlotXY[(actorSlot << 1) + 1]);
                        } else {
                            actor.getCharacter().setPosition(leftSlotXY[actorSlot << 1], leftSlotXY[(actorSlot << 1) + 1]);
                        }
                        if ("hj".equals(skillType) && actor instanceof SkillScreen
                                && ((SkillScreen) actor).getPetScreen() != null) {
                            if (actorOwner == allySide) {
                                allies[petSlot].getCharacter().setPosition(rightSlotXY[(actorSlot + 4) << 1],
                                        rightSlotXY[((actorSlot + 4) << 1) + 1]);
                                break;
                            }
                            allies[petSlot].getCharacter().setPosition(leftSlotXY[(actorSlot + 4) << 1],
                                    leftSlotXY[((actorSlot + 4) << 1) + 1]);
                        }
                        break;
                    default:
                        break;
                }
                // Back home, an actor carrying a counter or reflect value plays action 6;
                // otherwise it returns to action 0 unless locked in action 6.
                if (isAtHome(actor)) {
                    if (actor.counterValue > 0) {
                        actor.onAction(6);
                    } else if (actor.reflectValue > 0) {
                        actor.onAction(6);
                    } else if (!actor.isActionLocked(6)) {
                        actor.onAction(0);
                    }
                }
                actor.setEffectActive(false);
                actor.setEffectActive(false);
                comingBack = false;
                // After the packet's last action the stat block is read, action data cleared and
                // phase set to 2 for the next queued packet.
                if (remainingActions == 0 && actionStream != null) {
                    updateStats(actionStream);
                    clearActionInfo();
                    actor = null;
                    setPhase(2);
                }
            }
        } else {
            // Until the actor reports it is locked in the chosen action, each call tells it to
            // play that action.
            actor.onAction(action);
        }
    }

    /**
     * Escape or leave battle
     */
    public final void leaveBattle() {
        // With mode 0 and a non-zero side index the player returns to the action menu; otherwise
        // the timer is hidden and phase 2 waits for queued replies.
        if (mode == 0 && sideIndex != 0) {
            setPhase(0);
        } else {
            countdown = -1;
            setPhase(2);
        }
    }

    @Override
    public final void onRemoved(int index) {
        // Countdown ended: repeat the last actions
        if (index == 1 && countdown == 0 && !autoBattle) {
            countdown = -1;
            TaskScheduler.primary.cancelWithId(this, 1);
            MainMIDlet.showHomePage();
            isActionAutomatic = 0;
            autoChooseAction();
            if (petCanAct()) {
                isActionAutomatic = 1;
                autoChooseAction();
            }
            MainMIDlet.showHomePage();
        }
        if (index == 5 && countdown == 0 && autoBattle) {
            countdown = -1;
            TaskScheduler.primary.cancelWithId(this, 5);
            MainMIDlet.showHomePage();
            startAutoBattle();
        }
        if (index == 101) {
            popupText = null;
        }
        // Exit battle
        if (index == 3) {
            TaskScheduler.primary.cancelWithId(this, 101);
            TaskScheduler.primary.cancelWithId(this, 1);
            TaskScheduler.primary.cancelWithId(this, 5);
            TaskScheduler.primary.cancelWithId(this, 0);
            MonsterCharacter.instance = null;
            allies = null;
            enemies = null;
            BattleCanvas.instance = null;
        }
    }

    @Override
    public final void draw(Graphics g) {
        int baseOffset = 0;
        if (MenuController.dmapFlag == 1) {
            MapCanvas.getCamera().renderSimple(g);
        } else {
            g.setColor(10526880);
            g.fillRect(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
        }
        if (MainMIDlet.isNetMode1() && MainMIDlet.getScreenSize() > 2) {
            MapCanvas.drawFrame(g);
        }
        // The status panel needs an own role, mode 0 and a net mode other than 3.
        if (allies != null && mode == 0 && allies[roleSlot] != null && !MainMIDlet.isNetMode3()) {
            MapCanvas.instance.paintStatus(g, (SkillScreen) allies[roleSlot],
                    allies[petSlot] == null ? null : (MonsterCharacter) allies[petSlot]);
        }
        Image image = MainMIDlet.getResource(false, "huihe.cpng").getImageObject();
        if (MainMIDlet.isNetMode2()) {
            SymmetryTables.drawSafe(g, image, 0, roundX + 55, roundY, 20);
        } else if (MainMIDlet.isNetMode3()) {
            SymmetryTables.drawSafe(g, image, 0, roundX - 70, roundY - 10, 20);
        } else if (MainMIDlet.isNetMode1()) {
            SymmetryTables.drawSafe(g, image, 0, roundX + 20, roundY, 20);
        } else {
            SymmetryTables.drawSafe(g, image, 0, roundX, roundY, 20);
        }
        if (roundLabel != null && round > 0) {
            if (MainMIDlet.isNetMode2()) {
                // The round and countdown are drawn with two digits, e.g. 7 as 07.
                roundLabel.drawText(g, round >= 10 ? round + "" : "0" + round, roundX + 95, roundY);
            } else if (MainMIDlet.isNetMode3()) {
                roundLabel.drawText(g, round >= 10 ? round + "" : "0" + round, roundX - 30, roundY - 10);
            } else if (MainMIDlet.isNetMode1()) {
                roundLabel.drawText(g, round >= 10 ? round + "" : "0" + round, roundX + 55, roundY);
            } else {
                roundLabel.drawText(g, round >= 10 ? round + "" : "0" + round, roundX + 35, roundY);
            }
        }
        g.setColor(11141136);
        if (MainMIDlet.isNetMode2()) {
            if (countdown >= 0 && timerLabel != null) {
                timerLabel.drawText(g, countdown >= 10 ? countdown + "" : "0" + countdown,
                        (GameContext.getCanvas().getWidth() >> 2) * 2 + 18, 10);
            }
        } else if (MainMIDlet.isNetMode3()) {
            if (countdown >= 0 && timerLabel != null) {
                timerLabel.drawText(g, countdown >= 10 ? countdown + "" : "0" + countdown, 15, 1);
            }
        } else if (MainMIDlet.isNetMode1()) {
            if (countdown >= 0 && timerLabel != null) {
                int textX;
                int textY;
                if (MainMIDlet.screenWidth == 480 && MainMIDlet.screenHeight == 320) {
                    textX = roundX + 90;
                    textY = roundY - 5;
                } else {
                    textX = (MainMIDlet.screenWidth >> 1) - 18;
                    textY = MainMIDlet.screenHeight >> 1;
                }
                timerLabel.drawText(g, countdown >= 10 ? countdown + "" : "0" + countdown, textX, textY);
            }
        } else if (countdown >= 0 && timerLabel != null) {
            timerLabel.drawText(g, countdown >= 10 ? countdown + "" : "0" + countdown,
                    (GameContext.getCanvas().getWidth() >> 1) - 18, 30);
        }
        if (skillTitle != null && !"".equals(skillTitle)) {
            SymmetryTables.drawWithNeighbors(g, skillTitle, GameContext.getCanvas().getWidth() >> 1, 30, 17, 85926, 65532,
                    new byte[]{1, 1, 1, 1});
        }
        // When the last actor was on the enemy side the allies are drawn first, so the acting side
        // is painted over the other.
        if (actorOwner == enemySide) {
            drawAllies(g);
            drawEnemies(g);
        } else {
            drawEnemies(g);
            drawAllies(g);
        }
        switch (phase) {
            case 1:
            case 6:
                // Cursor: with a skill the whole range from getMultiChooseSlots is marked and its
                // names shown, without one only the selected slot. The hand sits 10 pixels right
                // on ally slots, and on enemy slots only for slots 4 to 7.
                if (handSprite != null) {
                    GameModule skill = null;
                    if (isActionAutomatic == 0) {
                        skill = roleSkill;
                    } else if (petCanAct()) {
                        skill = petSkill;
                    }
                    if (targetSide == allySide) {
                        if (skill != null) {
                            int[] slots = getMultiChooseSlots(skill.getStringField("bound"), setSelectIndex);
                            if (slots != null) {
                                for (int i = 0; i < slots.length; i++) {
                                    int slot = slots[i];
                                    if (slot >= 0) {
                                        if (allies[slot] != null) {
                                            allies[slot].setNameVisible(true);
                                        }
                                        handSprite.drawAt(g, rightSlotXY[slot << 1] + 10, rightSlotXY[(slot << 1) + 1]);
                                    }
                                }
                            }
                            break;
                        }
                        if (allies[setSelectIndex] != null) {
                            allies[setSelectIndex].setNameVisible(true);
                        }
                        handSprite.drawAt(g, rightSlotXY[setSelectIndex << 1] + 10, rightSlotXY[(setSelectIndex << 1) + 1]);
                        break;
                    }
                    if (skill != null) {
                        int[] slots = getMultiChooseSlots(skill.getStringField("bound"), setSelectIndex);
                        if (slots != null) {
                            for (int i = 0; i < slots.length; i++) {
                                int slot = slots[i];
                                if (slot >= 0) {
                                    if (enemies[slot] != null) {
                                        enemies[slot].setNameVisible(true);
                                    }
                                    handSprite.drawAt(g, leftSlotXY[slot << 1] + (slot > 3 ? 10 : 0),
                                            leftSlotXY[(slot << 1) + 1]);
                                }
                            }
                        }
                        break;
                    }
                    if (enemies[setSelectIndex] != null) {
                        enemies[setSelectIndex].setNameVisible(true);
                    }
                    handSprite.drawAt(g, leftSlotXY[setSelectIndex << 1] + (setSelectIndex > 3 ? 10 : baseOffset),
                            leftSlotXY[(setSelectIndex << 1) + 1]);
                }
                break;
            default:
                break;
        }
        // The bubble shows only while the own pet exists and is not obedient.
        if (popupText != null && SkillScreen.instance.getPetScreen() != null && !isPetObedient()
                && allies[petSlot] != null) {
            MapCanvas.drawBubble(g, popupText, allies[petSlot].getCharacter().posX - 8,
                    allies[petSlot].getCharacter().posY - 30);
        }
        if (ChatView.instance != null) {
            if (MainMIDlet.isNetMode1()) {
                ChatView.instance.drawMiddleBar(g);
            } else {
                ChatView.instance.drawTopBar(g);
            }
        }
    }

    /**
     * Fills the ally side from a list of SkillScreens, each copied into a new SkillScreen. With
     * two or fewer heroes every unit is shifted one slot on, and pets always go four slots after
     * their hero.
     */
    public final void loadHeroes(ElementList setup) {
        allies = new GameCharacter[8];
        int heroes = setup.elements.size();
        for (int index = 0; index < heroes; index++) {
            PlayerData data = new PlayerData();
            data.copyFrom(((SkillScreen) setup.elements.elementAt(index)).getState());
            SkillScreen newCharacter = new SkillScreen(data);
            if (index == 0) {
                allySide = newCharacter.getRoleId();
            }
            enemyCount++;
            MonsterCharacter newMonsterCharacter = null;
            newCharacter.initAnimation();
            newCharacter.getCharacter().setDrawOffset(drawOffset, drawOffset);

            if (SkillScreen.instance.getRoleId() == newCharacter.getRoleId()) {
                // Current player index
                roleSlot = heroes > 2 ? index : index + 1;
                // e.g. two heroes with the own one first gives roleSlot 1 and petSlot 5; with
                // three heroes the own one at index 1 gives 1 and 5.
                petSlot = heroes > 2 ? index + 4 : index + 4 + 1;
                // In standalone mode the copy's skill, pet and equip lists are emptied and the own
                // pet is rebuilt from SkillScreen.instance.
                if (standalone) {
                    BattleEngine.revivePending = false;
                    BattleEngine.savedIndex = 0;
                    newCharacter.getState().refreshDisplay();
                    newCharacter.getState().skillList.removeAllElements();
                    newCharacter.getState().petList.removeAllElements();
                    newCharacter.getState().equipList.removeAllElements();
                    if (SkillScreen.instance.getPetScreen() != null) {
                        newMonsterCharacter = new MonsterCharacter(SkillScreen.instance.getPetScreen().getState());
                    } else {
                        newMonsterCharacter = null;
                    }
                    if (newMonsterCharacter != null) {
                        newMonsterCharacter.getCharacter().setDrawOffset(drawOffset, drawOffset);
                        newMonsterCharacter.getCharacter().playAction(2);
                        newMonsterCharacter.getState().refreshDisplay();
                        // Swap "p2p" skills between player and pet
                        if (newMonsterCharacter.getStat("happy") >= 20
                                && newMonsterCharacter.getStat("grade") <= newCharacter.getStat("grade")) {
                            // Only with an obedient pet, happy 20 or more and grade not above the
                            // role's, are p2p entries moved between the two display lists, so the
                            // role takes the pet's and the pet the role's.
                            Vector playerBuffs = new Vector();
                            for (int k = 0; k < newCharacter.getState().getDisplayList().size(); k++) {
                                GameModule skill = (ChainCollector) newCharacter.getState().getDisplayList().elementAt(k);
                                if ("p2p".equals(skill.getStringField("reatt"))) {
                                    playerBuffs.addElement(skill);
                                }
                            }
                            Vector petBuffs = new Vector();
                            for (int k = 0; k < newMonsterCharacter.getState().getDisplayList().size(); k++) {
                                GameModule skill = (ChainCollector) newMonsterCharacter.getState().getDisplayList()
                                        .elementAt(k);
                                if ("p2p".equals(skill.getStringField("reatt"))) {
                                    petBuffs.addElement(skill);
                                }
                            }
                            if (playerBuffs.size() > 0) {
                                for (int k = 0; k < playerBuffs.size(); k++) {
                                    newCharacter.getState().getDisplayList().removeElement(playerBuffs.elementAt(k));
                                    newMonsterCharacter.getState().getDisplayList().addElement(playerBuffs.elementAt(k));
                                }
                            }
                            if (petBuffs.size() > 0) {
                                for (int k = 0; k < petBuffs.size(); k++) {
                                    newMonsterCharacter.getState().getDisplayList().removeElement(petBuffs.elementAt(k));
                                    newCharacter.getState().getDisplayList().addElement(petBuffs.elementAt(k));
                                }
                            }
                        }
                        newMonsterCharacter.getState().skillList.removeAllElements();
                        newMonsterCharacter.getState().petList.removeAllElements();
                        newMonsterCharacter.getState().equipList.removeAllElements();
                        enemyCount++;
                    }
                }
            } else {
                // Other heroes bring their own pet screen, if they have one.
                newMonsterCharacter = newCharacter.getPetScreen();
                if (newMonsterCharacter != null) {
                    newMonsterCharacter.getCharacter().setDrawOffset(drawOffset, drawOffset);
                    newMonsterCharacter.getCharacter().playAction(2);
                    enemyCount++;
                }
            }

            // Pet positions come from rightSlotXY entries 2 * index + 8 and + 9, which are the
            // pair of slot index + 4.
            if (heroes > 2) {
                allies[index] = newCharacter;
                allies[index + 4] = newMonsterCharacter;
                allies[index].getCharacter().setFlipped(false);
                allies[index].getCharacter().setVisible(false);
                newCharacter.getCharacter().setPosition(rightSlotXY[index << 1], rightSlotXY[(index << 1) + 1]);
                if (newMonsterCharacter != null) {
                    allies[index + 4].getCharacter().setFlipped(false);
                    newMonsterCharacter.initAnimation();
                    newMonsterCharacter.getCharacter().setPosition(rightSlotXY[(index << 1) + 8],
                            rightSlotXY[(index << 1) + 9]);
                }
            } else {
                allies[index + 1] = newCharacter;
                allies[index + 1].getCharacter().setFlipped(false);
                allies[index + 1].getCharacter().setVisible(false);
                allies[index + 1 + 4] = newMonsterCharacter;
                newCharacter.getCharacter().setPosition(rightSlotXY[(index + 1) << 1], rightSlotXY[((index + 1) << 1) + 1]);
                if (newMonsterCharacter != null) {
                    allies[index + 1 + 4].getCharacter().setFlipped(false);
                    newMonsterCharacter.initAnimation();
                    newMonsterCharacter.getCharacter().setPosition(rightSlotXY[((index + 1) << 1) + 8],
                            rightSlotXY[((index + 1) << 1) + 9]);
                }
            }
        }
    }

    /**
     * Fills the left side with creatures whose ids come from mid0 to mid7 of pet's state; a null
     * result leaves the slot empty, and in standalone mode the creatures lose their skill, pet and
     * equip lists.
     */
    public final void loadPets(MonsterCharacter pet) {
        GameModule mainSlot = pet.getState();
        enemies = new GameCharacter[8];
        enemySide = 0;
        int length = enemies.length;
        for (int i = 0; i < length; i++) {
            enemies[i] = MapCanvas.instance.createCreature(mainSlot.getIntValue("mid" + i));
            if (enemies[i] != null) {
                if (standalone) {
                    enemies[i].getState().skillList.removeAllElements();
                    enemies[i].getState().petList.removeAllElements();
                    enemies[i].getState().equipList.removeAllElements();
                }
                enemies[i].getCharacter().setVisible(false);
                enemies[i].getCharacter().setFlipped(false);
                enemies[i].getCharacter().setDrawOffset(drawOffset, drawOffset);
                enemies[i].getCharacter().playAction(6);
                enemies[i].getCharacter().setPosition(leftSlotXY[i << 1], leftSlotXY[(i << 1) + 1]);
            }
        }
    }

    /**
     * Sets the role's pending item; setSecondaryProp does the same for the pet.
     */
    public final void setPendingProp(ItemSlot slot) {
        roleItem = slot;
    }

    /**
     * Adds each non-null packet to packetQueue in order and clears BattleEngine.lastPacket.
     */
    public final void enqueueEvents(Packet[] entrances) {
        for (int idx = 0; idx < entrances.length; idx++) {
            if (entrances[idx] != null) {
                packetQueue.addElement(entrances[idx]);
            }
        }
        if (BattleEngine.lastPacket != null) {
            BattleEngine.lastPacket = null;
        }
    }

    @Override
    public final boolean onKeyEvent(byte type, int keyCode) {
        if (type == 10) {
            if (keyCode == 524288) {
                advanceBlink();
            }
            switch (phase) {
                case 1:
                case 6:
                    switch (keyCode) {
                        // Key 1 or 2048 moves the cursor one slot lower inside its group of four
                        // and stops at the group's first slot.
                        case 1:
                        case 2048: {
                            String target;
                            int sideIdx;
                            if (isActionAutomatic == 0) {
                                target = getUseTarget(roleItem, roleSkill);
                                sideIdx = roleSlot;
                            } else if (petCanAct()) {
                                target = getUseTarget(petItem, petSkill);
                                sideIdx = petSlot;
                            } else {
                                target = "";
                                sideIdx = 0;
                            }
                            // own targets keep the cursor on the choosing unit itself.
                            if ("own".equals(target)) {
                                return true;
                            }
                            // frien targets cycle inside the group and skip the choosing unit's
                            // slot; e.g. cursor 2 with the role at 1 jumps to 0, and cursor 1 with
                            // the role at 0 wraps to 3.
                            if ("frien".equals(target)) {
                                if (setSelectIndex >= 4) {
                                    if (setSelectIndex == 4) {
                                        setSelectIndex = sideIdx == 7 ? 6 : 7;
                                    } else {
                                        setSelectIndex = sideIdx == setSelectIndex - 1
                                                ? setSelectIndex - 2 < 4 ? 7 : setSelectIndex - 2
                                                : setSelectIndex - 1;
                                    }
                                } else if (setSelectIndex == 0) {
                                    setSelectIndex = sideIdx == 3 ? 2 : 3;
                                } else {
                                    setSelectIndex = sideIdx == setSelectIndex - 1
                                            ? setSelectIndex - 2 < 0 ? 3 : setSelectIndex - 2
                                            : setSelectIndex - 1;
                                }
                                return true;
                            }
                            if (setSelectIndex >= 4) {
                                if (setSelectIndex > 4) {
                                    setSelectIndex--;
                                }
                            } else if (setSelectIndex > 0) {
                                setSelectIndex--;
                            }
                            clearHighlights();
                            return true;
                        }
                        // Key 2 or 131072 moves one slot higher inside the group and stops at its
                        // last slot; frien targets wrap and skip the own slot the same way.
                        case 2:
                        case 131072: {
                            String target;
                            int sideIdx;
                            if (isActionAutomatic == 0) {
                                target = getUseTarget(roleItem, roleSkill);
                                sideIdx = roleSlot;
                            } else if (petCanAct()) {
                                target = getUseTarget(petItem, petSkill);
                                sideIdx = petSlot;
                            } else {
                                target = "";
                                sideIdx = 0;
                            }
                            if ("own".equals(target)) {
                                return true;
                            }
                            if ("frien".equals(target)) {
                                if (setSelectIndex >= 4) {
                                    if (setSelectIndex == 7) {
                                        setSelectIndex = sideIdx == 4 ? 5 : 4;
                                    } else {
                                        setSelectIndex = sideIdx == setSelectIndex + 1
                                                ? setSelectIndex + 2 > 7 ? 4 : setSelectIndex + 2
                                                : setSelectIndex + 1;
                                    }
                                } else if (setSelectIndex == 3) {
                                    setSelectIndex = sideIdx == 0 ? 1 : 0;
                                } else {
                                    setSelectIndex = sideIdx == setSelectIndex + 1
                                            ? setSelectIndex + 2 > 3 ? 0 : setSelectIndex + 2
                                            : setSelectIndex + 1;
                                }
                                return true;
                            }
                            if (setSelectIndex >= 4) {
                                if (setSelectIndex < 7) {
                                    setSelectIndex++;
                                }
                            } else if (setSelectIndex < 3) {
                                setSelectIndex++;
                            }
                            clearHighlights();
                            return true;
                        }
                        // These keys switch between a slot and the one four away; frien targets do
                        // not switch onto the own slot.
                        case 4:
                        case 8:
                        case 8192:
                        case 32768: {
                            String target;
                            int sideIdx;
                            if (isActionAutomatic == 0) {
                                target = getUseTarget(roleItem, roleSkill);
                                sideIdx = roleSlot;
                            } else if (petCanAct()) {
                                target = getUseTarget(petItem, petSkill);
                                sideIdx = petSlot;
                            } else {
                                target = "";
                                sideIdx = 0;
                            }
                            if ("own".equals(target)) {
                                return true;
                            }
                            if ("frien".equals(target)) {
                                if (setSelectIndex >= 4) {
                                    if (setSelectIndex - 4 != sideIdx) {
                                        setSelectIndex -= 4;
                                    }
                                } else if (setSelectIndex + 4 != sideIdx) {
                                    setSelectIndex += 4;
                                }
                                return true;
                            }
                            if (setSelectIndex >= 4) {
                                setSelectIndex -= 4;
                            } else {
                                setSelectIndex += 4;
                            }
                            clearHighlights();
                            return true;
                        }
                        // Confirm: checks the target for the pending skill, item or plain attack,
                        // stores the cursor for repeats, and builds the action or the catch.
                        case 16:
                        case 32:
                        case 16384: {
                            ItemSlot itemSlot;
                            GameItem skillSelect;
                            if (isActionAutomatic == 0) {
                                skillSelect = roleSkill;
                                itemSlot = roleItem;
                            } else if (petCanAct()) {
                                skillSelect = petSkill;
                                itemSlot = petItem;
                            } else {
                                itemSlot = null;
                                skillSelect = null;
                            }
                            // Single-slot skills need an occupied slot, and a zl skill whose
                            // effects reach a reliv entry before any hp entry cannot be used on a
                            // living ally.
                            if (skillSelect != null && !skillSelect.done
                                    && "monor".equals(skillSelect.getStringField("bound"))) {
                                if (targetSide == enemySide) {
                                    if (enemies[setSelectIndex] == null) {
                                        MainMIDlet.showMessage(GameContext.getMessage("SKILL_MESSAGE_MONOR"));
                                        return false;
                                    }
                                } else if (targetSide == allySide && allies[setSelectIndex] == null) {
                                    MainMIDlet.showMessage(GameContext.getMessage("SKILL_MESSAGE_MONOR"));
                                    return false;
                                }
                                String skillKind = skillSelect.getStringField("type");
                                ListNode spell = skillSelect.getEffects().getHead();
                                String buff;
                                while (true) {
                                    if (spell != null) {
                                        GameModule effect = (ChainCollector) spell;
                                        if (skillKind.equals("zl") && "reliv".equals(effect.getStringField("attty"))) {
                                            buff = "reliv";
                                            break;
                                        }
                                        if (!skillKind.equals("zl") || !"hp".equals(effect.getStringField("attty"))) {
                                            spell = spell.getNext();
                                            continue;
                                        }
                                    }
                                    buff = "";
                                    break;
                                }
                                if ("reliv".equals(buff) && allies[setSelectIndex].getStat("hp") > 0) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATT_SKILL_RELIV"));
                                    return false;
                                }
                                if ("recov".equals(buff) && allies[setSelectIndex].getStat("hp") <= 0) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATT_SKILL_RECOV"));
                                    return false;
                                }
                            }
                            // Area skills need a usable unit in range, checked by hasTargetAlive,
                            // which looks for units without health when a zl skill has a reliv
                            // effect.
                            if (skillSelect != null && !skillSelect.done
                                    && !"monor".equals(skillSelect.getStringField("bound"))) {
                                boolean revive = false;
                                if ("zl".equals(skillSelect.getStringField("type"))) {
                                    for (ListNode spell = skillSelect.getEffects().getHead(); spell != null;
                                         spell = spell.getNext()) {
                                        if ("reliv".equals(((GameModule) spell).getStringField("attty"))) {
                                            revive = true;
                                            break;
                                        }
                                    }
                                }
                                if (targetSide == enemySide
                                        ? !hasTargetAlive(enemies, setSelectIndex, skillSelect.getStringField("bound"), revive)
                                        : !hasTargetAlive(allies, setSelectIndex, skillSelect.getStringField("bound"), revive)) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATT_MU_GOAL"));
                                    return false;
                                }
                            }
                            // Items need an occupied slot; on the ally side a reliv item needs a
                            // unit without health, and the cnusp value decides who may use it, 0
                            // refusing pets and 1 refusing roles.
                            if (itemSlot != null && !itemSlot.done) {
                                if (targetSide == enemySide) {
                                    if (enemies[setSelectIndex] == null) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATT_PROP_MESSAGE"));
                                        return false;
                                    }
                                } else if (targetSide == allySide) {
                                    if (allies[setSelectIndex] == null) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATT_PROP_MESSAGE"));
                                        return false;
                                    }
                                    String buff = ((GameItem) itemSlot.getItem()).getStringField("type");
                                    if ("reliv".equals(buff) && allies[setSelectIndex].getStat("hp") > 0) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATT_PROP_RELIV"));
                                        return false;
                                    }
                                    if ("recov".equals(buff) && allies[setSelectIndex].getStat("hp") <= 0) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATT_PROP_RECOV"));
                                        return false;
                                    }
                                    byte use = ((GameItem) itemSlot.getItem()).getByteValue("cnusp");
                                    if (use == 0 && allies[setSelectIndex] instanceof MonsterCharacter) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_USE2"));
                                        return false;
                                    }
                                    if (use == 1 && allies[setSelectIndex] instanceof SkillScreen) {
                                        MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PROP_USE4"));
                                        return false;
                                    }
                                }
                            }
                            // A plain attack needs an occupied enemy slot at the cursor.
                            if (skillSelect == null && itemSlot == null && enemies[setSelectIndex] == null) {
                                MainMIDlet.showMessage(GameContext.getMessage("BATT_MESSAGE"));
                                return false;
                            }
                            // The cursor is stored so autoChooseAction can reuse it.
                            if (isActionAutomatic == 0) {
                                BattleController.roleTargetIndex = setSelectIndex;
                            } else if (petCanAct()) {
                                BattleController.petTargetIndex = setSelectIndex;
                            }
                            // Catch pet
                            if (phase == 6) {
                                if (enemies[setSelectIndex].getStat("hp") <= 0) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PET_CATCH6"));
                                    return false;
                                }
                                if (enemies[setSelectIndex].getState().getByteValue("cbz") == 0) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PET_CATCH2"));
                                    return false;
                                }
                                // Only pets up to 5 grades above the player can be caught
                                if (!(enemies[setSelectIndex].getState().getShortValue("cgrad")
                                        <= allies[roleSlot].getState().getShortValue("grade") + 5)) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PET_CATCH3"));
                                    return false;
                                }
                                // The first bag prop without the done flag, of type cpet, whose
                                // colour matches the one looked up for this creature's type and
                                // whose clev is at least the catch grade is used; e.g. catch grade
                                // 12 needs clev 12 or more.
                                GameCharacter wildPet = enemies[setSelectIndex];
                                String petType = wildPet.getState().getStringField("type");
                                String color = ResourceKey.resourceCmst.lookup(petType, "textu");
                                int catchGrade = wildPet.getStat("cgrad");
                                ListNode node = SkillScreen.instance.getState().getMainSlot().getItems().getHead();
                                ItemSlot catchProp;
                                while (true) {
                                    if (node == null) {
                                        catchProp = null;
                                        break;
                                    }
                                    catchProp = (ItemSlot) node;
                                    if (catchProp != null && !catchProp.done && catchProp.getItem().isType("prop")
                                            && "cpet".equals(catchProp.getItem().getStringField("type"))) {
                                        GameModule propInfo = (GameItem) catchProp.getItem();
                                        int clev = propInfo.getIntValue("clev");
                                        if (color.equals(propInfo.getStringField("color")) && clev >= catchGrade) {
                                            break;
                                        }
                                    }
                                    node = node.getNext();
                                }
                                if (catchProp == null) {
                                    MainMIDlet.showMessage(GameContext.getMessage("BATTLE_PET_CATCH4"));
                                    return false;
                                }
                                // Only the role builds a catch packet, carrying just the slot; it
                                // is sent or held like the role's other actions.
                                switch (isActionAutomatic) {
                                    case 0:
                                        BattleController.roleAction = 5;
                                        rolePacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 12)
                                                .writeByte((byte) setSelectIndex)
                                                .setNeedsAck(false);
                                        if (!petCanAct()) {
                                            if (standalone) {
                                                enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                                        rolePacket
                                                }, enemies, allies, allySide));
                                            } else {
                                                rolePacket.send();
                                                markActorDone();
                                            }
                                            countdown = -1;
                                            break;
                                        }
                                        updateActionMenu();
                                        break;
                                    default:
                                        break;
                                }
                                setPhase(2);
                                markActorDone();
                            } else {
                                sendAction();
                                markActorDone();
                            }
                            // The target side is stored as 0 for enemies or 1 for allies, for the
                            // pet when its packet exists, otherwise for the role.
                            if (petPacket != null) {
                                BattleController.petTargetSide = targetSide == enemySide ? 0 : 1;
                            } else {
                                BattleController.roleTargetSide = targetSide == enemySide ? 0 : 1;
                            }
                            clearHighlights();
                            break;
                        }
                        // Cancel hides names and returns to the action menu.
                        case 64:
                            clearHighlights();
                            setPhase(0);
                            break;
                        default:
                            break;
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public final boolean onPointerEvent(byte state, int x, int y) {
        if (state == 21) {
            GameModule skillSelect = null;
            if (isActionAutomatic == 0) {
                skillSelect = roleSkill;
            } else if (petCanAct()) {
                skillSelect = petSkill;
            }
            if (targetSide == allySide) {
                if (skillSelect != null) {
                    int[] slots = getMultiChooseSlots(skillSelect.getStringField("bound"), setSelectIndex);
                    for (int n = 0; n < rightSlotXY.length / 2; n++) {
                        int startX = rightSlotXY[n * 2] - 25;
                        int startY = rightSlotXY[n * 2 + 1] - 40;
                        if (x >= startX) {
                            startX += 50;
                            if (x <= startX && y >= startY && y <= rowHeight + startY) {
                                for (int i = 0; i < slots.length; i++) {
                                    if (n == slots[i]) {
                                        onKeyEvent((byte) 10, 16);
                                        return false;
                                    }
                                }
                                setSelectIndex = n;
                                return false;
                            }
                        }
                    }
                } else {
                    for (int n = 0; n < rightSlotXY.length / 2; n++) {
                        int startX = rightSlotXY[n * 2] - 25;
                        int startY = rightSlotXY[n * 2 + 1] - 40;
                        if (x >= startX) {
                            startX += 50;
                            if (x <= startX && y >= startY && y <= rowHeight + startY) {
                                if (setSelectIndex == n) {
                                    onKeyEvent((byte) 10, 16);
                                    return false;
                                }
                                setSelectIndex = n;
                                return false;
                            }
                        }
                    }
                }
            } else if (skillSelect != null) {
                int[] slots = getMultiChooseSlots(skillSelect.getStringField("bound"), setSelectIndex);
                for (int n = 0; n < BattleCanvas.leftSlotXY.length / 2; n++) {
                    int startX = BattleCanvas.leftSlotXY[n * 2] - 25;
                    int startY = BattleCanvas.leftSlotXY[n * 2 + 1] - 40;
                    if (x >= startX) {
                        startX += 50;
                        if (x <= startX && y >= startY && y <= rowHeight + startY) {
                            for (int i = 0; i < slots.length; i++) {
                                if (n == slots[i]) {
                                    onKeyEvent((byte) 10, 16);
                                    return false;
                                }
                            }
                            setSelectIndex = n;
                            return false;
                        }
                    }
                }
            } else {
                for (int n = 0; n < BattleCanvas.leftSlotXY.length / 2; n++) {
                    int startX = BattleCanvas.leftSlotXY[n * 2] - 25;
                    int startY = BattleCanvas.leftSlotXY[n * 2 + 1] - 40;
                    if (x >= startX) {
                        startX += 50;
                        if (x <= startX && y >= startY && y <= rowHeight + startY) {
                            if (setSelectIndex == n) {
                                onKeyEvent((byte) 10, 16);
                                return false;
                            }
                            setSelectIndex = n;
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the skill against the role through BattleEngine.canCastSkill; canUseSkillOnHero
     * checks it against the pet.
     */
    public final boolean canUseSkill(GameItem skill) {
        return BattleEngine.canCastSkill(skill, allies[roleSlot]);
    }

    public final void setSecondaryProp(ItemSlot slot) {
        petItem = slot;
    }

    /**
     * Stores a cooldown only when cd is above 0; run lowers it each round start and removes it
     * once it would go below 0, so a usecd of 2 blocks the next two rounds.
     */
    public final void recordCounter(String counter, int cd) {
        if (cd > 0) {
            cooldowns.put(counter, new Integer(cd));
        }
    }

    @Override
    public final boolean run(int id) {
        if (handSprite != null) {
            handSprite.advanceFrame();
        }
        if (id == 1 && countdown > 0) {
            countdown--;
        }
        if (id == 5 && countdown > 0) {
            countdown--;
        }
        // Auto battle ends after 20 automated rounds, as counted by startAutoBattle, and its timer
        // is cancelled.
        if (autoBattle && BattleController.autoActionCount >= 20) {
            autoBattle = false;
            BattleController.autoActionCount = 0;
            countdown = -1;
            TaskScheduler.primary.cancelWithId(this, 5);
        }
        if (id == 0) {
            if (enemies != null) {
                int length = enemies.length;
                for (int i = 0; i < length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].getCharacter().update();
                    }
                }
            }
            if (allies != null) {
                int length = allies.length;
                for (int i = 0; i < length; i++) {
                    if (allies[i] != null) {
                        allies[i].getCharacter().update();
                    }
                }
            }
            // Round-end buffs count as done when no listed unit is still busy.
            boolean buffsIdle;
            if (buffTargets == null) {
                buffsIdle = true;
            } else {
                buffsIdle = true;
                for (int i = 0; i < buffTargets.length / 2; i++) {
                    if (allies[buffTargets[(i << 1) + 1]] != null && buffTargets[i << 1] == allySide
                            && !allies[buffTargets[(i << 1) + 1]].isIdle()) {
                        buffsIdle = false;
                    } else if (enemies[buffTargets[(i << 1) + 1]] != null && buffTargets[i << 1] == enemySide
                            && !enemies[buffTargets[(i << 1) + 1]].isIdle()) {
                        buffsIdle = false;
                    }
                }
            }
            // Start the next round once the round end effects are shown
            if (turnEnded && mode == 0 && buffsIdle) {
                // Round start: dead units are reset, round flags cleared and cooldowns lowered,
                // then the menu opens unless both own units are barred, and the timer restarts.
                resetSide(enemies);
                resetSide(allies);
                finishRound(enemies);
                finishRound(allies);
                buffTargets = null;
                rolePacket = null;
                petPacket = null;
                // Each cooldown drops by one and is removed once it would fall below 0; e.g. 1
                // becomes 0 and stays, while 0 is removed.
                Enumeration keys = cooldowns.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    int remaining = ((Integer) cooldowns.get(key)).intValue() - 1;
                    if (remaining >= 0) {
                        cooldowns.put(key, new Integer(remaining));
                        continue;
                    }
                    cooldowns.remove(key);
                }
                // More than one queued packet keeps phase 2 so run goes on handling them.
                if (packetQueue.size() > 1) {
                    setPhase(2);
                }
                switch (readyState) {
                    case 2:
                        break;
                    default:
                        updateActionMenu();
                        break;
                }
                if (autoBattle) {
                    TaskScheduler.primary.cancelWithId(this, 5);
                } else {
                    TaskScheduler.primary.cancelWithId(this, 1);
                }
                setTimer(autoBattle ? 5 : 40);
                turnEnded = false;
            }
            // The next action of the current packet is read once the previous one has been shown.
            if (!comingBack && actionStream != null && remainingActions > 0) {
                readAction(actionStream);
                skillTitle = "";
                remainingActions--;
            }
            // Animations advance only in phase 4 while the actor stands at its home point, so its
            // walk to the target finishes first.
            if (actor != null && phase == 4 && isAtHome(actor)) {
                updateActionAnimation();
            }
            // The queue head is handled only in phase 2; a packet with any other group code stays
            // at the head.
            if (packetQueue.size() > 0 && phase == 2) {
                Packet packet = (Packet) packetQueue.elementAt(0);
                switch (packet.getGroupCode()) {
                    // 2297 leaves the battle at once through the !risk handler and flushes held
                    // packets before the exit cleanup.
                    case 2297:
                        popPacket();
                        if ("batl".equals(GameContext.getCurrentScreen().getName())) {
                            MenuController.instance.handle("!risk", new String[0]);
                        }
                        flushPendingPackets();
                        onRemoved(3); // the closed fight ends as the leave timer ends it, so another can start
                        break;
                    // 2299 schedules the exit task for a server battle; in standalone mode it only
                    // shows the home page.
                    case 2299:
                        if (!standalone) {
                            TaskScheduler.primary.scheduleRepeating(this, 3, 1L, 1L);
                        } else {
                            MainMIDlet.showHomePage();
                        }
                        popPacket();
                        break;
                    // 2300 carries the round end record read by readRoundEnd.
                    case 2300:
                        readRoundEnd(packet.buffer.input);
                        popPacket();
                        break;
                    // 2301 marks one SkillScreen on either side as done, for the ok image.
                    case 2301: {
                        DataInputStream input = packet.buffer.input;
                        try {
                            int owner = input.readInt();
                            byte slot = input.readByte();
                            if (owner == enemySide) {
                                if (enemies[slot] != null && enemies[slot] instanceof SkillScreen) {
                                    ((SkillScreen) enemies[slot]).turnDone = true;
                                }
                            } else if (allies[slot] != null && allies[slot] instanceof SkillScreen) {
                                ((SkillScreen) allies[slot]).turnDone = true;
                            }
                        } catch (Exception e) {
                            Console.logError("同步操作出错" + e);
                        }
                        popPacket();
                        break;
                    }
                    // 2302 carries action results; phase 4 is set first so updateActionAnimation
                    // can run, unless onBattleUpdate finds no actions and sets 2.
                    case 2302:
                        setPhase(4);
                        onBattleUpdate(packet.buffer.input);
                        popPacket();
                        break;
                    // 2314 carries the battle end report handled by onBattleEnd.
                    case 2314:
                        onBattleEnd(packet.buffer.input);
                        popPacket();
                        break;
                    default:
                        break;
                }
            }
        }
        // done becomes true only for id 3 once no action remains to be read.
        boolean done;
        // Leaving waits until every queued action has been shown. A won battle against the map
        // monster that started it (MonsterCharacter.instance) takes that monster off the map: with
        // "aure" 1 it respawns after its refresh time, otherwise it is removed.
        if (id == 3 && remainingActions == 0) {
            MainMIDlet.showHomePage();
            turnEnded = false;
            MapCanvas.getCamera().setAnimating(MenuController.dmapFlag == 1);
            if ("batl".equals(GameContext.getCurrentScreen().getName())) {
                MenuController.instance.handle("!risk", new String[0]);
            }
            countdown = -1;
            if (battleResult == 0 && MonsterCharacter.instance != null) {
                byte autoRelease = MonsterCharacter.instance.getState().getByteValue("aure");
                int petId = MonsterCharacter.instance.getRoleId();
                if (autoRelease == 1) {
                    MapCanvas.instance.killMonster(petId);
                } else {
                    MapCanvas.instance.removeMonster(petId);
                }
            }
            flushPendingPackets();
            done = true;
        } else {
            done = false;
        }
        return done;
    }

    public final boolean canUseSkillOnHero(GameItem skill) {
        return BattleEngine.canCastSkill(skill, allies[petSlot]);
    }

    /**
     * True while a cooldown key is stored, e.g. r-skil-12.
     */
    public final boolean hasCounter(String key) {
        return cooldowns.containsKey(key);
    }

    /**
     * Switches phase and prepares what it needs. For 1 it also picks the default target and may
     * confirm at once; in that case onKeyEvent has already moved on and phase is not overwritten
     * at the end.
     */
    public final void setPhase(int type) {
        GameModule skill = null;
        boolean hasAutoed;
        switch (type) {
            case 0:
                roleSkill = null;
                petSkill = null;
                roleItem = null;
                petItem = null;
                updateActionMenu();
                hasAutoed = false;
                break;
            case 1: {
                ItemSlot equip;
                if (isActionAutomatic == 0) {
                    skill = roleSkill;
                    equip = roleItem;
                } else if (petCanAct()) {
                    skill = petSkill;
                    equip = petItem;
                } else {
                    equip = null;
                }
                if (skill != null) {
                    // Default target by use target: enemy picks the first living enemy, frien the
                    // first occupied ally slot other than the choosing unit, own the choosing
                    // unit, and anything else the first living ally.
                    String spell = skill.getStringField("useob");
                    if (!"enemy".equals(spell)) {
                        if ("frien".equals(spell)) {
                            targetSide = allySide;
                            // The pet is the one choosing when the role's packet already exists.
                            int self = rolePacket != null ? petSlot : roleSlot;
                            int length = allies.length;
                            for (int i = 0; i < length; i++) {
                                if (allies[i] != null && i != self) {
                                    setSelectIndex = i;
                                    break;
                                }
                            }
                        } else if ("own".equals(spell)) {
                            targetSide = allySide;
                            setSelectIndex = rolePacket != null ? petSlot : roleSlot;
                        } else {
                            targetSide = allySide;
                            setSelectIndex = firstAliveIndex(allies);
                        }
                    } else {
                        targetSide = enemySide;
                        setSelectIndex = firstAliveIndex(enemies);
                    }
                } else if (equip != null && !"enemy".equals(equip.getItem().getStringField("useob"))) {
                    if ("frien".equals(equip.getItem().getStringField("useob"))) {
                        targetSide = allySide;
                        int self = rolePacket != null ? petSlot : roleSlot;
                        int length = allies.length;
                        for (int i = 0; i < length; i++) {
                            if (allies[i] != null && i != self) {
                                setSelectIndex = i;
                                break;
                            }
                        }
                    } else if ("own".equals(equip.getItem().getStringField("useob"))) {
                        targetSide = allySide;
                        setSelectIndex = rolePacket != null ? petSlot : roleSlot;
                    } else {
                        targetSide = allySide;
                        setSelectIndex = firstAliveIndex(allies);
                    }
                } else {
                    targetSide = enemySide;
                    setSelectIndex = firstAliveIndex(enemies);
                }
                GameCharacter[] slotList;
                if (targetSide == allySide) {
                    slotList = allies;
                } else {
                    slotList = enemies;
                }
                int count = 0;
                for (int i = 0; i < slotList.length; i++) {
                    if (slotList[i] != null && slotList[i].getStat("hp") > 0) {
                        count++;
                    }
                }
                // Confirm at once when only one target is alive or in auto battle
                if (count == 1) {
                    hasAutoed = true;
                } else {
                    hasAutoed = false;
                }
                if (!hasAutoed && !autoBattle) {
                    break;
                }
                // phase must be set before calling onKeyEvent, which acts only in phases 1 and 6.
                if (instance.isActionAutomatic == 0) {
                    phase = type;
                    onKeyEvent((byte) 10, 16);
                    break;
                }
                if (instance.petCanAct()) {
                    phase = type;
                    onKeyEvent((byte) 10, 16);
                }
                break;
            }
            // Opens the skill form for the role, or for the pet when it can act.
            case 3:
                if (isActionAutomatic == 0) {
                    MainMIDlet.loadForm("btsk", SkillScreen.instance.getState(), true);
                    hasAutoed = false;
                    break;
                }
                if (petCanAct()) {
                    MainMIDlet.loadForm("btsk", SkillScreen.instance.getPetScreen().getState(), true);
                }
                hasAutoed = false;
                break;
            // Opens the prop form with the role as its source.
            case 5:
                MainMIDlet.loadForm("_bprp", SkillScreen.instance, true);
                hasAutoed = false;
                break;
            // Catch targeting starts on the first living enemy.
            case 6:
                targetSide = enemySide;
                setSelectIndex = firstAliveIndex(enemies);
                hasAutoed = false;
                break;
            default:
                hasAutoed = false;
                break;
        }
        if (!hasAutoed) {
            phase = type;
        }
    }

    public final void setPendingPrimary(GameItem skill) {
        roleSkill = skill;
    }

    public final void setPendingSecondary(GameItem skill) {
        petSkill = skill;
    }

    /**
     * Obedient means the pet has happy 20 or more and a grade not above the role's; e.g. role
     * grade 10 with a grade 11 pet is refused.
     */
    public final boolean isPetObedient() {
        return allies[petSlot] != null && allies[petSlot].getStat("happy") >= 20
                && allies[petSlot].getStat("grade") <= allies[roleSlot].getStat("grade");
    }

    /**
     * Reopens the menu outside phase 4 in mode 0, for the role, or for the pet while it has not
     * built its packet.
     */
    public final void reopenMenu() {
        if (phase != 4 && mode == 0) {
            if (isActionAutomatic == 1 && petPacket == null) {
                updateActionMenu();
            } else if (isActionAutomatic == 0) {
                updateActionMenu();
            }
        }
    }

    public final int getActionState() {
        return isActionAutomatic;
    }

    public final int getPhase() {
        return phase;
    }

    /**
     * Leaves auto battle and restarts the 40-second choice timer on id 1.
     */
    public final void resetTimers() {
        autoBattle = false;
        BattleController.autoActionCount = 0;
        TaskScheduler.primary.cancelWithId(BattleCanvas.instance, 5);
        setTimer(40);
    }

    /**
     * Starts one automated round: the manual timer is cancelled when auto battle was off, choices
     * are cleared, the count goes up, and the role then the pet repeat their stored actions.
     */
    public final void startAutoBattle() {
        isActionAutomatic = 0;
        if (!autoBattle) {
            TaskScheduler.primary.cancelWithId(this, 1);
        }
        countdown = -1;
        roleSkill = null;
        roleItem = null;
        petSkill = null;
        petItem = null;
        autoBattle = true;
        BattleController.autoActionCount++;
        autoChooseAction();
        isActionAutomatic = 1;
        autoChooseAction();
    }

    /**
     * Repeats the stored action for the pet when it is choosing, otherwise for the role.
     */
    public final void advanceAction() {
        if (isActionAutomatic == 1) {
            autoChooseAction();
        } else {
            isActionAutomatic = 0;
            autoChooseAction();
        }
    }

    /**
     * Builds the defend packet, code 9, for the unit choosing; the role's goes out alone only when
     * the pet cannot act, and the pet's sends both.
     */
    public final void sendDefend() {
        switch (isActionAutomatic) {
            case 0:
                BattleController.roleAction = 9;
                rolePacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 9)
                        .writeByte((byte) 0)
                        .setNeedsAck(false);
                if (!petCanAct()) {
                    if (standalone) {
                        enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                rolePacket
                        }, enemies, allies, allySide));
                    } else {
                        rolePacket.send();
                        markActorDone();
                    }
                    countdown = -1;
                    break;
                }
                updateActionMenu();
                break;
            case 1:
                BattleController.petAction = 9;
                petPacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 9)
                        .writeByte((byte) 1)
                        .setNeedsAck(false);
                if (standalone) {
                    enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                            rolePacket,
                            petPacket
                    }, enemies, allies, allySide));
                } else {
                    if (rolePacket != null) {
                        rolePacket.send();
                    }
                    petPacket.send();
                    markActorDone();
                }
                countdown = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the run packet, code 8, the same way as sendDefend.
     */
    public final void sendRun() {
        switch (isActionAutomatic) {
            case 0:
                BattleController.roleAction = 8;
                rolePacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 8)
                        .writeByte((byte) 0)
                        .setNeedsAck(false);
                if (!petCanAct()) {
                    if (standalone) {
                        enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                                rolePacket
                        }, enemies, allies, allySide));
                    } else {
                        rolePacket.send();
                        markActorDone();
                    }
                    countdown = -1;
                    break;
                }
                updateActionMenu();
                break;
            case 1: {
                BattleController.petAction = 8;
                petPacket = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 8)
                        .writeByte((byte) 1)
                        .setNeedsAck(false);
                if (standalone) {
                    enqueueEvents(BattleEngine.runBattleTurn(new Packet[]{
                            rolePacket,
                            petPacket
                    }, enemies, allies, allySide));
                    break;
                }
                if (rolePacket != null) {
                    rolePacket.send();
                }
                petPacket.send();
                markActorDone();
                countdown = -1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * The pet may act when it exists, is alive and is obedient.
     */
    public final boolean petCanAct() {
        return allies[petSlot] != null && allies[petSlot].getStat("hp") > 0 && isPetObedient();
    }

    public final int getEnemySide() {
        return enemySide;
    }

    public final GameCharacter[] getEnemies() {
        return enemies;
    }

    /**
     * Counts come from the last round end; the role and pet variants need their slots to hold
     * units.
     */
    public final boolean roleCanMove() {
        return allies[roleSlot].moveCount > 0;
    }

    public final boolean petCanMove() {
        return allies[petSlot].moveCount > 0;
    }

    public final boolean roleCanDefend() {
        return allies[roleSlot].defenseCount > 0;
    }

    public final boolean petCanDefend() {
        return allies[petSlot].defenseCount > 0;
    }

    public final int getRoleSlot() {
        return roleSlot;
    }

    public final int getPetSlot() {
        return petSlot;
    }

    public final int getCaughtCount() {
        return caughtCount;
    }

    public final boolean isStandalone() {
        return standalone;
    }
}
