import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero walks with the camera and stops at the map's edges; script ops move entities to their marks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelTest extends GameHarness {
    static Object stage;
    static Object hero;

    @BeforeClass
    public static void begin() throws Exception {
        start("memory");
        press(FIRE); // New game
        assertTrue(waitForScreen("showTitledDialog", 15000));
        for (int i = 0; i < 30 && (onScreen("showTitledDialog") || onScreen("showDialog")); i++) {
            Thread.sleep(500);
            press(FIRE);
        }
        stage = get("Game", "stage");
        // Fetched once; these tests stay on one level, so the stage and hero stay the same.
        hero = get(stage, "heroUnit");
    }

    static void walk(int x, int y, int key, long ms) throws Exception {
        set(hero, "x", x);
        set(hero, "y", y);
        // With ms 0 the hero is only placed and does not walk.
        if (ms > 0) hold(key, ms);
    }

    /** 0x400: on the way to a destination (targetX/targetY). */
    static int moving(Object panel) {
        try {
            return getInt(panel, "flags") & 0x400;
        } catch (Exception e) {
            // -1 keeps the sum in b_ away from 0, so a failed read never ends the wait.
            return -1;
        }
    }

    @Test
    public void a_theHeroWalksWithTheCameraAndStopsAtTheMapEdges() throws Exception {
        walk(160, 300, RIGHT, 600); // the camera keeps the hero at the screen's centre
        int x = getInt(hero, "x");
        assertTrue(x > 170);
        // The camera sits 120 left of and 160 above the hero (a 240 x 320 view). Hero y 300 gives
        // cameraY 140.
        assertEquals(x - 120, getInt(stage, "cameraX"));
        assertEquals(300 - 160, getInt(stage, "cameraY"));
        walk(300, 300, RIGHT, 800); // the map is 320 x 480, the walker's frame 20 x 30 on its feet
        // 320 minus half the 20-wide frame gives 310; the left edge likewise stops at 10.
        assertEquals(310, getInt(hero, "x"));
        assertEquals(320 - 240, getInt(stage, "cameraX"));
        walk(30, 300, LEFT, 800);
        assertEquals(10, getInt(hero, "x"));
        assertEquals(0, getInt(stage, "cameraX"));
        walk(200, 460, DOWN, 800);
        // y is the frame's feet, so the bottom edge allows 480 and the top edge stops at 30, the
        // frame's height.
        assertEquals(480, getInt(hero, "y"));
        assertEquals(480 - 320, getInt(stage, "cameraY"));
        walk(250, 50, UP, 800); // outside the exit's x range 120..200
        assertEquals(30, getInt(hero, "y"));
        assertEquals(0, getInt(stage, "cameraY"));
    }

    @Test
    public void b_scriptOpsSendThePageBoyAndHisTwinToTheirMarks() throws Exception {
        Object page = ((Object[]) get(stage, "units"))[9];
        Object twin = ((Object[]) get(stage, "units"))[10];
        assertFalse((Boolean) get(twin, "updating")); // hidden until op 19 spawns it
        int units = getInt(stage, "unitCount");
        for (int talk = 0; talk < 2; talk++) {
            walk(40, 182, 0, 0);
            press(FIRE);
            assertTrue(waitForScreen("showTitledDialog", 2000));
            Thread.sleep(300);
            press(FIRE);
            assertTrue(waitFor(() -> moving(page) + moving(twin) == 0 && !onScreen("showTitledDialog"), 5000));
            assertEquals(40, getInt(page, "x")); // op 16: the page boy walks home after the script
            Thread.sleep(300);
            assertEquals(160, getInt(page, "y"));
            assertEquals(80, getInt(page, "prevX")); // op 17 had taken him to (80, 160) when op 7 placed him
            assertEquals(160, getInt(page, "prevY"));
            assertEquals(80, getInt(twin, "x")); // ops 10, 14 and 90: jump to (40, 120), walk to (80, 120)
            assertEquals(120, getInt(twin, "y"));
            assertTrue((Boolean) get(twin, "updating") && (Boolean) get(twin, "drawn"));
            assertEquals(units, getInt(stage, "unitCount")); // op 22 keeps op 19 from copying it again
        }
        assertEquals(80, getInt(twin, "prevX")); // the second op 10 jumped from the mark
    }

    /** A script may spawn more copies than the level's spare room; the stage goes on drawing them all. */
    @Test
    public void c_copiesBeyondTheLevelsSpareRoomAreDrawn() throws Exception {
        Object page = ((Object[]) get(stage, "units"))[9];
        int room = ((Object[]) get(stage, "drawQueue")).length;
        // room + 1 spawns, one more than the draw queue holds.
        for (int i = 0; i <= room; i++) {
            call(stage, "spawnUnit", page, 0, 40, 200);           // op 19
        }
        Thread.sleep(500);
        assertTrue(getInt(stage, "sortedCount") > room);
        assertTrue(idle());
    }
}
