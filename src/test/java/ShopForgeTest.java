import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant's shop (script op 53) and the smith's forge (op 94) on the first stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopForgeTest {
    static final int D = GameHarness.DOWN, R = GameHarness.RIGHT, F = GameHarness.FIRE;
    static Object squad;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.newGame();
        squad = GameHarness.get("Game", "squad");
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            GameHarness.press(k);
        }
    }

    /** Walks up to someone standing at (x, y) and talks until `screen` shows. */
    static void talk(int x, int y, String screen) throws Exception {
        Object hero = GameHarness.get(GameHarness.get("Game", "stage"), "heroUnit");
        GameHarness.set(hero, "x", x);
        // 22 px below the person's feet, inside the 26 px the stage scripts allow for talking.
        GameHarness.set(hero, "y", y + 22);
        // There is no cap: this waits forever if the screen never comes.
        while (!GameHarness.waitForScreen(screen, 600)) {
            keys(F);
        }
    }

    /** OK on a message once it takes keys (after 5 frames). */
    static void ok() throws Exception {
        assertTrue(GameHarness.waitForScreen("showDialog", 3000));
        Thread.sleep(500);
        keys(F);
    }

    static void leave() throws Exception {
        // Each RIGHT_SOFT backs out one screen, until the stage is idle.
        while (!GameHarness.idle()) {
            keys(GameHarness.RIGHT_SOFT);
        }
    }

    static int gold() throws Exception {
        return (Integer) GameHarness.call(squad, "getGold");
    }

    static int count(int table, int id) throws Exception {
        return (Integer) GameHarness.call(squad, "getCount", table, id);
    }

    @Test
    public void a_buyingTakesThePriceAndAddsTheItems() throws Exception {
        talk(60, 300, "runShop");
        int gold = gold();
        // Table 1, id 0 is Thuốc HP.
        int potions = count(1, 0);
        int price = GameHarness.getInt(GameHarness.call("ItemDataLoader", "getItem", 1, 0), "price");
        keys(F, D, F);                                           // Thuốc HP, two of them
        ok();
        assertEquals(gold - 2 * price, gold());
        assertEquals(potions + 2, count(1, 0));
        // 30 is below the 40 that Quặng sắt costs, so the purchase below fails.
        GameHarness.call(squad, "setGold", 30);                  // after spending most of it
        keys(R, R, F, F);                                        // one Quặng sắt (40)
        ok();                                                    // "too little gold"
        assertTrue(GameHarness.waitForScreen("showTextPage", 3000));   // the gold purchase is offered
        keys(GameHarness.LEFT_SOFT);
        // The SmsSender stub answers "unpaid" unless a test sets paid, so sending fails.
        assertTrue(GameHarness.waitForScreen("showMessage", 2000));    // sending failed
        ok();
        // A failed purchase neither charges gold nor gives the item.
        assertEquals(30, gold());
        assertEquals(0, count(1, 3));
        assertTrue(GameHarness.waitFor(() -> !GameHarness.onScreen("tradeItem"), 2000));
        leave();
    }

    @Test
    public void b_aRecipeForgesItsProductAndOtherPiecesFail() throws Exception {
        // Table 0, id 1 is Áo da; table 1 ids 3, 4 and 11 are the materials.
        GameHarness.call(squad, "addCard", 1, 1);                // Áo da, Quặng sắt and Da thú bought at the shops,
        GameHarness.call(squad, "addItem", 3, 1);
        GameHarness.call(squad, "addItem", 4, 1);
        GameHarness.call(squad, "addItem", 11, 1);               // Quặng đồng dropped by a wolf
        talk(260, 300, "choose");
        keys(F);                                                 // "Rèn đồ"
        assertTrue(GameHarness.waitForScreen("runForge", 2000));
        keys(F, F, D, F, R, F, R, F, F, F);                      // base Áo da, Quặng đồng, Da thú: no recipe
        assertTrue(GameHarness.waitForScreen("showMessage", 6000));
        ok();
        // The {table, id} of each piece given above.
        int[][] owned = {{0, 1}, {1, 3}, {1, 11}, {1, 4}};
        for (int[] o : owned) {
            assertEquals(1, count(o[0], o[1]));                  // forging failed: nothing is taken
        }
        keys(GameHarness.UP, F, F, D, F, F, R, F, F, F);         // base Áo da, Quặng sắt, Da thú
        assertTrue(GameHarness.waitForScreen("showMessage", 6000));
        ok();
        // The recipe takes one each of Áo da, Quặng sắt and Da thú. Quặng đồng is not in it and is
        // kept.
        assertEquals(1, count(0, 6));                            // Áo sắt: recipe {1, 3, 4 -> 6}
        assertEquals(0, count(0, 1));
        assertEquals(0, count(1, 3));
        assertEquals(0, count(1, 4));
        assertEquals(1, count(1, 11));
        leave();
    }
}
