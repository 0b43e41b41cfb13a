import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character menu (right soft key): equipment with its set bonus, and the luggage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterMenuTest {
    /**
     * Short names for the key codes used in the key sequences below.
     */
    static final int D = GameHarness.DOWN, U = GameHarness.UP, F = GameHarness.FIRE, RS = GameHarness.RIGHT_SOFT;
    /**
     * Shared by the tests, which run in name order; the status menu opened in start stays open
     * between them.
     */
    static Object squad;
    static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start("memory");
        GameHarness.newGame();
        squad = GameHarness.get("Game", "squad");
        hero = ((Object[]) GameHarness.get(squad, "units"))[0];
        keys(RS);
        assertTrue(GameHarness.waitForScreen("runStatusMenu", 3000));
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            GameHarness.press(k);
        }
    }

    static int[] stats() throws Exception {
        return (int[]) GameHarness.call(hero, "getStats");
    }

    /** stats plus an equipment piece's values, in getStats' order (attack min/max, HP, MP, defense, dodge, crit). */
    static int[] plus(int[] s, int id) throws Exception {
        Object i = GameHarness.call("ItemDataLoader", "getItem", 0, id);
        // Cloned so that nested calls, such as plus(plus(before, 0), 1), never change the caller's
        // array.
        s = s.clone();
        String[] f = {"minAttack", "maxAttack", "maxHp", "maxMp", "defense", "dodgeRate", "critRate"};
        for (int k = 0; k < f.length; k++) {
            // Entry k of getStats must hold the value named f[k]; reordering either one breaks
            // every comparison.
            s[k] += GameHarness.getInt(i, f[k]);
        }
        return s;
    }

    static int bag(int id) throws Exception {
        return (Integer) GameHarness.call(squad, "getCount", 0, id);
    }

    static short[] worn() throws Exception {
        return (short[]) GameHarness.get(hero, "equippedSkills");
    }

    @Test
    public void a_equippingAddsThePiecesValuesAndTakesItFromTheBag() throws Exception {
        GameHarness.call(squad, "addCard", 1, 1);               // an Áo da bought at the smith
        int[] before = stats();
        keys(D, F, F, F, F);                                     // equipment, helmet slot, Mũ da, "equip"
        assertArrayEquals(plus(before, 0), stats());
        // The only helmet moved from the bag into the slot.
        assertEquals(0, bag(0));
        keys(D, F, F, F, F);                                     // armor slot, Áo da, "equip": 2 of the leather set
        // The set bonus is announced in a panel; FIRE is pressed until that panel closes.
        assertTrue(GameHarness.waitForScreen("drawPanelText", 2000));
        while (GameHarness.onScreen("drawPanelText")) {
            keys(F);
        }
        // Slot 6 holds the set bonus item, 7 here, and -1 when no bonus applies.
        assertEquals(7, worn()[6]);                              // the 2-piece bonus item
        assertArrayEquals(plus(plus(plus(before, 0), 1), 7), stats());
        keys(U, F, F, F);                                        // helmet slot, no piece, "remove"
        assertEquals(-1, worn()[6]);
        assertEquals(1, bag(0));
        // With the helmet off, only the armour counts, and the bonus is gone.
        assertArrayEquals(plus(before, 1), stats());
        keys(RS);
    }

    @Test
    public void b_theLuggageHealsAChosenHeroAndSellsForThePrice() throws Exception {
        Object second = ((Object[]) GameHarness.get(squad, "units"))[1];
        // Hero 2 is set to 10 hp, so that the heal shows in the assertion below.
        GameHarness.set(second, "hp", 10);
        Object potion = GameHarness.call("ItemDataLoader", "getItem", 1, 0);
        int count = (Integer) GameHarness.call(squad, "getCount", 1, 0);
        keys(D, F, D, D, F, F, F, D, F);                         // luggage, medicine tab, Thuốc HP, "use", the second hero
        assertTrue(GameHarness.waitForScreen("showGrowth", 2000));
        keys(F);
        assertEquals(10 + GameHarness.getInt(potion, "hpAmount"), GameHarness.getInt(second, "hp"));
        int gold = (Integer) GameHarness.call(squad, "getGold");
        keys(F, D, F, F);                                        // Thuốc HP, "sell", one
        assertEquals(gold + GameHarness.getInt(potion, "maxStack"), GameHarness.call(squad, "getGold"));
        // Two fewer potions: one used and one sold.
        assertEquals(count - 2, GameHarness.call(squad, "getCount", 1, 0));
    }
}
