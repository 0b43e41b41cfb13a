/*
 * Parses three tables of game entries (equipment, items and skills) from binary sections and
 * builds Item objects from them on request. readSection reads a count and creates fresh temp
 * arrays with allocateTables. readEntry then fills one row per entry, and selectGroup points the
 * named table's fields at those arrays, so each load replaces one table and leaves the others
 * alone. getItem aliases one entry's arrays into the shared current-entry fields and then calls
 * buildItem, which maps array positions to Item fields by table and type byte; no other getItem
 * call may run between those two steps. The list methods filter and order Items using progress
 * state held in Game, while loadFormations and addFormation handle a separate formation section
 * and the squad's formation list.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemDataLoader {

public static int state = 0;

/**
 * Row arrays of the entry most recently selected by getItem. buildItem reads these eight fields,
 * not the per-table fields, so they must be set just before it runs.
 */
public static short[] shorts;

public static int[] ints;

public static boolean[] bools;

public static short[][] shortRows;

public static byte[] bytes;

public static String[] strings;

public static byte[][] byteRows;

public static byte[] extra;

/**
 * Entry counts taken from each section's leading short by readSection. getSortedItems and
 * getMenuItems scan the item table up to itemCount.
 */
public static int itemCount = 0;

/**
 * Per-table storage: element i holds the arrays of entry i. selectGroup aliases these from the
 * temp arrays once a section has been read to the end.
 */
public static short[][] itemShorts;

public static int[][] itemInts;

public static boolean[][] itemBools;

public static short[][][] itemShortRows;

public static byte[][] itemBytes;

public static String[][] itemStrings;

public static byte[][][] itemByteRows;

public static byte[][] itemExtra;

public static int equipmentCount = 0;

public static short[][] equipmentShorts;

public static int[][] equipmentInts;

public static boolean[][] equipmentBools;

public static short[][][] equipmentShortRows;

public static byte[][] equipmentBytes;

public static String[][] equipmentStrings;

public static byte[][][] equipmentByteRows;

public static byte[][] equipmentExtra;

public static int skillCount = 0;

public static short[][] skillShorts;

public static int[][] skillInts;

public static boolean[][] skillBools;

public static short[][][] skillShortRows;

public static byte[][] skillBytes;

public static String[][] skillStrings;

public static byte[][][] skillByteRows;

public static byte[][] skillExtra;

public static String[][] nameTable;

public static byte[] scratchBytes;

/**
 * Working arrays filled by readEntry. allocateTables replaces them before each section, so tables
 * selected earlier keep their own rows even though selectGroup shares rather than copies.
 */
public static short[][] tempShorts;

public static int[][] tempInts;

public static boolean[][] tempBools;

public static short[][][] tempShortRows;

public static byte[][] tempBytes;

public static String[][] tempStrings;

public static byte[][][] tempByteRows;

public static byte[][] tempExtra;

/**
 * Slots added to each entry's byte array beyond its data bytes. The value is 1 for the type byte
 * at index 0, or 3 for skills, which also keep two trailing bytes in the last two slots.
 */
private static int extraSlots = 0;

/**
 * Table indices used by every lookup. For any other value getTypeByte returns -1, getName returns
 * null and selectGroup changes nothing.
 */
public final static int equipmentTable = 0;

public final static int itemTable = 1;

public final static int skillTable = 2;

/**
 * Type codes compared with Item.type in matchesFlags; type6 also marks the item-table entries that
 * getSortedItems collects.
 */
public final static int type0 = 0;

public final static int type1 = 1;

public final static int type2 = 2;

public final static int type3 = 3;

public final static int type4 = 4;

public final static int type5 = 5;

public final static int type6 = 6;

public static final String[][] categoryNames = {
    {
        "M\u0169 b\u1ea3o hi\u1ec3m",
        "Armor",
        "Huy",
        "Gi\u00e0y d\u00e9p tr\u1ebb em",
        "Trang s\u1ee9c",
        "Lu\u0309ng l\u0103\u0309ng",
        "",
        "",
        "",
        "",
        "",
        ""
    },
    {
        "Ti\u0341nh b\u00e2\u0341t t\u01b0\u0309",
        "Cheats",
        "Ti\u0341nh b\u00e2\u0341t t\u01b0\u0309",
        "Task b\u00e0i",
        "Tru\u0323",
        "Ch\u1ea5t li\u1ec7u",
        "",
        "",
        "",
        "",
        "",
        ""
    },
    {
        "K\u1ef9 n\u0103ng t\u1ea5n c\u00f4ng",
        "K\u1ef9 n\u0103ng ph\u1ee5 tr\u1ee3",
        "K\u1ef9 n\u0103ng th\u1ee5 \u0111\u1ed9ng",
        "K\u1ef9 n\u0103ng \u0111\u1eb7c bi\u1ec7t",
        "",
        "",
        "",
        "",
        "",
        ""
    }
};

public static final int[] offsets = {
    2,
    10,
    18,
    26,
    34,
    42,
    50,
    58,
    66,
    74,
    82,
    90,
    100,
    108,
    118,
    126,
    136,
    146,
    156,
    166,
    180,
    190,
    200,
    210,
    220,
    234,
    244,
    254,
    264,
    278,
    288,
    302,
    312,
    322,
    332,
    346,
    356,
    370,
    380,
    394,
    404,
    418,
    428,
    442,
    448,
    462,
    476,
    486,
    500,
    514,
    528,
    534,
    540,
    554,
    560,
    574,
    588,
    602,
    608,
    614,
    620,
    626,
    632,
    642,
    656,
    662,
    668,
    682,
    690,
    700,
    710,
    720,
    728,
    738,
    746,
    754,
    764,
    774,
    788,
    802,
    810,
    824,
    834,
    848,
    862,
    876,
    890,
    896,
    904,
    914,
    924,
    934,
    942,
    952,
    958,
    964,
    970,
    976,
    990,
    1004,
    1010,
    1024,
    1038,
    1044,
    1058,
    1064,
    1070,
    1076,
    1086,
    1096,
    1106,
    1112,
    1118,
    1124,
    1138,
    1152,
    1166,
    1180
};

