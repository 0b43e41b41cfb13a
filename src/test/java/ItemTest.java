import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Table entries read by ItemDataLoader.loadFromBytes come back from getItem under the names the readers use. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest extends GameHarness {
    static final int[] NO = {};
    static final int[][] NONE = {};
    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    @BeforeClass
    public static void begin() throws Exception {
        start("memory");
    }

    /**
     * Starts a new buffer headed by the 2-byte entry count. Every entry() and w() after this
     * appends to it until the next table().
     */
    static void table(int count) throws Exception {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        w(2, count);
    }

    /** Writes n-byte big-endian values (n = 1, 2, 4). */
    static void w(int n, int... values) throws Exception {
        for (int v : values) {
            if (n == 1) out.writeByte(v); else if (n == 2) out.writeShort(v); else out.writeInt(v);
        }
    }

    /** One entry in readEntry's order: type, name, description, id, bytes, shorts, ints, bools, strings, short rows, extra. */
    static void entry(int type, int id, int[] b, int[] s, int[] i, int bools, int strings, int[][] rows, int[] x) throws Exception {
        w(1, type);
        out.writeUTF("n" + id);
        out.writeUTF("d" + id);
        w(2, id);
        w(1, b.length); w(1, b);
        w(1, s.length); w(2, s);
        w(1, i.length); w(4, i);
        w(1, bools); for (int k = 0; k < bools; k++) out.writeBoolean(true);
        w(1, strings); for (int k = 0; k < strings; k++) out.writeUTF("e" + k);
        // Zero count for the section between strings and short rows, so that section stays empty
        // while its count byte is still read.
        w(1, 0);
        w(1, rows.length); for (int[] r : rows) { w(1, r.length); w(2, r); }
        w(1, x.length); w(1, x);
    }

    static int[] a(int... values) {
        return values;
    }

    static Object item(int table, int index) throws Exception {
        // The whole buffer is loaded into the given table before each lookup, so index counts
        // entries in the order they were written.
        call("ItemDataLoader", "loadFromBytes", bytes.toByteArray(), table);
        return call("ItemDataLoader", "getItem", table, index);
    }

    static void is(Object item, Object... nameValue) throws Exception {
        for (int k = 0; k < nameValue.length; k += 2) {
            Object v = get(item, (String) nameValue[k]);
            // short[] fields are compared through Arrays.toString, as in "[0, 150]". Other values
            // are compared as strings, so 3 and "3" match.
            assertEquals((String) nameValue[k], "" + nameValue[k + 1], v instanceof short[] ? Arrays.toString((short[]) v) : "" + v);
        }
    }

    @Test
    public void b_equipmentItemsAndSkillsKeepTheTablesValues() throws Exception {
        table(2); // equipment: a helmet (type 0), a badge (type 2: one extra byte before quality)
        entry(0, 0, a(1), a(3, 30, 4, 5, 6, 300, 200, 0, 0, 7), a(60), 0, 0, NONE, a(0, 2, 1, 2, 3));
        entry(2, 1, a(1, 0, 0), a(1, 45, 20, 10, 200), a(90), 0, 0, NONE, a(0, 0, 1, 0, 0, 4));
        is(item(0, 0), "requiredLevel", 3, "maxStack", 30, "minAttack", 4, "maxAttack", 5, "defense", 6, "dodgeRate", 300,
                "critRate", 200, "speed", 7, "price", 60, "quality", 2, "slot", 1, "classRestriction", 2, "iconId", 103, "name", "n0");
        is(item(0, 1), "maxHp", 20, "maxMp", 10, "critRate", 200, "price", 90, "quality", 1, "iconId", 110, "table", 0, "type", 2);

        table(3); // items: a potion for the whole party, a quest, an achievement (type 8: s3, s4 swapped)
        entry(0, 0, a(0, 2, 0, 0), a(0, 10, 60, 0, 0), a(20), 2, 0, NONE, a(0, 0, 1));
        entry(6, 1, NO, NO, NO, 1, 0, new int[][] {{0, 150}, {0, 100}, {0, 60}, {-1, 0}, {-1, 4}}, a(3));
        entry(8, 2, NO, a(5, 6, 7, 10, 3), NO, 0, 0, new int[][] {{0}}, a(2));
        is(item(1, 0), "hpAmount", 60, "effectTarget", 2, "consumable", true, "price", 20, "maxStack", 10, "iconId", 137);
        is(item(1, 1), "stageGold", "[0, 150]", "stageReputation", "[0, 100]", "stageExp", "[0, 60]", "rewardItems", "[-1, 0]",
                "rewardEquipment", "[-1, 4]", "category", 3);
        is(item(1, 2), "goldReward", 5, "expReward", 6, "linkId", 7, "scoreReward", 10, "threshold", 3, "monsterIds", "[0]", "linkTable", 2);

        table(2); // skills: an attack (id 5: first of its line) and a heal (id 6: after skill 5)
        entry(0, 5, a(0, 1, 5, 0, 0, 1, 0, 1, 0, 1), a(5, 0, 20, 0, 0), NO, 5, 2, new int[][] {{1}},
                a(0, 0, 0, 1, 0, 3, 0, 0, 0));
        w(1, 4, 5); // the skill table's two trailing bytes
        entry(1, 6, a(0, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0), a(6, 0, 0, 40, 0, 0), NO, 6, 2, NONE,
                a(1, 0, 0, 2, 0, 2, 0, 0, 0));
        // The second skill's two trailing bytes, both zero.
        w(1, 0, 0);
        is(item(2, 0), "mpCost", 5, "damage", 20, "hitsAll", true, "area", 1, "level", 1, "maxLevel", 5, "groupId", -1,
                "castAnim", 1, "hitAnim", 3, "animStart", 4, "animEnd", 5, "iconId", 152, "effectName", "e0");
        is(item(2, 1), "mpCost", 6, "hpAmount", 40, "groupId", 5, "id", 6);
    }

    @Test
    public void a_theTooltipShowsTheValuesUnderTheirLabels() throws Exception {
        // Name order runs this test before b_, so table 0 still holds the game's own data here and
        // not the tables b_ loads.
        Object badge = call("ItemDataLoader", "getItem", 0, 3); // the game's Huy hiệu đồng: HP 20, MP 10, crit 200
        call(badge, "layout", 100, 180);
        assertEquals(2, getInt("Item", "attrRowCount")); // two cells a row, values without the "+" the card adds
        assertEquals("[[M\u00e1u, M\u1ef9], [Crit, null]]", Arrays.deepToString((Object[]) get("Item", "attrLabels")));
        // Crit 200 is shown as 2%: 200 / 100.
        assertEquals("[[20, 10], [2%, null]]", Arrays.deepToString((Object[]) get("Item", "attrValues")));
        // This height fits one attribute row but not two, so the row count drops from 2 to 1.
        call(badge, "layout", 100, getInt("GameScreen", "charSpacing") + 2 + 14 + getInt("GameScreen", "glyphHeight") + 14);
        assertEquals(1, getInt("Item", "attrRowCount")); // rows are cut to the height given
    }
}
