import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SMS purchases show their price, ask, and answer unpaid; paid (set by this test) the experience boost applies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    static Object[] heroes;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.newGame();
        heroes = (Object[]) GameHarness.get(GameHarness.get("Game", "squad"), "units");
    }

    /** Buys entry `row` of the system menu (left soft key) and sends; true when the game said that sending failed. */
    static boolean buy(int row) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForScreen("runPauseMenu", 2000));
        for (int i = 0; i < row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitForScreen("showTextPage", 2000));  // the price text, asking
        GameHarness.press(GameHarness.LEFT_SOFT);                      // send
        boolean failed = GameHarness.waitForScreen("showMessage", 1500);
        // RIGHT_SOFT closes the system menu, where FIRE would pick an entry; elsewhere FIRE
        // dismisses the screen.
        while (!GameHarness.idle()) {
            GameHarness.press(GameHarness.onScreen("runPauseMenu") ? GameHarness.RIGHT_SOFT : GameHarness.FIRE);
        }
        return failed;
    }

    /** All exp the party has earned (levels below plus exp toward the next). */
    static int earned() throws Exception {
        int[] table = (int[]) GameHarness.get("Game", "expTable");
        int sum = 0;
        for (Object h : heroes) {
            // Adds table[level] for every level below the current one, then the exp toward the
            // next.
            for (int level = 0; level < GameHarness.getInt(h, "skill"); level++) {
                sum += table[level];
            }
            sum += GameHarness.getInt(h, "power");
        }
        return sum;
    }

    @Test
    public void a_unpaidTheExpBoostAndTheLevelUpPackGiveNothing() throws Exception {
        int exp = earned();
        assertTrue(buy(0));
        // Unpaid, the boost stays at 1.
        assertEquals(1, GameHarness.getInt("Game", "expBoost"));
        assertTrue(buy(1));
        assertEquals(exp, earned());
    }

    @Test
    public void b_paidTheExpBoostIsApplied() throws Exception {
        GameHarness.set("SmsSender", "paid", true);
        try {
            assertFalse(buy(0));
        } finally {
            // Reset even on failure, so later tests run unpaid.
            GameHarness.set("SmsSender", "paid", false);
        }
        assertEquals(2, GameHarness.getInt("Game", "expBoost"));
    }

    @Test
    public void c_aWinPaysDoubleExpAndUnpaidTheLevelCapHolds() throws Exception {
        GameHarness.set(heroes[0], "power", 200);               // enough for level 3 and 100 beyond the cap
        GameHarness.set("Game", "autoPlay", true);               // as script op 100 sets it: the battle plays itself
        for (Object h : heroes) {
            GameHarness.set(h, "perks", new short[0]);          // plain attacks: a burn tick kills with no killer's share
        }
        Object hero = GameHarness.get(GameHarness.get("Game", "stage"), "heroUnit");
        GameHarness.set(hero, "x", 232);
        GameHarness.set(hero, "y", 428);                         // next to the wolves
        while (!GameHarness.onScreen("choose")) {
            GameHarness.press(GameHarness.FIRE);
        }
        int exp = earned();
        GameHarness.press(GameHarness.FIRE);                     // "two wolves"
        assertTrue(GameHarness.waitForScreen("runBattle", 5000));
        boolean capAsked = false;
        while (GameHarness.onScreen("runBattle") || !GameHarness.idle()) {
            // The price page appears when the level cap is reached. Unpaid, sending leaves the cap
            // in place.
            if (GameHarness.onScreen("showTextPage")) {
                capAsked = true;
                GameHarness.press(GameHarness.LEFT_SOFT);
            } else {
                GameHarness.press(GameHarness.FIRE);
            }
        }
        // Doubled, each wolf gives 80. The killer takes 16 (20 %), and the remaining 64 splits
        // into 21 each, losing 1. So 2 x 79 = 158.
        assertEquals(2 * (16 + 3 * 21), earned() - exp);        // exp 2 x 40 per wolf: 20 % to the killer, the rest split in three
        assertTrue(capAsked);
        assertEquals(3, GameHarness.getInt("Game", "maxLevel"));
        // Held at the cap of 3 despite the spare exp.
        assertEquals(3, GameHarness.getInt(heroes[0], "skill"));
    }
}
