import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One combatant: a hero (PlayerCharacter) or a monster (Monster). Crit and dodge rates are x100.
 */
public class Fighter
{
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int energy;
    public int maxEnergy;
    public int minAttack;
    public int maxAttack;
    public int defense;
    public int critRate;
    public int dodgeRate;
    public int speed;
    public int baseHp;
    public int baseMp;
    public int baseEnergy;
    public int baseMinAttack;
    public int baseMaxAttack;
    public int baseDefense;
    public int baseCritRate;
    public int baseDodgeRate;
    public int baseSpeed;
    public short skill;
    public int baseSkill;
    public int power;
    public int tier;
    public short perks[];
    public String failReason;
    public boolean alive;
    public String name;
    public int posX;
    public int posY;
    public int actionState;
    public Panel sprite;
    public Panel effectSprite;
    public Panel hitSprite;
    public Panel statusSprite;
    public String spriteName;
    public int spriteGroup;
    public boolean flipped;
    public boolean facingLeft;
    public int buffType;
    public int buffTurns;
    public int debuffType;
    public int debuffTurns;
    public boolean acted;
    public int order;
    public boolean selected;
    /** Value (> 0) of the formation cell this fighter stands on in battle: cell bonus ItemDataLoader entry value-1. */
    int cellBonus;
    private int buffStat;
    private int buffValue;
    private int hitValue;
    int hitFrames;

    /** Reads the part of a hero or monster record shared by both (written by tools/DataGen.java). */
    public void readFrom(DataInputStream d)
    {
        try
        {
            tier = d.readShort();
            name = d.readUTF();
            spriteName = d.readUTF();
            spriteGroup = d.readShort();
            skill = d.readShort();
            baseSkill = skill;
            power = d.readInt();
            baseHp = d.readShort();
            baseMinAttack = d.readShort();
            baseMaxAttack = d.readShort();
            baseDefense = d.readShort();
            baseCritRate = d.readShort();
            baseDodgeRate = d.readShort();
            perks = new short[d.readShort()];
            for(int i = 0; i < perks.length; i++)
                perks[i] = d.readShort();
        }
        catch(IOException ex) { }
        alive = true;
    }

    public void resetToBase()
    {
        maxHp = baseHp;
        maxMp = baseMp;
        maxEnergy = baseEnergy;
        minAttack = baseMinAttack;
        maxAttack = baseMaxAttack;
        defense = baseDefense;
        critRate = baseCritRate;
        dodgeRate = baseDodgeRate;
        speed = baseSpeed;
    }

    /** Stats from the base (and the subclass' equipment), then the formation cell and buff in battle; hp/mp/energy kept within the maxima. */
    public void refreshStats()
    {
        resetToBase();
        // Cell values are 1-based into the bonus tables, and only the first bonus value is used.
        if(cellBonus > 0 && ItemDataLoader.bonusValues[cellBonus - 1].length > 0)
            boost(ItemDataLoader.bonusStats[cellBonus - 1], ItemDataLoader.bonusValues[cellBonus - 1][0]);
        // The buff applies after the cell bonus, so it scales the boosted stat. Attack 100 with
        // +10 % cell and +20 % buff gives 110, then 132.
        if(buffType > 0 && buffTurns > 0)
            boost(buffStat, buffValue);
        // Only lowers the current values; restore raises them to the maxima afterwards.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
        energy = Math.min(energy, maxEnergy);
    }

    /** Raises one stat by percent; stat codes: 0 attack, 1 defense, 2 max HP, 3 max MP, 4 dodge, 5 crit, 6 speed. */
    private void boost(int stat, int percent)
    {
        switch(stat)
        {
        case 0:
            // Integer percent: 15 attack with +10 % gives +1.
            minAttack += minAttack * percent / 100;
            maxAttack += maxAttack * percent / 100;
            break;
        case 1:
            defense += defense * percent / 100;
            break;
        case 2:
            maxHp += maxHp * percent / 100;
            break;
        case 3:
            maxMp += maxMp * percent / 100;
            break;
        case 4:
            dodgeRate += dodgeRate * percent / 100;
            break;
        case 5:
            critRate += critRate * percent / 100;
            break;
        case 6:
            speed += speed * percent / 100;
            break;
        }
    }

    /** Full restore: alive, hp/mp/energy at their maxima, no buff or debuff. */
    public void restore()
    {
        alive = true;
        // Buffs are cleared first, so the maxima that restore fills are unbuffed.
        buffType = buffTurns = debuffType = debuffTurns = 0;
        refreshStats();
        hp = maxHp;
        mp = maxMp;
        energy = maxEnergy;
    }

