/*
 * Simulates one battle round locally and encodes each action's outcome into byte records laid out
 * like server battle packets. runBattleTurn duplicates both sides and orders the units by agility,
 * with enabled role and pet slots moved to the front. For each eligible unit it calls
 * buildActionPacket, which reads the request and hands off to a writer for normal attacks, heal,
 * magic or physical skills, item use, escape, waiting or capture. Effects travel as Object[]
 * entries {GameModule, value string, remaining-bout string} in the vectors skillList, petList,
 * equipList and shopList. evaluateEffect creates these entries, mergeEffect stores them by name,
 * and applyEffectList applies or undoes them. The static fields carry state between these calls,
 * so one turn must finish before another starts.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleEngine {

   /**
    * Result packet built by isBattleOver, which is the only method here that assigns it.
    * runBattleTurn returns whatever it holds as its second packet, including a value left from an
    * earlier call when this turn ended nothing.
    */
   public static Packet lastPacket;
   /**
    * Flat list of Integer pairs (side, actor slot), one pair for each action record in
    * runBattleTurn. The status loop reads pair i at positions 2i and 2i+1, so every writer branch
    * must append exactly one pair per record it produces. runBattleTurn replaces it at the start
    * of each turn.
    */
   private static Vector actionTargets;
   /**
    * Slot of the unit whose "cs" revive fired; 0 means none has fired yet. It is set to -2 when
    * the same slot is killed again, and runBattleTurn also compares it with playerSide.
    */
   public static int savedIndex = 0;
   /**
    * Set when a "cs" revive fires. While it is true and savedIndex equals playerSide,
    * runBattleTurn lets only pets act. It is cleared at the end of each runBattleTurn.
    */
   public static boolean revivePending = false;
   /**
    * Self-aimed skill effect copies that addSelfEffects pushes into the user's display list for
    * one action. collectSelfEffects strips them out of a unit's display list again, and
    * runBattleTurn empties this vector after the status packet.
    */
   private static Vector tempEffects = new Vector<>();


   /**
    * Percent multiplier applied as x * randomFactor() / 100 to spread damage and healing around
    * the base value: 95 plus the result of nextIndex(10).
    */
   private static int randomFactor() {
      return 95 + RandomUtil.nextIndex(10);
   }

   /**
    * Returns 1 for a hit and 0 for a miss, after two separate rolls. The first roll checks
    * accuracy from agility and luck out of 100. The second checks the target's dodge, reduced by
    * the attacker's grade, out of 10000.
    */
   private static int rollHit(GameCharacter attacker, GameCharacter target) {
      // Example: agil 600 and luck 300 give 85 + 900 * 15 / 1800 = 85 + 7 = 92, so the attack
      // misses whenever the roll from nextIndex(100) exceeds 92.
      int hitRate = 85 + (attacker.getStat("agil") + attacker.getStat("luck")) * 15 / 1800;
      if(hitRate < RandomUtil.nextIndex(100)) {
         return 0;
      } else {
         // Dodge is measured out of 10000. Example: dodge 500 against an attacker of grade 10
         // leaves 470, which is compared with nextIndex(10000).
         int dodge = target.getStat("dodge") - attacker.getStat("grade") * 3;
         if(dodge > RandomUtil.nextIndex(10000)) {
            return 0;
         } else {
            return 1;
         }
      }
   }

   /**
    * Searches from the last slot down, so the highest matching index wins when equals matches more
    * than one slot. Returns -1 when the unit is absent, and callers use the result directly as an
    * array index.
    */
   private static int indexOfUnit(GameCharacter unit, GameCharacter[] units) {
      for(int i = units.length; --i >= 0; ) {
         if(units[i] != null && units[i].equals(unit)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Keeps start if that slot holds a uncaptured unit (rewardCount 0) with hp above 0. Otherwise
    * it returns the first such slot from index 0, or -1 when none is left. Example: slot 2 dead,
    * slot 0 empty, slot 1 alive gives 1.
    */
   public static int findLivingTarget(GameCharacter[] units, int start) {
      if(units[start] == null || units[start].getStat("hp") <= 0 || units[start].rewardCount != 0) {
         for(int i = 0; i < units.length; ++i) {
            if(units[i] != null && units[i].getStat("hp") > 0 && units[i].rewardCount == 0) {
               return i;
            }
         }
         return -1;
      }

      return start;
   }

   /**
    * With probability "rate" percent, changes damage by parmp percent plus parma, subtracting for
    * "sub" (floor 1) and adding otherwise. A null entry or a failed roll returns the damage
    * unchanged, and only index 0 of the array is read.
    */
   private static int applyAttackModifier(Object[] effectData, int damage) {
      if(effectData != null) {
         GameModule effect = (GameModule)effectData[0];
         if(effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
            int change = effect.getIntValue("parmp") * damage / 100 + effect.getIntValue("parma");
            // Example: damage 200, parmp 10, parma 5 give change 20 + 5 = 25. That yields 175 for
            // "sub" and 225 otherwise, and a "sub" result of 0 or less becomes 1.
            return "sub".equals(effect.getStringField("zjjc")) ? (damage = (damage -= change) <= 0 ? 1 : damage) : damage + change;
         }
      }

      return damage;
   }

   /**
    * The kind is reatt when that field is non-empty and attty otherwise. findEffectByType,
    * applyEffectList and the writers all key on this value, so a reatt overrides what attty says.
    */
   private static String getEffectKind(GameModule effect) {
      return "".equals(effect.getStringField("reatt"))?effect.getStringField("attty"):effect.getStringField("reatt");
   }

   /**
    * Keeps only "qh" candidates and uses jclx to pick what jcdx is compared with. For "efect" it
    * is the name of each node in linkedlist, for "skill" the item's name, and for "skitp" the
    * item's type.
    */
   private static Vector collectMatchingEffects(GameItem item, LinkedNodeList linkedlist, Vector candidates) {
      Vector result = new Vector();

      for(int j = 0; j < candidates.size(); ++j) {
         GameModule effect = (GameModule)candidates.elementAt(j);
         if("qh".equals(effect.getStringField("attty"))) {
            String matchType = effect.getStringField("jclx");
            String matchName = effect.getStringField("jcdx");
            if("efect".equals(matchType)) {
               // An effect is added once for every node whose name matches, so several same-named
               // nodes add the same boost several times.
               for(ListNode node = linkedlist.getHead(); node != null; node = node.getNext()) {
                  if(((GameModule)node).getStringField("name").equals(matchName)) {
                     result.addElement(effect);
                  }
               }
            } else if("skill".equals(matchType)) {
               if(item.getStringField("name").equals(matchName)) {
                  result.addElement(effect);
               }
            } else if("skitp".equals(matchType) && item.getStringField("type").equals(matchName)) {
               result.addElement(effect);
            }
         }
      }

      return result;
   }

   /**
    * Stores the entry in the attacker's petList when its aim is "self" and in the target's petList
    * otherwise. mergeEffect refreshes only the bout of an existing same-named entry.
    */
   private static void applyEffect(GameCharacter attacker, GameCharacter target, Object[] effect) {
      if("self".equals(((GameModule)effect[0]).getStringField("aim"))) {
         mergeEffect(attacker.getState().petList, effect);
      } else {
         mergeEffect(target.getState().petList, effect);
      }

   }

   /**
    * Raises the values of this action's effect copies, or the skill itself, using the user's "qh"
    * boost effects. Because item fields are changed in place, each skill writer takes a backup
    * first and restores it with copyFrom at the end.
    */
   private static void applySkillEffects(GameCharacter attacker, GameItem item, LinkedNodeList linkedlist, Vector candidates) {
      int count = attacker.getState().getDisplayList().size();
      Vector filtered = new Vector();

      for(int i = 0; i < count; ++i) {
         GameModule effect = (GameModule)attacker.getState().getDisplayList().elementAt(i);
         String name = effect.getStringField("name");
         // Only "qh" entries with a non-empty jclx are boosts. A later entry of the same name
         // replaces the earlier one, so each boost name counts once.
         if("qh".equals(effect.getStringField("attty")) && !"".equals(effect.getStringField("jclx"))) {
            for(int k = 0; k < filtered.size(); ++k) {
               if(((GameModule)filtered.elementAt(k)).getStringField("name").equals(name)) {
                  filtered.removeElementAt(k);
                  break;
               }
            }

            filtered.addElement(effect);
         }
      }

      Vector matches = collectMatchingEffects(item, linkedlist, filtered);

      for(int i = 0; i < matches.size(); ++i) {
         GameModule boost = (GameModule)matches.elementAt(i);
         String matchType = boost.getStringField("jclx");
         int boutBonus = boost.getIntValue("hhjc");
         int percentBonus = boost.getIntValue("bfbjc");
         int flatBonus = boost.getIntValue("szjc");
         int scaleBonus = boost.getIntValue("bfbjs");
         int rateBonus = boost.getIntValue("jcjl");
         // An "efect" boost changes every candidate copy, not just the matched node: it adds to
         // bout, parmp, parma and rate, then scales parma.
         if("efect".equals(matchType)) {
            for(int j = 0; j < candidates.size(); ++j) {
               GameModule target = (GameModule)candidates.elementAt(j);
               target.setIntValue("bout", (byte)(target.getByteValue("bout") + boutBonus));
               target.setIntValue("parmp", target.getIntValue("parmp") + percentBonus);
               target.setIntValue("parma", target.getIntValue("parma") + flatBonus);
               target.setIntValue("rate", target.getIntValue("rate") + rateBonus);
               // Scaling runs after the flat bonus, so the bonus is scaled too. Example: parma 40
               // plus szjc 10 with bfbjs 50 gives 50 * 150 / 100 = 75.
               if(scaleBonus > 0) {
                  target.setIntValue("parma", target.getIntValue("parma") * (scaleBonus + 100) / 100);
               }
            }
         } else if("skill".equals(matchType)) {
            // "skill" and "skitp" boosts raise the skill's demgp and demg that the damage formulas
            // read later in the same action.
            item.setIntValue("demgp", item.getIntValue("demgp") + percentBonus);
            item.setIntValue("demg", item.getIntValue("demg") + flatBonus);
            if(scaleBonus > 0) {
               item.setIntValue("demg", item.getIntValue("demg") * (scaleBonus + 100) / 100);
            }
         } else if("skitp".equals(matchType)) {
            item.setIntValue("demgp", item.getIntValue("demgp") + percentBonus);
            item.setIntValue("demg", item.getIntValue("demg") + flatBonus);
            if(scaleBonus > 0) {
               item.setIntValue("demg", item.getIntValue("demg") * (scaleBonus + 100) / 100);
            }
         }
      }

   }

   /**
    * Adds the self-aimed effects to tempEffects and to the user's display list. The
    * collectSelfEffects call that follows sees them once and then removes them from that list.
    */
   private static void addSelfEffects(GameCharacter self, Vector candidates) {
      Vector selfEffects = filterEffectsByAim(candidates, "self");
      if(selfEffects.size() > 0) {
         for(int i = 0; i < selfEffects.size(); ++i) {
            tempEffects.addElement(selfEffects.elementAt(i));
            self.getState().getDisplayList().addElement(selfEffects.elementAt(i));
         }
      }

   }

   /**
    * Applies each entry when remove is false, and undoes it when remove is true by negating the
    * value from index 1. The kind (reatt, else attty) chooses the branch, and kinds not named here
    * are treated as the stat of the same name.
    */
   private static void applyEffectList(GameCharacter unit, Vector list, boolean remove) {
      for(int i = 0; i < list.size(); ++i) {
         Object[] data = (Object[])list.elementAt(i);
         GameModule effect = (GameModule)data[0];
         int effVal = Integer.parseInt((String)data[1]);
         Integer.parseInt((String)data[2]);
         // Only the generic stat branch below uses the negated effVal. The xx, hl, hp and mp
         // branches reparse index 1 and so never reverse on removal.
         if(remove) {
            effVal = -effVal;
         }

         String key = getEffectKind(effect);
         // These kinds are used during damage and healing, or when the entry is evaluated, so
         // applying the list does nothing for them.
         if(!"dqch".equals(key) && !"yych".equals(key) && !"suffr".equals(key) && !"damag".equals(key) && !"csjh".equals(key) && !"zl".equals(key)) {
            // ljxg drains the absolute value from hp with a floor of 0, and only when applying,
            // not when undoing.
            if("ljxg".equals(key)) {
               if(!remove) {
                  int hp = unit.getStat("hp");
                  unit.getState().setIntValue("hp", hp - Math.abs(effVal) <= 0 ? 0 : hp - Math.abs(effVal));
               }
            } else if("blow".equals(key)) {
               String matchList = effect.getStringField("pluty");
               Vector matches = new Vector();

               for(int j = 0; j < list.size(); ++j) {
                  GameModule other = (GameModule)((Object[])list.elementAt(j))[0];
                  if(matchList.equals(other.getStringField("pluty"))) {
                     matches.addElement(list.elementAt(j));
                  }
               }

               for(int j = 0; j < matches.size(); ++j) {
                  list.removeElement(matches.elementAt(j));
               }
            } else if(!"ctrl".equals(key) && !"mykz".equals(key) && !"fdan".equals(key) && !"tfdan".equals(key) && !"rescu".equals(key) && !"cs".equals(key) && !"reliv".equals(key)) {
               // jm and nprop clear the itemCount or moveCount flag that evaluateEffect set,
               // whether the entry is being applied or undone.
               if("jm".equals(key)) {
                  if(unit.itemCount == 1) {
                     unit.itemCount = 0;
                  }
               } else if("nprop".equals(key)) {
                  if(unit.moveCount == 1) {
                     unit.moveCount = 0;
                  }
               } else if(!"qh".equals(key) && !"fz".equals(key) && !"ffz".equals(key) && !"qf".equals(key) && !"gz".equals(key) && !"p2p".equals(key)) {
                  // xx and hl add the stored amount to hp or mp, capped at maxhp or maxmp.
                  if("xx".equals(key)) {
                     int maxHp = unit.getStat("maxhp");
                     int hp = unit.getStat("hp");
                     int amount = Integer.parseInt((String)data[1]);
                     unit.getState().setIntValue("hp", amount + hp > maxHp ? maxHp : amount + hp);
                  } else if("hl".equals(key)) {
                     int maxMp = unit.getStat("maxmp");
                     int mp = unit.getStat("mp");
                     int amount = Integer.parseInt((String)data[1]);
                     unit.getState().setIntValue("mp", amount + mp > maxMp ? maxMp : amount + mp);
                  } else if(!"fj".equals(key) && !"ffj".equals(key)) {
                     int value;
                     GameModule holder;
                     // Example: maxhp 500, hp 450 and amount 80 leave value at 500. An amount of
                     // -500 gives 0, and an amount of -100 gives 350.
                     if("hp".equals(key)) {
                        value = unit.getStat("maxhp");
                        int current = unit.getStat("hp");
                        int amount = Integer.parseInt((String)data[1]);
                        if(amount > 0) {
                           if(amount + current <= value) {
                              value = amount + current;
                           }
                        } else if(amount + current <= 0) {
                           value = 0;
                        } else {
                           value = amount + current;
                        }

                        holder = unit.getState();
                        key = "hp";
                     } else if("mp".equals(key)) {
                        value = unit.getStat("maxmp");
                        int current = unit.getStat("mp");
                        int amount = Integer.parseInt((String)data[1]);
                        if(amount > 0) {
                           if(amount + current <= value) {
                              value = amount + current;
                           }
                        } else if(amount + current <= 0) {
                           value = 0;
                        } else {
                           value = amount + current;
                        }

                        holder = unit.getState();
                        key = "mp";
                     } else {
                        // On undo, attk reverses the change evaluateEffect made to miatt and
                        // maatt. Example without "sub": miatt 130, parma 10, parmp 20 give (130 -
                        // 10) * 100 / 120 = 100. Applying does nothing here because evaluateEffect
                        // already changed the stats.
                        if("attk".equals(key)) {
                           if(remove) {
                              int minAttack;
                              int maxAttack;
                              if("sub".equals(effect.getStringField("zjjc"))) {
                                 minAttack = (unit.getStat("miatt") + effect.getIntValue("parma")) * 100 / (100 - effect.getIntValue("parmp"));
                                 maxAttack = (unit.getStat("maatt") + effect.getIntValue("parma")) * 100 / (100 - effect.getIntValue("parmp"));
                              } else {
                                 minAttack = (unit.getStat("miatt") - effect.getIntValue("parma")) * 100 / (effect.getIntValue("parmp") + 100);
                                 maxAttack = (unit.getStat("maatt") - effect.getIntValue("parma")) * 100 / (effect.getIntValue("parmp") + 100);
                              }

                              unit.getState().setIntValue("miatt", minAttack);
                              unit.getState().setIntValue("maatt", maxAttack);
                           }
                           continue;
                        }

                        // When shopList already holds an entry of this kind, the stat change is
                        // skipped. tickEffects relies on this so that a lasting stat bonus is
                        // added only once.
                        if(findEffectByType(unit.getState().shopList, key) != null) {
                           continue;
                        }

                        value = unit.getState().getIntValue(key) + effVal;
                        // If maxhp or maxmp drops below the current hp or mp, the current value is
                        // lowered to match, with a floor of 1.
                        if("maxhp".equals(key)) {
                           if(unit.getState().getIntValue("hp") > value) {
                              unit.getState().setIntValue("hp", value <= 0 ? 1 : value);
                           }
                        } else if("maxmp".equals(key) && unit.getState().getIntValue("mp") > value) {
                           unit.getState().setIntValue("mp", value <= 0 ? 1 : value);
                        }

                        holder = unit.getState();
                        // Stats set through this branch never go below 1.
                        if(value <= 0) {
                           value = 1;
                        }
                     }

                     holder.setIntValue(key, value);
                  }
               }
            }
         }
      }

   }

   /**
    * Moves lasting entries out of the target's petList into equipList, where tickEffects later
    * ticks them. It then writes a count byte and an (icon, signed value) pair for each remaining
    * one-shot entry, applies those once and removes them.
    */
   private static void writeEffects(DataOutputStream out, GameCharacter unit) throws IOException {
      int count = unit.getState().petList.size();
      Vector pending = new Vector();

      for(int i = 0; i < count; ++i) {
         Object[] effectData = (Object[])unit.getState().petList.elementAt(i);
         // An entry is lasting when both the effect's own bout and the entry's bout string are
         // above 0. Entries that fail either test stay in petList and are applied at once.
         if(((GameModule)effectData[0]).getByteValue("bout") > 0 && Integer.parseInt((String)effectData[2]) > 0) {
            // The copy is a new array holding the same elements. If equipList already has an entry
            // of that name, mergeEffect only updates its bout.
            Object[] lasting = new Object[effectData.length];

            for(int j = 0; j < lasting.length; ++j) {
               lasting[j] = effectData[j];
            }

            mergeEffect(unit.getState().equipList, lasting);
            pending.addElement(effectData);
         }
      }

      for(int i = 0; i < pending.size(); ++i) {
         unit.getState().petList.removeElement(pending.elementAt(i));
      }

      // The count is read again because lasting entries were just removed. A count of 0 writes
      // only the 0 byte.
      int remaining = unit.getState().petList.size();
      if(remaining > 0) {
         out.writeByte((byte)remaining);
         Vector written = new Vector();

         for(int i = 0; i < remaining; ++i) {
            Object[] effectData = (Object[])unit.getState().petList.elementAt(i);
            GameModule e = (GameModule)effectData[0];
            out.writeUTF(e.getStringField("icon"));
            // Only hp, mp, reliv and ljxg entries show their number, negated for "sub". Every
            // other kind writes 0.
            if("hp".equals(e.getStringField("attty")) || "mp".equals(e.getStringField("attty")) || "reliv".equals(e.getStringField("attty")) || "ljxg".equals(e.getStringField("attty"))) {
               int val = Integer.parseInt((String)effectData[1]);
               out.writeInt("sub".equals(e.getStringField("zjjc"))?-val:val);
            } else {
               out.writeInt(0);
            }

            written.addElement(effectData);
         }

         // The remaining entries are applied once to the unit's stats, then removed from petList
         // so they do not apply again.
         applyEffectList(unit, unit.getState().petList, false);

         for(int i = 0; i < written.size(); ++i) {
            unit.getState().petList.removeElement(written.elementAt(i));
         }
      } else {
         out.writeByte((byte)0);
      }

   }

   /**
    * Writes a wait record: the side passed in teamIdx, the actor slot passed in actionId, "wait",
    * any refreshed self-effect pairs, hp, mp, and a 0 target count. The unit's self effects still
    * fire while it waits.
    */
   private static void writeWait(DataOutputStream out, GameCharacter target, byte actionId, int teamIdx) {
      try {
         out.writeInt(teamIdx);
         out.writeByte(actionId);
         out.writeUTF("wait");
         Vector selfEffects = collectSelfEffects(target);
         String[] refreshed;
         if(selfEffects.size() > 0) {
            refreshed = applyEffectsToUser(selfEffects, target, actionId, "wait", (GameCharacter)null);
         } else {
            refreshed = null;
         }

         if(refreshed == null) {
            out.writeByte((byte)0);
         } else {
            // refreshed holds icon and value strings in turn, so it has length 2n and the count
            // byte written is n.
            out.writeByte((byte)(refreshed.length >> 1));

            for(int i = 0; i < refreshed.length >> 1; ++i) {
               out.writeUTF(refreshed[i << 1]);
               out.writeInt(Integer.parseInt(refreshed[(i << 1) + 1]));
            }
         }

         out.writeInt(target.getStat("hp"));
         out.writeInt(target.getStat("mp"));
         out.writeByte(0);
         removeExpiredEffects(target);
      } catch (Exception e) {
         Console.logError("等待战斗出错", e);
      }

   }

   /**
    * Resolves one normal attack and writes it as an "attak" record with a single target entry. The
    * steps are rescue redirection, hit roll, damage modifiers and critical, both sides' effects,
    * revive, counter, reflect, and finally the defender's pending effects.
    */
   private static void writeNormalAttack(DataOutputStream out, GameCharacter attacker, GameCharacter target, byte user, byte targetIdx, int actionId, int teamIdx, GameCharacter[] allTarget) {
      try {
         // A "rescu" entry on the target stores a rescuer slot at index 1 (evaluateEffect stores
         // the caster's slot for this kind). If that rescuer is down, the attack falls back to the
         // target and rescuerIdx is written as -1.
         Object[] rescue = findEffectByType(target.getState().equipList, "rescu");
         int rescuerIdx;
         GameCharacter defender;
         if(rescue != null) {
            rescuerIdx = Integer.parseInt((String)rescue[1]);
            if(allTarget[rescuerIdx].getStat("hp") <= 0) {
               defender = target.duplicate();
               rescuerIdx = -1;
            } else {
               defender = allTarget[rescuerIdx].duplicate();
            }
         } else {
            rescuerIdx = -1;
            defender = target;
         }

         // A miss goes to the else branch, which writes the same record layout with no damage.
         if(rollHit(attacker, defender) == 1) {
            int rate = attacker.getStat("rblow");
            Object[] damageBoost = findEffectByType(attacker.getState().equipList, "damag");
            Object[] sufferBoost = findEffectByType(defender.getState().equipList, "suffr");
            Object[] damageP2p = findP2pEffect(attacker.getState().getDisplayList(), "damag");
            Object[] sufferP2p = findP2pEffect(defender.getState().getDisplayList(), "suffr");
            // Damage runs in this order: hit damage, then the attacker's equipList "damag", then
            // its p2p "damag", then the critical, then the defender's "suffr" and p2p "suffr".
            int damage = applyAttackModifier(damageP2p, applyAttackModifier(damageBoost, calcHitDamage(attacker, defender)));
            int blow;
            // rblow is a chance out of 10000, and a critical multiplies by 1.5. Example: 101
            // damage becomes 303 >> 1 = 151, and blow is 2.
            if(rate >= RandomUtil.nextIndex(10000)) {
               damage = damage * 3 >> 1;
               blow = 2;
            } else {
               blow = 1;
            }

            Vector attackerEffects = collectSelfEffects(attacker);
            int effectCount = attackerEffects.size();
            int finalDamage = applyAttackModifier(sufferP2p, applyAttackModifier(sufferBoost, damage));
            // buildActionPacket passes 0 here for player attacks and the player side for monster
            // attacks. So only a defending player's self effects fire here, and only cs, fj, ffj,
            // fz and ffz results are kept on it.
            if(teamIdx != 0) {
               Vector defenderEffects = collectSelfEffects(defender);

               for(int i = 0; i < defenderEffects.size(); ++i) {
                  GameModule effect = (GameModule)defenderEffects.elementAt(i);
                  if(effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
                     Object[] result = evaluateEffect(attacker, effect, defender, finalDamage, user);
                     if(result != null) {
                        String attty = ((GameModule)result[0]).getStringField("attty");
                        if("cs".equals(attty) || "fj".equals(attty) || "ffj".equals(attty) || "fz".equals(attty) || "ffz".equals(attty)) {
                           mergeEffect(defender.getState().skillList, result);
                        }
                     }
                  }
               }
            }

            int remainingHp;
            if(defender.getStat("hp") - finalDamage <= 0) {
               remainingHp = 0;
            } else {
               remainingHp = defender.getStat("hp") - finalDamage;
            }

            String[] refreshed;
            if(effectCount > 0) {
               for(int i = 0; i < effectCount; ++i) {
                  GameModule effect = (GameModule)attackerEffects.elementAt(i);
                  if(effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
                     Object[] result = evaluateEffect(attacker, effect, defender, finalDamage, user);
                     if(result != null) {
                        GameModule resultEffect = (GameModule)result[0];
                        String kind = getEffectKind(resultEffect);
                        // A shared-damage effect with enofr "team" moves its amount from the
                        // defender onto the partner four slots away. Other scopes have no effect
                        // in this method.
                        if(isFdanType(kind)) {
                           String scope = resultEffect.getStringField("enofr");
                           int shared = Integer.parseInt((String)result[1]);
                           if("team".equals(scope)) {
                              // the partner standing four slots away takes part of the damage
                              GameCharacter partner;
                              if(defender instanceof SkillScreen) {
                                 partner = allTarget[targetIdx + 4];
                              } else {
                                 partner = allTarget[targetIdx - 4];
                              }

                              if(partner != null) {
                                 int partnerHp = partner.getStat("hp") - shared <= 0 ? 0 : partner.getStat("hp") - shared;
                                 partner.getState().setIntValue("hp", partnerHp);
                                 // Example: defender hp 300, damage 120 and shared 40 leave the
                                 // partner 40 lower and the defender at 300 - 120 + 40 = 220, with
                                 // a floor of 0.
                                 remainingHp = defender.getStat("hp") - finalDamage + shared <= 0 ? 0 : shared + (defender.getStat("hp") - finalDamage);
                              }
                           }
                        } else if(!"hl".equals(kind)) {
                           mergeEffect(attacker.getState().skillList, result);
                        }
                     }
                  }
               }

               // flushEffects applies the attacker's skillList and returns the icon and value
               // pairs written into the record.
               refreshed = flushEffects(attacker);
            } else {
               refreshed = null;
            }

            // killed is decided before any revive and is written unchanged. The revive hp is
            // written as a separate field.
            byte killed = (byte)(remainingHp <= 0 ? 1 : 0);
            int[] revive = new int[1];
            revive[0] = 0;
            defender.getState().setIntValue("hp", remainingHp);
            if(killed == 1) {
               // The first "cs" revive in the battle restores the stored hp and records the slot.
               // If that same slot is killed again, savedIndex becomes -2 and no revive is
               // written.
               Object[] resurrect = findEffectByType(defender.getState().skillList, "cs");
               if(resurrect != null) {
                  if(savedIndex == 0) {
                     revive = new int[]{Integer.parseInt((String)resurrect[1])};
                     defender.getState().setIntValue("hp", revive[0]);
                     savedIndex = targetIdx;
                     revivePending = true;
                  } else if(savedIndex == targetIdx) {
                     savedIndex = -2;
                     revive = new int[1];
                     revive[0] = 0;
                  }
               }

               // A killed defender loses all its skillList and petList entries, even after a
               // revive.
               defender.getState().skillList.removeAllElements();
               defender.getState().petList.removeAllElements();
            }

            // The counter array is {damage, lethal flag}. {-1, 0} means no counter, and {0, 0}
            // means the counter missed.
            int[] counter;
            if(killed == 1) {
               counter = new int[]{-1, 0};
            } else {
               Object[] counterEffect = findEffectByType(defender.getState().skillList, "fj");
               if(counterEffect == null) {
                  counter = new int[]{-1, 0};
               } else if(findEffectByType(attacker.getState().skillList, "ffj") != null) {
                  counter = new int[]{-1, 0};
               } else if(rollHit(defender, attacker) == 1) {
                  // Counter damage is parma plus parmp percent of the defender's own hit damage.
                  // Example: base 150, parmp 20, parma 10 give 40.
                  int counterBase = calcHitDamage(defender, attacker);
                  int percentPart = ((GameModule)counterEffect[0]).getIntValue("parmp") * counterBase / 100;
                  int counterDamage = ((GameModule)counterEffect[0]).getIntValue("parma") + percentPart;
                  if(attacker.getStat("hp") - counterDamage <= 0) {
                     // A lethal counter sets defenseCount, and runBattleTurn then skips the
                     // attacker for the rest of the turn.
                     attacker.defenseCount = 1;
                     counter = new int[]{counterDamage, 1};
                  } else {
                     counter = new int[]{counterDamage, 0};
                  }
               } else {
                  counter = new int[]{0, 0};
               }
            }

            // The counter is taken off the attacker before the reflect check, so the reflect
            // lethal test sees the reduced hp.
            int attackerHp = attacker.getStat("hp") - (counter[0] == -1 ? 0 : counter[0]);
            attacker.getState().setIntValue("hp", attackerHp);
            int[] reflect;
            // The same as killed, since remainingHp has not changed since then.
            if((byte)(remainingHp > 0 ? 0 : 1) == 1) {
               reflect = new int[2];
               reflect[0] = -1;
               reflect[1] = 0;
            } else {
               Object[] reflectEffect = findEffectByType(defender.getState().skillList, "fz");
               if(reflectEffect == null) {
                  reflect = new int[2];
                  reflect[0] = -1;
                  reflect[1] = 0;
               } else if(findEffectByType(attacker.getState().skillList, "ffz") != null) {
                  reflect = new int[2];
                  reflect[0] = -1;
                  reflect[1] = 0;
               } else {
                  // Reflect damage is the value stored at index 1, which evaluateEffect computed
                  // from the damage of an earlier hit.
                  int reflectDamage = Integer.parseInt((String)reflectEffect[1]);
                  if(attacker.getStat("hp") - reflectDamage <= 0) {
                     // A lethal reflect sets attackCount, which also stops the attacker from
                     // acting later in this turn.
                     attacker.attackCount = 1;
                     reflect = new int[]{reflectDamage, 1};
                  } else {
                     reflect = new int[]{reflectDamage, 0};
                  }
               }
            }

            int finalHp = attacker.getStat("hp") - (reflect[0] == -1 ? 0 : reflect[0]);
            attacker.getState().setIntValue("hp", finalHp);
            // Record layout: side, actor slot, "attak", refreshed pairs, actor hp and mp, and
            // target count 1. The target entry then holds side, slot, blow, rescuer, negated
            // damage, killed, revive hp, the counter pair, the reflect pair, effects, and hp and
            // mp.
            out.writeInt(actionId);
            out.writeByte(user);
            out.writeUTF("attak");
            if(refreshed == null) {
               out.writeByte((byte)0);
            } else {
               out.writeByte((byte)(refreshed.length >> 1));

               for(int i = 0; i < refreshed.length >> 1; ++i) {
                  out.writeUTF(refreshed[i << 1]);
                  out.writeInt(Integer.parseInt(refreshed[(i << 1) + 1]));
               }
            }

            out.writeInt(finalHp);
            out.writeInt(attacker.getStat("mp"));
            out.writeByte(1);
            out.writeInt(teamIdx);
            out.writeByte(targetIdx);
            out.writeByte(blow);
            out.writeInt(rescuerIdx);
            // Damage is written as a negative change, while writeHealSkill writes heals as
            // positive amounts.
            out.writeInt(-finalDamage);
            out.writeByte(killed);

            for(int i = 0; i < revive.length; ++i) {
               out.writeInt(revive[i]);
            }

            for(int i = 0; i < counter.length; ++i) {
               out.writeInt(counter[i]);
            }

            for(int i = 0; i < reflect.length; ++i) {
               out.writeInt(reflect[i]);
            }

            // A killed defender writes an empty effect list, since its petList was already
            // cleared.
            if(killed != 1) {
               writeEffects(out, defender);
            } else {
               out.writeByte((byte)0);
            }

            out.writeInt(remainingHp);
            out.writeInt(defender.getStat("mp"));
            // Entries with a bout of 1 or less are dropped from both skillLists, so one-shot
            // states last only for this action.
            removeExpiredEffects(attacker);
            removeExpiredEffects(defender);
         } else {
            // A miss keeps the full layout with zeros: blow 0, rescuer -1, damage 0, no revive, -1
            // for both counter and reflect, no effects, and the target's current hp and mp.
            out.writeInt(actionId);
            out.writeByte(user);
            out.writeUTF("attak");
            out.writeByte((byte)0);
            out.writeInt(attacker.getStat("hp"));
            out.writeInt(attacker.getStat("mp"));
            out.writeByte(1);
            out.writeInt(teamIdx);
            out.writeByte(targetIdx);
            out.writeByte((byte)0);
            out.writeInt(-1);
            out.writeInt(0);
            out.writeByte(0);
            out.writeInt(0);
            out.writeInt(-1);
            out.writeInt(0);
            out.writeInt(-1);
            out.writeInt(0);
            out.writeByte(0);
            out.writeInt(target.getStat("hp"));
            out.writeInt(target.getStat("mp"));
         }
      } catch (Exception e) {
         e.printStackTrace();
         Console.logError("单机-普通战斗写入数据" + e);
      }

   }

   /**
    * Uses an item and writes a "prop" record. The item's effect nodes are evaluated directly
    * against the target (no copies), queued in petList, and applied by writeEffects at the end.
    */
   private static void writeItemUse(DataOutputStream out, GameCharacter attacker, GameCharacter target, ItemSlot slot, int actionId, int user, int targetIdx, int teamIdx) {
      try {
         new ItemSlot().copyFrom(slot);
         String itemText = slot.getItemText();
         LinkedNodeList linkedlist = ((GameItem)slot.getItem()).getEffects();
         Vector candidates = new Vector();

         for (ListNode node = linkedlist.getHead(); node != null; node = node.getNext()) {
            candidates.addElement((GameModule)node);
         }

         Vector selfEffects = collectSelfEffects(attacker);
         String[] refreshed;
         if (selfEffects.size() > 0) {
            // For "prop", applyEffectsToUser evaluates the user's self effects against the item's
            // target rather than the user.
            refreshed = applyEffectsToUser(selfEffects, attacker, user, "prop", target);
         } else {
            refreshed = null;
         }

         // dead is taken before the effects, so a revived target is still reported as dead and its
         // new hp is written in the revive field.
         byte dead = (byte) (target.getStat("hp") <= 0 ? 1 : 0);
         if (candidates.size() > 0) {
            for (int i = 0; i < candidates.size(); ++i) {
               GameModule effect = (GameModule) candidates.elementAt(i);
               if (effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
                  Object[] effectData;
                  // A dead target can receive only "reliv" effects, and a living target receives
                  // every kind except "cs".
                  if (dead == 1) {
                     if ("reliv".equals(effect.getStringField("attty"))) {
                        effectData = evaluateEffect(attacker, effect, target, 0, user);
                     } else {
                        effectData = null;
                     }
                  } else if (!"cs".equals(effect.getStringField("attty"))) {
                     effectData = evaluateEffect(attacker, effect, target, 0, user);
                  } else {
                     effectData = null;
                  }

                  if (effectData != null) {
                     applyEffect(attacker, target, effectData);
                  }
               }
            }
         }

         out.writeInt(actionId);
         out.writeByte((byte) user);
         out.writeUTF("prop");
         out.writeUTF(itemText);
         if (refreshed == null) {
            out.writeByte((byte) 0);
         } else {
            out.writeByte((byte) (refreshed.length >> 1));

            for (int i = 0; i < refreshed.length >> 1; ++i) {
               out.writeUTF(refreshed[i << 1]);
               out.writeInt(Integer.parseInt(refreshed[(i << 1) + 1]));
            }
         }

         out.writeInt(attacker.getStat("hp"));
         out.writeInt(attacker.getStat("mp"));
         out.writeByte(1);
         out.writeInt(teamIdx);
         out.writeByte((byte) targetIdx);
         out.writeByte((byte) 1);
         out.writeInt(-1);
         out.writeInt(0);
         out.writeByte(dead);
         // reviveFlag keeps the revived unit from acting for the rest of the turn. runBattleTurn
         // clears it when it writes the status packet.
         Object[] reliveEffect = findEffectByType(target.getState().petList, "reliv");
         if (dead == 1 && reliveEffect != null) {
            target.reviveFlag = 1;
            int revivedHp = Integer.parseInt(reliveEffect[1].toString());
            target.getState().setIntValue("hp", revivedHp);
            out.writeInt(revivedHp);
         } else {
            out.writeInt(0);
         }

         out.writeInt(-1);
         out.writeInt(0);
         out.writeInt(-1);
         out.writeInt(0);
         // This applies the queued item effects. A "reliv" entry changes no stat there, because
         // the hp was already set above.
         writeEffects(out, target);
         out.writeInt(target.getStat("hp"));
         out.writeInt(target.getStat("mp"));
      } catch (Exception e) {
         Console.logError("使用物品出错:", e);
      }

   }

   /**
    * Casts a magic or buff skill at every living slot in its bound area with no hit roll. It
    * writes one "skil" record with an entry per target, then restores the skill fields that
    * applySkillEffects changed.
    */
   private static void writeMagicAttack(DataOutputStream out, GameCharacter user, GameItem skill, int teamIdx, int userIdx, int target, GameCharacter[] allTarget, int targetSide) {
      try {
         GameModule backup = new GameItem();
         backup.copyFrom(skill);
         String amt = skill.getStringField("amt");
         String type = skill.getStringField("type");
         String useob = skill.getStringField("useob");
         // Slots that are negative, empty or already at 0 hp are dropped, so targets may be empty
         // and the record then lists 0 targets.
         int[] slots = BattleCanvas.getMultiChooseSlots(skill.getStringField("bound"), target);
         int remainingMp = user.getStat("mp") - skill.getIntValue("mpuse");
         Vector living = new Vector();

         for (int i = 0; i < slots.length; ++i) {
            if (slots[i] >= 0 && allTarget[slots[i]] != null && allTarget[slots[i]].getStat("hp") > 0) {
               living.addElement(new Integer(slots[i]));
            }
         }

         int[] targetIdx = new int[living.size()];
         GameCharacter[] targets = new GameCharacter[living.size()];

         for (int i = 0; i < targetIdx.length; ++i) {
            targetIdx[i] = ((Integer) living.elementAt(i)).intValue();
            targets[i] = allTarget[targetIdx[i]];
         }

         LinkedNodeList linkedList = skill.getEffects();
         Vector effectCopies = new Vector();

         for (ListNode node = linkedList.getHead(); node != null; node = node.getNext()) {
            GameModule copy = new GameModule();
            copy.copyFrom((GameModule) node);
            effectCopies.addElement(copy);
         }

         // skills carrying a "dqch" or "yych" effect deal no damage
         boolean dealsDamage = true;
         for (int i = 0; i < effectCopies.size(); ++i) {
            String attty = ((GameModule) effectCopies.elementAt(i)).getStringField("attty");
            if ("dqch".equals(attty) || "yych".equals(attty)) {
               dealsDamage = false;
               break;
            }
         }

         // "other" effects are taken from the copies before the boosts are applied, but the vector
         // holds the same objects, so the boosts still reach them.
         Vector otherEffects = filterEffectsByAim(effectCopies, "other");
         addSelfEffects(user, effectCopies);
         applySkillEffects(user, skill, linkedList, effectCopies);
         Vector selfEffects = collectSelfEffects(user);
         int selfCount = selfEffects.size();
         int[] damages = new int[targets.length];
         int[] blows = new int[targets.length];

         for (int i = 0; i < targets.length; ++i) {
            Object[] damageBoost = findEffectByType(user.getState().equipList, "damag");
            Object[] sufferBoost = findEffectByType(targets[i].getState().equipList, "suffr");
            Object[] damageP2p = findP2pEffect(user.getState().getDisplayList(), "damag");
            Object[] sufferP2p = findP2pEffect(targets[i].getState().getDisplayList(), "suffr");
            int damage;
            if (dealsDamage) {
               GameCharacter defender = targets[i];
               int demg = skill.getIntValue("demg");
               int demgp = skill.getIntValue("demgp");
               int power = user.getStat("power");
               // Base damage is demg plus demgp percent of power, plus power itself.
               int base = demg + demgp * power / 100 + power;
               // Speed lowers damage by up to 20 percent. Example: fastn 900 at grade 9 gives
               // 90000 / 900 = 100, capped to 20. With demg 50, demgp 30 and power 200 the base is
               // 310, giving 80 * 310 / 100 = 248 before the random spread.
               long speedReduction = defender.getStat("fastn") * 100 / ((defender.getStat("grade") + 6) * 60);
               if (speedReduction > 20L) {
                  speedReduction = 20L;
               }

               int reduction = (int) speedReduction;
               // A reduced base of 1 or less becomes exactly 1 with no random spread.
               damage = applyAttackModifier(damageP2p, applyAttackModifier(damageBoost, (int) ((100 - reduction) * base / 100 <= 1 ? 1L : (100 - reduction) * base / 100 * randomFactor() / 100)));
            } else {
               damage = 0;
            }

            // The critical roll happens even when dealsDamage is false, but a zero base stays 0.
            if (user.getStat("rblow") >= RandomUtil.nextIndex(10000)) {
               damages[i] = damage * 3 >> 1;
               blows[i] = 2;
            } else {
               damages[i] = damage;
               blows[i] = 1;
            }

            damages[i] = applyAttackModifier(sufferBoost, damages[i]);
            damages[i] = applyAttackModifier(sufferP2p, damages[i]);
         }

         // Effects aimed at others roll separately for each target and use that target's final
         // damage as their base.
         if (otherEffects.size() > 0) {
            for (int i = 0; i < targets.length; ++i) {
               for (int j = 0; j < otherEffects.size(); ++j) {
                  GameModule effect = (GameModule) otherEffects.elementAt(j);
                  if (effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
                     Object[] effectData = evaluateEffect(user, effect, targets[i], damages[i], userIdx);
                     if (effectData != null) {
                        applyEffect(user, targets[i], effectData);
                     }
                  }
               }
            }
         }

         String[] refreshed;
         if (selfCount > 0) {
            // A returned "hl" result replaces the plain mpuse deduction with the cost computed
            // from the effect.
            String[] mpResult = filterEffectsToUser(selfEffects, user, targets, damages, userIdx, skill);
            if (mpResult != null && "hl".equals(mpResult[0])) {
               remainingMp = Integer.parseInt(mpResult[1]);
            }

            refreshed = flushEffects(user);
         } else {
            refreshed = null;
         }

         out.writeInt(teamIdx);
         out.writeByte((byte) userIdx);
         out.writeUTF("skil");
         out.writeUTF(skill.getStringField("name"));
         out.writeUTF(type);
         out.writeUTF(useob);
         out.writeUTF(amt);
         if (refreshed == null) {
            out.writeByte((byte) 0);
         } else {
            out.writeByte((byte) (refreshed.length >> 1));

            for (int i = 0; i < refreshed.length >> 1; ++i) {
               out.writeUTF(refreshed[i << 1]);
               out.writeInt(Integer.parseInt(refreshed[(i << 1) + 1]));
            }
         }

         // MP is stored only after the self effects, so any "hl" cost replaces the earlier value.
         user.getState().setIntValue("mp", remainingMp);
         out.writeInt(user.getStat("hp"));
         out.writeInt(remainingMp);
         out.writeByte((byte) targets.length);

         for (int i = 0; i < targets.length; ++i) {
            out.writeInt(targetSide);
            out.writeByte((byte) targetIdx[i]);
            // Buff skills write a blow of 1 and a change of 0, and reset damages to 0 so that
            // target hp stays unchanged.
            if ("buff".equals(type)) {
               damages[i] = 0;
               out.writeByte((byte) 1);
               out.writeInt(-1);
               out.writeInt(damages[i]);
            } else {
               out.writeByte((byte) blows[i]);
               out.writeInt(-1);
               out.writeInt(-damages[i]);
            }

            // The hp written is clamped to 0, while a dead target gets the 0 effect-count byte
            // instead of writeEffects.
            int hp = targets[i].getStat("hp") - damages[i];
            int dead;
            if (hp <= 0) {
               targets[i].getState().setIntValue("hp", 0);
               dead = 1;
               out.writeByte(1);
            } else {
               targets[i].getState().setIntValue("hp", hp);
               dead = 0;
               out.writeByte(0);
            }

            out.writeInt(0);
            out.writeInt(-1);
            out.writeInt(0);
            out.writeInt(-1);
            out.writeInt(0);
            if (dead != 1) {
               writeEffects(out, targets[i]);
            } else {
               out.writeByte((byte) 0);
            }

            if (hp <= 0) {
               hp = 0;
            }

            out.writeInt(hp);
            out.writeInt(targets[i].getStat("mp"));
            removeExpiredEffects(targets[i]);
         }

         removeExpiredEffects(user);
         // Restores demg, demgp and the other fields that applySkillEffects raised during this
         // cast.
         skill.copyFrom(backup);
      } catch (Exception e) {
         Console.logError("魔法攻击错误", e);
      }

   }

   /**
    * Casts a ranged, melee or combined ("hj") physical skill. Each living target in the bound area
    * rolls to hit, and damage follows the same modifier and critical chain as normal attacks. It
    * writes a "skil" record and restores the skill afterwards.
    */
   private static void writePhysicalSkill(DataOutputStream out, GameCharacter user, GameItem skill, int teamIdx, int userIdx, int target, GameCharacter[] allTarget, int targetSide, GameCharacter partner) {
      try {
         GameModule backup = new GameItem();
         backup.copyFrom(skill);
         String amt = skill.getStringField("amt");
         String type = skill.getStringField("type");
         String useob = skill.getStringField("useob");
         int[] slots = BattleCanvas.getMultiChooseSlots(skill.getStringField("bound"), target);
         Vector living = new Vector();

         for (int i = 0; i < slots.length; ++i) {
            if (slots[i] >= 0 && allTarget[slots[i]] != null && allTarget[slots[i]].getStat("hp") > 0) {
               living.addElement(new Integer(slots[i]));
            }
         }

         int[] targetIdx = new int[living.size()];
         GameCharacter[] targets = new GameCharacter[living.size()];

         for (int i = 0; i < targetIdx.length; ++i) {
            targetIdx[i] = ((Integer) living.elementAt(i)).intValue();
            targets[i] = allTarget[targetIdx[i]];
         }

         // MP is computed after the target list is built, unlike writeMagicAttack. A later "hl"
         // result may still replace it.
         int remainingMp = user.getStat("mp") - skill.getIntValue("mpuse");
         LinkedNodeList linkedList = skill.getEffects();
         Vector effectCopies = new Vector();

         for (ListNode node = linkedList.getHead(); node != null; node = node.getNext()) {
            GameModule original = (GameModule) node;
            GameModule copy = new GameModule();
            copy.copyFrom(original);
            effectCopies.addElement(copy);
         }

         Vector otherEffects = filterEffectsByAim(effectCopies, "other");
         addSelfEffects(user, effectCopies);
         applySkillEffects(user, skill, linkedList, effectCopies);
         Vector selfEffects = collectSelfEffects(user);
         int selfCount = selfEffects.size();
         int[] damages = new int[targets.length];
         int[] blows = new int[targets.length];

         for (int i = 0; i < targets.length; ++i) {
            Object[] damageBoost = findEffectByType(user.getState().equipList, "damag");
            Object[] sufferBoost = findEffectByType(targets[i].getState().equipList, "suffr");
            Object[] damageP2p = findP2pEffect(user.getState().getDisplayList(), "damag");
            Object[] sufferP2p = findP2pEffect(targets[i].getState().getDisplayList(), "suffr");
            // A miss leaves that target with damage 0 and blow 0, and the blow value also blocks
            // its other-aimed effects below.
            if (rollHit(user, targets[i]) == 1) {
               GameCharacter defender = targets[i];
               int demg = skill.getIntValue("demg");
               int demgp = skill.getIntValue("demgp");
               String skillType = skill.getStringField("type");
               int attack = calcAttackPower(user);
               // calcDefenseRate gives a reduction out of 10000, capped at 4000.
               int defense = calcDefenseRate(user, defender);
               int damage;
               if ("hj".equals(skillType)) {
                  // a combined attack adds the partner's attack power
                  long base = (10000 - defense) * ((demg * 100 + demgp * ((partner != null ? calcAttackPower(partner) : 0) + attack)) / 100) / 10000;
                  damage = (int) (base < 1L ? 1L : base * randomFactor() / 100L);
               } else {
                  // Example: demg 20, demgp 120, attack 100 and defense 2000 give (2000 + 12000) /
                  // 100 = 140, then 8000 * 140 / 10000 = 112 before the random spread.
                  long base = (10000 - defense) * ((demg * 100 + demgp * attack) / 100) / 10000;
                  damage = (int) (base < 1L ? 1L : base * randomFactor() / 100L);
               }

               int modified = applyAttackModifier(damageP2p, applyAttackModifier(damageBoost, damage));
               if (user.getStat("rblow") >= RandomUtil.nextIndex(10000)) {
                  damages[i] = modified * 3 >> 1;
                  blows[i] = 2;
               } else {
                  damages[i] = modified;
                  blows[i] = 1;
               }

               damages[i] = applyAttackModifier(sufferBoost, damages[i]);
               damages[i] = applyAttackModifier(sufferP2p, damages[i]);
            } else {
               // Missed targets are still written, with blow 0 and a change of 0.
               damages[i] = 0;
               blows[i] = 0;
            }
         }

         if (otherEffects.size() > 0) {
            for (int i = 0; i < targets.length; ++i) {
               for (int j = 0; j < otherEffects.size(); ++j) {
                  GameModule effect = (GameModule) otherEffects.elementAt(j);
                  if (effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
                     Object[] effectData = evaluateEffect(user, effect, targets[i], damages[i], userIdx);
                     // Effects are rolled and evaluated even for a missed target, but they are
                     // stored only when the hit landed.
                     if (blows[i] != 0 && effectData != null) {
                        applyEffect(user, targets[i], effectData);
                     }
                  }
               }
            }
         }

         String[] refreshed;
         if (selfCount > 0) {
            String[] mpResult = filterEffectsToUser(selfEffects, user, targets, damages, userIdx, skill);
            if (mpResult != null && "hl".equals(mpResult[0])) {
               remainingMp = Integer.parseInt(mpResult[1]);
            }

            refreshed = flushEffects(user);
         } else {
            refreshed = null;
         }

         out.writeInt(teamIdx);
         out.writeByte((byte) userIdx);
         out.writeUTF("skil");
         out.writeUTF(skill.getStringField("name"));
         out.writeUTF(type);
         out.writeUTF(useob);
         out.writeUTF(amt);
         if (refreshed == null) {
            out.writeByte((byte) 0);
         } else {
            out.writeByte((byte) (refreshed.length >> 1));

            for (int i = 0; i < refreshed.length >> 1; ++i) {
               out.writeUTF(refreshed[i << 1]);
               out.writeInt(Integer.parseInt(refreshed[(i << 1) + 1]));
            }
         }

         user.getState().setIntValue("mp", remainingMp);
         out.writeInt(user.getStat("hp"));
         out.writeInt(remainingMp);
         out.writeByte((byte) targets.length);

         for (int i = 0; i < targets.length; ++i) {
            out.writeInt(targetSide);
            out.writeByte((byte) targetIdx[i]);
            out.writeByte((byte) blows[i]);
            out.writeInt(-1);
            out.writeInt(-damages[i]);
            int hp = targets[i].getStat("hp") - damages[i];
            int dead;
            if (hp <= 0) {
               targets[i].getState().setIntValue("hp", 0);
               dead = 1;
               out.writeByte(1);
            } else {
               targets[i].getState().setIntValue("hp", hp);
               dead = 0;
               out.writeByte(0);
            }

            out.writeInt(0);
            out.writeInt(-1);
            out.writeInt(0);
            out.writeInt(-1);
            out.writeInt(0);
            if (dead != 1) {
               writeEffects(out, targets[i]);
            } else {
               out.writeByte((byte) 0);
            }

            if (hp <= 0) {
               hp = 0;
            }

            out.writeInt(hp);
            out.writeInt(targets[i].getStat("mp"));
            removeExpiredEffects(targets[i]);
         }

         removeExpiredEffects(user);
         // Undoes this cast's boosts to the skill's fields so the next use starts from the stored
         // values.
         skill.copyFrom(backup);
      } catch (Exception e) {
         Console.logError("远程和近程物理出错", e);
      }

   }

   /**
    * Rolls an escape and writes an "escap" record with the result byte. A success sets hitCount,
    * which isBattleOver reads on the player array to end the battle with result 1.
    */
   private static void writeEscape(DataOutputStream out, GameCharacter[] monsters, GameCharacter[] players, GameCharacter unit, byte userIdx, int side) {
      try {
         int monsterGrades = 0;

         for (int i = 0; i < monsters.length; ++i) {
            if (monsters[i] != null) {
               monsterGrades += monsters[i].getStat("grade");
            }
         }

         int playerGrades = 0;

         for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
               playerGrades += players[i].getStat("grade");
            }
         }

         int escaped;
         // The chance in percent is 50 plus twice the gap between the grade totals, in either
         // direction. Example: players 30 and monsters 20 give 70 against nextIndex(100).
         if ((Math.abs(playerGrades - monsterGrades) << 1) + 50 > RandomUtil.nextIndex(100)) {
            escaped = 1;
         } else {
            escaped = 0;
         }

         unit.hitCount = escaped;
         out.writeInt(side);
         out.writeByte(userIdx);
         out.writeUTF("escap");
         out.writeByte(escaped);
         Vector selfEffects = collectSelfEffects(unit);
         String[] refreshed;
         if (selfEffects.size() > 0) {
            refreshed = applyEffectsToUser(selfEffects, unit, userIdx, "escap", (GameCharacter) null);
         } else {
            refreshed = null;
         }

         if (refreshed == null) {
            out.writeByte((byte) 0);
         } else {
            out.writeByte((byte) (refreshed.length >> 1));

            for (int i = 0; i < refreshed.length >> 1; ++i) {
               out.writeUTF(refreshed[i << 1]);
               out.writeInt(Integer.parseInt(refreshed[(i << 1) + 1]));
            }
         }

         out.writeInt(unit.getStat("hp"));
         out.writeInt(unit.getStat("mp"));
         out.writeByte(0);
         removeExpiredEffects(unit);
      } catch (Exception e) {
         Console.logError("逃跑处理", e);
      }

   }

   /**
    * Keeps one entry per effect name. If an entry of that name exists, only its bout string (index
    * 2) is overwritten and the old value at index 1 stays. Otherwise the given array itself is
    * appended.
    */
   private static void mergeEffect(Vector pool, Object[] effect) {
      boolean exists = false;

      int i;
      for (i = 0; i < pool.size(); ++i) {
         Object[] o = (Object[]) pool.elementAt(i);
         if (((GameModule) effect[0]).getStringField("name").equals(((GameModule) o[0]).getStringField("name"))) {
            o[2] = effect[2];
            exists = true;
            break;
         }
      }

      if (!exists) {
         pool.addElement(effect);
      }

   }

   /**
    * An MP check and a grade check. A self "hl" effect replaces the cost with parma plus parmp
    * percent of mpuse, and the last such effect wins. Example: mpuse 40, parmp 50, parma 5 give a
    * cost of 25.
    */
   public static boolean canCastSkill(GameItem item, GameCharacter unit) {
      Vector persistentEffects = collectSelfEffects(unit);
      int costMp = item.getIntValue("mpuse");

      for (int i = 0; i < persistentEffects.size(); ++i) {
         GameModule effect = (GameModule) persistentEffects.elementAt(i);
         String kind = getEffectKind(effect);
         if ("hl".equals(kind)) {
            int addedMp = item.getIntValue("mpuse") * effect.getIntValue("parmp") / 100;
            costMp = effect.getIntValue("parma") + addedMp;
         }
      }
      return unit.getStat("mp") >= costMp && item.getIntValue("grade") <= unit.getStat("grade");
   }

   /**
    * Shared-damage kinds count only while SkillScreen has a pet screen. Otherwise fdan and tfdan
    * results are handled like ordinary effects.
    */
   private static boolean isFdanType(String kind) {
      return SkillScreen.instance.getPetScreen() != null && ("fdan".equals(kind) || "tfdan".equals(kind));
   }

   /**
    * Returns true and stores a result packet when a player-side unit escaped (byte 1), all left
    * units are down (0), or all right units are down (2). A captured left unit is counted as
    * down once, even at 0 hp.
    */
   private static boolean isBattleOver(GameCharacter[] leftMonster, GameCharacter[] rightMonster) {
      int totalLeft = 0;
      int deadLeft = 0;

      boolean escapeLeft;
      for (int i = 0; i < leftMonster.length; ++i) {
         if (leftMonster[i] != null) {
            ++totalLeft;
            // A captured unit counts as down once, through the else-if.
            if (leftMonster[i].rewardCount == 1) {
               ++deadLeft;
            } else if (leftMonster[i].getStat("hp") <= 0) {
               ++deadLeft;
            }
         }
      }

      int totalRight = 0;
      int deadRight = 0;
      escapeLeft = false;

      for (int j = 0; j < rightMonster.length; ++j) {
         if (rightMonster[j] != null) {
            // Escape wins over any defeat check: the scan stops at the first escaped unit.
            if (rightMonster[j].hitCount == 1) {
               escapeLeft = true;
               break;
            }

            ++totalRight;
            if (rightMonster[j].getStat("hp") <= 0) {
               ++deadRight;
            }

            // A living pet also counts as down when the pet is not obedient and the unit four
            // slots before it is at 0 hp.
            if (rightMonster[j].getState().isType("pet") && rightMonster[j].getStat("hp") > 0 && !BattleCanvas.instance.isPetObedient() && rightMonster[j - 4].getStat("hp") <= 0) {
               ++deadRight;
            }
         }
      }

      if (escapeLeft) {
         Packet npack = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 10);
         lastPacket = npack.writeByte((byte) 1);
         lastPacket.buffer.reloadThroughStream();
         return true;
      } else if (deadLeft == totalLeft || deadRight == totalRight) {
         // The left side is checked first, so when both sides are down the result byte is 0.
         escapeLeft = deadLeft == totalLeft;
         Packet npack = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 10);
         lastPacket = npack.writeByte((byte) (escapeLeft?0:2));
         lastPacket.buffer.reloadThroughStream();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads one action request, checks it, and writes the matching action record. It returns the
    * bytes written. When an exception is logged, whatever was written before it is returned.
    */
   private static byte[] buildActionPacket(Packet request, GameCharacter actor, GameCharacter[] monsters, GameCharacter[] players, int team) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bo);

      try {
         // The source byte is -1 for monster requests built in runBattleTurn and 0 for the role.
         // Any other value means the pet, except in a 2316 request, where it is the monster slot
         // to capture.
         byte source = request.readByte();
         int skillId = 0;
         int actionType = request.getGroupCode();
         byte targetSlot;
         short itemSlot;
         // A 2310 skill request holds an int skill id, a skipped int and a target byte. The target
         // is read before the fallback to 2309, so a downgraded skill still aims at the chosen
         // slot.
         if (actionType == 2310) {
            skillId = request.readInt();
            request.readInt();
            targetSlot = request.readByte();
            if (source == 0) {
               GameItem item = SkillScreen.instance.findOwnedSkill(skillId);
               if (!canCastSkill(item, players[indexOfUnit(actor, players)])) {
                  // A skill that fails canCastSkill turns into a normal attack.
                  actionType = 2309;
                  itemSlot = 0;
               } else {
                  // a combined attack falls back to a normal attack when it is not the pet's turn
                  actionType = "hj".equals(item.getStringField("type")) && !BattleCanvas.instance.petCanAct() ? 2309 : actionType;
                  itemSlot = 0;
               }
            } else {
               // Pet skills are looked up by index on the pet screen's state, and they fall back
               // to a normal attack in the same way.
               actionType = !canCastSkill(SkillScreen.instance.getPetScreen().getState().findSlotByIndex(skillId), players[indexOfUnit(actor, players)]) ? 2309 : actionType;
               itemSlot = 0;
            }
         } else if (actionType == 2309) {
            targetSlot = request.readByte();
            itemSlot = 0;
         } else if (actionType == 2311) {
            // A 2311 item request holds a skipped int, the item slot as a short, another skipped
            // int and the target byte.
            request.readInt();
            itemSlot = request.readShort();
            request.readInt();
            targetSlot = request.readByte();
         } else {
            targetSlot = 0;
            itemSlot = 0;
         }

         // Other codes read no payload and write nothing, which gives an empty record and no
         // actionTargets pair.
         switch (actionType) {
            case 2309: {
               int actorIdx;
               GameCharacter defender;
               int side;
               int targetIdx;
               // Monsters attack players with side 0, and players attack monsters with the role id
               // as their side. team becomes 0 for player attacks, so writeNormalAttack then skips
               // the defender's self effects.
               if (source == -1) {
                  actorIdx = indexOfUnit(actor, monsters);
                  targetIdx = findLivingTarget(players, targetSlot);
                  defender = players[targetIdx];
                  side = 0;
               } else {
                  targetIdx = findLivingTarget(monsters, targetSlot);
                  side = SkillScreen.instance.getRoleId();
                  actorIdx = indexOfUnit(actor, players);
                  defender = monsters[targetIdx];
                  team = 0;
               }

               writeNormalAttack(out, actor, defender, (byte) actorIdx, (byte) targetIdx, side, team, source == -1 ? players : monsters);
               actionTargets.addElement(new Integer(side));
               actionTargets.addElement(new Integer(actorIdx));
               break;
            }
            case 2310:
               if (source != -1) {
                  GameItem skill;
                  if (source == 0) {
                     skill = SkillScreen.instance.findOwnedSkill(skillId);
                  } else {
                     skill = SkillScreen.instance.getPetScreen().getState().findSlotByIndex(skillId);
                  }

                  int side = SkillScreen.instance.getRoleId();
                  int actorIdx = indexOfUnit(actor, players);
                  String useob = skill.getStringField("useob");
                  String type = skill.getStringField("type");
                  String bound = skill.getStringField("bound");
                  int targetSide;
                  GameCharacter[] targets;
                  if ("enemy".equals(useob)) {
                     targetSide = 0;
                     targets = monsters;
                  } else {
                     targetSide = SkillScreen.instance.getRoleId();
                     targets = players;
                  }

                  int targetIdx;
                  // Single-target ("monor") damage skills move to a living target. Heal skills
                  // ("zl") get the raw slot, and writeHealSkill picks its own targets.
                  if (!"zl".equals(type) && "monor".equals(bound)) {
                     targetIdx = findLivingTarget(targets, targetSlot);
                  } else {
                     targetIdx = targetSlot;
                  }

                  // Types other than zl, ycgj, jcgj, hj, magic and buff write nothing, but the
                  // pair below is still appended.
                  if ("zl".equals(type)) {
                     writeHealSkill(out, actor, skill, side, actorIdx, targetIdx, targets, targetSide);
                  } else if (!"ycgj".equals(type) && !"jcgj".equals(type) && !"hj".equals(type)) {
                     if ("magic".equals(type) || "buff".equals(type)) {
                        writeMagicAttack(out, actor, skill, side, actorIdx, targetIdx, targets, targetSide);
                     }
                  } else {
                     // The partner for a combined attack is the unit four slots after the actor,
                     // or null past the end of the array.
                     writePhysicalSkill(out, actor, skill, side, actorIdx, targetIdx, targets, targetSide, actorIdx + 4 < players.length ? players[actorIdx + 4] : null);
                  }

                  actionTargets.addElement(new Integer(side));
                  actionTargets.addElement(new Integer(actorIdx));
               }
               break;
            case 2311: {
               // Items come from the role's main slot container even when the pet sent the
               // request.
               ItemSlot slot = SkillScreen.instance.getState().getMainSlot().getItem(itemSlot);
               GameItem item = (GameItem) slot.getItem();
               if (source != -1) {
                  int side = SkillScreen.instance.getRoleId();
                  int actorIdx = indexOfUnit(actor, players);
                  GameCharacter receiver;
                  int targetSide;
                  if ("enemy".equals(item.getStringField("useob"))) {
                     receiver = monsters[targetSlot];
                     targetSide = 0;
                  } else {
                     receiver = players[targetSlot];
                     targetSide = SkillScreen.instance.getRoleId();
                  }

                  writeItemUse(out, actor, receiver, slot, side, actorIdx, targetSlot, targetSide);
                  actionTargets.addElement(new Integer(side));
                  actionTargets.addElement(new Integer(actorIdx));
               }
               break;
            }
            case 2312:
               if (source != -1) {
                  int side = SkillScreen.instance.getRoleId();
                  int actorIdx = indexOfUnit(actor, players);
                  writeEscape(out, monsters, players, players[actorIdx], (byte) actorIdx, side);
                  actionTargets.addElement(new Integer(side));
                  actionTargets.addElement(new Integer(actorIdx));
               }
               break;
            case 2313: {
               GameCharacter waiter;
               int side;
               int actorIdx;
               if (source != -1) {
                  side = SkillScreen.instance.getRoleId();
                  actorIdx = indexOfUnit(actor, players);
                  waiter = players[actorIdx];
               } else {
                  actorIdx = indexOfUnit(actor, monsters);
                  waiter = monsters[actorIdx];
                  side = 0;
               }

               writeWait(out, waiter, (byte) actorIdx, side);
               actionTargets.addElement(new Integer(side));
               actionTargets.addElement(new Integer(actorIdx));
               break;
            }
            case 2316: {
               int side = SkillScreen.instance.getRoleId();
               int actorIdx = indexOfUnit(actor, players);
               int captured;
               // The capture chance rises with the grade gap and with the hp the monster has lost.
               // A missing or downed monster is never captured.
               if (monsters[source] != null && monsters[source].getStat("hp") > 0) {
                  GameCharacter pet = monsters[source];
                  int lostPercent = 100 - pet.getStat("hp") * 100 / pet.getStat("maxhp");
                  // The shift runs after the subtraction. Example: grade 12 against cgrad 10 gives
                  // 8, hp 30 of 100 gives a lost percent of 70, and 8 + 70 + 20 = 98 is compared
                  // with nextIndex(100).
                  if ((actor.getStat("grade") - pet.getStat("cgrad") << 2) + lostPercent + 20 >= RandomUtil.nextIndex(100)) {
                     captured = 1;
                  } else {
                     captured = 0;
                  }

                  // rewardCount 1 marks the monster as captured, so findLivingTarget and
                  // isBattleOver then treat it as down.
                  monsters[source].rewardCount = captured;
               } else {
                  captured = 0;
               }

               out.writeInt(side);
               out.writeByte(actorIdx);
               out.writeUTF("cpet");
               out.writeByte(captured);
               out.writeByte(source);
               actionTargets.addElement(new Integer(side));
               actionTargets.addElement(new Integer(actorIdx));
               break;
            }
            default:
               break;
         }
      } catch (Exception e) {
         Console.logError("单机战斗执行出错:", e);
      }

      return bo.toByteArray();
   }

   /**
    * Runs one turn on duplicates of both sides and returns three packets. The first is the summary
    * of every action record with hp and mp. The second is lastPacket. The third is the status with
    * ticked effects, or null when the battle ended.
    */
   public static Packet[] runBattleTurn(Packet[] requests, GameCharacter[] monsters, GameCharacter[] players, int playerSide) {
      // Array positions stay the same in the copies, so the slot indexes used in records match the
      // caller's arrays.
      GameCharacter[] monsterCopies = new GameCharacter[monsters.length];

      for (int i = 0; i < monsters.length; ++i) {
         if (monsters[i] != null) {
            monsterCopies[i] = monsters[i].duplicate();
         }
      }

      GameCharacter[] playerCopies = new GameCharacter[players.length];

      for (int i = 0; i < players.length; ++i) {
         if (players[i] != null) {
            playerCopies[i] = players[i].duplicate();
         }
      }

      int length = requests.length;
      // Each request buffer is reloaded for reading before buildActionPacket consumes it.
      while (--length >= 0) {
         if (requests[length] != null) {
            requests[length].buffer.reloadThroughStream();
         }
      }

      int unitCount = 0;
      actionTargets = new Vector();
      Vector order = new Vector();
      Vector livingPlayers = new Vector();

      // units act in order of agility
      for (int i = 0; i < monsterCopies.length; ++i) {
         if (monsterCopies[i] != null) {
            // Insertion keeps order sorted by descending agility, and a unit whose agility ties
            // with one already placed goes after it.
            if (order.size() != 0) {
               ++unitCount;

               for (int j = 0; j < order.size(); ++j) {
                  GameCharacter placed = (GameCharacter) order.elementAt(j);
                  GameCharacter unit = monsterCopies[i];
                  if (placed.getStat("agil") < unit.getStat("agil")) {
                     order.insertElementAt(unit, j);
                     break;
                  }

                  if (j == order.size() - 1) {
                     order.addElement(unit);
                     break;
                  }
               }
            } else {
               ++unitCount;
               order.addElement(monsterCopies[i]);
            }
         }
      }

      Vector priority = new Vector();

      // unitCount counts every present unit on both sides, dead ones included, because each gets
      // an hp record in the packets.
      for (int i = 0; i < playerCopies.length; ++i) {
         if (playerCopies[i] != null) {
            ++unitCount;
            if (playerCopies[i].getStat("hp") > 0) {
               livingPlayers.addElement(new Integer(i));
            }

            for (int j = 0; j < order.size(); ++j) {
               GameCharacter placed = (GameCharacter) order.elementAt(j);
               GameCharacter unit = playerCopies[i];
               // An enabled role or pet slot goes to the priority list, sorted by agility, instead
               // of the general order. The insertion only runs while order already holds a unit.
               if (i == BattleCanvas.instance.getRoleSlot() && BattleCanvas.isEnabled(BattleController.roleSkill)) {
                  if (priority.size() == 0) {
                     priority.addElement(unit);
                     break;
                  }

                  for (int k = 0; k < priority.size(); ++k) {
                     if (((GameCharacter) priority.elementAt(k)).getStat("agil") < unit.getStat("agil")) {
                        priority.insertElementAt(unit, k);
                        break;
                     }

                     if (k == priority.size() - 1) {
                        priority.addElement(unit);
                        break;
                     }
                  }
                  break;
               }

               if (i == BattleCanvas.instance.getPetSlot() && BattleCanvas.isEnabled(BattleController.petSkill)) {
                  if (priority.size() == 0) {
                     priority.addElement(unit);
                     break;
                  }

                  for (int k = 0; k < priority.size(); ++k) {
                     if (((GameCharacter) priority.elementAt(k)).getStat("agil") < unit.getStat("agil")) {
                        priority.insertElementAt(unit, k);
                        break;
                     }

                     if (k == priority.size() - 1) {
                        priority.addElement(unit);
                        break;
                     }
                  }
                  break;
               }

               if (placed.getStat("agil") < unit.getStat("agil")) {
                  order.insertElementAt(unit, j);
                  break;
               }

               if (j == order.size() - 1) {
                  order.addElement(unit);
                  break;
               }
            }
         }
      }

      // prioritized units move to the front of the order
      if (priority.size() > 0) {
         // Players are matched by getRoleId so any copy already placed is replaced by the
         // prioritized one.
         Vector duplicates = new Vector();

         // Matching by role id removes any entry for the same unit that was placed earlier.
         for (int i = 0; i < priority.size(); ++i) {
            GameCharacter first = (GameCharacter) priority.elementAt(i);

            for (int j = 0; j < order.size(); ++j) {
               GameCharacter placed = (GameCharacter) order.elementAt(j);
               if (first.getRoleId() == placed.getRoleId()) {
                  duplicates.addElement(placed);
               }
            }
         }

         for (int i = 0; i < duplicates.size(); ++i) {
            order.removeElement((GameCharacter) duplicates.elementAt(i));
         }

         // Priority units take the front positions in their own agility order.
         for (int i = 0; i < priority.size(); ++i) {
            order.insertElementAt(priority.elementAt(i), i);
         }
      }

      Vector results = new Vector();
      int size = order.size();
      int actorCount = 0;

      for (int i = 0; i < size; ++i) {
         GameCharacter unit = (GameCharacter) order.elementAt(i);
         // The battle is checked before each actor, so a decided battle stops the turn early.
         if (isBattleOver(monsterCopies, playerCopies)) {
            break;
         }

         // Downed units cannot act, and neither can locked ones or attackers flagged by a lethal
         // counter or reflect this turn. While a revive is pending on playerSide, only pets may
         // act.
         if (unit.getStat("hp") > 0 && !unit.isActionLocked(6) && unit.defenseCount != 1 && unit.attackCount != 1 && (!revivePending || savedIndex != playerSide || unit.getState().isType("pet"))) {
            // skillCount is the number of bouts of control set by a "ctrl" effect. Each skipped
            // turn counts down and stores the new count in the control entry's bout.
            if (unit.skillCount > 0) {
               unit.skillCount--;
               Object[] control = findEffectByType(unit.getState().equipList, "ctrl");
               if (control != null) {
                  control[2] = unit.skillCount + "";
               }
            } else {
               // Once control ends, its equipList entry is removed and the unit may act this same
               // turn.
               if (unit.skillCount == 0) {
                  Object[] control = findEffectByType(unit.getState().equipList, "ctrl");
                  if (control != null) {
                     unit.getState().equipList.removeElement(control);
                  }
               }

               // actorCount is raised before the request check, and a role whose id does not match
               // the current role is subtracted again.
               if ((!unit.getState().isType("pet") || BattleCanvas.instance.isPetObedient()) && unit.rewardCount != 1 && unit.reviveFlag != 1) {
                  ++actorCount;
                  if (unit.getState().isType("pet")) {
                     if (requests[1] != null) {
                        results.addElement(buildActionPacket(requests[1], unit, monsterCopies, playerCopies, playerSide));
                     }
                  } else if (unit.getState().isType("role")) {
                     if (requests[0] != null) {
                        if (unit.getState().getId() != SkillScreen.instance.getRoleId()) {
                           --actorCount;
                        } else {
                           results.addElement(buildActionPacket(requests[0], unit, monsterCopies, playerCopies, playerSide));
                        }
                     }
                  } else {
                     // monsters attack a random living player
                     int target = (Integer) livingPlayers.elementAt(RandomUtil.nextIndex(livingPlayers.size()));
                     // livingPlayers was filled before any action this turn. If the chosen player
                     // has since fallen, findLivingTarget in case 2309 picks another.
                     Packet aiRequest = MainMIDlet.gameTab.newPacket((byte) 9, (byte) 5);
                     aiRequest.writeByte((byte) -1);
                     aiRequest.writeByte((byte) target);
                     aiRequest.buffer.reloadThroughStream();
                     results.addElement(buildActionPacket(aiRequest, unit, monsterCopies, playerCopies, playerSide));
                  }
               }
            }
         }
      }

      // Summary: actor count, the concatenated action records, unitCount, then side, slot, hp,
      // maxhp, mp and maxmp for each unit, monsters first.
      Packet summary = MainMIDlet.gameTab.newPacket((byte) 9, (byte) -2);
      byte actorByte = (byte) actorCount;
      Packet status = null;

      try {
         summary.writeByte(actorByte);

         for (int i = 0; i < results.size(); ++i) {
            summary.writeBytes((byte[]) results.elementAt(i));
         }

         summary.writeByte((byte) unitCount);

         for (int i = 0; i < monsterCopies.length; ++i) {
            if (monsterCopies[i] != null) {
               summary.writeInt(0);
               summary.writeByte((byte) i);
               summary.writeInt(monsterCopies[i].getStat("hp"));
               summary.writeInt(monsterCopies[i].getStat("maxhp"));
               summary.writeInt(monsterCopies[i].getStat("mp"));
               summary.writeInt(monsterCopies[i].getStat("maxmp"));
            }
         }

         for (int i = 0; i < playerCopies.length; ++i) {
            if (playerCopies[i] != null) {
               summary.writeInt(playerSide);
               summary.writeByte((byte) i);
               summary.writeInt(playerCopies[i].getStat("hp"));
               summary.writeInt(playerCopies[i].getStat("maxhp"));
               summary.writeInt(playerCopies[i].getStat("mp"));
               summary.writeInt(playerCopies[i].getStat("maxmp"));
            }
         }

         summary.buffer.reloadThroughStream();
         // The status packet is built only while the battle continues, and otherwise it stays
         // null.
         if (!isBattleOver(monsterCopies, playerCopies)) {
            status = MainMIDlet.gameTab.newPacket((byte) 9, (byte) -4);
            status.writeByte(actorByte);

            for (int i = 0; i < results.size(); ++i) {
               int side = (Integer) actionTargets.elementAt(i << 1);
               int idx = (Integer) actionTargets.elementAt((i << 1) + 1);
               status.writeInt(side);
               status.writeByte((byte) idx);
               GameCharacter unit;
               if (side == 0) {
                  unit = monsterCopies[idx];
               } else {
                  unit = playerCopies[idx];
               }

               // Bouts in skillList are lowered only while they stay above 1. removeExpiredEffects
               // removes entries at 1 after the unit's next action.
               for (int j = 0; j < unit.getState().skillList.size(); ++j) {
                  Object[] effectData = (Object[]) unit.getState().skillList.elementAt(j);
                  byte bout = Byte.parseByte((String) effectData[2]);
                  if (bout - 1 > 0) {
                     effectData[2] = bout - 1 + "";
                  }
               }

               // Ticks the acting unit's lasting equipList entries and writes their icon and value
               // pairs.
               String[] pairs = tickEffects(unit.getState().equipList, unit);
               int count = pairs.length >> 1;
               status.writeByte((byte) count);

               for (int j = 0; j < count; ++j) {
                  status.writeString(pairs[j << 1]);
                  status.writeInt(Integer.parseInt(pairs[(j << 1) + 1]));
               }
            }

            // Temporary self effects last only for this turn.
            tempEffects.removeAllElements();
            status.writeByte((byte) unitCount);

            for (int i = 0; i < monsterCopies.length; ++i) {
               if (monsterCopies[i] != null) {
                  status.writeInt(0);
                  status.writeByte((byte) i);
                  status.writeInt(monsterCopies[i].getStat("hp"));
                  status.writeInt(monsterCopies[i].getStat("maxhp"));
                  status.writeInt(monsterCopies[i].getStat("mp"));
                  status.writeInt(monsterCopies[i].getStat("maxmp"));
                  // The first byte is 1 when the unit is free of control. The next two are the
                  // item and move restriction flags.
                  status.writeByte((byte) (monsterCopies[i].skillCount > 0 ? 0 : 1));
                  status.writeByte((byte) monsterCopies[i].itemCount);
                  status.writeByte((byte) monsterCopies[i].moveCount);
                  // reviveFlag lasts only for the turn the revive happened in.
                  monsterCopies[i].reviveFlag = 0;
               }
            }

            for (int i = 0; i < playerCopies.length; ++i) {
               if (playerCopies[i] != null) {
                  status.writeInt(playerSide);
                  status.writeByte((byte) i);
                  status.writeInt(playerCopies[i].getStat("hp"));
                  status.writeInt(playerCopies[i].getStat("maxhp"));
                  status.writeInt(playerCopies[i].getStat("mp"));
                  status.writeInt(playerCopies[i].getStat("maxmp"));
                  status.writeByte((byte) (playerCopies[i].skillCount > 0 ? 0 : 1));
                  status.writeByte((byte) playerCopies[i].itemCount);
                  status.writeByte((byte) playerCopies[i].moveCount);
                  playerCopies[i].reviveFlag = 0;
               }
            }

            status.buffer.reloadThroughStream();
            // Checked again after ticking, since lasting drains may have ended the battle. That
            // updates lastPacket only.
            isBattleOver(monsterCopies, playerCopies);
         }

         // revivePending is cleared each turn, even when an exception was logged.
         revivePending = false;
      } catch (Exception e) {
         Console.logError("写动作结束协议出错:", e);
      }

      // lastPacket may be from an earlier call when neither check ended the battle.
      return new Packet[]{summary, lastPacket, status};
   }

   /**
    * Builds the entry {effect, value string, bout string} for one effect, or returns null when the
    * value is 0. Some kinds also change the target or attacker during evaluation, such as the
    * control, item and move flags and the attack range.
    */
   private static Object[] evaluateEffect(GameCharacter attacker, GameModule effect, GameCharacter target, int baseDamage, int side) {
      String kind = getEffectKind(effect);
      String att = effect.getStringField("attty");
      int value;
      if (!"dqch".equals(kind) && !"yych".equals(kind)) {
         if ("csjh".equals(kind)) {
            value = 0;
         } else if ("ljxg".equals(kind)) {
            value = calcHitDamage(attacker, target) * effect.getIntValue("parmp") / 100 + effect.getIntValue("parma");
         } else if ("blow".equals(kind)) {
            // A value of -1 is a non-zero marker so the entry is kept. These kinds are later read
            // by type, not by value.
            value = -1;
         } else {
            // Control returns directly, even when its value is 0. A "mykz" immunity entry with
            // bouts left cancels control, giving "0". Otherwise skillCount is set to the effect's
            // bout and the value is "-1".
            if ("ctrl".equals(kind)) {
               Object[] immunity = findEffectByType(target.getState().equipList, "mykz");
               int result;
               if (immunity != null && Integer.parseInt((String) immunity[2]) > 0) {
                  target.skillCount = 0;
                  result = 0;
               } else {
                  target.skillCount = effect.getByteValue("bout");
                  result = -1;
               }

               return new Object[] {effect, result + "", target.skillCount + ""};
            }

            if (!"mykz".equals(kind)) {
               if ("fdan".equals(kind)) {
                  value = effect.getIntValue("parmp") * baseDamage / 100 + effect.getIntValue("parma");
               } else if ("tfdan".equals(kind)) {
                  value = effect.getIntValue("parmp") * baseDamage / 100 + effect.getIntValue("parma");
               } else if ("rescu".equals(kind)) {
                  value = 1;
               } else if ("cs".equals(att)) {
                  // Revive hp is a percent of maxhp. Example: maxhp 800 and parmp 25 give 200.
                  value = target.getStat("maxhp") * effect.getIntValue("parmp") / 100;
               } else if ("reliv".equals(kind)) {
                  value = target.getStat("maxhp") * effect.getIntValue("parmp") / 100;
               } else if ("jm".equals(kind)) {
                  target.itemCount = 1;
                  value = 1;
               } else if ("nprop".equals(kind)) {
                  target.moveCount = 1;
                  value = 1;
               } else if ("qh".equals(kind)) {
                  value = 0;
               } else if ("fz".equals(kind)) {
                  value = effect.getIntValue("parmp") * baseDamage / 100 + effect.getIntValue("parma");
               } else if ("ffz".equals(kind)) {
                  value = -1;
               } else if ("qf".equals(kind)) {
                  value = 0;
               } else if ("gz".equals(kind)) {
                  value = 0;
               } else if ("p2p".equals(kind)) {
                  value = 0;
               } else if ("xx".equals(kind)) {
                  value = effect.getIntValue("parmp") * baseDamage / 100 + effect.getIntValue("parma");
               } else if ("hl".equals(kind)) {
                  // An hl value is only a non-zero marker. The actual MP cost is computed by
                  // canCastSkill and filterEffectsToUser.
                  value = effect.getIntValue("parmp") + effect.getIntValue("parma") * 100;
               } else if ("fj".equals(kind)) {
                  value = effect.getIntValue("parmp") * baseDamage / 100 + effect.getIntValue("parma");
                  if ("sub".equals(effect.getStringField("zjjc"))) {
                     value = -value;
                  }
               } else if ("ffj".equals(kind)) {
                  value = -1;
               } else if ("attk".equals(kind)) {
                  // attk changes the attacker's range right away. Example: miatt 100, parmp 20,
                  // parma 10 give a change of 30, so miatt becomes 130, or 70 with "sub". The
                  // stored value is -30 in both cases.
                  int minChange = attacker.getStat("miatt") * effect.getIntValue("parmp") / 100 + effect.getIntValue("parma");
                  int maxChange = attacker.getStat("maatt") * effect.getIntValue("parmp") / 100 + effect.getIntValue("parma");
                  value = -minChange;
                  if ("sub".equals(effect.getStringField("zjjc"))) {
                     maxChange = -maxChange;
                     minChange = value;
                  }

                  attacker.getState().setIntValue("miatt", minChange + attacker.getStat("miatt"));
                  attacker.getState().setIntValue("maatt", maxChange + attacker.getStat("maatt"));
               } else if ("suffr".equals(kind)) {
                  value = -1;
               } else if ("damag".equals(kind)) {
                  value = -1;
               } else if ("zl".equals(kind)) {
                  value = -1;
               } else {
                  // Any other kind is a stat name, read from the user for "self" and from the
                  // target otherwise. Example: def 200, parmp 10, parma 5 give 25, or -25 with
                  // "sub".
                  value = ("self".equals(effect.getStringField("aim")) ? attacker : target).getStat(kind) * effect.getIntValue("parmp") / 100 + effect.getIntValue("parma");
                  if ("sub".equals(effect.getStringField("zjjc"))) {
                     value = -value;
                  }
               }
            } else {
               value = 0;
            }
         }
      } else {
         value = 0;
      }

      Object[] values;
      // A zero value, including a shared or reflected amount from a 0 base with no flat part,
      // gives null so the effect is dropped.
      if (value == 0) {
         values = null;
      } else {
         // For "rescu" the caster's slot is stored as the value, which writeNormalAttack reads as
         // the rescuer index.
         int written = "rescu".equals(kind) ? side : value;
         values = new Object[] {effect, written + "", effect.getByteValue("bout") + ""};
      }

      return values;
   }

   /**
    * Returns the first p2p display effect with the given attty, wrapped in a one-element array.
    * That is the form applyAttackModifier expects, since it reads only index 0.
    */
   private static Object[] findP2pEffect(Vector effects, String attty) {
      for(int i = 0; i < effects.size(); ++i) {
         GameModule effect = (GameModule)effects.elementAt(i);
         if("p2p".equals(effect.getStringField("reatt")) && attty.equals(effect.getStringField("attty"))) {
            return new Object[] {effect};
         }
      }

      return null;
   }

   /**
    * Applies the unit's whole skillList and returns icon and value pairs for display, or null when
    * the list is empty.
    */
   private static String[] flushEffects(GameCharacter unit) {
      int count = unit.getState().skillList.size();
      String[] pairs;
      if(count == 0) {
         pairs = null;
      } else {
         applyEffectList(unit, unit.getState().skillList, false);
         // The size is read again because a blow entry may have removed entries while the list was
         // applied.
         count = unit.getState().skillList.size();
         pairs = new String[count << 1];

         for(int i = 0; i < count; ++i) {
            Object[] effectData = (Object[])unit.getState().skillList.elementAt(i);
            pairs[i << 1] = ((GameModule)effectData[0]).getStringField("icon");
            if("hp".equals(((GameModule)effectData[0]).getStringField("attty")) || "mp".equals(((GameModule)effectData[0]).getStringField("attty")) || "reliv".equals(((GameModule)effectData[0]).getStringField("attty"))) {
               pairs[(i << 1) + 1] = (String)effectData[1];
            } else {
               pairs[(i << 1) + 1] = "0";
            }
         }
      }

      return pairs;
   }

   /**
    * Lowers each entry's bouts by one and collects the hp, mp and reliv pairs for display. Expired
    * entries are removed from both lists and undone. When nothing expired, the whole list is
    * applied once.
    */
   private static String[] tickEffects(Vector effects, GameCharacter unit) {
      Vector expired = new Vector();
      Vector shown = new Vector();

      int i;
      for(i = 0; i < effects.size(); ++i) {
         Object[] effectData = (Object[])effects.elementAt(i);
         GameModule effect = (GameModule)effectData[0];
         byte bout = Byte.parseByte((String)effectData[2]);
         // The bout is lowered in place and stored back as a string.
         effectData[2] = bout - 1 + "";
         if(bout - 1 <= 0) {
            expired.addElement(effectData);
         }

         // The display pairs include entries that expire on this tick.
         if("hp".equals(effect.getStringField("attty")) || "mp".equals(effect.getStringField("attty")) || "reliv".equals(effect.getStringField("attty"))) {
            shown.addElement(new String[]{((GameModule)effectData[0]).getStringField("icon"), (String)effectData[1]});
         }
      }

      String[] pairs = new String[shown.size() << 1];

      String[] pair;
      for(i = 0; i < pairs.length / 2; ++i) {
         pair = (String[])shown.elementAt(i);
         pairs[i << 1] = pair[0];
         pairs[(i << 1) + 1] = pair[1];
      }

      Object[] effectData;
      if(expired.size() > 0) {
         for(i = 0; i < expired.size(); ++i) {
            effectData = (Object[])expired.elementAt(i);
            // Entries are removed from shopList before the undo, so the shopList guard in
            // applyEffectList does not skip reversing their stats.
            effects.removeElement(effectData);
            unit.getState().shopList.removeElement(effectData);
         }

         applyEffectList(unit, expired, true);
      } else {
         // Recurring hp, mp, xx, hl and ljxg entries take effect on every tick. Plain stat entries
         // add their change only once, because their kind is then recorded in shopList.
         applyEffectList(unit, effects, false);
         for(i = 0; i < effects.size(); ++i) {
            effectData = (Object[])effects.elementAt(i);
            String kind = getEffectKind((GameModule)effectData[0]);
            if(findEffectByType(unit.getState().shopList, kind) == null) {
               unit.getState().shopList.addElement(effectData);
            }
         }
      }

      return pairs;
   }

   /**
    * Rolls each self effect against the unit, or against the item's target for "prop". It merges
    * the results into skillList and returns the pairs from flushEffects. Shared-damage and hl
    * results are dropped, since they need a damage or a skill cost.
    */
   private static String[] applyEffectsToUser(Vector effects, GameCharacter unit, int side, String action, GameCharacter target) {
      for(int i = 0; i < effects.size(); ++i) {
         GameModule effect = (GameModule)effects.elementAt(i);
         if(effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
            Object[] effectData = evaluateEffect(unit, effect, "prop".equals(action)?target:unit, 0, side);
            if(effectData != null) {
               String attty = ((GameModule)effectData[0]).getStringField("attty");
               if("fdan".equals(attty) || "tfdan".equals(attty) || "hl".equals(attty)) {
                  continue;
               }

               mergeEffect(unit.getState().skillList, effectData);
            }
         }
      }

      return flushEffects(unit);
   }

   /**
    * Rolls each self effect once, then evaluates it for each target with that target's damage. It
    * returns {"hl", remaining mp} when an hl result occurs, with the last one winning, and null
    * otherwise.
    */
   private static String[] filterEffectsToUser(Vector effects, GameCharacter unit, GameCharacter[] targets, int[] damages, int side, GameItem skill) {
      String[] mpResult = null;

      for(int i = 0; i < effects.size(); ++i) {
         GameModule effect = (GameModule)effects.elementAt(i);
         if(effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
            for(int j = 0; j < targets.length; ++j) {
               String kind = getEffectKind(effect);
               // Once an entry of this kind is in skillList, later targets are skipped for it, so
               // only the first qualifying target produces a stored entry.
               if(findEffectByType(unit.getState().skillList, kind) == null) {
                  Object[] effectData = evaluateEffect(unit, effect, targets[j], damages[j], side);
                  if(effectData != null) {
                     GameModule resultEffect = (GameModule)effectData[0];
                     String resultKind = getEffectKind(resultEffect);
                     if(!isFdanType(resultKind)) {
                        // The remaining MP is the current MP minus parma and parmp percent of
                        // mpuse. Example: mp 100, mpuse 40, parmp 50, parma 5 give 75.
                        if("hl".equals(resultKind)) {
                           int percentPart = skill.getIntValue("mpuse") * resultEffect.getIntValue("parmp") / 100;
                           int cost = resultEffect.getIntValue("parma") + percentPart;
                           int remainingMp = unit.getStat("mp") - cost;
                           mpResult = new String[]{"hl", remainingMp + ""};
                        } else {
                           mergeEffect(unit.getState().skillList, effectData);
                        }
                     }
                  }
               }
            }
         }
      }

      return mpResult;
   }

   /**
    * Normal hit damage is attack power reduced by the defense rate out of 10000, then spread
    * randomly, with a floor of 1. Example: attack 200 and defense 2500 give 150 before the spread.
    */
   private static int calcHitDamage(GameCharacter attacker, GameCharacter target) {
      int attack = calcAttackPower(attacker);
      int defense = calcDefenseRate(attacker, target);
      return (int)((10000 - defense) * attack / 10000 <= 0 ? 1L : attack * (10000 - defense) / 10000 * randomFactor() / 100);
   }

   /**
    * Drops skillList entries whose bout is 1 or less. Such entries last only for the action that
    * created them, and runBattleTurn lowers larger bouts.
    */
   private static void removeExpiredEffects(GameCharacter target) {
      PlayerData state = target.getState();
      Vector expired = new Vector();
      int count = state.skillList.size();

      for(int i = 0; i < count; ++i) {
         Object[] effectData = (Object[])state.skillList.elementAt(i);
         if(Byte.parseByte((String)effectData[2]) - 1 <= 0) {
            expired.addElement(effectData);
         }
      }

      for(int i = 0; i < expired.size(); ++i) {
         state.skillList.removeElement(expired.elementAt(i));
      }

   }

   /**
    * Heals living targets, or revives downed ones when the skill carries a "reliv" effect, and
    * writes a "skil" record. Heals are positive amounts capped at maxhp. Revives are reported
    * through the revive field.
    */
   private static void writeHealSkill(DataOutputStream out, GameCharacter user, GameItem skill, int teamIdx, int userIdx, int target, GameCharacter[] allTarget, int targetSide) {
      try {
         GameModule backup = new GameItem();
         backup.copyFrom(skill);
         String amt = skill.getStringField("amt");
         String type = skill.getStringField("type");
         String useob = skill.getStringField("useob");
         String bound = skill.getStringField("bound");
         int remainingMp = user.getStat("mp") - skill.getIntValue("mpuse");
         int[] slots;
         // A single-target heal aimed at enemies moves to a living enemy. Other bounds use the
         // area slots.
         if("monor".equals(bound) && useob.equals("enemy")) {
            slots = new int[]{findLivingTarget(allTarget, target)};
         } else {
            slots = BattleCanvas.getMultiChooseSlots(bound, target);
         }

         LinkedNodeList linkedList = skill.getEffects();
         Vector effectCopies = new Vector();
         Vector chosen = new Vector();
         ListNode node = linkedList.getHead();
         boolean revives = false;
         GameModule reviveEffect = null;

         while(node != null) {
            GameModule copy = new GameModule();
            copy.copyFrom((GameModule)node);
            effectCopies.addElement(copy);
            // the first revive effect of the skill is kept
            if("reliv".equals(copy.getStringField("attty"))) {
               revives = true;
               if(reviveEffect == null) {
                  reviveEffect = copy;
               }
            }

            node = node.getNext();
         }

         Object[] healBoost;
         // A revive skill picks only downed targets and ignores the "zl" heal boost.
         if(revives) {
            for(int i = 0; i < slots.length; ++i) {
               if(slots[i] >= 0 && allTarget[slots[i]] != null && allTarget[slots[i]].getStat("hp") <= 0) {
                  chosen.addElement(new Integer(slots[i]));
               }
            }

            healBoost = null;
         } else {
            healBoost = findEffectByType(user.getState().equipList, "zl");

            for(int i = 0; i < slots.length; ++i) {
               if(slots[i] >= 0 && allTarget[slots[i]] != null && allTarget[slots[i]].getStat("hp") > 0) {
                  chosen.addElement(new Integer(slots[i]));
               }
            }
         }

         int[] targetIdx = new int[chosen.size()];
         GameCharacter[] targets = new GameCharacter[chosen.size()];

         for(int i = 0; i < targetIdx.length; ++i) {
            targetIdx[i] = ((Integer)chosen.elementAt(i)).intValue();
            targets[i] = allTarget[targetIdx[i]];
         }

         addSelfEffects(user, effectCopies);
         Vector selfEffects = collectSelfEffects(user);
         applySkillEffects(user, skill, linkedList, effectCopies);
         int selfCount = selfEffects.size();
         int[] amounts = new int[targets.length];
         int[] blows = new int[targets.length];

         for(int i = 0; i < amounts.length; ++i) {
            if(revives) {
               // The revive entry is queued in the target's petList, and its hp is set further
               // down from the entry found there.
               Object[] reviveData = evaluateEffect(user, reviveEffect, targets[i], amounts[i], userIdx);
               amounts[i] = Integer.parseInt((String)reviveData[1]);
               targets[i].getState().petList.addElement(reviveData);
               blows[i] = 1;
            } else {
               int demg = skill.getIntValue("demg");
               int demgp = skill.getIntValue("demgp");
               int power = user.getStat("power");
               // The heal base is demg plus demgp percent of power plus 1.3 times power. Example:
               // demg 30, demgp 50, power 100 give 30 + 50 + 130 = 210 before the spread.
               int base = demg + demgp * power / 100 + power * 13 / 10;
               int heal = (int)(base <= 1 ? 1L : base * randomFactor() / 100);
               // An equipList "zl" entry adds, or with "sub" subtracts, parmp percent of the heal
               // plus parma.
               if(healBoost != null) {
                  GameModule boost = (GameModule)healBoost[0];
                  int bonus = boost.getIntValue("parmp") * heal / 100 + boost.getIntValue("parma");
                  heal = ("sub".equals(boost.getStringField("zjjc")) ? -bonus : bonus) + heal;
               }

               // Heals also pass through the damage and suffer modifiers and the critical, in the
               // same order as damage.
               Object[] damageBoost = findEffectByType(user.getState().equipList, "damag");
               Object[] sufferBoost = findEffectByType(targets[i].getState().equipList, "suffr");
               Object[] damageP2p = findP2pEffect(user.getState().getDisplayList(), "damag");
               Object[] sufferP2p = findP2pEffect(targets[i].getState().getDisplayList(), "suffr");
               int modified = applyAttackModifier(damageP2p, applyAttackModifier(damageBoost, heal));
               if(user.getStat("rblow") >= RandomUtil.nextIndex(10000)) {
                  modified = modified * 3 >> 1;
                  blows[i] = 2;
               } else {
                  blows[i] = 1;
               }

               amounts[i] = modified;
               amounts[i] = applyAttackModifier(sufferBoost, amounts[i]);
               amounts[i] = applyAttackModifier(sufferP2p, amounts[i]);
            }
         }

         Vector otherEffects = filterEffectsByAim(effectCopies, "other");
         if(otherEffects.size() > 0) {
            for(int i = 0; i < targets.length; ++i) {
               // Downed targets accept only "reliv" effects, and living targets accept every kind
               // except "cs".
               byte dead = (byte)(targets[i].getStat("hp") <= 0 ? 1 : 0);

               for(int j = 0; j < otherEffects.size(); ++j) {
                  GameModule effect = (GameModule)otherEffects.elementAt(j);
                  if(effect.getIntValue("rate") >= RandomUtil.nextIndex(100)) {
                     Object[] effectData;
                     if(dead == 1) {
                        if("reliv".equals(effect.getStringField("attty"))) {
                           effectData = evaluateEffect(user, effect, targets[i], amounts[i], userIdx);
                        } else {
                           effectData = null;
                        }
                     } else if(!"cs".equals(effect.getStringField("attty"))) {
                        effectData = evaluateEffect(user, effect, targets[i], amounts[i], userIdx);
                     } else {
                        effectData = null;
                     }

                     if(effectData != null) {
                        applyEffect(user, targets[i], effectData);
                     }
                  }
               }
            }
         }

         String[] refreshed;
         if(selfCount > 0) {
            String[] mpResult = filterEffectsToUser(selfEffects, user, targets, amounts, userIdx, skill);
            // An hl result from the self effects replaces the MP left after the plain mpuse
            // deduction.
            remainingMp = mpResult != null && "hl".equals(mpResult[0]) ? Integer.parseInt(mpResult[1]) : remainingMp;
            refreshed = flushEffects(user);
         } else {
            refreshed = null;
         }

         out.writeInt(teamIdx);
         out.writeByte((byte)userIdx);
         out.writeUTF("skil");
         out.writeUTF(skill.getStringField("name"));
         out.writeUTF(type);
         out.writeUTF(useob);
         out.writeUTF(amt);
         if(refreshed == null) {
            out.writeByte((byte)0);
         } else {
            out.writeByte((byte)(refreshed.length >> 1));

            for(int i = 0; i < refreshed.length >> 1; ++i) {
               out.writeUTF(refreshed[i << 1]);
               out.writeInt(Integer.parseInt(refreshed[(i << 1) + 1]));
            }
         }

         user.getState().setIntValue("mp", remainingMp);
         out.writeInt(user.getStat("hp"));
         out.writeInt(remainingMp);
         out.writeByte((byte)targets.length);

         for(int i = 0; i < targets.length; ++i) {
            out.writeInt(targetSide);
            out.writeByte((byte)targetIdx[i]);
            out.writeByte((byte)blows[i]);
            out.writeInt(-1);
            int revivedHp = 0;
            int hp;
            // Whether the skill heals or revives is decided once for the skill, not for each
            // target.
            if(reviveEffect == null) {
               out.writeInt(amounts[i]);
               if(targets[i].getStat("hp") + amounts[i] >= targets[i].getStat("maxhp")) {
                  hp = targets[i].getStat("maxhp");
               } else {
                  hp = targets[i].getStat("hp") + amounts[i];
               }

               targets[i].getState().setIntValue("hp", hp);
            } else {
               // The revive hp comes from the first "reliv" entry in the target's petList and is
               // written in the revive field.
               if(targets[i].getStat("hp") <= 0) {
                  Object[] reliveData = findEffectByType(targets[i].getState().petList, "reliv");
                  if(reliveData != null) {
                     targets[i].reviveFlag = 1;
                     revivedHp = Integer.parseInt(reliveData[1].toString());
                     targets[i].getState().setIntValue("hp", revivedHp);
                  }
               }

               // For revives the written hp is 0, so the dead byte below is 1 and the new hp
               // appears only in the revive field.
               hp = 0;
               out.writeInt(0);
            }

            out.writeByte((byte)(hp <= 0?1:0));
            out.writeInt(revivedHp);
            out.writeInt(-1);
            out.writeInt(0);
            out.writeInt(-1);
            out.writeInt(0);
            // This applies the queued entries. A "reliv" entry changes no stat there.
            writeEffects(out, targets[i]);
            out.writeInt(hp);
            out.writeInt(targets[i].getStat("mp"));
            removeExpiredEffects(targets[i]);
         }

         removeExpiredEffects(user);
         skill.copyFrom(backup);
      } catch (Exception e) {
         Console.logError("使用技能治疗战斗出错:", e);
      }

   }

   /**
    * Returns the first stored entry whose kind (reatt, else attty) matches, or null. The stored
    * array itself is returned, so a caller that changes index 2 changes the entry in place.
    */
   private static Object[] findEffectByType(Vector pool, String att) {
      for(int i = 0; i < pool.size(); ++i) {
         Object[] object = (Object[])pool.elementAt(i);
         if(att.equals(getEffectKind((GameModule)object[0]))) {
            return object;
         }
      }

      return null;
   }

   /**
    * Defense is (def + 2 * strth) * 35 / (grade + 9), with the grade taken from the attacker,
    * capped at 4000 out of 10000. Example: def 300, strth 100 against grade 11 give 17500 / 20 =
    * 875.
    */
   private static int calcDefenseRate(GameCharacter attacker, GameCharacter target) {
      long armor = (target.getStat("def") + (target.getStat("strth") << 1)) * 35;
      long scale = (attacker.getStat("grade") + 9) * 10000;
      return (int)(armor * 10000L / scale) > 4000?4000:(int)(armor * 10000L / scale);
   }

   /**
    * Collects the unit's self effects from its display list: entries with an aim, no jclx and no
    * p2p reatt. A later entry of the same name replaces an earlier one.
    */
   private static Vector collectSelfEffects(GameCharacter unit) {
      int count = unit.getState().getDisplayList().size();
      Vector result = new Vector();

      for(int i = 0; i < count; ++i) {
         GameModule effect = (GameModule)unit.getState().getDisplayList().elementAt(i);
         String name = effect.getStringField("name");
         if("".equals(effect.getStringField("jclx")) && !"".equals(effect.getStringField("aim")) && !"p2p".equals(effect.getStringField("reatt"))) {
            for(int j = 0; j < result.size(); ++j) {
               if(((GameModule)result.elementAt(j)).getStringField("name").equals(name)) {
                  result.removeElementAt(j);
                  break;
               }
            }

            result.addElement(effect);
         }
      }

      // Removing tempEffects after the scan means the self effects added by addSelfEffects count
      // in this call and are gone from the list afterwards.
      for(int i = 0; i < tempEffects.size(); ++i) {
         GameModule temp = (GameModule)tempEffects.elementAt(i);
         unit.getState().getDisplayList().removeElement(temp);
      }

      return result;
   }

   /**
    * Returns the effects whose aim is exactly the given value, leaving out dqch, yych and qh.
    */
   private static Vector filterEffectsByAim(Vector effects, String aim) {
      Vector result = new Vector();

      for(int i = 0; i < effects.size(); ++i) {
         GameModule now = (GameModule)effects.elementAt(i);
         String att = now.getStringField("attty");
         String targ = now.getStringField("aim");
         if(!"dqch".equals(att) && !"yych".equals(att) && !"qh".equals(att) && aim.equals(targ)) {
            result.addElement(now);
         }
      }

      return result;
   }

   /**
    * Picks miatt plus nextIndex(maatt - miatt). Example: a range of 80 to 120 gives 80 +
    * nextIndex(40). When miatt is not below maatt, maatt is returned.
    */
   private static int calcAttackPower(GameCharacter attacker) {
      int miatt = attacker.getStat("miatt");
      int maatt = attacker.getStat("maatt");
      return miatt >= maatt?maatt:miatt + RandomUtil.nextIndex(maatt - miatt);
   }
}
