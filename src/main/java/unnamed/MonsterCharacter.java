/*
 * A map monster or pet built from a PlayerData record. The constructor repeats GameCharacter's
 * setup with its own fallback animation, then recolours the name from "moncl" for records of type
 * "mmnt". Other records get pet speed and flags, the "petcl" colour and a separate petSprite. A
 * tap outside battle stops the player and sends a battle request. In battle, onAction maps action
 * codes to walker animations and isActionLocked reports whether that animation is already showing;
 * action 6 swaps in a death sprite and sets suspended, which locks every action and hides HP in
 * drawInfo.
 */
package unnamed;

import com.ea.product.MainMIDlet;

// 怪物
public final class MonsterCharacter extends GameCharacter {
    /**
     * Set to the monster that was tapped when the battle request is sent.
     */
    public static MonsterCharacter instance;
    public        AnimatedSprite    idleSprite;

    // 宠物
    public AnimatedSprite petSprite;

    /**
     * The no-argument form is used by duplicate and starts ready, unlike GameCharacter's.
     */
    public MonsterCharacter() {
        initialized = true;
    }

    public MonsterCharacter(PlayerData monsterData) {

        this.state = monsterData;

        AnimatedSprite animation = (AnimatedSprite) MainMIDlet.getResource(false, state.getStringField("amt"));

        character = new Walker(getName(), new AnimatedSprite(animation, false));

        if (character.sprite.data.dirty) {
            AnimatedSprite mon = (AnimatedSprite) MainMIDlet.getResource(false, "mt_mon.anmt");
            character.sprite.copyFrom(mon.data);
        }

        character.sprite.setImage(MainMIDlet.getResource(true, "s4.cpng").getImageObject());

        character.idleFacing = 2;

        character.setListener(this);
        character.setWalkAction(-1);

        if (MainMIDlet.isNetMode4() || MainMIDlet.isNetMode5()) {
            // The colour set here from "npccl" is replaced below by "moncl" or "petcl".
            character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("npccl"), 16), -1);
        } else {
            character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("npccl"), 16), 0);
        }

        // idleFacing ends as 6, overwriting the earlier 2.
        character.idleFacing = 6;
        character.setWalkAction(1);
        character.setWaiting();

        if (monsterData.isType("mmnt")) { // 是怪
            if (MainMIDlet.isNetMode4() || MainMIDlet.isNetMode5()) {
                character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("moncl"), 16), -1);
            } else {
                character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("moncl"), 16), 0);
            }
        } else {
            if (MainMIDlet.isNetMode1()) {
                character.setSpeed(8, 8);
            } else {
                character.setSpeed(6, 6);
            }

            character.recording = character.passive = true;

            if (MainMIDlet.isNetMode4() || MainMIDlet.isNetMode5()) {
                character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("petcl"), 16), -1);
            } else {
                character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("petcl"), 16), 0);
            }

            // petSprite is a second sprite over the same "amt" animation, kept apart from the
            // walker's and set to animation 6.
            AnimatedSprite animation2 = (AnimatedSprite) MainMIDlet.getResource(false, state.getStringField("amt"));
            petSprite = new AnimatedSprite(animation2, false);

            petSprite.setAnimation(6);
        }
    }

    @Override
    public final GameCharacter duplicate() {
        PlayerData state2 = new PlayerData();
        state2.copyFrom(state);
        // The copied record shares these five list objects with this record, so a change to any of
        // those lists shows in both.
        state2.skillList = getState().skillList;
        state2.petList = getState().petList;
        state2.equipList = getState().equipList;
        state2.shopList = getState().shopList;
        state2.displayList = getState().displayList;
        GameCharacter g = new MonsterCharacter();
        g.setState(state2);

        // Tallies are copied except deathCount, counterValue, reflectValue, turnDone and hidden;
        // the clone has no Walker.
        g.attackCount = attackCount;
        g.defenseCount = defenseCount;
        g.hitCount = hitCount;
        g.skillCount = skillCount;
        g.itemCount = itemCount;
        g.moveCount = moveCount;
        g.rewardCount = rewardCount;
        g.reviveFlag = reviveFlag;

        return g;
    }

    @Override
    public final Walker getCharacter() {
        return character;
    }

    @Override
    public final Object transform(int m, Object i) {
        // Taps are ignored while a BattleCanvas exists.
        if (this == null || BattleCanvas.instance != null) {
            return null;
        }

        // If SkillScreen is not ready the tap does nothing; every path returns null.
        if (SkillScreen.instance.isReady2()) {
            MainMIDlet.showHomePage();
            instance = this;

            // 打怪先停下来
            SkillScreen.instance.getCharacter().stopMoving();
            // The camera stops following the player before the battle request, main 9, sub 1 with
            // the role id, is sent.
            MapCanvas.getCamera().setPlayer(null);

            MainMIDlet.gameTab.newPacket((byte) 9, (byte) 1).writeInt(getRoleId()).send();

        }
        return null;
    }

    @Override
    public final void onAction(int action) {
        // Nothing plays when the target animation is already showing or the character is
        // suspended.
        if (isActionLocked(action)) {
            return;
        }

        switch (action) {
            // Actions 0, 4 and 5 share walker animation 0; 1 plays 4, 2 plays 5 and 3 plays 2, the
            // same pairs that isActionLocked tests.
            case 0:
            case 4:
            case 5:
                character.playAction(0);
                break;
            case 1:
                character.playAction(4);
                break;
            case 2:
                character.playAction(5);
                break;
            case 3:
                character.playAction(2);
                break;
            case 6: {
                // 看看有没有这个死亡动画
                String damt = getState().getString("damt");
                // With no "damt" the current sprite stays, but the character is still suspended.
                if (!"".equals(damt)) {
                    // 记录下来, 用于复活时恢复
                    savedSprite = character.sprite;

                    // savedSprite holds the live sprite so that isActionLocked(7) can put it back.
                    character.sprite = new AnimatedSprite((AnimatedSprite) MainMIDlet.getRawImage(damt), false);
                }
                // 锁定动作
                suspended = true;
                break;
            }
            case 7:
                suspended = false;
                character.playAction(0);
                break;
        }
    }

    // 指定角色动画是否执行完毕
    @Override
    public final boolean isActionLocked(int action) {
        // The suspended check comes first, so while suspended every action, 7 included, reports
        // locked.
        if (suspended) {
            return true;
        }

        switch (action) {
            case 0:
            case 4:
            case 5:
                return this.character.sprite.animationIndex == 0;
            case 1:
                return this.character.sprite.animationIndex == 4;
            case 2:
                return this.character.sprite.animationIndex == 5;
            case 3:
                return this.character.sprite.animationIndex == 2;

            case 6:
                // Only reached when not suspended, so this returns false.
                return suspended;
            case 7:
                // 复活时, 恢复之前保存的动画
                if (savedSprite != null) {
                    // Checking action 7 swaps savedSprite back in as a side effect; savedSprite is
                    // not cleared, so a later check swaps it in again.
                    this.character.sprite = null;
                    this.character.sprite = savedSprite;
                }

                return this.character.sprite.animationIndex == 0;
        }

        // Unknown action codes are never locked.
        return false;
    }
}
