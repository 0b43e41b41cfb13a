/*
 * Exercises the in-stage system menu through static harness calls: saving to a record-store slot
 * and loading it back, changing settings and then cancelling, and returning to the title. One game
 * is started and its first stage entered once, before any test. The tests run in name order on
 * that shared state, so each begins on the screen the previous one left; c leaves for the main
 * menu and must run last. Keys go in fixed sequences, so the menu's row order is built into the
 * counts of DOWN presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The system menu in a stage (the option kept across a restart: SaveRestartTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    static final int F = GameHarness.FIRE, DOWN = GameHarness.DOWN, RS = GameHarness.RIGHT_SOFT;

    @BeforeClass
    public static void startAndEnterTheFirstStage() throws Exception {
        GameHarness.start("memory");
        GameHarness.newGame();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameHarness.press(code);
        }
    }

    /**
     * Keeps pressing OK while the screen reappears within 600 ms, so chained dialogs are all
     * dismissed. It returns once the screen has stayed away for that long.
     */
    static void through(String screen) throws Exception {
        while (GameHarness.waitForScreen(screen, 600)) {
            GameHarness.press(F);
        }
    }

    /**
     * Opens the store with createIfNecessary false, so a slot that was never saved throws instead
     * of being created. Record ids start at 1, so record 1 is the slot's only save.
     */
    static byte[] slot(int i) throws Exception {
        Object store = GameHarness.call("javax.microedition.rms.RecordStore", "openRecordStore", "slot" + i, false);
        byte[] data = (byte[]) GameHarness.call(store, "getRecord", 1);
        GameHarness.call(store, "closeRecordStore");
        return data;
    }

    /**
     * Compares by identity, because a load replaces the stage object. It returns false on failure
     * so that waitFor can poll it.
     */
    static boolean newStage(Object old) {
        try {
            return GameHarness.get("Game", "stage") != old;
        } catch (Exception e) {
            return false;
        }
    }

    static Object heroUnit() throws Exception {
        return GameHarness.get(GameHarness.get("Game", "stage"), "heroUnit");
    }

    @Test
    public void a_saveToASlotAndLoadItBack() throws Exception {
        GameHarness.hold(GameHarness.UP, 800);
        // The walk down and the gold change that come later are what the load must undo.
        int x = GameHarness.getInt(heroUnit(), "x"), y = GameHarness.getInt(heroUnit(), "y");
        keys(GameHarness.LEFT_SOFT, DOWN, DOWN, DOWN, F, DOWN, F);            // Save Record, second slot
        through("showDialog");
        // The slot starts with its name, then its date and a thumbnail flag.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(slot(1)));
        assertEquals("Làng Đào", in.readUTF());                                  // the slot's name, date and thumbnail
        assertTrue(in.readUTF().length() > 0);
        assertTrue(in.readBoolean());
        // Kept to show that declining the overwrite leaves the slot's bytes unchanged.
        byte[] saved = slot(1);
        keys(F, F, RS, RS, RS);                                                  // again onto it: "overwrite?" no, cancel, close
        assertArrayEquals(saved, slot(1));

        GameHarness.hold(DOWN, 800);
        Object squad = GameHarness.get("Game", "squad");
        // A gold value the save never held, so getting back 500 shows that the loaded squad
        // replaced this one.
        GameHarness.set(squad, "gold", 999);
        Object stage = GameHarness.get("Game", "stage");
        keys(GameHarness.LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, F, GameHarness.UP, F); // Load: the empty first slot says so
        through("showDialog");
        assertTrue(GameHarness.onScreen("selectOption"));                       // back on the last used slot
        keys(F);
        // Waits for both a new stage object and an idle game, since the position is read from the
        // rebuilt stage.
        assertTrue(GameHarness.waitFor(() -> GameHarness.idle() && newStage(stage), 10000)); // the stage restarts from the slot
        assertEquals(x, GameHarness.getInt(heroUnit(), "x"));
        assertEquals(y, GameHarness.getInt(heroUnit(), "y"));
        assertEquals(500, GameHarness.call(GameHarness.get("Game", "squad"), "getGold"));
    }

    @Test
    public void b_settingsTakeEffectAtOnceAndCancellingRestoresThem() throws Exception {
        keys(GameHarness.LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, F, GameHarness.LEFT);
        // One step left from the saved volume 5 gives musicVolume 40, at 10 per step.
        assertEquals(40, GameHarness.getInt("GameUtils", "musicVolume"));        // the volume at once
        keys(DOWN, GameHarness.LEFT);
        assertEquals(0, ((int[]) GameHarness.get("GameMenu", "optionValues"))[1]);
        keys(RS);
        through("showDialog");
        // After the cancel, every option is back at the starting values, not only the two that
        // were changed.
        assertArrayEquals(new int[] {5, 1, 1, 1, 1, 1, 1, 0, 2}, (int[]) GameHarness.get("GameMenu", "optionValues"));
        assertEquals(50, GameHarness.getInt("GameUtils", "musicVolume"));
    }

    @Test
    public void c_returnToTitleAsksThenGoesBack() throws Exception {
        // Starts on the pause menu that the previous test left open.
        keys(DOWN, F, RS);                                                       // Return to title? no
        assertTrue(GameHarness.onScreen("runPauseMenu"));
        assertTrue((Boolean) GameHarness.get("Game", "gameStarted"));
        keys(F, F);                                                              // yes
        assertTrue(GameHarness.waitForScreen("runMainMenu", 5000));
        assertFalse((Boolean) GameHarness.get("Game", "gameStarted"));
    }
}
