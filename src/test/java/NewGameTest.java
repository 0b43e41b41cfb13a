import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the first level's events, the level change and the soft-key menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameHarness {
    @BeforeClass
    public static void begin() throws Exception {
        start("memory");
        // Pressed once for the whole class; a_ then waits for the intro dialog this press starts.
        press(FIRE); // New game
    }

    static boolean onLevel(int level) {
        try {
            return getInt("Game", "currentLevel") == level;
        } catch (Exception e) {
            return false;
        }
    }

    static Object squad() throws Exception {
        return get("Game", "squad");
    }

    /** OK while this screen shows (dialogs take keys after 5 frames; a page may follow). */
    static void okThrough(String screen) throws Exception {
        // Up to 20 pages. The loop stops once the screen fails to show within 1.5 s.
        for (int i = 0; i < 20 && waitForScreen(screen, 1500); i++) {
            // Lets the dialog reach the frame where it starts taking keys.
            Thread.sleep(500);
            press(FIRE);
            waitFor(() -> !onScreen(screen), 1500);
        }
    }

    /** Puts the hero at (x, y), a place he can walk to, and presses OK there. */
    static void heroAt(int x, int y, boolean talk) throws Exception {
        // The stage is looked up each time because a level change replaces it.
        Object hero = get(get("Game", "stage"), "heroUnit");
        set(hero, "x", x);
        set(hero, "y", y);
        // Gives the stage a moment to take the new position before OK.
        Thread.sleep(200);
        if (talk) press(FIRE);
    }

    /** Asks the elder (100, 200) for travel money and answers the yes/no with key. */
    static void askMoney(int key) throws Exception {
        // Just below the elder, close enough for OK to talk to him.
        heroAt(100, 222, true);
        okThrough("showTitledDialog");
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(waitForScreen("showYesNo", 2000));
        press(key);
        okThrough("showDialog");
        assertEquals(2, ((int[]) get("Game", "variables"))[2]); // the choice the script read
    }

    @Test
    public void a_newGameRunsTheVillageIntro() throws Exception {
        assertTrue(waitForScreen("showTitledDialog", 15000)); // the elder's welcome, with portrait
        assertTrue(onLevel(1));
        okThrough("showTitledDialog");
        okThrough("showDialog");
        assertEquals(3, getInt(squad(), "unitCount")); // op 66 twice
        assertEquals(500, call(squad(), "getGold")); // op 61
        assertEquals(1, getInt("GameUtils", "currentTrackId")); // op 40: the village track
    }

    @Test
    public void b_theElderGivesTheQuestAndTheLetter() throws Exception {
        heroAt(100, 222, true);
        okThrough("showTitledDialog");
        assertTrue(onScreen("choose"));
        press(FIRE); // "Nhận việc diệt sói"
        assertTrue(waitForScreen("showItemDetail", 2000)); // op 83: the quest's page
        press(RIGHT_SOFT);
        okThrough("showDialog");
        assertEquals(1, call(squad(), "getCount", 1, 5)); // op 64: the elder's letter
    }

    @Test
    public void c_aYesGivesTheTravelMoney() throws Exception {
        askMoney(FIRE);
        // 500 from the intro plus the 100 travel money.
        assertEquals(600, call(squad(), "getGold"));
        assertEquals(500, ((int[]) get("Game", "variables"))[9]); // op 60 read the gold before op 61
    }

    @Test
    public void d_theSageTellsACutScene() throws Exception {
        heroAt(160, 282, true);
        assertTrue(waitForScreen("choose", 2000));
        for (int i = 0; i < 5; i++) press(DOWN); // "Kể chuyện"
        press(FIRE);
        assertTrue(waitForScreen("playScene", 3000));
        okThrough("playScene");
        assertEquals(1, getInt("GameUtils", "currentTrackId")); // op 40 back to the village track
    }

    @Test
    public void e_theNorthExitLeadsToTheForestAndBack() throws Exception {
        // Inside the exit's x range and below its y 30, so walking up reaches it.
        heroAt(160, 62, false);
        hold(UP, 1000); // the hero stops at y 30: the exit
        assertTrue(waitForScreen("showDialog", 10000)); // the forest's first-visit line
        assertTrue(onLevel(2));
        okThrough("showDialog");
        hold(DOWN, 1500);
        assertTrue(waitFor(() -> onLevel(1), 5000));
        // Lets the arrival on level 1 settle before the position is read.
        Thread.sleep(2000);
        Object hero = get(get("Game", "stage"), "heroUnit");
        assertEquals(160, getInt(hero, "x")); // op 25 (1, 160, 50, 0)
        assertEquals(50, getInt(hero, "y"));
    }

    @Test
    public void f_theSoftKeysOpenTheSystemAndCharacterMenus() throws Exception {
        press(LEFT_SOFT);
        assertTrue(waitForScreen("runPauseMenu", 2000));
        press(RIGHT_SOFT);
        assertTrue(waitFor(() -> !onScreen("runPauseMenu"), 2000));
        press(RIGHT_SOFT);
        assertTrue(waitForScreen("runStatusMenu", 2000));
        Thread.sleep(500); // it slides in
        press(RIGHT_SOFT);
        assertTrue(waitFor(() -> !onScreen("runStatusMenu"), 2000));
    }

    @Test
    public void g_aNoGivesNothingAndOpensNoMenu() throws Exception {
        askMoney(RIGHT_SOFT);
        // Still 600 from c_, since tests run in name order: the no adds nothing.
        assertEquals(600, call(squad(), "getGold"));
        Thread.sleep(500);
        assertFalse(onScreen("runStatusMenu")); // the "No" key stays in the yes/no
    }
}
