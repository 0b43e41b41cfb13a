import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameMIDlet starts in MicroEmulator, loads its data and shows the title menu. */
public class StartTest {
    @Test
    public void midletStartsIntoTheTitleMenu() throws Exception {
        GameHarness.start("memory");
        assertTrue(GameHarness.onScreen("runMainMenu"));
        // This is above zero only if the item tables of /d.bin were read.
        assertTrue(GameHarness.getInt("ItemDataLoader", "equipmentCount") > 0);
        Object[] heroes = (Object[]) GameHarness.get("Game", "heroes");
        assertTrue(heroes.length == 3 && heroes[0] != null);
    }
}
