/*
 * Checks that a saved game and the options survive a MIDlet restart, using file record stores
 * under a fresh temporary `user.home` so no earlier save exists. The tests run in name order and
 * share one running game: `a` starts a new game, and `b` buys a potion, edits a hero, changes two
 * options, saves to the first slot and starts a second new game. `c` quits, starts the MIDlet
 * again on the same stores and loads that slot. `b` records the hero's position in static fields
 * so that `c` can compare it after the reload.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A saved game and the options come back after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRestartTest {
    static final int F = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT;
    /**
     * Static so the values written in `b` are still there in `c`, because JUnit 4 makes a new test
     * instance for each method.
     */
    static int heroX, heroY;

    @BeforeClass
    public static void startWithFileRecordStores() throws Exception {
        // file record stores live in ${user.home}/.microemulator: a fresh home, no earlier save
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        // The same store kind is passed again at the restart in `c`, so it reads what `b` wrote.
        GameHarness.start("file");
    }

    static Object squad() throws Exception {
        // Read anew on each call, so an assertion sees whatever squad the game holds after
        // `newGame` or a load.
        return GameHarness.get("Game", "squad");
    }

    static Object hero(int tier) throws Exception {
        return ((Object[]) GameHarness.get("Game", "heroes"))[tier];
    }

    static void through(String screen) throws Exception {
        // Presses FIRE as long as the screen keeps showing within 600 ms, so it clears a chain of
        // messages of any length and returns once none is left.
        while (GameHarness.waitForScreen(screen, 600)) {
            GameHarness.press(F);
        }
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameHarness.press(code);
        }
    }

    @Test
    public void a_newGameEntersTheFirstStage() throws Exception {
        GameHarness.newGame();
        assertEquals(1, GameHarness.getInt("Game", "currentLevel"));
        assertEquals("Làng Đào", GameHarness.get(GameHarness.get("Game", "stage"), "title"));
        assertEquals(500, GameHarness.call(squad(), "getGold"));
        assertEquals(3, GameHarness.getInt(squad(), "unitCount"));
    }

    @Test
    public void b_saveWithOptionsThenASecondNewGameStartsFromTheDefaults() throws Exception {
        Object heroUnit = GameHarness.get(GameHarness.get("Game", "stage"), "heroUnit");
        GameHarness.set(heroUnit, "x", 60);                     // by the merchant: his words, his shop, one HP potion
        GameHarness.set(heroUnit, "y", 320);
        // At most 10 presses with a 500 ms wait each; the loop stops as soon as the shop screen
        // shows.
        for (int i = 0; i < 10 && !GameHarness.waitForScreen("runShop", 500); i++) {
            GameHarness.press(F);
        }
        // Two FIRE presses buy one of the first item.
        keys(F, F);
        through("showDialog");                                   // "bought"
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitFor(GameHarness::idle, 5000));
        // 500 − 480: the potion cost 20 gold, and its count rose from 3 to 4.
        assertEquals(480, GameHarness.call(squad(), "getGold"));
        assertEquals(4, ((short[]) GameHarness.get(squad(), "shopItemCounts"))[0]);
        GameHarness.set(hero(1), "skill", (short) 2);            // a level and exp won in battles
        GameHarness.set(hero(1), "power", 17);
        // Captured after the shop visit so that `c` can compare the position restored by the load.
        heroX = GameHarness.getInt(heroUnit, "x");
        heroY = GameHarness.getInt(heroUnit, "y");

        keys(GameHarness.LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, F);        // Settings: volume 5 -> 3, vibration off, confirm
        keys(LEFT, LEFT, DOWN, LEFT, GameHarness.LEFT_SOFT, F);
        through("showDialog");                                   // "saved; some settings need a restart"
        keys(UP, UP, F);                                         // Save Record, first slot, "saved"
        assertTrue(GameHarness.waitForScreen("selectOption", 3000));
        keys(F);
        through("showDialog");
        keys(DOWN, DOWN, DOWN, F);                               // Return to title, yes
        assertTrue(GameHarness.waitForScreen("showYesNo", 3000));
        keys(F);
        assertTrue(GameHarness.waitForScreen("runMainMenu", 5000));

        GameHarness.newGame();                                   // same session: the first game's purchase is not in it
        assertEquals(500, GameHarness.call(squad(), "getGold"));
        // Both arrays are still {3, 2, 1}, so the first game's purchase changed neither the squad
        // of the new game nor the defaults it starts from.
        assertArrayEquals(new short[] {3, 2, 1}, (short[]) GameHarness.get(squad(), "shopItemCounts"));
        assertArrayEquals(new short[] {3, 2, 1}, (short[]) GameHarness.get("Game", "defaultShopItemCounts"));
        // The values set in the first game (2 and 17) must not carry over to the second.
        assertEquals(1, GameHarness.getInt(hero(1), "skill"));
        assertEquals(0, GameHarness.getInt(hero(1), "power"));
    }

    @Test
    public void c_afterARestartOptionsAndTheSavedGameComeBack() throws Exception {
        keys(GameHarness.LEFT_SOFT, UP, F, F);                   // Return to title, then Quit ends the MIDlet
        assertTrue(GameHarness.waitForScreen("runMainMenu", 5000));
        keys(UP, F);
        // The title menu going away means the MIDlet has ended.
        assertTrue(GameHarness.waitFor(() -> !GameHarness.onScreen("runMainMenu"), 5000));

        // `user.home` still points at the temporary directory, so the new start sees the options
        // and the slot saved in `b`.
        GameHarness.start("file");
        int[] options = (int[]) GameHarness.get("GameMenu", "optionValues");
        // The option values from `b`: volume 3, and vibration 0 (off).
        assertEquals(3, options[0]);
        assertEquals(0, options[1]);
        assertEquals(30, GameHarness.getInt("GameUtils", "musicVolume"));

        keys(DOWN, F, F);                                        // Continue, first slot
        // The `&&` short-circuits, so the idle wait (up to 10 s) runs only if the level loading
        // appeared.
        assertTrue(GameHarness.waitForScreen("loadLevel", 5000) && GameHarness.waitFor(GameHarness::idle, 10000));
        Object heroUnit = GameHarness.get(GameHarness.get("Game", "stage"), "heroUnit");
        assertEquals(1, GameHarness.getInt("Game", "currentLevel"));
        assertEquals(heroX, GameHarness.getInt(heroUnit, "x"));
        assertEquals(heroY, GameHarness.getInt(heroUnit, "y"));
        assertEquals(480, GameHarness.call(squad(), "getGold"));
        assertEquals(4, ((short[]) GameHarness.get(squad(), "shopItemCounts"))[0]);
        assertEquals(2, GameHarness.getInt(hero(1), "skill"));
        assertEquals(17, GameHarness.getInt(hero(1), "power"));
    }
}
