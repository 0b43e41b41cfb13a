/*
 * Drives the running game through the harness to check three things: hiding the screen stops the
 * music and blocks input until the right soft key resumes it, touches at the bottom corners act as
 * soft keys, and the music follows the volume setting. One game is started in memory mode before
 * any test. The tests run in name order on that shared state, each starting where the last one
 * stopped: a ends on the main menu, b starts a new game from there and ends in the pause menu, and
 * c works through that menu to the settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hiding and resuming, touch on the soft-key areas, music following its option. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HideResumeTest extends GameHarness {
    @BeforeClass
    public static void begin() throws Exception {
        start("memory");
    }

    /**
     * Returns false instead of throwing while the reflected fields are not yet there, so waitFor
     * can poll it. A null player counts as silence, and so does a player on another track or with
     * a getState other than 400.
     */
    static boolean playing(int track) {
        try {
            Object player = get("GameUtils", "musicPlayer");
            return player != null && getInt("GameUtils", "currentTrackId") == track && (Integer) call(player, "getState") == 400;
        } catch (Exception e) {
            return false;
        }
    }

    /** A tap shorter than a frame, as a quick click gives it. */
    static void tap(int x, int y) throws Exception {
        Object screen = get("GameScreen", "instance");
        call(screen, "pointerPressed", x, y);
        Thread.sleep(20);
        call(screen, "pointerReleased", x, y);
        // The long pause after release gives the game time to act on the tap before the caller
        // looks at the screen.
        Thread.sleep(400);
    }

    @Test
    public void a_aHiddenScreenResumesOnTheRightSoftKey() throws Exception {
        assertTrue(waitFor(() -> playing(0), 5000));
        call(get("GameScreen", "instance"), "hideNotify");
        assertTrue((Boolean) get("GameScreen", "hidden"));
        assertNull(get("GameUtils", "musicPlayer"));
        press(FIRE); // no key but the right soft key reaches the game while hidden
        assertTrue((Boolean) get("GameScreen", "hidden"));
        assertFalse((Boolean) get("Game", "gameStarted"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) get("GameScreen", "hidden"));
        // Resuming restarts the same track 0 that was playing before the hide.
        assertTrue(playing(0));
        assertTrue(onScreen("runMainMenu"));
    }

    @Test
    public void b_tapsOnTheSoftKeyAreasPressTheSoftKeys() throws Exception {
        tap(10, 310); // the left soft key is OK on the title: New game
        assertTrue(waitForScreen("showTitledDialog", 15000));
        // Presses OK half a second apart, at most 30 times, until neither dialog screen is
        // showing.
        for (int i = 0; i < 30 && (onScreen("showTitledDialog") || onScreen("showDialog")); i++) {
            Thread.sleep(500);
            press(FIRE);
        }
        assertTrue(playing(1));
        // The bottom-right corner opens the status menu and a second tap there closes it; the 500
        // ms wait lets the menu settle before it is closed.
        tap(230, 310);
        assertTrue(waitForScreen("runStatusMenu", 2000));
        Thread.sleep(500);
        tap(230, 310);
        assertTrue(waitFor(() -> !onScreen("runStatusMenu"), 2000));
        // The bottom-left corner opens the pause menu that test c starts from.
        tap(10, 310);
        assertTrue(waitForScreen("runPauseMenu", 2000));
    }

    @Test
    public void c_theMusicFollowsTheVolumeOption() throws Exception {
        for (int i = 0; i < 5; i++) press(DOWN); // system menu: settings
        press(FIRE);
        assertTrue(waitForScreen("showSettings", 2000));
        for (int i = 0; i < 5; i++) press(LEFT); // volume 5 -> 0
        assertEquals(0, ((int[]) get("GameMenu", "optionValues"))[0]);
        assertNull(get("GameUtils", "musicPlayer"));
        // One step right from 0 brings the music back at musicVolume 10, so each option step is 10
        // in musicVolume; the option value 5 restored by cancelling gives 50.
        press(RIGHT);
        assertTrue(playing(1));
        assertEquals(10, getInt("GameUtils", "musicVolume"));
        press(RIGHT_SOFT); // cancel: "cancelled", then the volume goes back to 5
        assertTrue(waitForScreen("showMessageTimed", 2000));
        // The message is timed, so the test waits before confirming it.
        Thread.sleep(600);
        press(FIRE);
        assertEquals(50, getInt("GameUtils", "musicVolume"));
        assertTrue(playing(1));
    }
}
