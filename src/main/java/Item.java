/**
 * One entry of an item table (table 0 equipment, 1 items/quests/achievements, 2 skills),
 * filled by ItemDataLoader.buildItem/getItem, plus the tooltip layout that UiRenderer draws.
 */
public class Item {
    // identity: table = which table, type = subtype within it
    public byte table;
    public byte type;
    public short id;
    public String name = "";
    public String description = "";
    public int iconId;
    public int price;
    public int progress;
    public byte level;
    public byte category;
    public byte quality;
    public byte slot;
    public byte classRestriction;
    public byte targetType;
    public byte useLimit;
    public byte linkTable;
    public short requiredLevel;
    public short maxStack;

    // equipment and passive stats
    public short minAttack;
    public short maxAttack;
    public short defense;
    public short dodgeRate;
    public short critRate;
    public short blockRate;
    public short magicDefense;
    public short speed;
    public short maxHp;
    public short maxMp;
    public short hpRegen;
    public byte element;
    public byte elementPower;

    // medicine
    public byte effectType;
    public byte effectTarget;
    public byte effectDuration;
    public byte effectRange;
    public short hpAmount;
    public short mpAmount;
    public short effectTime;
    public boolean consumable;
    public boolean stackable;
    public boolean usableInBattle;
    public boolean usableOnMap;
    public boolean tradable;
    public boolean droppable;
    public short materialValue;

    // quests and achievements
    public boolean repeatable;
    public short[] stageGold;
    public short[] stageReputation;
    public short[] stageExp;
    public short[] rewardItems;
    public short[] rewardEquipment;
    public short goldReward;
    public short expReward;
    public short scoreReward;
    public short linkId;
    public short threshold;
    public short[] monsterIds;
    public short[] itemIds;
    public short[] entryPrices;
    public short[] equipmentIds;

    // skills
    public byte skillClass;
    public byte maxLevel;
    public byte castType;
    public byte range;
    public byte area;
    public byte hitCount;
    public byte buffType;
    public byte buffStat;
    public byte buffChance;
    public byte passiveType;
    public byte passiveTarget;
    public byte passiveBonus;
    public byte passiveCondition;
    public byte castAnim;
    public byte castSound;
    public byte hitAnim;
    public byte hitSound;
    public byte projectile;
    public byte projectileSpeed;
    public byte animStart;
    public byte animEnd;
    public short mpCost;
    public short cooldown;
    public short damage;
    public short damageGrowth;
    public short duration;
    public short buffValue;
    public boolean hitsAll;
    public boolean ignoresDefense;
    public boolean canCrit;
    public boolean knocksBack;
    public boolean stuns;
    public short[] levelValues;
    public String effectName;
    public String effectDescription;

    // values no table row carries (set by the game, default 0/false)
    public short ownedCount;
    public boolean available;
    public byte faction;
    public short requiredReputation;
    public boolean hiddenFromShop;
    public short groupId;
    public boolean usableDead;
    public short addEnergy;
    public short hpRate;
    public short mpRate;
    public short attackRate;
    public short speedRate;
    public byte costType;
    public short manaCostPercent;
    public short energyCostPercent;
    public byte enchantType;
    public byte enchantLevel;
    public short enchantPercent;

    // tooltip of the item laid out last (UiRenderer.drawItemCard / drawItemSummary)
    public static int tooltipWidth;
    public static int tooltipHeight;
    public static int attrRowCount;
    public static String[][] attrLabels;
    public static String[][] attrValues;
    public static int[][] attrColors;

    /**
     * Cache key for the last layout. layout returns at once when the same item, width and
     * maxHeight come again, so a changed stat on that item is not shown until clearCache runs or a
     * different item or size is laid out.
     */
    private static Item laidOut;
    private static int laidOutWidth;
    private static int laidOutHeight;
    /**
     * Scratch buffers for the cells of one layout. They hold 18 entries, one per addCell call in
     * layout, so every stat can be nonzero without overflow.
     */
    private static final String[] cellLabels = new String[18];
    private static final String[] cellValues = new String[18];
    private static final int[] cellColors = new int[18];
    private static int cellCount;

