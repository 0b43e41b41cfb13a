/** One side of a battle: the squad (Squad) or the monsters (EnemyArmy). */
public class Army
{
    public Fighter members[];
    public short slotCount;
    public short selectedIndex;
    /** Formation cell (0..5) of each member. */
    public short slotIndices[];
    /** Owned formation ids (ItemDataLoader.formationNames/formationLayouts); activeFormation is the one in use, -1 = place by slotIndices. */
    public short formation[];
    public short activeFormation;
    public int averageLevel;
    public int turnCount;
    public boolean fled;
    /** Percent added to this side's blows (BattleScreen flags 0x20 / 0x10). */
    public int extraValue;
    public int faction;
    /** 0..300: the side's share of its total hp, for UiRenderer.drawMoraleBar. */
    public int morale;
    /** Pixel position (battle world, camera BattleScreen.scrollX/scrollY) of the 6 formation cells. */
    public int slotPositions[][];

    /** Places the members on the cells of slots (percent of the field, BattleScreen.playerSlots/enemySlots). */
    public void prepareBattle(int slots[][], Army foe)
    {
        slotPositions = new int[slots.length][2];
        for(int i = 0; i < slots.length; i++)
        {
            // Cells are given in percent of the field, so x maps onto 240 px with a 60 px margin.
            // For example, 50 % gives 50*240/100+60 = 180.
            slotPositions[i][0] = slots[i][0] * 240 / 100 + 60;
            // The same mapping for y onto 213 px, shifted down 107 px. For example, 50 % gives
            // 106+107 = 213 (integer division).
            slotPositions[i][1] = slots[i][1] * 213 / 100 + 147 - 40;
        }
        turnCount = 0;
        fled = false;
        extraValue = 0;
        for(int i = 0; i < members.length; i++)
        {
            Fighter f = members[i];
            // The whole side faces left when its first cell lies right of the middle (over 50 %).
            f.facingLeft = slots[0][0] > 50;
            f.acted = false;
            f.buffType = f.buffTurns = f.debuffType = f.debuffTurns = 0;
            f.effectSprite.drawn = false;
        }
        // A formation rebuilds slotIndices. Without one, slotIndices must already hold a valid
        // cell for every member, because place() indexes slotPositions with it.
        if(activeFormation >= 0)
            setFormation(activeFormation);
        else
            place();
        // Stats go before morale: refreshStats caps hp at the new maxHp, and morale reads hp.
        recalculate();
        updateMorale();
    }

    /** Makes formation id the one in use: members fill its occupied cells (value > 0, whose bonus they get), then the empty ones. */
    public void setFormation(int formationId)
    {
        activeFormation = (short)formationId;
        short layout[] = ItemDataLoader.formationLayouts[formationId];
        slotIndices = new short[members.length];
        int n = 0;
        // Pass 0 takes the bonus cells (value > 0), pass 1 the empty ones, until every member has
        // a cell. Layout {0,2,0,3,0,0} with 3 members gives cells 1, 3, 0.
        for(int pass = 0; pass < 2; pass++)
            for(int cell = 0; cell < layout.length; cell++)
                if((layout[cell] > 0) == (pass == 0) && n < members.length)
                    slotIndices[n++] = (short)cell;

        for(int i = 0; i < members.length; i++)
            members[i].cellBonus = layout[slotIndices[i]];
        place();
    }

    private void place()
    {
        for(int i = 0; i < members.length; i++)
        {
            Fighter f = members[i];
            f.order = slotIndices[i];
            f.posX = slotPositions[slotIndices[i]][0];
            f.posY = slotPositions[slotIndices[i]][1];
            f.sprite.x = f.posX;
            f.sprite.y = f.posY;
            // Action 1 sends the sprite back to its home cell at posX/posY.
            f.setAnimation(1);
        }
    }

    public void recalculate()
    {
        if(members == null)
            return;
        for(int i = 0; i < members.length; i++)
            members[i].refreshStats();
    }

