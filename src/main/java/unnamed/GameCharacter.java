/*
 * Wraps one PlayerData record as a map or battle character. The constructor builds a Walker from
 * the record's "amt" animation, moves the record's options into this node's "opts" list and
 * colours the name. Value lookups read the record through computeValue. transform reacts to a tap
 * by sending a packet, showing a one-line dialogue or opening the "nmenu" form. drawInfo paints
 * the name and HP, while setMessages loads damage or status bubbles that drawBubbles animates over
 * twelve offsets, setting finished when they run out so isIdle turns true. onAction and
 * isActionLocked are hooks that subclasses replace.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public class GameCharacter extends DataNode implements KeyFunction, Transformer {
    /**
     * Static and shared by every character; when false, drawBubbles skips the effect animation but
     * still draws the bubbles.
     */
    public static boolean updateEnabled = true;
    // the party list this character belongs to (set by ElementList.add)
    public ElementList stateData;

    // 气泡冒出时每一帧的纵向偏移量
    private static final int[] DIR_OFFSETS = new int[]{
            -10,
            -10,
            5,
            5,
            -5,
            -5,
            2,
            2,
            -2,
            -2,
            0,
            0
    };

    protected boolean initialized;
    public   Dialog    menu; // 弹出的菜单

    AnimatedSprite  effect;      // 角色身上的特效
    AnimatedSprite  savedSprite; // 用于保存旧动画
    public  boolean targeted;

    /**
     * initAnimation zeroes all of these counters except deathCount, counterValue and reflectValue,
     * and leaves turnDone as it is.
     */
    public int attackCount = 0;
    public int defenseCount = 0;
    public int hitCount = 0;
    public int skillCount = 0;
    public int itemCount = 0;
    public int moveCount = 0;
    public boolean turnDone = false;
    public int rewardCount = 0;
    public int reviveFlag = 0;
    public int deathCount = 0;
    public int counterValue = 0;
    public int reflectValue = 0;
    public boolean hidden = false;

    /**
     * Read in pairs: the even index is an image name, or "" for a number, and the odd index is the
     * number text; an odd last element is ignored, since only length / 2 pairs are drawn.
     */
    private String[] bubbleData; // 在屏幕上冒出来的气泡
    /**
     * Bubble style set by setMessages: 2 selects the wider spacing and damageLabel3/4, any other
     * value damageLabel1/2.
     */
    private int      bubbleIndex;
    /**
     * Indexes DIR_OFFSETS and never goes past its last index, 11.
     */
    private int      frameIndex; // 气泡显示的时候要不停的动一下
    /**
     * Counts the same advances as frameIndex and drives how far image bubbles drift.
     */
    private int     elapsedFrames;
    /**
     * Master switch for drawBubbles and tickEffects.
     */
    private boolean effectActive = false;

    private boolean finished; // 为true表示气泡动画已结束

    private boolean showName; // 为true表示显示角色名字

    /**
     * Set by MonsterCharacter on its death action and cleared by resetActions.
     */
    boolean suspended = false; // 为true时角色动作被锁定

    protected PlayerData state;

    protected Walker character;

    public GameCharacter() {

    }

    public GameCharacter(PlayerData playerData) {
        state = playerData;

        AnimatedSprite anim = (AnimatedSprite) (MainMIDlet.getResource(false, state.getStringField("amt")));
        character = new Walker(getName(), new AnimatedSprite(anim, false));

        if (getCharacter().sprite.data.dirty) {
            // 重新加载默认动画
            AnimatedSprite animation = (AnimatedSprite) MainMIDlet.getResource(false, "npc_npc.anmt");
            getCharacter().sprite.copyFrom(animation.data);
        }

        // The record's options (npc "opts") become this NPC's "opts" list, which the tap handler
        // counts and the nmenu form shows; the line change clears it (MapCanvas.clearNpcOptions).
        if (state.getObject("opts") instanceof RecordTable) {
            // The record's value is cleared before the loop, so afterwards the options live only
            // on this node; next is read before each addWatcher call so the walk does not depend
            // on the node's links once it has been handed over.
            ListNode option = ((RecordTable) state.getObject("opts")).getRecords().getHead();
            state.setModuleValue("opts", null);
            while (option != null) {
                ListNode next = option.getNext();
                addWatcher("opts", (DataNode) option);
                option = next;
            }
        }

        // The sprite image is replaced with "s4.cpng" whichever animation was chosen above.
        character.sprite.setImage(MainMIDlet.getResource(false, "s4.cpng").getImageObject());
        character.idleFacing = 2;
        character.setListener(this);
        character.setWalkAction(-1);

        // 给名字, 加个颜色
        if (MainMIDlet.isNetMode4() || MainMIDlet.isNetMode5()) {
            // The name colour is the hex "npccl" property, e.g. "ff0000" parses to 0xff0000, and a
            // non-hex value throws NumberFormatException; the last argument is -1 in net modes 4
            // and 5 and 0 otherwise.
            character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("npccl"), 16), -1);
        } else {
            character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("npccl"), 16), 0);
        }
    }

    // 根据现有的角色克隆一个
    public GameCharacter duplicate() {
        // The clone gets a copied record but no Walker, menu, effect or counters, and it is not
        // marked ready.
        GameCharacter gc = new GameCharacter();

        PlayerData newState = new PlayerData();
        newState.copyFrom(state);
        gc.state = newState;
        return gc;
    }

    /**
     * Clears the battle tallies and hides the name; defenseCount, deathCount and turnDone are
     * left unchanged.
     */
    public final void initAnimation() {
        attackCount = defenseCount = hitCount = rewardCount = 0;
        skillCount = itemCount = moveCount = reviveFlag = 0;
        showName = false;
    }

    public final PlayerData getState() {
        return state;
    }

    public Walker getCharacter() {
        return character;
    }

    public int getRoleId() {
        return state.getId();
    }

    public String getName() {
        return state.getName();
    }

    @Override
    public Object transform(int id, Object o) {
        // The character turns toward the player, facing 6 when the player's tile column is greater
        // than the record's "mapx" and 2 otherwise; this happens even when the tap is then
        // ignored.
        if (SkillScreen.instance.getCharacter().tileX > state.getIntValue("mapx")) {
            getCharacter().setFacing(6);
        } else {
            getCharacter().setFacing(2);
        }
        // Until SkillScreen reports ready, a tap only turns the character.
        if (!SkillScreen.instance.isReady2()) {
            return null;
        }

        if (MapCanvas.touchFlags != 0) {
            MapCanvas.touchFlags = 0;
        }

        // 没有选项时, 直接发送消息
        if (getValue("opts") == null) {
            // With no options the server is told directly, with main 14, sub 1 and the role id.
            MainMIDlet.gameTab.newPacket((byte) 14, (byte) 1).writeInt(getRoleId()).send();
            return null;
        }

        // 只有一个选项时, 直接执行之
        if (getCount("opts") > 0) { // 有选项
            // A list that is present but empty falls through to return null, and nothing is shown.
            if (getCount("opts") == 1) {
                DataNode dn = getBound("opts");
                // A single "dial" option shows its "talkmag" text and skips the menu; any other
                // single option still opens the menu.
                if ("dial".equals(dn.getString("action"))) {
                    // 直接执行
                    MainMIDlet.showMessage(dn.getString("talkmag"));
                    return null;
                }
            }
            MenuController.mainRole = this;
            if (MainMIDlet.isNetMode4() || MainMIDlet.isNetMode5()) {
                // In net modes 4 and 5 the form is loaded on every tap, and menu stays unused.
                MainMIDlet.loadForm("nmenu", this, true);
            } else {
                // 菜单只创建一次, 之后重复使用
                if (menu == null) {
                    menu = MainMIDlet.loadForm("nmenu", this, true);
                    menu.setName("nmenu");
                } else {
                    // Later taps show the cached dialog again instead of loading the form.
                    GameContext.getDisplay().showPopup(menu);
                }
            }
        }

        // Every path returns null.
        return null;
    }

    // 名字和血条信息
    public final void drawInfo(Graphics g, int cx, int groundY) {
        // 名字中带"宝宝"的怪物不画
        if (getName().indexOf("宝宝") != -1 && state.isType("mnst")) {
            return;
        }

        // The label row sits 25 pixels above the sprite, using the absolute vertical offset; e.g.
        // groundY 200 with offsetY -60 gives barY 115.
        int barY = groundY - Math.abs(getCharacter().sprite.data.offsetY) - 25;
        if (showName) {
            String grade = "";
            // 怪物的名字后面显示等级
            if (state.isType("mnst")) {
                // Monsters get their grade in brackets, e.g. name + "(12)".
                grade = "(" + getEquipValue("grade") + ")";
            }
            SymmetryTables.drawWithNeighbors(
                    g,
                    getName() + grade,
                    cx,
                    barY,
                    17,
                    0x00007670,
                    0x00d1ebd6,
                    new byte[]{1, 1, 1, 1});
        }

        // HP is drawn only while hp is positive and action 6 is not locked; the base class never
        // locks, while MonsterCharacter locks during suspension.
        if (getStat("hp") > 0 && !isActionLocked(6)) {
            // 根据标识来判断是画具体的数字还是画血条
            if (BattleCanvas.blinkPhase == 0) {
                // A blinkPhase of 0 shows "hp/maxhp" as text; any other value draws the bar 20
                // pixels lower.
                String s = getStat("hp") + "/" + getStat("maxhp");
                BattleCanvas.uiNumberLabel.drawText(g, s, cx - 15, barY + 20);
            } else {
                barY += 20;
                int hp = getStat("hp");
                int maxHp = getStat("maxhp");

                // The caller's colour is put back at the end.
                int saveColor = g.getColor();
                // 血条的边框和底色
                g.setColor(0x00bfbeb1);
                g.fillRect(cx - 15, barY, 30, 7);
                g.setColor(0x00e60011);
                g.fillRect(cx - 15 + 1, barY + 1, 28, 5);
                // The inner width is 28 pixels: hp 30 of 100 gives 30 * 28 / 100 = 8, and hp at or
                // above maxHp fills all 28; a maxHp of 0 never divides, because hp is positive
                // here and so takes the first branch.
                int barWidth = hp >= maxHp
                        ? 28
                        : hp * 28 / maxHp; // 不满时, 显示一个占比例的血条
                // hp 5 of 100 gives 140 / 100 = 1, which is raised to 2 so a living character
                // keeps a visible sliver.
                barWidth = hp <= 0
                        ? 0  // 没hp时, 显示空血条
                        : barWidth <= 2
                        ? 2  // 有HP但很少, 也保证血条可以显示
                        : barWidth; // 正常显示血量
                g.setColor(0x00ffd329); // 填充色
                g.fillRect(cx - 15 + 1, barY + 1, barWidth, 5);
                g.setColor(0x003e012e);
                g.drawRect(cx - 15 + 1, barY + 1, 27, 4);
                g.setColor(saveColor);
            }
        }
    }

    public void refreshField(String what) {
        notifyChanged(what);
    }

    public final void setEffectActive(boolean active) {
        // Turning effects off marks the bubbles finished and empties them, so isIdle is true, and
        // re-enabling draws no bubbles until setMessages is called.
        if (!active) {
            finished = true;
            bubbleData = new String[0];
        }
        effectActive = active;
    }

    public final void setMessages(String[] effects, int effectType) {
        elapsedFrames = 0; // 如果此时正在冒泡, 重新冒之
        frameIndex = 0;

        // finished is cleared so isIdle is false while the new bubbles play.
        finished = false;

        bubbleData = effects;
        // effectType becomes bubbleIndex, the style switch drawBubbles reads.
        bubbleIndex = effectType;
    }

    /**
     * 直接替换气泡内容
     */
    public final String[] setMessages(String[] effects) {
        // Unlike the two-argument form, this leaves the frame counters and finished as they are,
        // so the new content carries on the running animation.
        return bubbleData = effects;
    }

    @Override
    protected Object computeValue(String path) {
        // Computed values come straight from the wrapped record, so they follow it when setState
        // swaps records.
        return state.getValue(path);
    }

    // 画特效和气泡
    public final void drawBubbles(Graphics g) {
        if (!effectActive) {
            return;
        }

        // The effect is drawn at the walker's position only until its animation ends; tickEffects
        // advances it separately.
        if (effect != null && !effect.isAnimationEnd() && updateEnabled) {
            effect.drawAt(g, getCharacter().drawX, getCharacter().drawY);
        }

        if (bubbleData == null) {
            return;
        }

        // Advances once per draw: after setMessages the first draw reads offset index 1 and the
        // eleventh reaches 11, and the twelfth sets finished while the bubbles stay drawn at that
        // last offset.
        if (frameIndex < DIR_OFFSETS.length - 1) {
            elapsedFrames++;
            frameIndex++;
        } else {
            finished = true;
        }

        int bubbleNum = this.bubbleData.length / 2;
        for (int i = 0; i < bubbleNum; i++) {
            // An empty kind marks a numeric bubble, whose value must parse as an int or
            // Integer.parseInt throws.
            if ("".equals(this.bubbleData[i << 1])) {
                // 内容是数字
                int x, y;
                // Numbers are centred using a glyph width of 18 pixels in style 2 and 15
                // otherwise: "-35" in the default style gives x = drawX - 3 * 15 / 2 = drawX - 22,
                // and each later pair sits 19 pixels higher, or 25 in style 2.
                if (bubbleIndex == 2) { // 使用指定字体后, 位置需要调整
                    x = getCharacter().drawX - this.bubbleData[(i << 1) + 1].length() * 18 / 2;
                    y = getCharacter().drawY - i * 25 + DIR_OFFSETS[this.frameIndex];
                } else {
                    x = getCharacter().drawX - this.bubbleData[(i << 1) + 1].length() * 15 / 2;
                    y = getCharacter().drawY - i * 19 + DIR_OFFSETS[this.frameIndex];
                }

                // Positive values use one label and negative values another, with the sign
                // stripped; zero draws nothing.
                if (bubbleIndex == 2) {
                    if (Integer.parseInt(this.bubbleData[(i << 1) + 1]) > 0) {
                        BattleCanvas.damageLabel4.drawText(g, this.bubbleData[(i << 1) + 1], x, y);
                    } else if (Integer.parseInt(this.bubbleData[(i << 1) + 1]) < 0) {
                        BattleCanvas.damageLabel3.drawText(g, Math.abs(Integer.parseInt(this.bubbleData[(i << 1) + 1])) + "", x, y);
                    }
                } else {
                    if (Integer.parseInt(this.bubbleData[(i << 1) + 1]) > 0) { // 正数
                        BattleCanvas.damageLabel2.drawText(g, this.bubbleData[(i << 1) + 1], x, y);
                    } else if (Integer.parseInt(this.bubbleData[(i << 1) + 1]) < 0) {
                        // 负数
                        BattleCanvas.damageLabel1.drawText(g, Math.abs(Integer.parseInt(this.bubbleData[(i << 1) + 1])) + "", x, y);
                    }
                }
            } else {
                // Otherwise the kind names an image, loaded as kind + ".cpng" on every draw.
                Image image = MainMIDlet.getResource(
                        false,
                        this.bubbleData[i << 1] + ".cpng").getImageObject();
                // A "tp" image rises one pixel per elapsed frame; other images start 15 pixels
                // right and drift right by the same count.
                if ("tp".equals(this.bubbleData[i << 1])) {
                    SymmetryTables.drawSafe(g, image, 0, getCharacter().drawX, getCharacter().drawY - 50 - i * 15 - this.elapsedFrames, 17);
                } else {
                    SymmetryTables.drawSafe(g, image, 0, getCharacter().drawX + this.elapsedFrames + 15, getCharacter().drawY - 25 - i * 15, 24);
                }
                // The value beside an image is optional: empty or "0" draws no label, and any
                // other text must be an int.
                if (!"".equals(this.bubbleData[(i << 1) + 1])) {
                    if (Integer.parseInt(this.bubbleData[(i << 1) + 1]) != 0) {
                        BattleCanvas.stateLabel.drawText(g, this.bubbleData[(i << 1) + 1], getCharacter().drawX - 20 + this.elapsedFrames, getCharacter().drawY - i * 15 - 10);
                    }
                }
            }
        }

    }

    public final void setNameVisible(boolean b) {
        showName = b;
    }

    public final boolean isNameVisible() {
        return showName;
    }

    public final boolean isIdle() {
        // Also true before any bubbles were set, while bubbleData is still null.
        return finished || bubbleData == null;
    }

    public final boolean isEffectActive() {
        return effectActive;
    }

    public final void setFinished() {
        finished = true;
    }

    public final boolean isReady() {
        return initialized;
    }

    public final void setReady() {
        initialized = true;
    }

    public final void tickEffects() {
        if (effectActive && effect != null) {
            effect.advanceFrame();
        }
    }

    public final void resetActions() {
        // 角色能动
        suspended = false;
    }

    /**
     * Full reset, unlike setEffectActive(false): bubbleData becomes null and finished false; with
     * no bubbles left isIdle() is true.
     */
    public final void clearMessages() {
        effect = null;
        elapsedFrames = frameIndex = 0;
        bubbleData = null;
        finished = false;
    }

    @Override
    public final int keyOf(Object o) {
        // Every object maps to key 1.
        return 1;
    }

    public int getStat(String path) {
        // Stats are read from the wrapped record; drawInfo uses "hp" and "maxhp".
        return state.getInt(path);
    }

    public final void setState(PlayerData playerData) {
        // Swapping the record changes what getName, getRoleId, getStat and computeValue return;
        // the Walker keeps the name string it was given.
        state = playerData;
    }

    public String getEquipValue(String path) {
        return state.getString(path);
    }


    /**
     * 加载特效动画
     */
    public final void loadEffect(String path) {

        // A null or empty path leaves any current effect in place.
        if (path == null || "".equals(path)) {
            return;
        }
        AnimatedSprite animation = (AnimatedSprite) MainMIDlet.getResource(false, path);
        effect = new AnimatedSprite(animation, false);
    }

    /**
     * Hook for subclasses; the base character ignores every action.
     */
    public void onAction(int action) {
    }

    /**
     * The base character never locks, so drawInfo shows its HP whenever hp is positive.
     */
    public boolean isActionLocked(int action) {
        return false;
    }
}