    /** Lays this item's tooltip out into the static tooltip fields: two attribute cells per row, 14 px a line. */
    public void layout(int width, int maxHeight) {
        // Skips the whole rebuild when the static tooltip fields already describe this item at
        // this size.
        if (laidOut == this && laidOutWidth == width && laidOutHeight == maxHeight) {
            return;
        }
        // Cells are added in the fixed order below, and only for nonzero values, so their
        // positions shift with what the item carries.
        cellCount = 0;
        // digit fonts: 5 attack and defence, 6 life and mana, 7 skill numbers, 8 percentages
        addCell("C\u00f4ng", minAttack, "", 5);
        addCell("Cao", maxAttack, "", 5);
        addCell("Th\u1ee7", defense, "", 5);
        addCell("M\u00e1u", maxHp, "", 6);
        addCell("M\u1ef9", maxMp, "", 6);
        // Dodge and crit are stored in hundredths of a percent and divided with integer division.
        // For example, 1250 shows as "12%", and any value from 1 to 99 becomes 0 and gets no cell.
        addCell("N\u00e9", dodgeRate / 100, "%", 8);
        addCell("Crit", critRate / 100, "%", 8);
        addCell("\u0110\u1ee1", blockRate, "", 5);
        addCell("Kh\u00e1ng", magicDefense, "", 5);
        addCell("T\u1ed1c", speed, "", 5);
        addCell("H\u1ed3i", hpRegen, "", 6);
        addCell("M\u00e1u", hpAmount, "", 6);
        addCell("M\u1ef9", mpAmount, "", 6);
        addCell("S\u00e1t", damage, "", 7);
        addCell("T\u0103ng", buffValue, "", 7);
        addCell("Ti\u00eau", mpCost, "", 7);
        addCell("Ch\u1edd", cooldown, "", 7);
        addCell("L\u01b0\u1ee3t", duration, "", 7);

        // Height that does not depend on the attribute cells: charSpacing + 2 plus one 14 px line.
        // Another 14 px is added for a class restriction, another for an enchant with both level
        // and type set, and glyphHeight for a non-empty description.
        int fixed = GameScreen.charSpacing + 2 + 14;
        if (classRestriction != 0) {
            fixed += 14;
        }
        if (enchantLevel > 0 && enchantType > 0) {
            fixed += 14;
        }
        if (description.length() > 0) {
            fixed += GameScreen.glyphHeight;
        }
        // Pairs the cells into rows, rounding up, capped by the 14 px rows that fit below the
        // fixed part. For example, 5 cells, maxHeight 100 and fixed 30 give min(3, 70 / 14 = 5) =
        // 3 rows. Math.max keeps the cap at 0 when fixed exceeds maxHeight.
        int rows = Math.min((cellCount + 1) / 2, Math.max(0, (maxHeight - fixed) / 14));
        attrRowCount = rows;
        attrLabels = new String[rows][2];
        attrValues = new String[rows][2];
        attrColors = new int[rows][2];
        // Fills the grid row by row: cell i goes to row i / 2, column i % 2. With an odd count,
        // the last row's second column stays null. Cells that do not fit in the capped rows are
        // dropped.
        for (int i = 0; i < rows * 2 && i < cellCount; ++i) {
            attrLabels[i / 2][i % 2] = cellLabels[i];
            attrValues[i / 2][i % 2] = cellValues[i];
            attrColors[i / 2][i % 2] = cellColors[i];
        }
        tooltipWidth = width;
        // With fixed 30 and 3 rows this gives 72. It can exceed maxHeight when the fixed part
        // alone is taller.
        tooltipHeight = fixed + rows * 14;
        laidOut = this;
        laidOutWidth = width;
        laidOutHeight = maxHeight;
    }

    /**
     * Zero values add no cell; negative values are kept with their sign. The text is the number
     * followed by the suffix, so 12 and "%" give "12%".
     */
    private static void addCell(String label, int value, String suffix, int color) {
        if (value == 0) {
            return;
        }
        cellLabels[cellCount] = label;
        cellValues[cellCount] = value + suffix;
        cellColors[cellCount] = color;
        ++cellCount;
    }

    /** Forgets the last tooltip (called when an item menu closes). */
    public static void clearCache() {
        // Clearing laidOut makes the next layout rebuild even for the same item and size. Until
        // then, the attribute arrays are null and the row count is 0.
        laidOut = null;
        attrRowCount = 0;
        attrLabels = null;
        attrValues = null;
        attrColors = null;
    }
}
