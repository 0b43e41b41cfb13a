import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The formation duel the duel master starts (op 91 = Game.startDuel), played to its end. */
public class DuelTest {
    static final int F = GameHarness.FIRE;
    static final int[] BEATS = {2, 0, 1};     // Rắn beats Hổ, Hạc beats Rắn, Hổ beats Hạc (the rule the arena's event 14 gives op 92)

    @BeforeClass
    public static void startAndEnterTheFirstStage() throws Exception {
        GameHarness.start("memory");
        GameHarness.newGame();
    }

    static int stage(String name) throws Exception {
        return GameHarness.getInt("Stage", name);
    }

    static boolean inVillage() {
        try {
            // Any reflection failure counts as not in the village yet, because a BooleanSupplier
            // cannot throw checked exceptions.
            return GameHarness.getInt("Game", "currentLevel") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void opNinetyTwosRuleDecidesEachClash() throws Exception {
        Object hero = GameHarness.get(GameHarness.get("Game", "stage"), "heroUnit");
        GameHarness.set(hero, "x", 260);                          // next to the duel master: talk, "yes"
        GameHarness.set(hero, "y", 160);
        int[] plan = {2, 1, 0, 0};                                // the clashes wanted: draw, lost, won, won
        int round = 0;
        // Both sides start with 3 lives, so 33; a won clash takes 1, a lost one 10, and a draw 11.
        int lives = 3 * 10 + 3;                                   // player * 10 + enemy
        GameHarness.press(F);
        for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end && round < plan.length; ) {
            // The choice is made only when no dialog is open over the popup.
            if (GameHarness.onScreen("choosePopup") && !GameHarness.onScreen("showDialog")) {
                int shown = stage("pendingChoice");               // the enemy's formation as the versus bar shows it
                // Rắn beats Hổ, Hạc beats Rắn and Hổ beats Hạc, so picking BEATS[BEATS[shown]]
                // wins: shown 0 gives 1, which beats 0.
                int want = plan[round] == 2 ? shown : plan[round] == 1 ? BEATS[shown] : BEATS[BEATS[shown]];
                // One key press per step moves the cursor toward the wanted formation.
                for (int c = stage("selectedChoice"); c != want; c += c < want ? 1 : -1) {
                    GameHarness.press(c < want ? GameHarness.DOWN : GameHarness.UP);
                }
                GameHarness.press(F);
            } else if (GameHarness.onScreen("showDialog") || GameHarness.onScreen("showTitledDialog") || GameHarness.onScreen("showYesNo")) {
                GameHarness.press(F);
            }
            // A change from the last value polled means that a clash was decided.
            int now = stage("playerLives") * 10 + stage("enemyLives");
            if (now != lives) {                                   // a clash: who lost a life follows the rule
                int player = stage("selectedChoice"), enemy = stage("enemyChoice");
                int result = player == enemy ? 2 : BEATS[player] == enemy ? 0 : 1;
                assertEquals(plan[round], result);
                assertEquals(lives - (result == 0 ? 1 : result == 1 ? 10 : 11), now);
                lives = now;
                round++;
            }
            Thread.sleep(100);
        }
        assertEquals(4, round);
        // Up to 30 one-second waits, pressing FIRE between them, until the hero walks in the
        // village.
        for (int i = 0; i < 30 && !GameHarness.waitFor(() -> GameHarness.idle() && inVillage(), 1000); i++) {
            GameHarness.press(F);                                 // the arena's result and reward, then the village
        }
        assertEquals(1, GameHarness.getInt("Game", "currentLevel"));
        assertFalse((Boolean) GameHarness.get("Stage", "duelMode"));
        assertEquals(50, ((int[]) GameHarness.get("Game", "reputation"))[2]); // the script read "won" (0) from variable 7
        assertEquals(-2, ((int[]) GameHarness.get("Game", "variables"))[7]);
    }
}