    /** Kind 0: any action; kind 3: a skill. Stunned fighters do nothing, sealed ones cast nothing. */
    public boolean canAct(int kind)
    {
        // Debuff 1 blocks every action, 3 blocks only skills, and 2 blocks nothing.
        if(!alive || (debuffType == 1 && debuffTurns > 0))
            return false;
        return kind != 3 || debuffType != 3 || debuffTurns <= 0;
    }

    /** The MP (costType 0) or energy cost of a skill, as UiRenderer.drawBattleSkillMenu shows it. */
    public int skillCost(Item s)
    {
        // The cost is a percent of the maximum plus a flat part. maxMp 200, 10 % and 5 gives 25.
        // abs keeps it from being negative.
        return Math.abs(s.costType == 0 ? maxMp * s.manaCostPercent / 100 + s.mpCost : maxEnergy * s.energyCostPercent / 100 + s.mpCost);
    }

    /** Base check for any item table: a skill (table 2) needs its cost and no seal. */
    public boolean canUseSkill(Item s)
    {
        // Items from other tables always pass this check.
        if(s.table != 2)
            return true;
        if(!canAct(3))
        {
            failReason = "B\u1ECB phong \u1EA5n";
            return false;
        }
        if((s.costType == 0 ? mp : energy) < skillCost(s))
        {
            failReason = s.costType == 0 ? "Kh\u00F4ng \u0111\u1EE7 MP" : "Kh\u00F4ng \u0111\u1EE7 kh\u00ED";
            return false;
        }
        return true;
    }

    /** A medicine: +hpAmount, +mpAmount, effectType k cures debuff k; the dead only with usableDead (revives). */
    public boolean applyItemEffect(Item item)
    {
        if(!alive && !item.usableDead)
        {
            failReason = "Vai tr\u00F2 c\u1EE7a ng\u01B0\u1EDDi ch\u1EBFt";
            return false;
        }
        if(!alive)
        {
            // A revive starts at 1 hp, then hpAmount is added on top, capped at maxHp.
            alive = true;
            hp = 1;
        }
        hp = Math.min(maxHp, hp + item.hpAmount);
        mp = Math.min(maxMp, mp + item.mpAmount);
        // Only the debuff matching effectType is cured.
        if(item.effectType > 0 && item.effectType == debuffType)
            debuffType = debuffTurns = 0;
        return true;
    }

    /** Automatic choice (monsters; heroes override): 1 attack or 3 skill, even odds. */
    public int chooseAction(boolean autoControl)
    {
        return GameUtils.randomUpTo(99) < 50 ? 3 : 1;
    }

    /** Automatic skill choice: a random affordable attack or support skill, or null. */
    public Item chooseSkill(boolean autoControl)
    {
        Item skills[] = ItemDataLoader.getFilteredItems(ItemDataLoader.skillTable, perks, 0x600000);
        Vector usable = new Vector();
        for(int i = 0; i < skills.length; i++)
            if(canUseSkill(skills[i]))
                usable.addElement(skills[i]);

        if(usable.size() == 0)
            return null;
        return (Item)usable.elementAt(GameUtils.randomUpTo(usable.size() - 1));
    }

    /** Called when hp may have reached 0: true means dead (the caller clears alive). */
    public boolean checkDeath(Fighter killer)
    {
        if(hp > 0)
            return false;
        setAnimation(6);
        return true;
    }

    /** Sprite actions: 0 stance, 1 idle at home, 2 attack, 3 hurt, 4 cast, 5 weak, 6 dead (forced when not alive). */
    public void setAnimation(int animationType)
    {
        if(animationType < 0)
            return;
        if(!alive)
            animationType = 6;
        // Below a third of maxHp, stance and idle show the weak action. With maxHp 90, that is hp
        // under 30.
        int action = animationType <= 1 && hp < maxHp / 3 ? 5 : animationType;
        // Idle snaps to the home cell. Other actions play where the sprite stands.
        if(animationType == 1)
            sprite.setAction(action, false, false, true, false, posX, posY);
        else
            sprite.setAction(action, true, false, animationType == 0, false, sprite.x, sprite.y);
        actionState = sprite.animation;
    }

