import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first stage's wolf battles (won, lost, escaped) and the rules of a blow. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    /**
     * Shared by the tests, which run in name order, each starting from the state the one before
     * left.
     */
    static Object squad;
    static Object[] heroes;
    /**
     * Set by fight once a levelUp screen has been seen; never cleared.
     */
    static boolean levelUpShown;

    @BeforeClass
    public static void begin() throws Exception {
        start("memory");
        newGame();
        squad = get("Game", "squad");
        heroes = (Object[]) get(squad, "units");
    }

    /** Talks to the wolves and picks a row: 0 two wolves, 1 the pack leader. */
    static void battle(int row) throws Exception {
        // Moves the hero next to the wolves, so that FIRE starts their conversation.
        Object hero = get(get("Game", "stage"), "heroUnit");
        set(hero, "x", 232);
        set(hero, "y", 428);
        while (!onScreen("choose")) {
            press(FIRE);
        }
        if (row == 1) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(waitForScreen("selectTargets", 15000));
    }

    /** Plays on until the hero walks: each hero takes the cross's centre (attack), then `keys` (UP UP: escape). */
    static void fight(int... keys) throws Exception {
        // No time limit: this ends only once the battle screen has closed and the hero can walk
        // again.
        while (onScreen("runBattle") || !idle()) {
            levelUpShown |= onScreen("levelUp");
            if (onScreen("selectDirection")) {
                // LEFT then RIGHT brings the cursor back to the cross's centre, the attack.
                press(LEFT);
                press(RIGHT);
                for (int k : keys) {
                    press(k);
                }
                press(FIRE);
            } else if (onScreen("selectTargets") || onScreen("showDialog") || onScreen("showListDialog") || onScreen("waitForInput")) {
                press(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** All exp the party has earned (the levels below each hero's, plus his exp toward the next). */
    static int earned() throws Exception {
        int sum = 0;
        for (Object h : heroes) {
            // A hero at skill 2 counts expTable[0] + expTable[1] plus his power.
            for (int level = 0; level < getInt(h, "skill"); level++) {
                sum += ((int[]) get("Game", "expTable"))[level];
            }
            sum += getInt(h, "power");
        }
        return sum;
    }

    /**
     * Script variable 4, which the tests read as the battle outcome: 1 won, 2 lost, 3 escaped.
     */
    static int var4() throws Exception {
        return ((int[]) get("Game", "variables"))[4];
    }

    @Test
    public void a_aWonBattlePaysTheMonstersExpAndGold() throws Exception {
        set(heroes[0], "power", 25);                            // exp from an earlier fight: this win levels him up
        int gold = (Integer) call(squad, "getGold");
        int exp = earned();
        battle(0);
        fight();
        assertEquals(1, var4());
        assertEquals(2 * 8, (Integer) call(squad, "getGold") - gold);  // two wolves of gold 8, no level penalty
        assertEquals(2 * (8 + 3 * 10), earned() - exp);         // exp 40 each: 20 % to the killer, the rest split in three
        assertTrue(levelUpShown);
        assertEquals(2, getInt(heroes[0], "skill"));
        assertEquals(1, ((short[]) get(heroes[0], "perks"))[0]); // tier 0 learns skill 1 at level 2
    }

    /** {the wolves' hp lost to one attack of the next hero, his min attack, his max attack}. */
    static int[] blow(Object[] wolves, int dodgeRate, int critRate, int defense) throws Exception {
        assertTrue(waitForScreen("chooseActor", 15000));
        for (Object w : wolves) {
            set(w, "hp", 45);
            set(w, "dodgeRate", dodgeRate);
            set(w, "defense", defense);
        }
        // Each hero's acted flag is taken beforehand, so the first flag that turns true identifies
        // the hero who attacked.
        boolean[] acted = new boolean[3];
        for (int i = 0; i < 3; i++) {
            set(heroes[i], "critRate", critRate);
            acted[i] = (Boolean) get(heroes[i], "acted");
        }
        for (int k : new int[] {FIRE, LEFT, RIGHT, FIRE, FIRE}) {
            press(k);                                           // the hero, attack, the wolf
        }
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (int i = 0; i < 3; i++) {
                if (!acted[i] && (Boolean) get(heroes[i], "acted")) {
                    // Both wolves were set to 45 hp, so 90 minus their sum is the damage,
                    // whichever wolf took it.
                    int hp = getInt(wolves[0], "hp") + getInt(wolves[1], "hp");
                    return new int[] {90 - hp, getInt(heroes[i], "minAttack"), getInt(heroes[i], "maxAttack")};
                }
            }
        }
        throw new AssertionError("no hero attacked");
    }

    @Test
    public void b_aBlowIsDodgedOrHitsForAttackLessDefenseDoubledOnACrit() throws Exception {
        battle(0);
        Object[] wolves = (Object[]) get(get(get("BattleScreen", "current"), "enemySide"), "members");
        assertEquals(0, blow(wolves, 10000, 0, 2)[0]);           // dodge rate 100 %: dodged
        int[] b = blow(wolves, 0, 0, 2);                        // the wolves' defense is 2
        // With defense 2 a hit lies between min attack - 2 and max attack - 2.
        assertTrue(b[0] >= b[1] - 2 && b[0] <= b[2] - 2);
        b = blow(wolves, 0, 10000, 2);                          // crit rate 100 %
        assertTrue(b[0] >= 2 * (b[1] - 2) && b[0] <= 2 * (b[2] - 2));
        assertEquals(1, blow(wolves, 0, 0, 1000)[0]);            // a blow does at least 1
        // The wolves are left at 1 hp, so the closing fight ends the battle quickly.
        for (Object w : wolves) {
            set(w, "hp", 1);
            set(w, "defense", 2);
        }
        fight();
    }

    @Test
    public void c_aLostAndAnEscapedBattleGoOnWithTheScript() throws Exception {
        for (Object h : heroes) {
            set(h, "hp", 1);                                    // a worn-out party against the pack leader
        }
        battle(1);
        fight();
        assertEquals(2, var4());                                // lost: the script's dialog, no return to the title
        assertEquals(0, getInt("Game", "state"));
        for (Object h : heroes) {
            assertEquals(getInt(h, "maxHp"), getInt(h, "hp"));   // battle flag 0x40 restores the party
        }
        // The count from before the escape, so the assertion below can check that it rose by
        // exactly one.
        int escapes = getInt("Game", "escapes");
        battle(0);
        fight(UP, UP);
        assertEquals(3, var4());
        assertEquals(escapes + 1, getInt("Game", "escapes"));
    }

    /** True if, within a second, the centre of the helm over this fighter (Fighter.draw: 50 above him) shows on screen. */
    static boolean marked(Object fighter) throws Exception {
        Object sprite = get(fighter, "sprite");
        // Screen position is the sprite's minus the battle scroll; 55 is the helm's 50 from
        // Fighter.draw plus 5 more, the point treated as its centre.
        int x = getInt(sprite, "x") - getInt("BattleScreen", "scrollX");
        int y = getInt(sprite, "y") - 55 - getInt("BattleScreen", "scrollY");
        int[] pixel = new int[1];
        // Samples for up to a second, so a mark that shows only in some frames is still found.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            call(get(get("GameScreen", "instance"), "backBuffer"), "getRGB", pixel, 0, 1, x, y, 1, 1);
            // The mask drops alpha; only the colour is compared.
            if ((pixel[0] & 0xFFFFFF) == 0xFFE040) {
                return true;
            }
        }
        return false;
    }

    /** While aiming, the fighters the action will reach carry the helm, and no one after. */
    @Test
    public void d_theFightersTheChoiceReachesAreMarked() throws Exception {
        for (Object h : heroes) {
            set(h, "hp", getInt(h, "maxHp"));
            set(h, "mp", 99);
            set(h, "perks", new short[] {10, 5});                // Trảm Phong I (all enemies), Hồi Phục I (one ally)
        }
        battle(0);
        Object[] wolves = (Object[]) get(get(get("BattleScreen", "current"), "enemySide"), "members");
        for (int k : new int[] {FIRE, LEFT, RIGHT, FIRE}) {
            press(k);                                           // a hero, attack
        }
        assertTrue(waitForScreen("selectTargets", 5000));
        // A plain attack reaches one wolf: exactly one is marked.
        assertTrue(marked(wolves[0]) != marked(wolves[1]));
        boolean first = marked(wolves[0]);
        // DOWN moves the choice to the other wolf, and the mark follows it.
        press(DOWN);
        assertEquals(!first, marked(wolves[0]));
        assertEquals(first, marked(wolves[1]));
        press(RIGHT_SOFT);                                      // cancel: back to the cross, no mark stays
        assertTrue(waitForScreen("selectDirection", 5000));
        assertTrue(!marked(wolves[0]) && !marked(wolves[1]));
        for (int k : new int[] {DOWN, FIRE, FIRE}) {
            press(k);                                           // skill, the first: Trảm Phong
        }
        assertTrue(waitForScreen("selectTargets", 5000));
        // Trảm Phong reaches all enemies, so both wolves are marked.
        assertTrue(marked(wolves[0]) && marked(wolves[1]));
        for (int k : new int[] {RIGHT_SOFT, DOWN, FIRE, DOWN, FIRE}) {
            press(k);                                           // skill, the second: Hồi Phục on a hero
        }
        assertTrue(waitForScreen("selectTargets", 5000));
        int heroesMarked = 0;
        for (Object h : heroes) {
            heroesMarked += marked(h) ? 1 : 0;
        }
        // Hồi Phục reaches one ally, so exactly one hero is marked.
        assertEquals(1, heroesMarked);
        for (int k : new int[] {RIGHT_SOFT, LEFT, RIGHT, FIRE, FIRE}) {
            press(k);                                           // attack a wolf: once chosen, no wolf stays marked
        }
        assertTrue(waitFor(() -> !onScreen("selectTargets"), 5000));
        assertTrue(!marked(wolves[0]) && !marked(wolves[1]));
        fight();
    }
}