    /**
     * One turn of this side: every member able to act acts once (the player picks who, or all act by speed when auto),
     * BattleScreen.endTurn after each action; stops as soon as BattleScreen.result is set.
     */
    public void takeTurn(Army foe, boolean auto)
    {
        // Game.autoPlay turns every turn of this side into auto play.
        auto = auto || Game.autoPlay;
        turnCount++;
        for(int i = 0; i < members.length; i++)
        {
            Fighter f = members[i];
            f.acted = false;
            // Buffs count down at the start of their owner's turn. On expiry, stats are rebuilt
            // without the boost.
            if(f.buffTurns > 0 && --f.buffTurns == 0)
            {
                f.buffType = 0;
                f.refreshStats();
            }
        }
        while(true)
        {
            Fighter actor = null;
            if(auto)
            {
                for(int i = 0; i < members.length; i++)
                    if(!members[i].acted && members[i].canAct(0) && (actor == null || members[i].speed > actor.speed))
                        actor = members[i];
            } else
            {
                // Manual choice exists only on a Squad, so a non-auto turn is valid only for the
                // squad.
                actor = ((Squad)this).chooseActor(0);
            }
            if(actor == null)
                break;
            // "Back" leaves the actor unmarked, so it can be chosen again.
            if(!act(actor, foe, auto))
                continue;
            actor.acted = true;
            updateMorale();
            foe.updateMorale();
            BattleScreen.current.endTurn();
            // Once the battle is decided, the turn ends at once and no poison ticks.
            if(BattleScreen.result != 0)
                return;
        }
        // After all actions, debuffs tick. Poison (type 2) takes a tenth of maxHp, at least 1:
        // maxHp 250 loses 25, maxHp 9 loses 1. Every debuff type loses one turn here.
        boolean poisoned = false;
        for(int i = 0; i < members.length; i++)
        {
            Fighter f = members[i];
            if(!f.alive || f.debuffTurns <= 0)
                continue;
            if(f.debuffType == 2)
            {
                int loss = Math.max(1, f.maxHp / 10);
                f.showHit(loss, 0, -1);
                f.wound(loss, null);
                poisoned = true;
            }
            if(--f.debuffTurns == 0)
                f.debuffType = 0;
        }
        // Only when poison hit someone do the fighters get shown and endTurn runs again.
        if(poisoned)
        {
            GameMenu.drawFrames(12);
            updateMorale();
            BattleScreen.current.endTurn();
        }
    }

    /**
     * The actor's action from chooseAction: 1 attack, 2 item, 3 skill, 6 escape; 0 = back (false: choose the actor again);
     * a cancelled choice goes back to the action cross; 4 and 5 do nothing.
     */
    private boolean act(Fighter actor, Army foe, boolean auto)
    {
        while(true)
        {
            int code = actor.chooseAction(auto);
            if(code == 0)
                return false;
            Item skill = null;
            if(code == 3)
            {
                skill = actor.chooseSkill(auto);
                // A table-4 choice counts as this fighter's action with nothing performed here.
                if(skill != null && skill.table == 4)
                    return true;
                if(skill == null || !actor.canUseSkill(skill))
                {
                    // A player goes back to the action choice. Auto play falls back to a plain
                    // attack.
                    if(!auto)
                        continue;
                    skill = null;
                }
                code = 1;
            }
            if(code == 1)
            {
                // Support skills (type 1) aim at this side, everything else at the foe.
                Army side = skill != null && skill.type == 1 ? this : foe;
                // A plain attack takes 1 target, hitsAll takes 6 (auto picking caps it at the
                // living), otherwise area, at least 1.
                int count = skill == null ? 1 : skill.hitsAll ? 6 : Math.max(1, (int)skill.area);
                Fighter targets[] = side.pick(actor, count, auto);
                // A cancelled selection returns to the action choice.
                if(targets == null || targets.length == 0)
                    continue;
                perform(actor, targets, skill);
                return true;
            }
            if(code == 2)
            {
                // Items are for heroes only. A failed use loops back to the action choice.
                Item item = ((PlayerCharacter)actor).chooseItem(auto);
                if(item != null && ((Squad)this).useItemInBattle(item))
                    return true;
            } else
            if(code == 6)
            {
                escape(foe);
                return true;
            }
        }
    }

