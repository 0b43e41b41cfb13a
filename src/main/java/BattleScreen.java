/*
 * Runs one turn-based battle between the player's squad and an enemy army built from an encounter
 * id, and draws it while it runs. runBattle loads the background and the enemy, merges both sides'
 * fighters into one units array, builds shared sprites and panels, and places each side on fixed
 * slots. It then loops turns until result becomes nonzero, and finishBattle tallies the outcome
 * and releases everything. The static fields (current, flags, extra, scroll position, theme,
 * result) are shared state for other code during the battle; current is set by the constructor and
 * cleared at the end.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen
{
    public static BattleScreen current;
    /**
     * Captured once at construction, so later paints use whatever Graphics GameMenu held at that
     * moment.
     */
    private Graphics graphics = GameMenu.graphics;;
    public Army playerSide;
    public Army enemySide;
    public static int flags;
    public static int extra;
    public Fighter[] units;
    public int stage = 1;
    public boolean escapeAllowed = true;
    public static final int[][] playerSlots = {{67, 40}, {67, 64}, {67, 88}, {85, 40}, {85, 64}, {85, 88}};
    public static final int[][] enemySlots = {{33, 40}, {33, 64}, {33, 88}, {15, 40}, {15, 64}, {15, 88}};
    public static int themeId = 1;
    public static int themeColor = 0;
    public static Image background = null;
    public static String currentText;
    /**
     * Both limits evaluate to 60 (min of 120 and 60, max of -120 and 60), so every horizontal
     * clamp below uses the range 60 to 60.
     */
    public static final int scrollMax = Math.min(120, 60);
    public static final int scrollMin = Math.max(-120, 60);
    public static int scrollX = scrollMax;
    public static int scrollY = 40;
    public Panel helmPanel;
    public Panel buttonPanel;
    public Panel monsterPanel;
    public boolean showMonsters = true;
    /**
     * Outcome code: 0 while fighting, 1 win, 2 loss, 3 player escaped, 4 enemy escaped, as set by
     * checkWinner and playTurns and read by finishBattle.
     */
    public static int result = 0;
    public int lastOrder;
    
    public BattleScreen()
    {
        current = this;
    }

    public int startBattle(int encounterId, int battleFlags, int extraValue)
    {
        return runBattle(encounterId, battleFlags, extraValue, null, 0, 0, null, false);
    }

    /**
     * Steps run in a fixed order: the background and enemy load first, units and panels are built
     * before prepareBattle places them, and finishBattle must follow playTurns because it releases
     * the sides the loop uses.
     */
    public int runBattle(int encounterId, int battleFlags, int extraValue, String massage, int mainLeft, int mainTop, String mainIcon, boolean canEscape)
    {
        escapeAllowed = canEscape;
        result = 0;
        BattleScreen.flags = battleFlags;
        BattleScreen.extra = extraValue;
        GameMenu.paintTransition(10);
        // For example, themeId 1 loads "/b_bat1.png".
        background = GameUtils.loadSpriteImage((new StringBuffer()).append("/b_bat").append(themeId).append(".png").toString());
        GameMenu.paintTransition(20);
        EnemyArmy enemyArmy = new EnemyArmy(encounterId);
        GameMenu.paintTransition(30);
        enemyArmy.loadUnits();
        GameMenu.paintTransition(40);
        Game.squad.refreshRoster();
        playerSide = Game.squad;
        enemySide = enemyArmy;
        GameMenu.paintTransition(50);
        buildUnitList();
        createPanels();
        GameMenu.paintTransition(80);
        enemySide.prepareBattle(enemySlots, playerSide);
        playerSide.prepareBattle(playerSlots, enemyArmy);
        GameMenu.paintTransition(100);
        showMessage(massage, mainLeft, mainTop, mainIcon);
        playTurns();
        finishBattle(result);
        Game.stage.triggerByEightKind();
        return result;
    }

    public static void applyBackground(String fileName)
    {
        if(fileName.startsWith("/b_"))
        {
            // Takes the text between "/b_" and ".png", so "/b_7.png" gives 7, and looks that up in
            // the theme table.
            int id = Integer.parseInt(fileName.substring(3, fileName.indexOf(".png")));
            themeId = Game.backgroundThemes[id];
        }
        int[] color = {0, 5777943, 5600906, 14734686};
        // themeId must be 0 to 3 here or the array lookup throws.
        themeColor = color[themeId];
    }

    public static void setTip(String text)
    {
        // Compares references, not contents, so only a different String object triggers a header
        // redraw; null clears the tip.
        if(currentText != text)
        {
            currentText = text;
            UiRenderer.drawBattleHeader(GameMenu.graphics);
        }
    }

    public static void setScroll(int x, int y)
    {
        setScrollClamped(x, y, true);
    }

    public static void setScrollClamped(int x, int y, boolean limit)
    {
        if(limit)
        {
            x = GameUtils.clamp(x, scrollMax, scrollMin);
            y = GameUtils.clamp(y, 0, 40);
        }
        scrollX = x;
        scrollY = y;
    }

    public static void scrollBy(int x, int y)
    {
        setScroll(scrollX + x, scrollY + y);
    }

    public static void scrollToUnit(Fighter unit, int step)
    {
        int x = 0;
        // Offsets the view 88 units to the side the unit faces; with sprite.x 200, facing left
        // gives 112 and facing right gives 200+88-240 = 48.
        if(unit.facingLeft)
            x = unit.sprite.x - 88;
        else
            x = unit.sprite.x + 88 - 240;
        int y = unit.sprite.y;
        animateScroll(x, step, y, step);
    }

    public static void animateScroll(int targetX, int speedX, int targetY, int speedY)
    {
        int limitX = GameUtils.clamp(targetX, scrollMax, scrollMin);
        int limitY = GameUtils.clamp(targetY, 0, 40);
        // Each axis moves by its speed toward the clamped target, or not at all if already there;
        // a speed of 0 ends the loop at once.
        int stepX = scrollX == limitX ? 0 : (scrollX > limitX ? -speedX : speedX);
        int stepY = scrollY == limitY ? 0 : (scrollY > limitY ? -speedY : speedY);
        for(boolean running = true; running;)
        {
            // Once the remaining gap is smaller than a step, both axes snap to the target; from 0
            // toward 40 at speed 15, y goes 15, 30, then snaps to 40.
            if(Math.abs(scrollX - limitX) < Math.abs(stepX))
            {
                setScroll(limitX, limitY);
                stepX = 0;
            }
            if(Math.abs(scrollY - limitY) < Math.abs(stepY))
            {
                setScroll(limitX, limitY);
                stepY = 0;
            }
            if(stepX == 0 && stepY == 0)
                break;
            scrollBy(stepX, stepY);
            // One frame is drawn per step, so the scroll is animated and blocks until it finishes.
            GameMenu.drawFrames(1);
        }

    }

    public void showMessage(String massage, int mainLeft, int mainTop, String mainIcon)
    {
        GameMenu.drawFrames(3);
        // Flag 0x20 gives the player side the extra value and 0x10 gives it to the enemy; this
        // happens even when no dialog follows.
        if((flags & 0x20) != 0)
            playerSide.extraValue = extra;
        if((flags & 0x10) != 0)
            enemySide.extraValue = extra;
        if(mainIcon == null || mainIcon.length() == 0)
            return;
        setTip(null);
        Game.stage.showDialog(-1, -1, massage, mainIcon);
        GameUtils.releaseCache(2);
        GameScreen.clearScreen();
        GameMenu.drawFrames(1);
    }

    private void finishBattle(int result)
    {
        Game.battleCount++;
        Game.lastBattleTurns = playerSide.turnCount;
        // Buffs and debuffs do not carry over past the battle.
        for(int i = 0; i < playerSide.members.length; i++)
        {
            Fighter unit = playerSide.members[i];
            unit.debuffTurns = 0;
            unit.debuffType = 0;
            unit.buffTurns = 0;
            unit.buffType = 0;
        }

        GameMenu.drawFrames(6);
        switch(result)
        {
        // Falls through into the win case, so an enemy escape plays the victory track, shows
        // results and counts as a victory.
        case 4:
            GameMenu.showMessageTimed("Enemy thoát", 10);
            // an enemy escape is also counted as a victory
        case 1:
            GameUtils.playTrack(2);
            ((Squad)playerSide).showBattleResults();
            Game.victories++;
            break;

        case 2:
            GameMenu.showMessageTimed("Trận thua của chúng tôi", 10);
            break;

        case 3:
            Game.escapes++;
            GameMenu.showMessageTimed("Chúng tôi thoát", 10);
            break;
        }
        // Flags 0x40 or 0x400 restore the player's units after any outcome.
        if((flags & 0x40) != 0 || (flags & 0x400) != 0)
            playerSide.restoreUnits();
        GameUtils.playTrack(0);
        // Rewards are listed only for result 1, not after the fall-through from 4.
        if(1 == result && Squad.rewardSummary != null && Squad.rewardSummary.length() > 0)
            GameMenu.showListDialog("Giải thưởng chiến đấu", Squad.rewardSummary, false);
        // Release order matters: units, panels and both sides are dropped before current is
        // cleared, after which no battle is active.
        GameUtils.clearArray(units);
        helmPanel.release();
        helmPanel = null;
        buttonPanel.release();
        buttonPanel = null;
        units = null;
        playerSide.release();
        enemySide.release();
        playerSide = null;
        enemySide = null;
        background = null;
        GameUtils.releaseCache(2);
        current = null;
        GameScreen.resetKeys();
    }

    private void createPanels()
    {
        Hashtable sharedSprites;
        Panel effectTemplate, hitTemplate, statusTemplate;
        // Cache local to this battle, keyed by sprite name plus group, so fighters with the same
        // look share one Sprite.
        sharedSprites = new Hashtable();
        effectTemplate = null;
        hitTemplate = null;
        statusTemplate = null;
        buttonPanel = new Panel("f_anniu", 0, true);
        buttonPanel.setAction(0, true, false, true, true, 120, 213);
        buttonPanel.drawn = false;
        monsterPanel = new Panel("f_mon08", 0, true);
        // With slot 3 at {85, 40}: 85*240/100+60+200 = 464 and 40*213/100+147-40 = 192, using
        // integer division.
        monsterPanel.setAction(0, true, false, true, false, playerSlots[3][0] * 240 / 100 + 60 + 200, playerSlots[3][1] * 213 / 100 + 147 - 40);
        helmPanel = new Panel("f_helm", 0, true);
        effectTemplate = new Panel("f_effect", 0, true);
        hitTemplate = new Panel("f_tip", 0, true);
        statusTemplate = new Panel("f_debuff", 0, true);
        for(int i = 0; i < units.length; i++)
        {
            // Progress runs from 60 upward per unit, staying below the 80 shown after panel
            // creation for up to 20 units.
            GameMenu.paintTransition(60 + i);
            Fighter unit = units[i];
            unit.sprite = new Panel();
            // sprites are shared between units with the same icon and group
            String spriteKey = (new StringBuffer()).append(unit.spriteName).append(unit.spriteGroup).toString();
            if(sharedSprites.containsKey(spriteKey))
            {
                unit.sprite.sprite = (Sprite)sharedSprites.get(spriteKey);
            }
            else
            {
                // If the Sprite cannot be built, the exception is dropped and nothing is cached,
                // so the next unit with the same key tries again.
                try
                {
                    unit.sprite.sprite = new Sprite(unit.spriteName, unit.spriteGroup, true);
                    sharedSprites.put(spriteKey, unit.sprite.sprite);
                }
                catch(Exception ignored) {}
            }
            // Each unit gets its own copy of the effect, hit and status panels so their animations
            // run independently.
            unit.effectSprite = effectTemplate.copy();
            unit.hitSprite = hitTemplate.copy();
            unit.statusSprite = statusTemplate.copy();
        }

    }

    private void playTurns()
    {
        // The enemy may flee before any turn when the player's average level is more than 10
        // higher, flag 4 is clear and escape is allowed; at 30 against 15 it flees when
        // randomUpTo(99) returns below 5.
        if(enemySide.averageLevel + 10 < playerSide.averageLevel && (flags & 4) == 0 && escapeAllowed && GameUtils.randomUpTo(99) < (playerSide.averageLevel - enemySide.averageLevel) - 10)
        {
            result = 4;
            return;
        }
        // Flag 2 makes the player's takeTurn receive true as its second argument; otherwise it
        // receives false.
        int startBy = (flags & 2) != 0 ? 1 : 2;
        for(boolean running = true; running;)
        {
            playerSide.takeTurn(enemySide, startBy != 2);
            // With flag 0x80, reaching extra player turns ends the battle as a win before the
            // enemy acts.
            if((flags & 0x80) != 0 && playerSide.turnCount >= extra)
                result = 1;
            else if(result == 0)
                enemySide.takeTurn(playerSide, true);
            // The loop ends only once result is nonzero, through this turn limit or through
            // checkWinner called from endTurn.
            if(result == 0)
            {
                UiRenderer.drawBattle(graphics);
                UiRenderer.drawMoraleBar(graphics, 0);
                GameMenu.flushFrame();
            } else
            {
                System.err.println((new StringBuffer()).append("Kết thúc chiến đấu").append(result).toString());
                running = false;
            }
        }

    }

    private void checkWinner()
    {
        // Checks run in priority order, so if both sides are wiped out the battle counts as a
        // loss.
        if(playerSide.aliveCount() <= 0)
            result = 2;
        else if(enemySide.aliveCount() <= 0)
            result = 1;
        else if(playerSide.fled)
            result = 3;
        else if(enemySide.fled)
            result = 4;
    }

    private void buildUnitList()
    {
        int cur = 0;
        // Player fighters come first, then enemies; each side's members must hold at least
        // slotCount entries.
        units = new Fighter[playerSide.slotCount + enemySide.slotCount];
        for(int i = 0; i < playerSide.slotCount; i++)
        {
            playerSide.members[i].flipped = false;
            units[cur ++] = playerSide.members[i];
        }

        for(int i = 0; i < enemySide.slotCount; i++)
        {
            units[cur ++] = enemySide.members[i];
            // Enemies whose tier is in the mirrored list are drawn flipped; others keep whatever
            // flipped value they already had.
            if(GameUtils.containsInt(enemySide.members[i].tier, Game.mirroredTiers))
                enemySide.members[i].flipped = true;
        }

    }

    public void paint()
    {
        // draw back to front, ordered by vertical position
        for(int i = 0; i < units.length - 1; i++)
        {
            for(int j = i + 1; j < units.length; j++)
                if(units[i].sprite.y > units[j].sprite.y)
                {
                    Fighter h = units[i];
                    units[i] = units[j];
                    units[j] = h;
                }

        }

        for(int i = 0; i < units.length; i++)
            units[i].draw(graphics);

        if(buttonPanel.drawn)
        {
            buttonPanel.draw(graphics, 0, 0);
            buttonPanel.nextFrame();
        }
        if(showMonsters)
        {
            // Tiles the monster panel in a 2 by 4 grid, stepping 50 left and 40 up from the scroll
            // position.
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 2; j++)
                    monsterPanel.draw(graphics, scrollX - j * 50, scrollY - i * 40);

            }

            monsterPanel.nextFrame();
        }
    }

    public void resetMoveFlags()
    {
        // Only living fighters are returned to their home slot position and animation 1; dead ones
        // stay as they are.
        for(int i = 0; i < units.length; i++)
            if(units[i].alive)
            {
                units[i].sprite.active = true;
                units[i].setAnimation(1);
                units[i].sprite.x = units[i].posX;
                units[i].sprite.y = units[i].posY;
            }

    }

    public void endTurn()
    {
        for(int i = 0; i < units.length; i++)
            if(units[i].alive)
                units[i].setAnimation(1);

        // Result is decided after animations reset, and playTurns reads it to decide whether to
        // keep looping.
        checkWinner();
        setTip(null);
    }

}
