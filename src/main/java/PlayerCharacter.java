/*
 * Models a player-controlled fighter. It loads class data and saved progress from data streams,
 * grows base stats per level, and layers permanent bonuses, equipped items and passive skills onto
 * the stats the superclass resets. It answers battle prompts for actions, skills and items, either
 * at random or through menus. equippedSkills holds equipment ids by slot, with -1 meaning empty
 * and its last two entries reserved for set bonus items, while perks holds learned skill ids.
 * levelUp and equip snapshot getStats before and after a change and report the difference, and
 * canUseSkill wraps canUseItem with a paid bypass for level requirements.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerCharacter extends Fighter
{

    /**
     * Saved by writeState and restored by readCompactState; nothing else here reads it.
     */
    boolean isActive;
    /**
     * Equipment slot class taken from the class data and compared with item.slot - 1 in
     * canUseItem.
     */
    private short equipSlot;
    public int bonusPoints;
    /**
     * Per-level growth amounts read from class data; applyGrowth adds each one once per level
     * gained.
     */
    private short growthMaxHp;
    private short growthMaxMp;
    private short growthEnergy;
    private short growthMinAttack;
    private short growthMaxAttack;
    private short growthDefense;
    private short growthCritRate;
    private short growthDodgeRate;
    /**
     * Flat permanent additions that resetToBase applies on every rebuild and writeState saves.
     */
    public short bonusHp;
    public short bonusMp;
    public short bonusEnergy;
    public short bonusMinAttack;
    public short bonusMaxAttack;
    public short bonusDefense;
    public short bonusCritRate;
    public short bonusDodgeRate;
    public short bonusSpeed;
    /**
     * Cleared by restore.
     */
    public int battleExp;
    /**
     * Number of extra growth steps, replayed by readCompactState through applyGrowth.
     */
    public int growthBonus;
    public int rank;
    /**
     * Equipment item ids per slot, -1 for empty; readFrom creates eight slots, and the last two
     * are filled only by updateSetBonus.
     */
    private short equippedSkills[];
    /**
     * Last chosen battle action; it starts at 1 and becomes the initial selection of the next
     * manual prompt.
     */
    int choice;

    public PlayerCharacter()
    {
        bonusHp = 0;
        bonusMp = 0;
        bonusEnergy = 0;
        bonusMinAttack = 0;
        bonusMaxAttack = 0;
        bonusDefense = 0;
        bonusCritRate = 0;
        bonusDodgeRate = 0;
        bonusSpeed = 0;
        battleExp = 0;
        choice = 1;
    }

    /**
     * The killer argument is not used; only hp decides, and a fighter at or below zero plays
     * animation 6.
     */
    public boolean checkDeath(Fighter killer)
    {
        if(hp > 0){
            return false;
        }else
        { 
        	setAnimation(6);
        	return true;
        }
    }

    /**
     * skill acts as the level and power as the accumulated experience. With thresholds of 100 at
     * level 5 and 120 at level 6, a power of 250 yields two levels and leaves 30.
     */
    public void levelUp(int powerBonus, boolean refreshScreen)
    {
        // The loop indexes expTable[skill], so a dead character or one already at the final table
        // index gains nothing.
        if(!alive || skill >= Game.expTable.length - 1)
        {
            return;
        }
        refreshStats();
        power += powerBonus;
        StringBuffer addSkills = new StringBuffer();
        int oldStats[] = getStats();
        short oldSkill = skill;
        while(power >= Game.expTable[skill]) 
            if(skill >= Game.maxLevel)
            {
                // At the level cap, buyService(4) gets a chance to raise Game.maxLevel; if the cap
                // moved, the loop retries, otherwise a message is shown and levelling stops with
                // the leftover power kept.
                Game.buyService(4);
                if(skill < Game.maxLevel)
                {
                    continue;
                }
                GameMenu.showMessageTimed("C\u1EA5p h\u1EA1n ch\u1EBF kh\u00F4ng th\u1EC3 n\u00E2ng c\u1EA5p", 0);
                break;
            } else
            {
                power -= Game.expTable[skill];
                skill++;
                if(tier == 0)
                {
                    Stage.triggerByLevel(skill);
                }
                // Reaching the last table index pins power to the final entry and stops before
                // that level's growth is applied.
                if(skill >= Game.expTable.length - 1)
                {
                    power = Game.expTable[Game.expTable.length - 1];
                    break;
                }
                // Each level adds one growth step, rebuilds the stats and refills the character
                // through restore.
                applyGrowth(1);
                refreshStats();
                restore();
                // tierSkills gives, per class tier and level, the skill granted on reaching that
                // level, or -1 for none.
                short skillId = Game.tierSkills[tier][skill];
                if(skillId != -1)
                {
                    learnSkill(skillId);
                    // learnSkill leaves its result message in failReason, and '|' separates the
                    // lines of the level-up dialog.
                    addSkills.append(failReason);
                    addSkills.append('|');
                }
            }
        // The dialog and stat-change display appear only when at least one level was gained.
        if(skill > oldSkill)
        {
            GameMenu.showListDialog(name + "N\u00E2ng c\u1EA5p", oldSkill + "Class ->" + skill + "C\u1EA5p|" + addSkills.toString(), true);
        
        	if(refreshScreen)
                GameMenu.drawFrames(1);
            // The per-stat gain is the new getStats snapshot minus the one taken before levelling,
            // in the same index order.
            int diffStats[] = getStats();
            for(int i = 0; i < diffStats.length; i++)
                diffStats[i] -= oldStats[i];

            GameMenu.showStatChange(this, diffStats, true, false);
        }
        if(refreshScreen)
        {
            GameMenu.drawFrames(1);
        }
    }

    /**
     * Adds count growth steps to every base stat; for example, count 3 with growthMaxHp 12 adds 36
     * to baseHp.
     */
    public void applyGrowth(int count)
    {
        super.baseHp += count * growthMaxHp;
        super.baseMp += count * growthMaxMp;
        baseEnergy += count * growthEnergy;
        baseMinAttack += count * growthMinAttack;
        baseMaxAttack += count * growthMaxAttack;
        baseDefense += count * growthDefense;
        baseCritRate += count * growthCritRate;
        baseDodgeRate += count * growthDodgeRate;
    }

    /**
     * Each stat gets the item's flat value plus, where a rate exists, that percentage of the
     * matching base stat with integer division. For example, hpRate 10 on baseHp 500 adds 50.
     */
    private void applyItemStats(Item equippedObject)
    {
        super.maxHp += equippedObject.maxHp + (equippedObject.hpRate * super.baseHp) / 100;
        maxMp += equippedObject.maxMp + (equippedObject.mpRate * super.baseMp) / 100;
        maxEnergy += equippedObject.addEnergy;
        minAttack += equippedObject.minAttack + (equippedObject.attackRate * baseMinAttack) / 100;
        maxAttack += equippedObject.maxAttack + (equippedObject.attackRate * baseMinAttack) / 100;
        defense += equippedObject.defense + (equippedObject.speedRate * baseDefense) / 100;
        critRate += equippedObject.critRate;
        speed += equippedObject.speed;
        dodgeRate += equippedObject.dodgeRate;
    }

    public void resetToBase()
    {
        // The superclass reset comes first, and everything below is added on top of the values it
        // leaves.
        super.resetToBase();
        int oldMaxHp = super.maxHp;
        int oldHp = super.hp;
        super.maxHp += bonusHp;
        // hp rises together with maxHp, so the bonus does not show as missing health.
        super.hp += bonusHp;
        maxMp += bonusMp;
        maxEnergy += bonusEnergy;
        minAttack += bonusMinAttack;
        maxAttack += bonusMaxAttack;
        defense += bonusDefense;
        critRate += bonusCritRate;
        dodgeRate += bonusDodgeRate;
        speed += bonusSpeed;
        // Every non-negative slot is applied, including the two set bonus slots that
        // updateSetBonus fills.
        for(int i = 0; i < equippedSkills.length; i++)
            if(equippedSkills[i] > -1)
            {
                applyItemStats(ItemDataLoader.getItem(ItemDataLoader.equipmentTable, equippedSkills[i]));
            }

        // Only learned skills whose skill-table type byte is 2 add stats; the other skills are
        // left to battle use.
        for(int i = 0; i < perks.length; i++)
            if(perks[i] > -1 && ItemDataLoader.getTypeByte(ItemDataLoader.skillTable, perks[i]) == 2)
            {
                applyItemStats(ItemDataLoader.getItem(ItemDataLoader.skillTable, perks[i]));
            }

    }

    public void restore()
    {
        super.restore();
        // battleExp is cleared along with whatever the superclass restore refreshes.
        battleExp = 0;
    }

    /**
     * Reads the class template after the superclass fields. Several values are read and discarded
     * so the stream stays aligned, and a read failure is caught with the fields read so far kept.
     */
    public void readFrom(DataInputStream d)
    {
        super.readFrom(d);
        try
        {
            super.baseMp = d.readShort();
            baseEnergy = d.readShort();
            // The byte cast keeps only the low eight bits, sign-extended, so 0x01FF becomes -1.
            equipSlot = (short)(byte)d.readShort();
            d.readShort();
            // Speed comes from the tier table, not from the stream.
            baseSpeed = Game.tierSpeed[tier];
            growthMaxMp = d.readShort();
            d.readShort();
            growthMinAttack = d.readShort();
            growthMaxAttack = d.readShort();
            growthDefense = d.readShort();
            growthCritRate = d.readShort();
            growthDodgeRate = d.readShort();
            growthMaxHp = d.readShort();
            // The template's perk list is consumed but not kept.
            short equippedPerkCount = d.readShort();
            for(int i = 0; i < equippedPerkCount; i++)
                d.readShort();

            // A fresh character starts with eight empty equipment slots.
            equippedSkills = new short[8];
            for(int i = 0; i < equippedSkills.length; i++)
                equippedSkills[i] = -1;

            short info1[] = new short[equippedSkills.length];
            for(int i = 0; i < info1.length; i++)
                info1[i] = 0;

            // A count-prefixed list of shorts is read only to advance the stream.
            int info2[] = new int[d.readShort()];
            for(int i = 0; i < info2.length; i++)
                info2[i] = d.readShort();

            d.readUTF();
        }
        catch(IOException ex) { }
    }

    /**
     * The write order must match readCompactState field for field. Array lengths and the level are
     * written as single bytes and read back with readByte, so values up to 127 round-trip.
     */
    public void writeState(DataOutputStream d)
    {
        try
        {
            d.writeByte(equippedSkills.length);
            for(int i = 0; i < equippedSkills.length; i++)
                d.writeShort(equippedSkills[i]);

            d.writeByte(perks.length);
            for(int i = 0; i < perks.length; i++)
                d.writeShort(perks[i]);

            d.writeByte(skill);
            d.writeInt(power);
            d.writeShort(bonusMinAttack);
            d.writeShort(bonusMaxAttack);
            d.writeShort(bonusDefense);
            d.writeShort(bonusDodgeRate);
            d.writeShort(bonusCritRate);
            d.writeShort(bonusHp);
            d.writeShort(bonusMp);
            d.writeShort(bonusEnergy);
            d.writeShort(bonusSpeed);
            d.writeShort(growthBonus);
            d.writeByte(rank);
            d.writeShort(super.baseHp);
            d.writeShort(super.hp);
            d.writeShort(super.mp);
            d.writeShort(energy);
            d.writeBoolean(isActive);
        }
        catch(IOException ex) { }
    }

    /**
     * Expects readFrom to have loaded the class template first, because the growth replay starts
     * from baseSkill and from the base stats it set.
     */
    public void readCompactState(DataInputStream d)
    {
        try
        {
            equippedSkills = new short[d.readByte()];
            for(int i = 0; i < equippedSkills.length; i++)
                equippedSkills[i] = d.readShort();

            perks = new short[d.readByte()];
            for(int i = 0; i < perks.length; i++)
                perks[i] = d.readShort();

            skill = (short)d.readByte();
            // Replays one growth step per level gained since the template's starting level.
            applyGrowth(skill - baseSkill);
            power = d.readInt();
            bonusMinAttack = d.readShort();
            bonusMaxAttack = d.readShort();
            bonusDefense = d.readShort();
            bonusDodgeRate = d.readShort();
            bonusCritRate = d.readShort();
            bonusHp = d.readShort();
            bonusMp = d.readShort();
            bonusEnergy = d.readShort();
            bonusSpeed = d.readShort();
            growthBonus = d.readShort();
            // The extra growth steps are replayed after the per-level ones, adding to the same
            // base stats.
            applyGrowth(growthBonus);
            rank = d.readByte();
            super.baseHp = d.readShort();
            refreshStats();
            // restore refills the character, then the saved hp, mp and energy overwrite those
            // refilled values.
            restore();
            super.hp = d.readShort();
            super.mp = d.readShort();
            energy = d.readShort();
            // A saved hp of zero or less is clamped to 0 and marks the character as dead.
            if(super.hp <= 0)
            {
                super.hp = 0;
                alive = false;
            }
            isActive = d.readBoolean();
        }
        catch(IOException ex) { }
    }

    /**
     * In auto mode the choice is 3 when randomUpTo(99) returns below 50, otherwise 1. In manual
     * mode the menu starts from the previous choice.
     */
    public int chooseAction(boolean autoControl)
    {
        BattleScreen.setTip(name);
        if(autoControl)
        {
            if(GameUtils.randomUpTo(99) < 50)
            {
                choice = 3;
            } else
            {
                choice = 1;
            }
        } else
        {
            choice = GameMenu.selectDirection(this, choice);
        }
        return choice;
    }

    /**
     * Negative types are ignored, and a dead character always plays type 6. Types 0 and 1 switch
     * to animation 5 when hp is below a third of maxHp; with maxHp 300, that means hp under 100.
     */
    public void setAnimation(int animationType)
    {
        if(animationType < 0)
        {
            return;
        }
        if(!alive)
        {
            animationType = 6;
        }
        switch(animationType)
        {
        case 0:
            if(hp < super.maxHp / 3)
            {
                sprite.setAction(5, true, false, true, false, sprite.x, sprite.y);
            } else
            {
                sprite.setAction(animationType, true, false, true, false, sprite.x, sprite.y);
            }
            break;

        case 1:
            if(hp < super.maxHp / 3)
            {
                // Unlike the other cases, type 1 positions the sprite at posX/posY rather than its
                // current coordinates.
                sprite.setAction(5, false, false, true, false, posX, posY);
            } else
            {
                sprite.setAction(animationType, false, false, true, false, posX, posY);
            }
            break;

        case 14:
            sprite.setAction(2, true, false, false, false, sprite.x, sprite.y);
            break;

        default:
            sprite.setAction(animationType, true, false, false, false, sprite.x, sprite.y);
            break;
        }
        // actionState mirrors the animation the sprite actually took.
        actionState = sprite.animation;
    }

    /**
     * There are three outcomes, each leaving a message in failReason. An already-known id returns
     * false; a perk equal to the skill's groupId is replaced in place as an upgrade; otherwise
     * perks grows by one with the id at the end.
     */
    public boolean learnSkill(int skillId)
    {
        Item actionData = ItemDataLoader.getItem(ItemDataLoader.skillTable, skillId);
        if(GameUtils.containsShort((short)skillId, perks))
        {
            failReason = "C\u00F3 hi\u1EC3u" + actionData.name;
            return false;
        }
        for(int i = 0; i < perks.length; i++)
            if(perks[i] == actionData.groupId)
            {
                failReason = actionData.name + "\u0110\u00E1nh gi\u00E1 n\u00E2ng c\u1EA5p";
                perks[i] = (short)skillId;
                return true;
            }

        failReason = "Mua l\u1EA1i" + actionData.name;
        short newPerks[] = new short[perks.length + 1];
        GameUtils.copyArray(perks, 0, newPerks, 0, perks.length);
        newPerks[perks.length] = (short)skillId;
        perks = newPerks;
        return true;
    }

    /**
     * Builds an array one entry shorter and shifts the entries after the removed id down by one.
     * For example, removing 7 from {3, 7, 9} gives {3, 9}.
     */
    public boolean forgetSkill(int actionId)
    {
        if(!GameUtils.containsShort(actionId, perks))
        {
            return false;
        }
        short newSkillList[] = new short[perks.length - 1];
        boolean skip = false;
        for(int i = 0; i < perks.length; i++)
            if(perks[i] == actionId)
            {
                skip = true;
            } else
            if(skip)
            {
                newSkillList[i - 1] = perks[i];
            } else
            {
                newSkillList[i] = perks[i];
            }

        perks = newSkillList;
        return true;
    }

    public Item chooseSkill(boolean autoControl)
    {
        // Learned skills are filtered from the skill table with the mask 6291456. Auto mode picks
        // one at random or returns null when none qualify, and manual mode leaves the choice to
        // the battle menu.
        Item skills[] = ItemDataLoader.getFilteredItems(ItemDataLoader.skillTable, perks, 6291456);
        if(autoControl)
        {
            if(skills != null && skills.length > 0)
            {
                return skills[GameUtils.randomUpTo(skills.length - 1)];
            } else
            {
                return null;
            }
        } else
        {
            return GameMenu.selectBattleItem(skills, this);
        }
    }

    /**
     * Empty (-1) perk entries are skipped, so the result can be shorter than perks.
     */
    public Item[] getSkills()
    {
        Vector learnedActions = new Vector();
        for(int i = 0; i < perks.length; i++)
            if(perks[i] != -1)
            {
                learnedActions.addElement(ItemDataLoader.getItem(ItemDataLoader.skillTable, perks[i]));
            }

        return ItemDataLoader.toItemArray(learnedActions);
    }

    public Item chooseItem(boolean autoControl)
    {
        // Offers squad items of kinds 0 and 2; auto mode picks a random index from 0 to length - 1
        // and returns null when the list is empty.
        Item items[] = Game.squad.getShopItemsByKind(new int[] {
            0, 2
        }, true);
        if(autoControl)
        {
            if(items.length > 0)
            {
                return items[GameUtils.randomBetween(0, items.length - 1)];
            } else
            {
                return null;
            }
        } else
        {
            return GameMenu.pickBattleItem(items, this);
        }
    }

    /**
     * A type 1 item teaches the skill whose id is its materialValue, after the canUseSkill checks,
     * and then rebuilds the stats. A type 0 item is checked with canUseItem ignoring the level
     * requirement. Everything that passes is then handled by the superclass.
     */
    public boolean applyItemEffect(Item item)
    {
        int defaultTargetIndex = 0;
        if(item.type == 1)
        {
            if(!canUseSkill(item))
            {
                GameMenu.showMessage(failReason);
                return false;
            }
            boolean result = learnSkill(item.materialValue);
            refreshStats();
            return result;
        }
        if(item.type == 0)
        {
            if(!canUseItem(item, true))
            {
                return false;
            }

        }
        return super.applyItemEffect(item);
    }

    /**
     * The index order is minAttack, maxAttack, maxHp, maxMp, defense, dodgeRate, critRate, and
     * levelUp, equip and getStatDiff rely on it.
     */
    public int[] getStats()
    {
        return (new int[] {
            minAttack, maxAttack, super.maxHp, maxMp, defense, dodgeRate, critRate
        });
    }

    public Item[] getEquipped()
    {
        Item items[] = new Item[equippedSkills.length];
        for(int i = 0; i < equippedSkills.length; i++)
            items[i] = getEquippedAt(i);

        return items;
    }

    /**
     * slot must be a valid index into equippedSkills; a negative id there means the slot is empty.
     */
    public Item getEquippedAt(int slot)
    {
        if(equippedSkills[slot] < 0)
        {
            return null;
        } else
        {
            return ItemDataLoader.getItem(ItemDataLoader.equipmentTable, equippedSkills[slot]);
        }
    }

    /**
     * Returns null when canUseSkill refuses the item. Otherwise the item's type names the slot to
     * compare against.
     */
    public int[] getStatDiff(Item item)
    {
        if(!canUseSkill(item))
        {
            return null;
        } else
        {
            // All seven entries are overwritten below, so the snapshot only provides an array of
            // the right size and order.
            int stats[] = getStats();
            Item equippedItem = getEquippedAt(item.type);
            if(equippedItem == null)
            {
                // An empty slot is compared against a newly constructed Item.
                equippedItem = new Item();
            }
            stats[0] = item.minAttack - equippedItem.minAttack;
            stats[1] = item.maxAttack - equippedItem.maxAttack;
            stats[2] = item.maxHp - equippedItem.maxHp;
            stats[3] = item.maxMp - equippedItem.maxMp;
            stats[4] = item.defense - equippedItem.defense;
            // Dodge and crit differences are divided by 100 with truncation, so a difference of
            // 250 shows as 2.
            stats[5] = (item.dodgeRate - equippedItem.dodgeRate) / 100;
            stats[6] = (item.critRate - equippedItem.critRate) / 100;
            return stats;
        }
    }

    /**
     * Lists bag items of the given kind, leaving out the one with the same id as the equipped item
     * and any that canUseItem rejects while ignoring level.
     */
    public Item[] getCandidates(int kind)
    {
        Item items[] = Game.squad.getBagItemsByKind(new int[] {
            kind
        });
        Vector candidateItems = new Vector();
        Item equippedItem = getEquippedAt(kind);
        for(int i = 0; i < items.length; i++)
            if((equippedItem == null || equippedItem.id != items[i].id) && canUseItem(items[i], true))
            {
                candidateItems.addElement(items[i]);
            }

        return ItemDataLoader.toItemArray(candidateItems);
    }

    public int[] equipById(int slot, int itemId)
    {
        return equip(slot, ItemDataLoader.getItem(ItemDataLoader.equipmentTable, itemId));
    }

    public int[] equipItem(Item item)
    {
        return equip(item.type, item);
    }

    /**
     * A null item empties the slot; a blocked item returns null. The previous item goes back to
     * the squad, the new one is removed from it, and set bonuses and stats are rebuilt before the
     * stat differences are returned.
     */
    public int[] equip(int slot, Item item)
    {
        if(item != null && !canUseSkill(item))
        {
            return null;
        } else
        {
            int oldStats[] = getStats();
            short oldItemId = equippedSkills[slot];
            if(oldItemId > -1)
            {
                Game.squad.addCard(oldItemId, 1);
            }
            if(item == null)
            {
                equippedSkills[slot] = -1;
            } else
            {
                equippedSkills[slot] = item.id;
                Game.squad.removeCard(item.id, 1);
            }
            // Set bonuses are recomputed after every change because they depend on the whole set
            // of equipped ids.
            updateSetBonus(equippedSkills[slot]);
            refreshStats();
            int newStats[] = getStats();
            for(int i = 0; i < oldStats.length; i++)
                newStats[i] -= oldStats[i];

            return newStats;
        }
    }

    // The last two equipment slots hold the bonus items granted by up to two matching sets.
    private void updateSetBonus(int addedItemId)
    {
        // Each setBonusTable row holds member ids in [0], piece counts in [1] and bonus item ids
        // in [2] at matching positions.
        int firstBonusSet = 0;
        // Both bonus slots are cleared first, so a set that is no longer complete loses its bonus.
        equippedSkills[equippedSkills.length - 2] = -1;
        equippedSkills[equippedSkills.length - 1] = -1;
        int i = 0;
        do
        {
            if(i >= Game.setBonusTable.length)
            {
                break;
            }
            // Counts how many of this row's member ids appear anywhere in equippedSkills.
            int equippedSetCount = 0;
            for(int j = 0; j < Game.setBonusTable[i][0].length; j++)
                if(GameUtils.containsShort((short)Game.setBonusTable[i][0][j], equippedSkills))
                {
                    equippedSetCount++;
                }

            // Rows with fewer than two equipped pieces are skipped.
            if(equippedSetCount < 2)
            {
                if(i == Game.setBonusTable.length)
                {
                    return;
                }
                i++;
                continue;
            }
            int k = 0;
            do
            {
                if(k >= Game.setBonusTable[i][1].length)
                {
                    break;
                }
                // A bonus applies only when the count exactly equals a listed piece count. With
                // members {10, 11, 12}, counts {2, 3} and bonuses {50, 51}, having 10 and 12
                // equipped puts 50 in the second-to-last slot.
                if(equippedSetCount == Game.setBonusTable[i][1][k])
                {
                    short newBonusId = (short)Game.setBonusTable[i][2][k];
                    equippedSkills[equippedSkills.length - 2] = newBonusId;
                    firstBonusSet = i;
                    // The notification panel is drawn only when the newly equipped item belongs to
                    // this set.
                    if(addedItemId >= 0 && GameUtils.containsInt(addedItemId, Game.setBonusTable[i][0]))
                    {
                        Item newBonusItem = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, newBonusId);
                        GameMenu.drawPanelText(GameMenu.graphics, ItemDataLoader.getItem(ItemDataLoader.equipmentTable, addedItemId).name, newBonusItem, equippedSetCount, Game.setBonusTable[i][0].length);
                    }
                }
                k++;
            } while(true);
            // The scan resumes at the same row and skips the set already granted, looking for a
            // second qualifying set.
            do
            {
                if(i >= Game.setBonusTable.length)
                {
                    return;
                }
                if(firstBonusSet != i)
                {
                    equippedSetCount = 0;
                    for(int j = 0; j < Game.setBonusTable[i][0].length; j++)
                        if(GameUtils.containsShort((short)Game.setBonusTable[i][0][j], equippedSkills))
                        {
                            equippedSetCount++;
                        }

                    if(equippedSetCount >= 2)
                    {
                        for(int m = 0; m < Game.setBonusTable[i][1].length; m++)
                        {
                            if(equippedSetCount != Game.setBonusTable[i][1][m])
                            {
                                continue;
                            }
                            short newBonusId = (short)Game.setBonusTable[i][2][m];
                            // The second set's bonus goes into the last slot, and the method
                            // returns after the first such row.
                            equippedSkills[equippedSkills.length - 1] = newBonusId;
                            if(addedItemId >= 0 && GameUtils.containsInt(addedItemId, Game.setBonusTable[i][0]))
                            {
                                Item newBonusItem = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, newBonusId);
                                GameMenu.drawPanelText(GameMenu.graphics, ItemDataLoader.getItem(ItemDataLoader.equipmentTable, addedItemId).name, newBonusItem, equippedSetCount, Game.setBonusTable[i][0].length);
                            }
                        }

                        return;
                    }
                }
                i++;
            } while(true);
        } while(true);
    }

    /**
     * Only failed equipment checks (table 0) get extra handling; other tables return canUseItem's
     * result unchanged.
     */
    public boolean canUseSkill(Item actionData)
    {
        boolean pass = canUseItem(actionData, false);
        if(actionData.table == 0 && !pass)
        {
            // While Game.counters[0] is below 42, the reason is shown and the item is refused.
            if(Game.counters[0] < 42)
            {
                GameMenu.showMessageTimed(failReason, -1);
                return false;
            }
            // This prefix must match the level message set in canUseItem exactly; only that
            // failure can be bypassed.
            if(failReason.startsWith("M\u1EE9c s\u1EED d\u1EE5ng l\u00E0 kh\u00F4ng \u0111\u1EE7"))
            {
                // Items already marked in Game.evaluated pass without another prompt.
                if(Game.evaluated[actionData.id])
                {
                    return true;
                }
                GameMenu.showMessageTimed(failReason, -1);
                int answer = GameMenu.choose(null, "B\u1ECF qua \u0111\u00E1nh gi\u00E1|Hu\u1EF7");
                if(answer == 0)
                {
                    // Choosing the first option and a successful buyService(15) marks the item
                    // permanently in Game.evaluated and bumps counter 2.
                    if(Game.buyService(15))
                    {
                        Game.evaluated[actionData.id] = true;
                        Game.addCounter(2);
                        return true;
                    } else
                    {
                        return false;
                    }
                } else
                {
                    return false;
                }
            } else
            {
                return false;
            }
        } else
        {
            return pass;
        }
    }

    /**
     * When pass is true the final level check is skipped; each refusal leaves its message in
     * failReason.
     */
    public boolean canUseItem(Item actionData, boolean pass)
    {
        if(!super.canUseSkill(actionData))
        {
            return false;
        }
        if(actionData.table == 0)
        {
            // A classRestriction of 0 allows any class; otherwise classRestriction - 1 must equal
            // tier.
            if(actionData.classRestriction != 0 && actionData.classRestriction - 1 != tier)
            {
                failReason = "thi\u1EBFt b\u1ECB n\u00E0y l\u00E0" + Game.heroes[actionData.classRestriction - 1].name + "Chuy\u00EAn d\u1EE5ng";
                return false;
            }
            if(actionData.slot != 0 && equipSlot != actionData.slot - 1)
            {
                failReason = "Kh\u00F4ng th\u1EC3 s\u1EED d\u1EE5ng";
                return false;
            }
        } else
        if((actionData.table == 1) && (actionData.type == 1)) {
            if(actionData.classRestriction != 0 && actionData.classRestriction - 1 != tier)
            {
                failReason = "Kh\u1EA3 n\u0103ng" + Game.heroes[actionData.classRestriction - 1].name + "\u0110\u1ED9c quy\u1EC1n";
                return false;
            }
            // For skill books, the required level comes from the taught skill's entry in table 2.
            Item withSkill = ItemDataLoader.getItem(2, actionData.materialValue);
            if(withSkill.requiredLevel > skill)
            {
                failReason = "M\u1EE9c s\u1EED d\u1EE5ng l\u00E0 kh\u00F4ng \u0111\u1EE7";
                return false;
            }
            if(GameUtils.containsShort(actionData.materialValue, perks))
            {
                failReason = "Kh\u1EA3 n\u0103ng n\u00E0y \u0111\u00E3 \u0111\u01B0\u1EE3c hi\u1EC3u";
                return false;
            }
            // Skill ids come in blocks of five. For materialValue 13 the block starts at 10 with
            // offset 3, so knowing 14 blocks it.
            int skill_lineup = (actionData.materialValue / 5) * 5;
            int skill_offset = actionData.materialValue - skill_lineup;
            for(int i = skill_offset + 1; i < 5; i++)
                if(GameUtils.containsShort((short)(skill_lineup + i), perks))
                {
                    failReason = "H\u1ECDc c\u00F3 th\u1EC3 kh\u00F4ng h\u1EA1 xu\u1ED1ng";
                    return false;
                }

            // Any skill past the first in its block also requires the taught skill's groupId to be
            // known.
            if(skill_offset > 0 && !GameUtils.containsShort(withSkill.groupId, perks))
            {
                failReason = "Xin vui l\u00F2ng h\u1ECDc h\u1ECFi k\u1EF9 n\u0103ng cao c\u1EA5p";
                return false;
            }
        }
        // Dead characters can use only items flagged usableDead.
        if(!alive && !actionData.usableDead)
        {
            failReason = "Vai tr\u00F2 c\u1EE7a ng\u01B0\u1EDDi ch\u1EBFt";
            return false;
        }
        if(!pass && skill < actionData.requiredLevel)
        {
            failReason = "M\u1EE9c s\u1EED d\u1EE5ng l\u00E0 kh\u00F4ng \u0111\u1EE7";
            return false;
        } else
        {
            return true;
        }
    }



}