    /** count living members of this side: chosen by the player (GameMenu.selectTargets, null on cancel) or at random. */
    private Fighter[] pick(Fighter actor, int count, boolean auto)
    {
        int n = aliveCount();
        Fighter living[] = new Fighter[n];
        n = 0;
        for(int i = 0; i < members.length; i++)
            if(members[i].alive)
                living[n++] = members[i];

        if(!auto)
            return GameMenu.selectTargets(actor, living, count, true);
        // Auto targets are a run of living members from a random start, wrapping round. With 4
        // living, count 3 and start 2, they are 2, 3, 0. No one is picked twice.
        count = Math.min(count, living.length);
        Fighter chosen[] = new Fighter[count];
        int start = GameUtils.randomUpTo(living.length - 1);
        for(int i = 0; i < count; i++)
            chosen[i] = living[(start + i) % living.length];

        return chosen;
    }

    /** Pays the skill, plays the attack (next to the first foe) or cast, then the blows or the support on each target. */
    private void perform(Fighter actor, Fighter targets[], Item skill)
    {
        if(skill != null)
        {
            // The cost is paid from MP (costType 0) or energy, with the same skillCost that
            // canUseSkill checked.
            if(skill.costType == 0)
                actor.mp -= actor.skillCost(skill);
            else
                actor.energy -= actor.skillCost(skill);
            BattleScreen.setTip(skill.name);
            actor.setAnimation(4);
        } else
        {
            // A plain attack moves the actor 30 px before the first target, on its own side.
            actor.sprite.x = targets[0].posX + (actor.facingLeft ? 30 : -30);
            actor.sprite.y = targets[0].posY;
            actor.setAnimation(2);
        }
        // The animation gets at most 20 frames to finish.
        for(int i = 0; i < 20 && !actor.sprite.finished; i++)
            GameMenu.drawFrames(1);

        for(int i = 0; i < targets.length; i++)
            if(skill != null && skill.type == 1)
                targets[i].support(skill);
            else
                actor.strike(targets[i], skill, extraValue);

        GameMenu.drawFrames(12);
    }

    /** Escape: 50 % plus 5 % per level above the foe (10..95 %); sets fled, else the turn is lost. */
    private void escape(Army foe)
    {
        // Levels 8 against 5 give 50+15 = 65 %. Ten or more levels below the foe clamps to 10 %.
        int chance = GameUtils.clamp(50 + (averageLevel - foe.averageLevel) * 5, 10, 95);
        if(GameUtils.randomUpTo(99) < chance)
            fled = true;
        else
            GameMenu.showMessageTimed("Ch\u1EA1y tr\u1ED1n th\u1EA5t b\u1EA1i", 10);
    }

    private void updateMorale()
    {
        int total = 0;
        int max = 0;
        for(int i = 0; i < members.length; i++)
        {
            total += members[i].hp;
            max += members[i].maxHp;
        }
        // Dead members count with hp 0 but full maxHp. 150 of 600 hp gives 75.
        morale = max > 0 ? total * 300 / max : 0;
    }

    public int aliveCount()
    {
        int n = 0;
        for(int i = 0; i < members.length; i++)
            if(members[i].alive)
                n++;

        return n;
    }

    /** Full restore of every member (BattleScreen flags 0x40 / 0x400). */
    public void restoreUnits()
    {
        for(int i = 0; i < members.length; i++)
            members[i].restore();
    }

    /** Drops the battle sprites and formation cell bonuses. */
    public void release()
    {
        for(int i = 0; i < members.length; i++)
        {
            Fighter f = members[i];
            f.sprite.release();
            f.effectSprite.release();
            f.hitSprite.release();
            f.statusSprite.release();
            // Sprites must be built again before this side draws or animates.
            f.sprite = f.effectSprite = f.hitSprite = f.statusSprite = null;
            f.cellBonus = f.hitFrames = 0;
        }
    }
}