/**
 * Bonus and formation data, filled only by loadFormations. formationNames holds just the first
 * three characters of each name, which addFormation compares.
 */
static String[] bonusNames;

static String[] bonusDescriptions;

static String[] formationNames;

static String[] formationDescriptions;

static short[] bonusStats;

static short[] formationLevels;

static short[] formationPrices;

static short[][] formationLayouts;

static short[][] bonusValues;

static short[][] effectRows;

/**
 * Number of formations read by the last loadFormations call.
 */
public static int formationCount;

public static int levelsPerFormation = 3;

public static int loadCount = 0;

/**
 * Parses one whole section from an in-memory buffer. Read failures are absorbed inside
 * readSection, so only an exception from close reaches the log, tagged with the section number.
 */
public static void loadFromBytes(byte [] data, int section){
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        readSection(dis,section);
        try{
            dis.close();
        }catch (IOException ex){
            GameUtils.logErrorWithCause((new StringBuffer()).append("loadData ").append(section).toString(), ex);
        }
    }

/**
 * Stream layout: a signed short entry count followed by that many entries in readEntry's format.
 * The named table's count is set before any entry is read, and selectGroup runs only after the
 * last one. An IOException partway ends the read without reaching selectGroup. A section outside 0
 * to 2 still reads the entries but attaches them to no table.
 */
