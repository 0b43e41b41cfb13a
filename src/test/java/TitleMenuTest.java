/*
 * Walks the title menu in order: music and the help pages, the "More games" link, Continue with no
 * save, a touch on a top corner, and Quit. The class extends GameHarness so its static helpers can
 * be called unqualified. The tests share one menu cursor and run in name order, so each test's key
 * presses assume where the previous test left the selection. Text that the emulator reports
 * through `Message` is collected in `messages`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The title menu's entries (New game, Continue, Help, About, More games, Quit) and its music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameHarness {
    /**
     * A synchronized Vector, since the listener and the polling check in `waitFor` may run on
     * different threads.
     */
    static final Vector<String> messages = new Vector<>();

    @BeforeClass
    public static void begin() throws Exception {
        // Registered before `start`, so messages sent during startup are kept too.
        Message.addListener((level, title, text, cause) -> messages.add(text));
        start("memory");
    }

    @Test
    public void a_titleMusicPlaysAndHelpAndAboutCloseWithTheRightSoftKey() throws Exception {
        assertTrue(waitFor(() -> { // Player.STARTED, from the 3rd frame on
            try {
                // Any exception, for example while the player does not exist yet, counts as false,
                // so `waitFor` keeps polling.
                return (Integer) call(get("GameUtils", "musicPlayer"), "getState") == 400;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertEquals(0, getInt("GameUtils", "currentTrackId")); // Game.musicTracks[1] = {0}
        // In the first pass two DOWN presses move the cursor 0→2 (Help); in the second, one more
        // moves it 2→3 (About).
        for (int entry = 0; entry < 2; entry++) {                 // selection 2 = Help, then 3 = About
            press(DOWN);
            if (entry == 0) {
                press(DOWN);
            }
            press(FIRE);
            assertTrue(waitForScreen("showHelpText", 2000));
            press(DOWN);
            press(FIRE);                   // neither scrolling nor OK closes it
            assertTrue(onScreen("showHelpText"));
            // The right soft key is what closes the page.
            press(RIGHT_SOFT);
            assertTrue(waitFor(() -> !onScreen("showHelpText"), 2000));
            assertTrue(onScreen("runMainMenu"));
        }
    }

    @Test
    public void b_moreGamesHandsItsLinkToThePlatformAndStays() throws Exception {
        press(DOWN);                       // selection 4 = More games
        press(FIRE);
        // The link is help text 22; the test then waits until the emulator's collected messages
        // contain it.
        String url = (String) call("GameUtils", "getHelpText", (byte) 22);
        assertTrue(waitFor(() -> messages.toString().contains(url), 2000));
        assertTrue(onScreen("runMainMenu"));
        assertFalse((Boolean) get("Game", "gameStarted"));
    }

    @Test
    public void c_continueWithNoSaveStaysInTheMenu() throws Exception {
        for (int i = 0; i < 3; i++) {                              // selection 1 = Continue
            press(UP);
        }
        press(FIRE);
        assertTrue(waitForScreen("confirmSave", 2000));
        press(FIRE);                       // an empty slot: "no record here", chooser stays
        assertTrue(waitForScreen("showMessageTimed", 2000));
        // Waits before FIRE so the timed message takes the key.
        Thread.sleep(600);
        press(FIRE);
        assertTrue(waitFor(() -> !onScreen("showMessageTimed"), 2000));
        assertTrue(onScreen("confirmSave"));
        // The right soft key leaves the chooser and returns to the menu.
        press(RIGHT_SOFT);
        assertTrue(waitFor(() -> !onScreen("confirmSave"), 3000));
        assertTrue(onScreen("runMainMenu"));
        assertFalse((Boolean) get("Game", "gameStarted"));
    }

    /** A tap on a top corner presses 7, and lifting the finger where it went down lets the key go. */
    @Test
    public void ca_aTopCornerTapIsReleasedWhereItWasPressed() throws Exception {
        Object screen = get("GameScreen", "instance");
        call(screen, "pointerPressed", 20, 30);
        // Gives the game time to record the press before bit 32 is checked.
        Thread.sleep(150);
        assertEquals(32, getInt("GameScreen", "keyState") & 32);
        // Released at the same point as the press, which must clear the bit.
        call(screen, "pointerReleased", 20, 30);
        Thread.sleep(250);
        assertEquals(0, getInt("GameScreen", "keyState") & 32);
    }

    @Test
    public void d_quitEndsTheMidlet() throws Exception {
        press(UP);
        // Per the code's selection notes, two UP presses from Continue (1) land on Quit (5), so
        // moving up from the first entry wraps to the last.
        press(UP);                         // selection 5 = Quit
        press(FIRE);
        assertTrue(waitFor(() -> !onScreen("runMainMenu"), 3000));
        Thread.sleep(500);
        // After quitting, no level may load and no game may have started.
        assertFalse(onScreen("loadLevel") || (Boolean) get("Game", "gameStarted"));
    }
}
