/*
 * Exercises the script rules behind notices, on one in-memory game shared by three tests that run
 * in name order: an achievement pop-up at its threshold, reputation capped at 6000, and script op
 * 73 on an empty slot. The first two reach the shop or the sage by moving the hero and pressing
 * FIRE, then read the game's counters. The third runs op 73 directly on a hand-built code array.
 * Game state is set by writing into the int arrays that `game` returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under the script's notices: an achievement fires at its threshold, reputation stops at its cap. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptEffectsTest {
    static final int F = GameHarness.FIRE;

    @BeforeClass
    public static void startAndEnterTheFirstStage() throws Exception {
        GameHarness.start("memory");
        GameHarness.newGame();
    }

    static int[] game(String name) throws Exception {
        return (int[]) GameHarness.get("Game", name);
    }

    /**
     * Moves the hero to (x, y), then presses FIRE up to 10 times with a 500 ms wait each; it fails
     * if the screen never shows.
     */
    static void talkAt(int x, int y, String screen) throws Exception {
        Object hero = GameHarness.get(GameHarness.get("Game", "stage"), "heroUnit");
        GameHarness.set(hero, "x", x);
        GameHarness.set(hero, "y", y);
        for (int i = 0; i < 10 && !GameHarness.waitForScreen(screen, 500); i++) {
            GameHarness.press(F);
        }
        assertTrue(GameHarness.onScreen(screen));
    }

    /**
     * Two FIRE presses buy one item, then any chain of "bought" messages is cleared.
     */
    static void buyOne() throws Exception {
        GameHarness.press(F);
        GameHarness.press(F);
        while (GameHarness.waitForScreen("showDialog", 600)) {   // "bought"
            GameHarness.press(F);
        }
    }

    @Test
    public void a_anAchievementFiresAtItsThreshold() throws Exception {
        game("itemsObtained")[0] = 3;                            // "Nhà thảo dược": 5 HP / MP potions obtained; 3 bought before
        talkAt(60, 320, "runShop");
        buyOne();
        // 3 + 1 = 4 potions: still below the threshold of 5, so nothing is pending yet.
        assertEquals(0, GameHarness.getInt("Stage", "pendingDrawCount"));
        buyOne();
        // The fifth potion reaches the threshold and queues one pop-up.
        assertEquals(1, GameHarness.getInt("Stage", "pendingDrawCount"));
        GameHarness.press(GameHarness.RIGHT_SOFT);               // back on the stage: its pop-up, the points
        assertTrue(GameHarness.waitForScreen("showAchievement", 3000));
        // Gives the pop-up time before FIRE dismisses it.
        Thread.sleep(1000);
        GameHarness.press(F);
        assertTrue(GameHarness.waitFor(GameHarness::idle, 3000));
        assertEquals(1, game("achievementFlags")[8]);
        // 10 is the points value of achievement 8 in the item table.
        assertEquals(10, GameHarness.getInt("Game", "score"));
        talkAt(60, 320, "runShop");                              // a sixth potion: no second pop-up
        buyOne();
        assertEquals(0, GameHarness.getInt("Stage", "pendingDrawCount"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitFor(GameHarness::idle, 3000));
    }

    @Test
    public void b_reputationStopsAtItsCap() throws Exception {
        game("reputation")[0] = 5950;                            // near the top level (6000) with two factions
        game("reputation")[1] = 5980;
        talkAt(160, 280, "choose");                              // the sage: "Danh vọng" runs ops 81 (+100), 97 (+50), 89
        // Four DOWN presses reach the fifth entry (index 4), which the FIRE presses below then
        // choose.
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        boolean notice = false, achievement = false;
        // Up to 30 presses, each made after a failed 1 s wait for idle; along the way it notes
        // whether the reward notice and the achievement pop-up were ever on screen.
        for (int i = 0; i < 30 && !GameHarness.waitFor(GameHarness::idle, 1000); i++) {
            notice |= GameHarness.onScreen("showReward");
            achievement |= GameHarness.onScreen("showAchievement");
            GameHarness.press(F);
        }
        assertTrue(notice && achievement);
        // 5950 + 100 and 5980 + 50 both go past 6000 and stop there.
        assertEquals(6000, game("reputation")[0]);
        assertEquals(6000, game("reputation")[1]);
        assertEquals(1, game("achievementFlags")[10]);
        // 40 = 10 from the first test + the 30 points of achievement 10.
        assertEquals(40, GameHarness.getInt("Game", "score"));
    }

    /** Op 73 reads an empty equipment slot as -1, as op 71 does, and the script goes on. */
    @Test
    public void c_anEmptyEquipmentSlotReadsAsMinusOne() throws Exception {
        Object stage = GameHarness.get("Game", "stage");
        short[] equipped = (short[]) GameHarness.get(((Object[]) GameHarness.get("Game", "heroes"))[0], "equippedSkills");
        int slot = 0;
        // Finds the first slot that holds a negative value, which means the slot is empty.
        while (equipped[slot] >= 0) {
            slot++;
        }
        // Set to 7 first, so that reading −1 proves op 73 wrote the variable.
        game("variables")[200] = 7;
        GameHarness.set(stage, "activeCode", new short[] {2, 200, 0, 0, 0, (short) slot}); // var 200 = hero 0's slot
        // Restarts reading at the first word of the new code array.
        GameHarness.set(stage, "codePos", 0);
        GameHarness.call(stage, "executeOp", 73);
        assertEquals(-1, game("variables")[200]);
    }
}