public static void readSection(DataInputStream stream,int section) {

        try {
            int count = stream.readShort();

            switch (section) {
            case equipmentTable:
                equipmentCount = count;
                break;
            case itemTable:
                itemCount = count;
                break;
            case skillTable:
                skillCount = count;
                break;
            }

            // Fresh temp arrays for this section. Reusing the old ones would overwrite the table
            // selected last time, since selectGroup shares the arrays rather than copying them.
            allocateTables(count);

            for (int idx = 0; idx < count; idx++) {
                readEntry(idx,stream,section);
            }

            selectGroup(section);
        } catch (IOException e) {
        }
    }
    /**
     * Entry layout in stream order: a type byte, then name and description as UTF, then an id
     * short. Next come counted lists of bytes, shorts, ints, booleans, strings, byte rows and
     * short rows, then a counted extra byte list, and for skills two more bytes. Each count is a
     * signed byte, so a list holds at most 127 values. Reserved slots keep the header in the same
     * arrays: bytes[0] is the type, shorts[0] the id, and strings[0] and strings[1] the name and
     * description.
     */
    private static void readEntry(int index, DataInputStream stream,int section) throws IOException {
        byte type = stream.readByte();
        String name = stream.readUTF();
        String description = stream.readUTF();
        short id = stream.readShort();
        // the skill table keeps two more bytes at the end of each entry
        if(section == skillTable){
    		extraSlots=3;
    		}else{
    			extraSlots=1;

    		}
    	
        byte byteCount = stream.readByte();
       
        // Example: a skill entry with 10 data bytes gets a 13-slot array, with the type at 0, data
        // at 1 to 10 and the trailing bytes at 11 and 12. A non-skill entry with 10 data bytes
        // gets 11 slots.
        tempBytes[index] = new byte[byteCount + extraSlots];

        // Data bytes start at index 1 so that index 0 stays free for the type, which is written
        // after the loop.
        for (int j = 1; j <= byteCount; j++) {
        	byte b=stream.readByte();
           tempBytes[index][j] = b;
        }

        tempBytes[index][0] = type;
        // One extra slot at the front holds the id. Example: a count of 4 fills shorts[1] to
        // shorts[4] from the stream, and shorts[0] is set to the id below.
        tempShorts[index] = new short[stream.readByte() + 1];
        for (int j = 1; j < tempShorts[index].length; j++) {
            tempShorts[index][j] = stream.readShort();
        }

        tempShorts[index][0] = id;
        tempInts[index] = new int[stream.readByte()];

        for (int j = 0; j < tempInts[index].length; j++) {
        	int number=stream.readInt();
            tempInts[index][j] = number;
        }

        tempBools[index] = new boolean[stream.readByte()];

        for (int j = 0; j < tempBools[index].length; j++) {
            tempBools[index][j] = stream.readBoolean();
        }

        // Two leading slots are kept for the name and description, which are stored last. Strings
        // read here start at index 2, where buildItem reads effectName and effectDescription for
        // skills.
        tempStrings[index] = new String[stream.readByte() + 2];

        for (int j = 2; j < tempStrings[index].length; j++) {
            tempStrings[index][j] = stream.readUTF();
        }

        // Each row carries its own byte-length count, so rows within one entry can differ in
        // length.
        tempByteRows[index] = new byte[stream.readByte()][];

        for (int j = 0; j < tempByteRows[index].length; j++) {
            tempByteRows[index][j] = new byte[stream.readByte()];

            for (int k = 0; k < tempByteRows[index][j].length; k++) {
               tempByteRows[index][j][k] = stream.readByte();
            }
        }

        // Short rows are laid out the same way, each with its own count; buildItem uses them for
        // per-stage and per-level lists.
        tempShortRows[index] = new short[stream.readByte()][];

        for (int j = 0; j < tempShortRows[index].length; j++) {
            tempShortRows[index][j] = new short[stream.readByte()];

            for (int k = 0; k < tempShortRows[index][j].length; k++) {
                tempShortRows[index][j][k] = stream.readShort();
            }
        }

        tempExtra[index] = new byte[stream.readByte()];

        for (int j = 0; j < tempExtra[index].length; j++) {
            tempExtra[index][j] = stream.readByte();
        }
        // These two bytes fill the last two slots reserved by extraSlots = 3. buildItem reads them
        // back as animStart and animEnd, whatever the data length.
        if(section == skillTable ){
        	tempBytes[index][tempBytes[index].length -2] = stream.readByte();
        	tempBytes[index][tempBytes[index].length -1] = stream.readByte();
        }

        // The name and description are stored only now because the strings array does not exist
        // until its count has been read.
        tempStrings[index][0] = name;
        tempStrings[index][1] = description;
    }

    /**
     * Points the named table's eight fields at the current temp arrays, sharing rather than
     * copying them; an unknown index changes nothing.
     */
    public static void selectGroup(final int tableIndex) {
        switch (tableIndex) {
            case equipmentTable: {
                equipmentShorts = ItemDataLoader.tempShorts;
                equipmentInts = ItemDataLoader.tempInts;
                equipmentBools = ItemDataLoader.tempBools;
                equipmentShortRows = ItemDataLoader.tempShortRows;
                equipmentBytes = ItemDataLoader.tempBytes;
                equipmentStrings = ItemDataLoader.tempStrings;
                equipmentByteRows = ItemDataLoader.tempByteRows;
                equipmentExtra = ItemDataLoader.tempExtra;
                break;
            }
            case itemTable: {
                itemShorts = ItemDataLoader.tempShorts;
                itemInts = ItemDataLoader.tempInts;
                itemBools = ItemDataLoader.tempBools;
                itemShortRows = ItemDataLoader.tempShortRows;
                itemBytes = ItemDataLoader.tempBytes;
                itemStrings = ItemDataLoader.tempStrings;
                itemByteRows = ItemDataLoader.tempByteRows;
                itemExtra = ItemDataLoader.tempExtra;
                break;
            }
            case skillTable: {
                skillShorts = ItemDataLoader.tempShorts;
                skillInts = ItemDataLoader.tempInts;
                skillBools = ItemDataLoader.tempBools;
                skillShortRows = ItemDataLoader.tempShortRows;
                skillBytes = ItemDataLoader.tempBytes;
                skillStrings = ItemDataLoader.tempStrings;
                skillByteRows = ItemDataLoader.tempByteRows;
                skillExtra = ItemDataLoader.tempExtra;
                break;
            }
        }
    }

    /**
     * Reads the type from slot 0 of the entry's byte array without building an Item, so list scans
     * can skip entries before calling getItem. Returns -1 for an unknown table.
     */
    public static byte getTypeByte(final int tableIndex, final int entryIndex) {
        switch (tableIndex) {
            case equipmentTable: {
                return ItemDataLoader.equipmentBytes[entryIndex][0];
            }
            case itemTable: {
                return ItemDataLoader.itemBytes[entryIndex][0];
            }
            case skillTable: {
                return ItemDataLoader.skillBytes[entryIndex][0];
            }
        }
        return -1;
    }

    /**
     * Builds a new Item for one entry. The entry's arrays are first aliased into the shared
     * current-entry fields that buildItem reads. A negative index returns null, and an index at or
     * past the table size throws. For an unknown table, the fields keep the rows from the previous
     * call.
     */
    public static Item getItem(final int tableIndex, final int entryIndex) {
        if (entryIndex < 0) {
            return null;
        }
        switch (tableIndex) {
            case equipmentTable: {
                shorts = ItemDataLoader.equipmentShorts[entryIndex];
                ints = ItemDataLoader.equipmentInts[entryIndex];
                bools = ItemDataLoader.equipmentBools[entryIndex];
                shortRows = ItemDataLoader.equipmentShortRows[entryIndex];
                bytes = ItemDataLoader.equipmentBytes[entryIndex];
                strings = ItemDataLoader.equipmentStrings[entryIndex];
                byteRows = ItemDataLoader.equipmentByteRows[entryIndex];
                extra = ItemDataLoader.equipmentExtra[entryIndex];
                break;
            }
            case itemTable: {
                shorts = ItemDataLoader.itemShorts[entryIndex];
                ints = ItemDataLoader.itemInts[entryIndex];
                bools = ItemDataLoader.itemBools[entryIndex];
                shortRows = ItemDataLoader.itemShortRows[entryIndex];
                bytes = ItemDataLoader.itemBytes[entryIndex];
                strings = ItemDataLoader.itemStrings[entryIndex];
                byteRows = ItemDataLoader.itemByteRows[entryIndex];
                extra = ItemDataLoader.itemExtra[entryIndex];
                break;
            }
            case skillTable: {
                shorts = ItemDataLoader.skillShorts[entryIndex];
                ints = ItemDataLoader.skillInts[entryIndex];
                bools = ItemDataLoader.skillBools[entryIndex];
                shortRows = ItemDataLoader.skillShortRows[entryIndex];
                bytes = ItemDataLoader.skillBytes[entryIndex];
                strings = ItemDataLoader.skillStrings[entryIndex];
                byteRows = ItemDataLoader.skillByteRows[entryIndex];
                extra = ItemDataLoader.skillExtra[entryIndex];
                break;
            }
        }
        final Item item = buildItem(tableIndex, bytes[0]);
        // Item-table entries take their progress from Game.questProgress at the same entry index.
        if (tableIndex == itemTable) item.progress = Game.questProgress[entryIndex];
        item.table = (byte)tableIndex;
        // Skills are grouped in fives by id: an id divisible by 5 gets -1, and any other id points
        // to the previous id. Example: id 7 gives 6, and id 10 gives -1.
        if (tableIndex == skillTable) item.groupId = (short)(item.id % 5 == 0 ? -1 : item.id - 1);
        // Per-table icon offsets, indexed by type and added to the iconId read from the entry.
        // Example: an equipment entry of type 2 with iconId 4 ends up with 4 + 106 = 110. A type
        // beyond its row length throws, so skills accept types 0 to 3 and equipment accepts 0 to
        // 5.
        final int[] equipmentIconBases = {100, 103, 106, 115, 118, 118};
        final int[] itemIconBases = {136, 125, 136, 125, 143, 143, 0, 0, 0, 0, 0, 0, 
               0, 0, 0};
        final int[] skillIconBases = {152, 152, 152, 152};
        final int[][] iconBases = {equipmentIconBases, itemIconBases, skillIconBases};
        item.iconId += iconBases[tableIndex][item.type];
        return item;
    }

    /**
     * Creates outer arrays of the given size; readEntry makes the inner arrays one entry at a
     * time. A negative size throws NegativeArraySizeException, which readSection does not catch.
     */
    public static void allocateTables(final int size) {
        tempBytes = new byte[size][];
        tempShorts = new short[size][];
        tempInts = new int[size][];
        tempBools = new boolean[size][];
        tempShortRows = new short[size][][];
        tempExtra = new byte[size][];
        tempStrings = new String[size][];
        tempByteRows = new byte[size][][];
    }

    /**
     * Maps each id to its Item in the same order; negative ids leave null slots.
     */
    public static Item[] getItems(final int tableIndex, final short[] ids) {
        final Item[] items = new Item[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            items[i] = getItem(tableIndex, ids[i]);
        }
        return items;
    }

    /**
     * Returns item2 minus item1 for each stat, in getStats order; a null item counts as all zeros.
     * Crit and dodge (indices 3 and 4) are then divided by 100 with integer division, so a change
     * of 250 shows as 2 and -150 as -1.
     */
    public static int[] diffStats(final Item item1, final Item item2) {
        final int[] stats1 = getStats(item1);
        final int[] stats2 = getStats(item2);
        final int[] result = new int[stats1.length];
        for (int i = 0; i < stats1.length; ++i) {
            result[i] = stats2[i] - stats1[i];
            if (i == 3 || i == 4) {
                result[i] /= 100;
            }
        }
        return result;
    }

    /**
     * Fixed order used by diffStats: minAttack, maxAttack, defense, critRate, dodgeRate, speed,
     * magicDefense. A null item gives seven zeros.
     */
    public static int[] getStats(final Item item) {
        if (item != null) {
            return new int[]{item.minAttack, item.maxAttack, item.defense, item.critRate, item.dodgeRate, item.speed, item.magicDefense};
        }
        return new int[7];
    }

    /**
     * Bits 0 to 6 select types 0 to 6, and bits 21 to 23 also select types 0 to 2. Example: flags
     * 0x5 accept types 0 and 2, while 0x200000 accepts only type 0. The item must not be null.
     */
    private static boolean matchesFlags(final Item item, final int flags) {
    	if (item.type == type0 && (flags & 0x00000001) != 0) {
            return true;
        }
        if (item.type == type1 && (flags & 0x00000002) != 0) {
            return true;
        }
        if (item.type == type2 && (flags & 0x00000004) != 0) {
            return true;
        }
        if (item.type == type3 && (flags & 0x00000008) != 0) {
            return true;
        }
        if (item.type == type4 && (flags & 0x00000010) != 0) {
            return true;
        }
        if (item.type == type5 && (flags & 0x00000020) != 0) {
            return true;
        }
        if (item.type == type6 && (flags & 0x00000040) != 0) {
            return true;
        }
        if (item.type == type0 && (flags & 0x00200000) != 0) {
            return true;
        }
        if (item.type == type1 && (flags & 0x00400000) != 0) {
            return true;
        }
        if (item.type == type2 && (flags & 0x00800000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only ids above -1 are kept, which also keeps getItem from handing a null to matchesFlags.
     * Matching items keep their order in ids.
     */
    public static Item[] getFilteredItems(final int tableIndex, final short[] ids, final int flags) {
        final Vector vec = new Vector(ids.length);
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] > -1) {
                final Item item = getItem(tableIndex, ids[i]);
                if (matchesFlags(item, flags)) {
                    vec.addElement(item);
                }
            }
        }
        return toItemArray(vec);
    }

    /**
     * Collects item-table entries of type 6 in one category, ordered by progress: in-progress
     * entries first, then completed ones, then those with no progress.
     */
    public static Item[] getSortedItems(final int category) {
        final Vector vec = new Vector();
        int index = 0;
        for (int i = 0; i < ItemDataLoader.itemCount; ++i) {
            if (getTypeByte(itemTable, i) == ItemDataLoader.type6) {
                final Item item = getItem(itemTable, i);
                if (item.category == category) {
                	// index counts the front block. In-progress entries are pushed to position 0,
                	// completed ones go at the end of the block, and unstarted ones go after it.
                	// Example: A in progress, B done, C in progress, D done, E unstarted gives C,
                	// A, B, D, E.
                	if( item.progress >= 100)
                	{
                		// Writes the running position, and below it the whole list, to standard
                		// output on each match; neither changes the result.
                		System.out.println("Đã hoàn thành" + index);
                		vec.insertElementAt(item, index++);
                	}else if(item.progress <= 0){
                		vec.addElement(item);
                	}else{
                		vec.insertElementAt(item, 0);
                		index++;
                        }
                	for (int j = 0; j < vec.size(); j++) {
                		System.out.print(" "+vec.elementAt(j));
                	}
                   }
            }
        }
        return toItemArray(vec);
    }

    /**
     * Menu 0 builds reputation entries from Game arrays. Any other value lists item-table entries
     * whose type byte equals menuType + 7, with entries whose achievement flag is 1 placed first
     * in load order.
     */
    public static Item[] getMenuItems(final int menuType) {
        Item item = null;
        final Vector vec = new Vector();
        if (menuType == 0) {
            for (int i = 0; i < Game.reputation.length; ++i) {
                // Slot 3 of the reputation array is left out of the list.
                if (i != 3) {
                    item = new Item();
                    item.name = Game.factionNames[i];
                    item.description = Game.menuDescriptions[i];
                    item.progress = Game.reputation[i];
                    item.type = 7;
                    int j;
                    // Finds the highest threshold index that the progress reaches; below every
                    // threshold the loop ends at -1. Example: thresholds {0, 100, 300} with
                    // progress 150 give level 1.
                    for (j = Game.levelThresholds.length - 1; j >= 0 && item.progress < Game.levelThresholds[j]; --j) {}
                    item.level = (byte)j;
                    vec.addElement(item);
                }
            }
        } else {
            int index = 0;
            for (int i = 0; i < ItemDataLoader.itemCount; ++i) {
                // Example: menu 1 picks entries of type 8, and menu 3 picks type 10.
                if (getTypeByte(itemTable, i) - 7 == menuType) {
                    item = getItem(itemTable, i);
                    final Stage stage=Game.stage;
                    // Progress here comes from the current stage's condition value, not from the
                    // quest progress array.
                    item.progress = stage.conditionValue(item);
                    // Achievement flags are indexed by entry index i, not by the item's id.
                    if (Game.achievementFlags[i] == 1) {
                        vec.insertElementAt(item, index++);
                    } else {
                        vec.addElement(item);
                    }
                }
            }
        }
        return toItemArray(vec);
    }

    /**
     * Picks the reward for the item's current stage. Progress p selects reward index p - 1, and
     * progress of 100 or more uses the last index of stageExp. Example: progress 2 reads reward
     * slot 1. An equipment reward wins over an item reward. A negative index, or -1 in both lists,
     * returns null.
     */
    public static Item findNextLevelItem(final Item item) {
        if (item == null) {
            return null;
        }
        int n = Game.questProgress[item.id] - 1;
        if (Game.questProgress[item.id] >= 100) {
            n = item.stageExp.length - 1;
        }
        if (n >= 0) {
            // -1 is passed to getShortOr as the fallback value, which the checks below treat as no
            // reward.
            final int equipmentId = GameUtils.getShortOr(-1, item.rewardEquipment, n);
            final int itemId = GameUtils.getShortOr(-1, item.rewardItems, n);
            if (equipmentId >= 0) {
                return getItem(equipmentTable, equipmentId);
            }
            if (itemId >= 0) {
                return getItem(itemTable, itemId);
            }
        }
        return null;
    }

    /**
     * Copies the Vector's elements, in order, into a new Item array of the same size.
     */
    public static Item[] toItemArray(final Vector vec) {
        final Item[] arr = new Item[vec.size()];
        vec.copyInto(arr);
        return arr;
    }

    /**
     * showDesc chooses slot 1 (the description) over slot 0 (the name); an unknown table returns
     * null.
     */
    public static String getName(final int tableIndex, final int entryIndex, final boolean showDesc) {
        String result = null;
        final int idx = showDesc ? 1 : 0;
        switch (tableIndex) {
            case equipmentTable: {
                result = ItemDataLoader.equipmentStrings[entryIndex][idx];
                break;
            }
            case itemTable: {
                result = ItemDataLoader.itemStrings[entryIndex][idx];
                break;
            }
            case skillTable: {
                result = ItemDataLoader.skillStrings[entryIndex][idx];
                break;
            }
        }
        return result;
    }

    /**
     * Reads only the shared current-entry arrays set by getItem, never the per-table fields, so it
     * must follow that setup. Positions depend on table and type: data bytes and shorts start at
     * index 1 and extra strings at 2, because slot 0 holds the type or id. A type with no case
     * sets only the common fields at the end.
     */
    public static Item buildItem(final int tableIndex, final int itemType) {
        final Item item = new Item();

        switch (tableIndex) {
            case ItemDataLoader.equipmentTable: {
                switch (itemType) {
                    // Equipment types 0, 1 and 3 share one layout. Types 4 and 5 share another, in
                    // which shorts 8 to 11 hold hpRegen, speed, maxHp and maxMp.
                    case 0: {
                        item.level = ItemDataLoader.bytes[1];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.minAttack = ItemDataLoader.shorts[3];
                        item.maxAttack = ItemDataLoader.shorts[4];
                        item.defense = ItemDataLoader.shorts[5];
                        item.dodgeRate = ItemDataLoader.shorts[6];
                        item.critRate = ItemDataLoader.shorts[7];
                        item.blockRate = ItemDataLoader.shorts[8];
                        item.magicDefense = ItemDataLoader.shorts[9];
                        item.speed = ItemDataLoader.shorts[10];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.quality = ItemDataLoader.extra[1];
                        item.slot = ItemDataLoader.extra[2];
                        item.classRestriction = ItemDataLoader.extra[3];
                        item.iconId = ItemDataLoader.extra[4];
                        break;
                    }
                    case 1: {
                        item.level = ItemDataLoader.bytes[1];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.minAttack = ItemDataLoader.shorts[3];
                        item.maxAttack = ItemDataLoader.shorts[4];
                        item.defense = ItemDataLoader.shorts[5];
                        item.dodgeRate = ItemDataLoader.shorts[6];
                        item.critRate = ItemDataLoader.shorts[7];
                        item.blockRate = ItemDataLoader.shorts[8];
                        item.magicDefense = ItemDataLoader.shorts[9];
                        item.speed = ItemDataLoader.shorts[10];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.quality = ItemDataLoader.extra[1];
                        item.slot = ItemDataLoader.extra[2];
                        item.classRestriction = ItemDataLoader.extra[3];
                        item.iconId = ItemDataLoader.extra[4];
                        break;
                    }
                    // Type 2 uses two more data bytes and fewer shorts, and it adds targetType at
                    // extra[1], which shifts the later extra indices by one compared with the
                    // other equipment types.
                    case 2: {
                        item.level = ItemDataLoader.bytes[1];
                        item.element = ItemDataLoader.bytes[2];
                        item.elementPower = ItemDataLoader.bytes[3];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.maxHp = ItemDataLoader.shorts[3];
                        item.maxMp = ItemDataLoader.shorts[4];
                        item.critRate = ItemDataLoader.shorts[5];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.targetType = ItemDataLoader.extra[1];
                        item.quality = ItemDataLoader.extra[2];
                        item.slot = ItemDataLoader.extra[3];
                        item.classRestriction = ItemDataLoader.extra[4];
                        item.iconId = ItemDataLoader.extra[5];
                        break;
                    }
                    case 3: {
                        item.level = ItemDataLoader.bytes[1];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.minAttack = ItemDataLoader.shorts[3];
                        item.maxAttack = ItemDataLoader.shorts[4];
                        item.defense = ItemDataLoader.shorts[5];
                        item.dodgeRate = ItemDataLoader.shorts[6];
                        item.critRate = ItemDataLoader.shorts[7];
                        item.blockRate = ItemDataLoader.shorts[8];
                        item.magicDefense = ItemDataLoader.shorts[9];
                        item.speed = ItemDataLoader.shorts[10];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.quality = ItemDataLoader.extra[1];
                        item.slot = ItemDataLoader.extra[2];
                        item.classRestriction = ItemDataLoader.extra[3];
                        item.iconId = ItemDataLoader.extra[4];
                        break;
                    }
                    case 4: {
                        item.level = ItemDataLoader.bytes[1];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.minAttack = ItemDataLoader.shorts[3];
                        item.maxAttack = ItemDataLoader.shorts[4];
                        item.defense = ItemDataLoader.shorts[5];
                        item.dodgeRate = ItemDataLoader.shorts[6];
                        item.critRate = ItemDataLoader.shorts[7];
                        item.hpRegen = ItemDataLoader.shorts[8];
                        item.speed = ItemDataLoader.shorts[9];
                        item.maxHp = ItemDataLoader.shorts[10];
                        item.maxMp = ItemDataLoader.shorts[11];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.quality = ItemDataLoader.extra[1];
                        item.slot = ItemDataLoader.extra[2];
                        item.classRestriction = ItemDataLoader.extra[3];
                        item.iconId = ItemDataLoader.extra[4];
                        break;
                    }
                    case 5: {
                        item.level = ItemDataLoader.bytes[1];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.minAttack = ItemDataLoader.shorts[3];
                        item.maxAttack = ItemDataLoader.shorts[4];
                        item.defense = ItemDataLoader.shorts[5];
                        item.dodgeRate = ItemDataLoader.shorts[6];
                        item.critRate = ItemDataLoader.shorts[7];
                        item.hpRegen = ItemDataLoader.shorts[8];
                        item.speed = ItemDataLoader.shorts[9];
                        item.maxHp = ItemDataLoader.shorts[10];
                        item.maxMp = ItemDataLoader.shorts[11];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.quality = ItemDataLoader.extra[1];
                        item.slot = ItemDataLoader.extra[2];
                        item.classRestriction = ItemDataLoader.extra[3];
                        item.iconId = ItemDataLoader.extra[4];
                        break;
                    }
                }
                break;
            }
            case ItemDataLoader.itemTable: {
                switch (itemType) {
                    case 0: {
                        item.effectType = ItemDataLoader.bytes[1];
                        item.effectTarget = ItemDataLoader.bytes[2];
                        item.effectDuration = ItemDataLoader.bytes[3];
                        item.effectRange = ItemDataLoader.bytes[4];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.hpAmount = ItemDataLoader.shorts[3];
                        item.mpAmount = ItemDataLoader.shorts[4];
                        item.effectTime = ItemDataLoader.shorts[5];
                        item.price = ItemDataLoader.ints[0];
                        item.consumable = ItemDataLoader.bools[0];
                        item.stackable = ItemDataLoader.bools[1];
                        item.category = ItemDataLoader.extra[0];
                        item.useLimit = ItemDataLoader.extra[1];
                        item.iconId = ItemDataLoader.extra[2];
                        break;
                    }
                    case 1: {
                        item.level = ItemDataLoader.bytes[1];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.materialValue = ItemDataLoader.shorts[3];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.classRestriction = ItemDataLoader.extra[1];
                        item.slot = ItemDataLoader.extra[2];
                        item.iconId = ItemDataLoader.extra[3];
                        break;
                    }
                    case 2: {
                        item.effectType = ItemDataLoader.bytes[1];
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.price = ItemDataLoader.ints[0];
                        item.usableInBattle = ItemDataLoader.bools[0];
                        item.usableOnMap = ItemDataLoader.bools[1];
                        item.tradable = ItemDataLoader.bools[2];
                        item.droppable = ItemDataLoader.bools[3];
                        item.consumable = ItemDataLoader.bools[4];
                        item.category = ItemDataLoader.extra[0];
                        item.useLimit = ItemDataLoader.extra[1];
                        item.iconId = ItemDataLoader.extra[2];
                        break;
                    }
                    case 3: {
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.iconId = ItemDataLoader.extra[1];
                        break;
                    }
                    case 4: {
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.iconId = ItemDataLoader.extra[1];
                        item.quality = ItemDataLoader.extra[2];
                        break;
                    }
                    case 5: {
                        item.requiredLevel = ItemDataLoader.shorts[1];
                        item.maxStack = ItemDataLoader.shorts[2];
                        item.price = ItemDataLoader.ints[0];
                        item.category = ItemDataLoader.extra[0];
                        item.iconId = ItemDataLoader.extra[1];
                        item.quality = ItemDataLoader.extra[2];
                        break;
                    }
                    // Type 6 entries keep their per-stage lists as short rows 0 to 4;
                    // findNextLevelItem indexes rewardItems and rewardEquipment by stage.
                    case 6: {
                        item.repeatable = ItemDataLoader.bools[0];
                        item.stageGold = ItemDataLoader.shortRows[0];
                        item.stageReputation = ItemDataLoader.shortRows[1];
                        item.stageExp = ItemDataLoader.shortRows[2];
                        item.rewardItems = ItemDataLoader.shortRows[3];
                        item.rewardEquipment = ItemDataLoader.shortRows[4];
                        item.category = ItemDataLoader.extra[0];
                        break;
                    }
                    case 7: {
                        item.goldReward = ItemDataLoader.shorts[1];
                        item.expReward = ItemDataLoader.shorts[2];
                        item.scoreReward = ItemDataLoader.shorts[3];
                        item.linkId = ItemDataLoader.shorts[4];
                        item.category = ItemDataLoader.extra[0];
                        item.linkTable = ItemDataLoader.extra[1];
                        break;
                    }
                    // Types 8 and 9 place linkId and scoreReward at different short slots than
                    // types 7 and 10, so each case must match its own data order.
                    case 8: {
                        item.goldReward = ItemDataLoader.shorts[1];
                        item.expReward = ItemDataLoader.shorts[2];
                        item.linkId = ItemDataLoader.shorts[3];
                        item.scoreReward = ItemDataLoader.shorts[4];
                        item.threshold = ItemDataLoader.shorts[5];
                        item.monsterIds = ItemDataLoader.shortRows[0];
                        item.linkTable = ItemDataLoader.extra[0];
                        break;
                    }
                    case 9: {
                        item.goldReward = ItemDataLoader.shorts[1];
                        item.expReward = ItemDataLoader.shorts[2];
                        item.scoreReward = ItemDataLoader.shorts[3];
                        item.linkId = ItemDataLoader.shorts[4];
                        item.threshold = ItemDataLoader.shorts[5];
                        item.itemIds = ItemDataLoader.shortRows[0];
                        item.entryPrices = ItemDataLoader.shortRows[1];
                        item.equipmentIds = ItemDataLoader.shortRows[2];
                        item.linkTable = ItemDataLoader.extra[0];
                        break;
                    }
                    case 10: {
                        item.goldReward = ItemDataLoader.shorts[1];
                        item.expReward = ItemDataLoader.shorts[2];
                        item.scoreReward = ItemDataLoader.shorts[3];
                        item.linkId = ItemDataLoader.shorts[4];
                        item.linkTable = ItemDataLoader.extra[0];
                        break;
                    }
                }
                break;
            }
            case ItemDataLoader.skillTable: {
                switch (itemType) {
                    case 0: {
                        item.skillClass = ItemDataLoader.bytes[1];
                        item.level = ItemDataLoader.bytes[2];
                        item.maxLevel = ItemDataLoader.bytes[3];
                        item.castType = ItemDataLoader.bytes[4];
                        item.range = ItemDataLoader.bytes[5];
                        item.area = ItemDataLoader.bytes[6];
                        item.effectType = ItemDataLoader.bytes[7];
                        item.element = ItemDataLoader.bytes[8];
                        item.elementPower = ItemDataLoader.bytes[9];
                        item.hitCount = ItemDataLoader.bytes[10];
                        item.mpCost = ItemDataLoader.shorts[1];
                        item.cooldown = ItemDataLoader.shorts[2];
                        item.damage = ItemDataLoader.shorts[3];
                        item.damageGrowth = ItemDataLoader.shorts[4];
                        item.duration = ItemDataLoader.shorts[5];
                        item.hitsAll = ItemDataLoader.bools[0];
                        item.ignoresDefense = ItemDataLoader.bools[1];
                        item.canCrit = ItemDataLoader.bools[2];
                        item.knocksBack = ItemDataLoader.bools[3];
                        item.stuns = ItemDataLoader.bools[4];
                        item.levelValues = ItemDataLoader.shortRows[0];
                        item.effectName = ItemDataLoader.strings[2];
                        item.effectDescription = ItemDataLoader.strings[3];
                        item.iconId = ItemDataLoader.extra[0];
                        item.useLimit = ItemDataLoader.extra[1];
                        item.targetType = ItemDataLoader.extra[2];
                        item.castAnim = ItemDataLoader.extra[3];
                        item.castSound = ItemDataLoader.extra[4];
                        item.hitAnim = ItemDataLoader.extra[5];
                        item.hitSound = ItemDataLoader.extra[6];
                        item.projectile = ItemDataLoader.extra[7];
                        item.projectileSpeed = ItemDataLoader.extra[8];
                        break;
                    }
                    case 1: {
                        item.skillClass = ItemDataLoader.bytes[1];
                        item.level = ItemDataLoader.bytes[2];
                        item.maxLevel = ItemDataLoader.bytes[3];
                        item.castType = ItemDataLoader.bytes[4];
                        item.range = ItemDataLoader.bytes[5];
                        item.area = ItemDataLoader.bytes[6];
                        item.effectTarget = ItemDataLoader.bytes[7];
                        item.effectDuration = ItemDataLoader.bytes[8];
                        item.effectType = ItemDataLoader.bytes[9];
                        item.buffType = ItemDataLoader.bytes[10];
                        item.buffStat = ItemDataLoader.bytes[11];
                        item.mpCost = ItemDataLoader.shorts[1];
                        item.cooldown = ItemDataLoader.shorts[2];
                        item.damage = ItemDataLoader.shorts[3];
                        item.hpAmount = ItemDataLoader.shorts[4];
                        item.mpAmount = ItemDataLoader.shorts[5];
                        item.buffValue = ItemDataLoader.shorts[6];
                        item.stackable = ItemDataLoader.bools[0];
                        item.hitsAll = ItemDataLoader.bools[1];
                        item.ignoresDefense = ItemDataLoader.bools[2];
                        item.canCrit = ItemDataLoader.bools[3];
                        item.knocksBack = ItemDataLoader.bools[4];
                        item.stuns = ItemDataLoader.bools[5];
                        item.effectName = ItemDataLoader.strings[2];
                        item.effectDescription = ItemDataLoader.strings[3];
                        item.iconId = ItemDataLoader.extra[0];
                        item.useLimit = ItemDataLoader.extra[1];
                        item.buffChance = ItemDataLoader.extra[2];
                        item.castAnim = ItemDataLoader.extra[3];
                        item.castSound = ItemDataLoader.extra[4];
                        item.hitAnim = ItemDataLoader.extra[5];
                        item.hitSound = ItemDataLoader.extra[6];
                        item.projectile = ItemDataLoader.extra[7];
                        item.projectileSpeed = ItemDataLoader.extra[8];
                        break;
                    }
                    case 2: {
                        item.level = ItemDataLoader.bytes[1];
                        item.maxLevel = ItemDataLoader.bytes[2];
                        item.passiveType = ItemDataLoader.bytes[3];
                        item.passiveTarget = ItemDataLoader.bytes[4];
                        item.passiveBonus = ItemDataLoader.bytes[5];
                        item.passiveCondition = ItemDataLoader.bytes[6];
                        item.element = ItemDataLoader.bytes[7];
                        item.elementPower = ItemDataLoader.bytes[8];
                        item.minAttack = ItemDataLoader.shorts[1];
                        item.maxAttack = ItemDataLoader.shorts[2];
                        item.hpRegen = ItemDataLoader.shorts[3];
                        item.maxHp = ItemDataLoader.shorts[4];
                        item.maxMp = ItemDataLoader.shorts[5];
                        item.magicDefense = ItemDataLoader.shorts[6];
                        item.dodgeRate = ItemDataLoader.shorts[7];
                        item.critRate = ItemDataLoader.shorts[8];
                        item.effectName = ItemDataLoader.strings[2];
                        item.effectDescription = ItemDataLoader.strings[3];
                        item.iconId = ItemDataLoader.extra[0];
                        item.targetType = ItemDataLoader.extra[1];
                        break;
                    }
                    case 3: {
                        item.level = ItemDataLoader.bytes[1];
                        item.maxLevel = ItemDataLoader.bytes[2];
                        item.range = ItemDataLoader.bytes[3];
                        item.area = ItemDataLoader.bytes[4];
                        item.effectType = ItemDataLoader.bytes[5];
                        item.element = ItemDataLoader.bytes[6];
                        item.elementPower = ItemDataLoader.bytes[7];
                        item.cooldown = ItemDataLoader.shorts[1];
                        item.damage = ItemDataLoader.shorts[2];
                        item.damageGrowth = ItemDataLoader.shorts[3];
                        item.duration = ItemDataLoader.shorts[4];
                        item.effectName = ItemDataLoader.strings[2];
                        item.effectDescription = ItemDataLoader.strings[3];
                        item.iconId = ItemDataLoader.extra[0];
                        item.useLimit = ItemDataLoader.extra[1];
                        item.targetType = ItemDataLoader.extra[2];
                        break;
                    }
                }
                // Every skill entry ends with the two bytes appended by readEntry, so they are
                // read from the last two slots for any skill type.
                item.animStart = ItemDataLoader.bytes[ItemDataLoader.bytes.length - 2];
                item.animEnd = ItemDataLoader.bytes[ItemDataLoader.bytes.length - 1];
                break;
            }
        }
        // Common header fields come from the reserved slots and are set for every table and type.
        item.type = ItemDataLoader.bytes[0];
        item.name = ItemDataLoader.strings[0];
        item.description = ItemDataLoader.strings[1];
        item.id = ItemDataLoader.shorts[0];
        return item;
    }

    /**
     * Adds a formation code to the squad unless it is already present. An existing formation whose
     * truncated name matches the new code's name is replaced in place, and active status carries
     * over. Otherwise the list grows by one with the code at the end. Example: squad {4} and code
     * 5 with the same three-character name give {5}.
     */
    public static void addFormation(final int code) {
        if (!GameUtils.containsShort(code, Game.squad.formation)) {
            for (int i = 0; i < Game.squad.formation.length; ++i) {
                // formationNames keeps only three characters, so codes sharing that prefix count
                // as the same formation.
                if (ItemDataLoader.formationNames[Game.squad.formation[i]].equals(ItemDataLoader.formationNames[code])) {
                    if (Game.squad.activeFormation == Game.squad.formation[i]) Game.squad.activeFormation = (short)code;
                    Game.squad.formation[i] = (short)code;
                    return;
                }
            }
            final short[] arr = new short[Game.squad.formation.length + 1];
            GameUtils.copyArray(Game.squad.formation, 0, arr, 0, Game.squad.formation.length);
            arr[arr.length - 1] = (short)code;
            Game.squad.formation = arr;
        }
    }

    /**
     * Stream layout: a bonus count and one shared row width, then for each bonus a name, a
     * description, a stat short and width shorts. Then comes a formation count and one shared
     * layout width, then for each formation a name, a description, a level, a price, the layout
     * shorts and a counted list of effect shorts.
     */
    public static void loadFormations(final DataInputStream stream) throws IOException {
        final short entryCount = stream.readShort();
        ItemDataLoader.bonusNames = new String[entryCount];
        ItemDataLoader.bonusDescriptions = new String[entryCount];
        ItemDataLoader.bonusStats = new short[entryCount];
        // The row width is read once, between the count and the first entry, and applies to every
        // bonus row.
        ItemDataLoader.bonusValues = new short[entryCount][stream.readShort()];
        for (int i = 0; i < entryCount; ++i) {
            ItemDataLoader.bonusNames[i] = stream.readUTF();
            ItemDataLoader.bonusDescriptions[i] = stream.readUTF();
            ItemDataLoader.bonusStats[i] = stream.readShort();
            for (int j = 0; j < ItemDataLoader.bonusValues[i].length; ++j) {
                ItemDataLoader.bonusValues[i][j] = stream.readShort();
            }
        }
        final short count = stream.readShort();
        formationCount = count;
        ItemDataLoader.formationNames = new String[count];
        ItemDataLoader.formationDescriptions = new String[count];
        ItemDataLoader.formationLevels = new short[count];
        ItemDataLoader.formationPrices = new short[count];
        // The layout width is also read once before the loop, so every formation has the same
        // layout length.
        ItemDataLoader.formationLayouts = new short[count][stream.readShort()];
        ItemDataLoader.effectRows = new short[count][];
        for (int i = 0; i < count; ++i) {
            // Only the first three characters of each name are kept; a name shorter than three
            // characters throws StringIndexOutOfBoundsException.
            ItemDataLoader.formationNames[i] = stream.readUTF().substring(0, 3);
            ItemDataLoader.formationDescriptions[i] = stream.readUTF();
            ItemDataLoader.formationLevels[i] = stream.readShort();
            ItemDataLoader.formationPrices[i] = stream.readShort();
            for (int j = 0; j < ItemDataLoader.formationLayouts[i].length; ++j) {
                ItemDataLoader.formationLayouts[i][j] = stream.readShort();
            }
            // Effect rows, unlike layouts, carry their own length for each formation.
            ItemDataLoader.effectRows[i] = new short[stream.readShort()];
            for (int j = 0; j < ItemDataLoader.effectRows[i].length; ++j) {
                ItemDataLoader.effectRows[i][j] = stream.readShort();
            }
        }
    }

}