    /** One blow of this fighter (skill null = plain attack) with the side's extra percent; shows it on the target. Returns the damage, -1 on a dodge. */
    public int strike(Fighter target, Item skill, int extraPercent)
    {
        // Rates are percent x100 against a 0..9999 roll, so dodgeRate 500 dodges about 5 %.
        if(GameUtils.randomUpTo(9999) < target.dodgeRate)
        {
            target.showHit(0, 2, -1);
            return -1;
        }
        int damage = GameUtils.randomBetween(minAttack, maxAttack);
        if(skill != null)
            damage += skill.damage + skill.damageGrowth * skill.level;
        // The extra percent applies before defense, the crit after. A roll of 40, skill 10+2*3 =
        // 56, +20 % = 67, defense 30 leaves 37, and a crit makes 74. Every hit deals at least 1.
        damage += damage * extraPercent / 100;
        if(skill == null || !skill.ignoresDefense)
            damage -= target.defense;
        boolean crit = (skill == null || skill.canCrit) && GameUtils.randomUpTo(9999) < critRate;
        if(crit)
            damage *= 2;
        if(damage < 1)
            damage = 1;
        target.showHit(damage, crit ? 1 : 0, skill == null ? 0 : skill.hitAnim);
        target.wound(damage, this);
        // Debuffs land only on survivors. A stun overrides effectType, and a debuff lasts at least
        // 1 turn.
        if(skill != null && target.alive)
        {
            int debuff = skill.stuns ? 1 : skill.effectType;
            if(debuff >= 1 && debuff <= 3)
            {
                target.debuffType = debuff;
                target.debuffTurns = Math.max(1, (int)skill.duration);
            }
        }
        return damage;
    }

    /** A support skill on this fighter: heal hp/mp, then its buff with buffChance. */
    public void support(Item skill)
    {
        hp = Math.min(maxHp, hp + skill.hpAmount);
        mp = Math.min(maxMp, mp + skill.mpAmount);
        // buffChance 0 or less means the buff always lands. A new buff replaces the old.
        if(skill.buffType > 0 && (skill.buffChance <= 0 || GameUtils.randomUpTo(99) < skill.buffChance))
        {
            buffType = skill.buffType;
            buffStat = skill.buffStat;
            buffValue = skill.buffValue;
            buffTurns = Math.max(1, (int)skill.effectDuration);
            refreshStats();
        }
        // The heal is shown negative, so the number takes the heal style.
        showHit(-skill.hpAmount, 3, skill.hitAnim);
    }

    /** Takes damage; at 0 hp checkDeath decides death. */
    public void wound(int damage, Fighter killer)
    {
        hp -= damage;
        if(hp > 0)
        {
            setAnimation(3);
            return;
        }
        // hp stops at 0. alive is cleared only if checkDeath agrees.
        hp = 0;
        if(checkDeath(killer))
            alive = false;
    }

    /** Shows a number (damage > 0, heal < 0, none 0) with f_tip action tip and, if effect >= 0, that f_effect action. */
    public void showHit(int value, int tip, int effect)
    {
        hitValue = value;
        // Over 12 frames the number rises from 49 to 60 px above the sprite.
        hitFrames = 12;
        hitSprite.setAction(tip, true, false, true, false, sprite.x, sprite.y - 40);
        if(effect >= 0)
        {
            effectSprite.setAction(effect, true, false, false, false, sprite.x, sprite.y);
            effectSprite.drawn = true;
        }
    }

    /** Body, then the hit effect, the tip with its number, the debuff mark and, while aimed at, the helm; each steps one frame. */
    public void draw(Graphics g)
    {
        int cx = BattleScreen.scrollX;
        int cy = BattleScreen.scrollY;
        sprite.flipX = flipped;
        sprite.draw(g, cx, cy);
        sprite.nextFrame();
        if(effectSprite.drawn)
        {
            effectSprite.draw(g, cx, cy);
            effectSprite.nextFrame();
            // The effect is drawn until its animation finishes.
            effectSprite.drawn = !effectSprite.finished;
        }
        if(hitFrames > 0)
        {
            hitFrames--;
            hitSprite.draw(g, cx, cy);
            hitSprite.nextFrame();
            if(hitValue != 0)
                UiRenderer.drawNumberRow(g, (byte)(hitValue > 0 ? 2 : 1), 0, Math.abs(hitValue), sprite.x - cx, sprite.y - cy - 60 + hitFrames, (byte)2);
        }
        if(alive && debuffType > 0 && debuffTurns > 0)
        {
            statusSprite.setAction(debuffType - 1, false);
            statusSprite.x = sprite.x;
            statusSprite.y = sprite.y - 50;
            statusSprite.draw(g, cx, cy);
            statusSprite.nextFrame();
        }
        if(selected)
        {
            Panel helm = BattleScreen.current.helmPanel;
            helm.x = sprite.x;
            helm.y = sprite.y - 50;
            helm.draw(g, cx, cy);
            helm.nextFrame();
        }
    }
}
