/*
 * Starts the game by loading the options, the system record and data blocks 0..4, then mainLoop
 * alternates the title menu with a loop that loads and runs one stage at a time. changeStage only
 * stores the next destination and stops the running stage, so the loop picks it up once Stage.run
 * returns. A slot record is a header (title, date text, optional thumbnail pixels) followed by the
 * position, counters and arrays in a fixed order that loadGame reads back the same way. Bought
 * services are a bit set kept in the system record next to the options.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Global run state, constant tables, start-up, main loop and saves.
// Saves: RMS store "sys" holds the system record (save(2)); stores "slot0".."slot2" hold the game slots (save(1)).
public class Game {
    // ---- run state ----
    public static Stage stage;
    public static Squad squad;
    public static PlayerCharacter[] heroes;
    /**
     * 0 while stages run; only changeStage with a negative level sets 1, which ends the stage loop
     * in mainLoop.
     */
    public static int state;
    public static boolean gameStarted;
    /**
     * Slot last saved to or loaded from; handed to the slot chooser as its starting slot.
     */
    public static int saveSlot;
    public static int currentLevel;
    /**
     * Track started at each stage; a negative value stops the music first, and resetRun sets -1.
     */
    public static int stageMusic;
    /**
     * Makes every turn in Army.takeTurn choose automatically; kept in the slot record.
     */
    public static boolean autoPlay;
    public static int hintId;
    public static String hintText;
    public static int tipIndex;

    // ---- saved progress (slot record) ----
    public static int[] variables;
    public static int[] achievementFlags;
    public static int score;
    public static int[] questProgress;
    public static int[] reputation;
    public static int[] itemsObtained;
    public static int[] cardsObtained;
    public static int[] killCounts;
    public static int[] countsA;
    public static int battleCount;
    public static int victories;
    public static int escapes;
    public static int lastBattleTurns;
    public static int playTime;
    public static int[] frontUnitExp;
    public static int[] counters;
    /**
     * One flag per equipment entry; stored as a short count and one boolean each rather than
     * through writeInts.
     */
    public static boolean[] evaluated;

    // ---- read by the scripts, written by nothing in this game ----
    public static int heroAtk;
    public static int heroDef;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean unlockedA;
    public static boolean unlockedB;
    public static int flagBits;
    public static int rankLevel;

    // ---- system record: purchases and gifts ----
    public static int expBoost = 1;
    /**
     * Level cap used when service 14 adds levels: 3 at first, raised to expTable.length - 1 by
     * service 4 and kept in the system record.
     */
    public static int maxLevel = 3;
    /**
     * One byte per entry of newCodes at start-up; loadSystem replaces it with the saved length.
     */
    public static byte[] newFlags;
    /**
     * Bit n is set once service n has been bought; with an int, only ids 0..31 fit.
     */
    private static int purchases;

    // ---- where the main loop goes next (level, hero x, y, action; x < 0 keeps the stage's own placement) ----
    private static int nextLevel;
    private static int nextX;
    private static int nextY;
    private static int nextAction;
    /**
     * Block 4 kept raw so readHeroes can parse the heroes again from the data on each reset or
     * load.
     */
    private static byte[] heroData;
    private static long lastFrame;
    /**
     * When the current stage began; the seconds since then go into playTime when the stage ends
     * and into the saved time when a slot is written.
     */
    private static long stageStart;

    // ---- constant tables ----
    public static final String[] loadingTips = {
            "Phím mềm trái: menu hệ thống",
            "Mặc đủ bộ trang bị để có thêm sức mạnh",
            "Hãy lưu trò chơi thường xuyên"};
    public static final int[] newCodes = {};
    public static final short[] defaultShopItemIds = {0, 1, 2};
    public static final short[] defaultShopItemCounts = {3, 2, 1};
    public static final short[] defaultBagItemIds = {0, 3};
    public static final short[] defaultBagItemCounts = {1, 1};
    public static final short[] defaultFormation = {0, 3};
    public static final int levelPenaltyRate = 10;
    public static final int goldMultiplier = 1;
    public static final int leaderExpRate = 20;
    public static final int priceDivisor = 1;
    public static final short[][] forgeRecipes = {{1, 3, 4, 6}};
    /**
     * Indexed by level; 21 entries, so the highest cap service 4 can give is 20.
     */
    public static final int[] expTable = {0, 30, 60, 100, 150, 210, 280, 360, 450, 550, 660, 780, 910, 1050, 1200, 1360, 1530,
            1710, 1900, 2100, 2300};
    // [tier][level]: the skill learned on reaching that level (-1: none)
    public static final short[][] tierSkills = {
            {-1, -1, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, 6, 7, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, 11, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    public static final short[] tierSpeed = {8, 10, 5};
    public static final int[][][] setBonusTable = {{{0, 1, 2}, {2, 3}, {7, 8}}};
    public static final int[] levelThresholds = {0, 200, 600, 1500, 6000};
    public static final int[] levelLimits = {};
    public static final int[] levelValues = {};
    public static final int[] levelIds = {};
    public static final int[] limitValues = {};
    public static final int[] backgroundThemes = {1, 2, 3, 0};
    public static final int[] mirroredTiers = {};
    public static final int[][] musicTracks = {{1}, {0}, {3}, {2}};
    public static final short[][][] shopTables = {{{1}, {0, 1, 3, 4}}, {{0}, {0, 1, 2, 3, 4, 5}}};
    public static final int[] fontPadding = {4, 4, 2, 2};
    public static final int thumbWidth = 36;
    public static final int thumbHeight = 32;
    public static final boolean thumbnailsEnabled = true;
    public static final String[] choiceNames = {"Rắn", "Hạc", "Hổ"};
    public static final boolean[][][] layoutTable = {
            {{false, false, false}, {true, true, true}, {false, false, false}},
            {{true, false, true}, {false, true, false}, {false, false, false}},
            {{false, true, false}, {false, true, false}, {false, true, false}}};
    // 0..4: the reputation factions; 5: the monsters' side in battle
    public static final String[] factionNames = {"Làng Đào", "Thương hội", "Võ quán", "Ẩn sĩ", "Triều đình", "Dã thú"};
    public static final String[] menuDescriptions = {
            "Uy tín với dân Làng Đào", "Uy tín với các nhà buôn", "Uy tín với các võ sư",
            "Uy tín với các ẩn sĩ", "Uy tín với triều đình"};
    // '克' + the first two letters of the faction this one beats in battle
    public static final String[] factionCounters = {"克Dã", "克Ẩn", "克Làn", "克Th", "克Võ", "克Tr"};
    public static final String[] dialogTexts = {
            "Dân Làng Đào ghi nhận công lao của bạn.", "Các nhà buôn ghi nhận công lao của bạn.",
            "Các võ sư ghi nhận công lao của bạn.", "Các ẩn sĩ ghi nhận công lao của bạn.",
            "Triều đình ghi nhận công lao của bạn."};
    public static final String[] frontUnitNames = {"Tiền quân"};
    // billing, indexed by service id (0 exp boost, 1 gold, 4 level cap, 14 three levels, 15 skip appraisal)
    public static final int[] itemTids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final int[] itemChannelIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public static final String[] itemSmsCodes = new String[16];
    public static final String[] itemChargeCodes = new String[16];
    public static final String[] itemNames = {"Thời báo kinh nghiệm", "8.000 bạc", "", "", "Mở giới hạn cấp",
            "", "", "", "", "", "", "", "", "", "Liên thăng tam cấp", "Bỏ qua đánh giá"};
    public static final String[] itemDescriptions = {"kinh nghiệm chiến đấu tăng thêm một lần.", "8.000 bạc.", "", "",
            "các nhân vật vượt qua giới hạn cấp.", "", "", "", "", "", "", "", "", "",
            "mỗi nhân vật trong đội tăng 3 cấp.", "dùng ngay trang bị chưa đủ cấp."};

    // ---- start-up (game thread; the GameScreen exists already) ----
    public static void start() {
        // Defaults go in first so loadSystem can overwrite them; with no system record they stay.
        GameMenu.resetOptions();
        newFlags = new byte[newCodes.length];
        loadSystem();
        // The first option value times ten, e.g. 5 gives 50.
        GameUtils.setVolume(GameMenu.optionValues[0] * 10);
        GameUtils.initServiceCode();
        GameMenu.init();
        GameScreen.instance.loadFont(0);
        GameMenu.paintTransition(10);
        // Blocks 0..4 come in one call; block 5, the encounters, is read later by
        // EnemyArmy.loadUnits.
        byte[][] blocks = GameUtils.loadBlocks("/d.bin", new int[]{0, 1, 2, 3, 4});
        // Blocks 0, 1 and 2 each go to loadFromBytes with their own index as the second argument.
        for (int i = 0; i < 3; i++) {
            ItemDataLoader.loadFromBytes(blocks[i], i);
        }
        GameMenu.paintTransition(60);
        try {
            // A formation read failure is logged and start-up goes on.
            ItemDataLoader.loadFormations(new DataInputStream(new ByteArrayInputStream(blocks[3])));
        } catch (IOException e) {
            GameUtils.logErrorWithCause("loadFormations", e);
        }
        heroData = blocks[4];
        // Must follow the ItemDataLoader loads: resetRun sizes its arrays from itemCount,
        // equipmentCount and skillCount.
        resetRun();
        GameMenu.paintTransition(100);
    }

    // ---- main loop: title menu, then the stages until state 1 sends the game back to the title ----
    public static void mainLoop() {
        while (true) {
            // Returns when the title menu is done; gameStarted, set by newGame or loadGame,
            // decides whether play starts.
            GameMenu.runMainMenu();
            if (!gameStarted) {
                return;
            }
            // Each pass runs one stage; the next pass uses whatever changeStage stored meanwhile.
            while (state == 0) {
                currentLevel = nextLevel;
                stage = Stage.loadLevel(nextLevel, 240, 320);
                // nextX below 0, as after newGame, keeps the stage's own hero placement; otherwise
                // the hero goes to the stored spot, and nextAction below 0 keeps the hero's
                // current animation.
                if (nextX >= 0) {
                    stage.placeUnit(stage.heroUnit, nextAction < 0 ? stage.heroUnit.animation : nextAction, nextX, nextY);
                }
                if (stageMusic < 0) {
                    GameUtils.stopMusic();
                }
                GameUtils.playMusic(stageMusic, true);
                stageStart = System.currentTimeMillis();
                stage.run();
                // Whole seconds only: 95,400 ms adds 95 and drops the rest.
                playTime += (int) ((System.currentTimeMillis() - stageStart) / 1000);
            }
        }
    }

    // Heroes read afresh from the data, a squad on copies of the defaults, progress cleared
    private static void resetRun() {
        // Order matters: newSquad puts the heroes into the squad, so they must be read first.
        readHeroes();
        newSquad();
        variables = new int[256];
        achievementFlags = new int[ItemDataLoader.itemCount];
        // Sized to the largest of the three counts, e.g. 40 items, 25 equipment and 30 skills give
        // 40 entries.
        questProgress = new int[Math.max(ItemDataLoader.itemCount, Math.max(ItemDataLoader.equipmentCount, ItemDataLoader.skillCount))];
        reputation = new int[5];
        itemsObtained = new int[ItemDataLoader.itemCount];
        cardsObtained = new int[ItemDataLoader.equipmentCount];
        killCounts = new int[16];
        countsA = new int[16];
        frontUnitExp = new int[frontUnitNames.length];
        counters = new int[3];
        evaluated = new boolean[ItemDataLoader.equipmentCount];
        score = 0;
        battleCount = 0;
        victories = 0;
        escapes = 0;
        lastBattleTurns = 0;
        playTime = 0;
        autoPlay = false;
        // -1 makes the first stage start by stopping the music.
        stageMusic = -1;
    }

    private static void readHeroes() {
        // A new stream on the start of block 4 each time, so the same three records are read on
        // every call.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(heroData));
        heroes = new PlayerCharacter[3];
        // Exactly three heroes, back to back; refreshStats then restore leaves hp, mp and energy
        // at the maxima.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new PlayerCharacter();
            heroes[i].readFrom(in);
            heroes[i].refreshStats();
            heroes[i].restore();
            heroes[i].isActive = true;
        }
    }

    private static void newSquad() {
        squad = new Squad();
        squad.initDefaults(null);
        // The squad holds the same objects as heroes, so a change to a squad unit shows in heroes
        // too.
        squad.units = new PlayerCharacter[]{heroes[0], heroes[1], heroes[2]};
    }

    public static void newGame() {
        resetRun();
        // x of -1 lets level 1 place the hero itself.
        changeStage(1, -1, -1, -1);
        gameStarted = true;
    }

    public static boolean loadGame() {
        // A negative result means cancelled; nothing changes then.
        int slot = chooseSlot(true);
        if (slot < 0) {
            return false;
        }
        try {
            // A missing slot gives null, and the first read then throws into the catch below, so
            // the load fails.
            DataInputStream in = readRecord("slot" + slot);
            // Skips the title, date text and thumbnail that only the chooser uses.
            readHeader(in);
            // Heroes and squad are rebuilt from the data first; squad.load then applies the saved
            // state over them.
            readHeroes();
            newSquad();
            // Read in exactly the order save writes them; a change to one side needs the same
            // change to the other.
            int level = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            int action = in.readInt();
            stageMusic = in.readInt();
            autoPlay = in.readBoolean();
            score = in.readInt();
            battleCount = in.readInt();
            victories = in.readInt();
            escapes = in.readInt();
            lastBattleTurns = in.readInt();
            playTime = in.readInt();
            variables = readInts(in);
            achievementFlags = readInts(in);
            questProgress = readInts(in);
            reputation = readInts(in);
            itemsObtained = readInts(in);
            cardsObtained = readInts(in);
            killCounts = readInts(in);
            countsA = readInts(in);
            frontUnitExp = readInts(in);
            counters = readInts(in);
            evaluated = new boolean[in.readShort()];
            for (int i = 0; i < evaluated.length; i++) {
                evaluated[i] = in.readBoolean();
            }
            squad.load(in);
            // Stores the saved level and hero position; mainLoop loads it once the running stage
            // stops.
            changeStage(level, x, y, action);
        } catch (Exception e) {
            GameUtils.logErrorWithCause("loadGame", e);
            return false;
        }
        saveSlot = slot;
        stageStart = System.currentTimeMillis();
        gameStarted = true;
        return true;
    }

    // After a load from the system menu: leave the running stage; the main loop loads the saved one
    public static void afterLoad() {
        stage.running = false;
    }

    public static void save(int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // 2 writes the system record; any other value writes a game slot.
            if (record == 2) {
                // Same order as loadSystem reads: options, retry count, expBoost, maxLevel,
                // purchases, then newFlags after a short length.
                writeInts(out, GameMenu.optionValues);
                out.writeInt(GameUtils.retryCount);
                out.writeInt(expBoost);
                out.writeInt(maxLevel);
                out.writeInt(purchases);
                out.writeShort(newFlags.length);
                out.write(newFlags);
                writeRecord("sys", bytes.toByteArray());
                return;
            }
            Image thumb = null;
            // The stage is painted and cropped before the chooser opens, so the picture shows the
            // game and not the menu.
            if (thumbnailsEnabled) {
                stage.paint(GameMenu.graphics);
                // The area starts at (30, 80), since 120 - 36*5/2 = 30 and 160 - 32*5/2 = 80, and
                // spans 180 x 160, five times the 36 x 32 that getRGB reads back.
                thumb = GameScreen.instance.cropImage(120 - thumbWidth * 5 / 2, 160 - thumbHeight * 5 / 2,
                        thumbWidth * 5, thumbHeight * 5, 5);
            }
            // Cancelling the chooser returns with nothing written.
            int slot = chooseSlot(false);
            if (slot < 0) {
                return;
            }
            // The header that chooseSlot shows and readHeader skips: title, date text, thumbnail
            // flag, then the pixels.
            out.writeUTF(stage.title);
            out.writeUTF(GameUtils.currentDateTimeText());
            out.writeBoolean(thumb != null);
            if (thumb != null) {
                // 36 * 32 = 1152 ints, 4608 bytes, which is what readHeader skips.
                int[] pixels = new int[thumbWidth * thumbHeight];
                thumb.getRGB(pixels, 0, thumbWidth, 0, 0, thumbWidth, thumbHeight);
                for (int i = 0; i < pixels.length; i++) {
                    out.writeInt(pixels[i]);
                }
            }
            out.writeInt(currentLevel);
            out.writeInt(stage.heroUnit.x);
            out.writeInt(stage.heroUnit.y);
            out.writeInt(stage.heroUnit.animation);
            out.writeInt(stageMusic);
            out.writeBoolean(autoPlay);
            out.writeInt(score);
            out.writeInt(battleCount);
            out.writeInt(victories);
            out.writeInt(escapes);
            out.writeInt(lastBattleTurns);
            // The running stage's seconds go into the saved total only; playTime itself grows when
            // the stage ends.
            out.writeInt(playTime + (int) ((System.currentTimeMillis() - stageStart) / 1000));
            writeInts(out, variables);
            writeInts(out, achievementFlags);
            writeInts(out, questProgress);
            writeInts(out, reputation);
            writeInts(out, itemsObtained);
            writeInts(out, cardsObtained);
            writeInts(out, killCounts);
            writeInts(out, countsA);
            writeInts(out, frontUnitExp);
            writeInts(out, counters);
            out.writeShort(evaluated.length);
            for (int i = 0; i < evaluated.length; i++) {
                out.writeBoolean(evaluated[i]);
            }
            // Written last, matching squad.load at the end of loadGame.
            squad.save(out);
            writeRecord("slot" + slot, bytes.toByteArray());
            // Becomes the starting slot of the next chooser.
            saveSlot = slot;
            GameMenu.showMessageTimed("Đã lưu", 10);
        } catch (Exception e) {
            GameUtils.logErrorWithCause("save " + record, e);
        }
    }

    // The system record: options, billing retry, permanent purchases, gifts
    private static void loadSystem() {
        try {
            DataInputStream in = readRecord("sys");
            // No system record: the defaults from resetOptions, expBoost 1, maxLevel 3 and the
            // sized newFlags stay.
            if (in == null) {
                return;
            }
            GameMenu.optionValues = readInts(in);
            GameUtils.retryCount = in.readInt();
            expBoost = in.readInt();
            maxLevel = in.readInt();
            purchases = in.readInt();
            // Takes the saved length, which may differ from newCodes.length.
            newFlags = new byte[in.readShort()];
            in.readFully(newFlags);
        } catch (IOException e) {
            GameUtils.logErrorWithCause("loadSystem", e);
        }
    }

    // The slot chooser: slot texts (stage title, or "empty"), digit strings (date and time) and thumbnails
    private static int chooseSlot(boolean loading) {
        boolean[] empty = new boolean[3];
        Image[] thumbs = new Image[3];
        String[] names = new String[3];
        String[] infos = new String[3];
        // Each of the three slots is read; a missing store or a header that fails to read shows as
        // empty.
        for (int i = 0; i < empty.length; i++) {
            DataInputStream in = readRecord("slot" + i);
            empty[i] = in == null;
            names[i] = "Trống";
            infos[i] = "";
            if (in != null) {
                try {
                    names[i] = in.readUTF();
                    infos[i] = in.readUTF();
                    if (in.readBoolean()) {
                        int[] pixels = new int[thumbWidth * thumbHeight];
                        for (int p = 0; p < pixels.length; p++) {
                            pixels[p] = in.readInt();
                        }
                        // Built from 36 x 32 ints with alpha not processed.
                        thumbs[i] = Image.createRGBImage(pixels, thumbWidth, thumbHeight, false);
                    }
                } catch (IOException e) {
                    empty[i] = true;
                }
            }
        }
        // Callers treat a negative result as a cancel.
        return GameMenu.confirmSave(loading, saveSlot, thumbs, empty, names, infos);
    }

    private static void readHeader(DataInputStream in) throws IOException {
        in.readUTF();
        in.readUTF();
        if (in.readBoolean()) {
            // Skips the 36 x 32 ints of pixels, 4 bytes each.
            in.skipBytes(thumbWidth * thumbHeight * 4);
        }
    }

    private static DataInputStream readRecord(String name) {
        try {
            // Opened without creating, so a missing store throws and gives null; each store keeps
            // its data in record 1.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        // Created when absent; the first write adds record 1 and later ones overwrite it, so each
        // store holds one record.
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // Length as a short, then each int; readInts reads the same layout, so lengths must fit in
        // a short.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    // Ends the running stage; the main loop then loads (level, x, y, action), or goes back to the title when all are -1
    public static void changeStage(int level, int x, int y, int action) {
        // Stopping the running stage lets stage.run return so mainLoop can load the stored level.
        if (stage != null) {
            stage.running = false;
        }
        // Cleared on every change; startDuel sets it again right after its own call.
        Stage.duelMode = false;
        // Only the level is checked: any negative level ends play and goes back to the title,
        // whatever x, y and action are.
        if (level < 0) {
            state = 1;
            gameStarted = false;
            return;
        }
        nextLevel = level;
        nextX = x;
        nextY = y;
        nextAction = action;
    }

    // Script op 91: the formation duel. It is played on its own level: Stage.loadLevel starts it because duelMode is set.
    // Its result (0 won, 1 lost; -1 until decided) goes to variables[slot]; the duel level's script leaves with op 25.
    public static void startDuel(int level, int slot, int enemyChance, int lives, int centerY, int enemyChoice, int playerChoice) {
        // changeStage must come first, since it clears duelMode; the duel settings are set after
        // it.
        changeStage(level, -1, -1, -1);
        Stage.duelMode = true;
        // Both player choice fields start from playerChoice and both enemy fields from
        // enemyChoice.
        Stage.selectedChoice = playerChoice;
        Stage.prevChoice = playerChoice;
        Stage.enemyChoice = enemyChoice;
        Stage.pendingChoice = enemyChoice;
        Stage.enemyChance = enemyChance;
        // Both sides start with the same number of lives, which is also their maximum.
        Stage.playerLives = lives;
        Stage.playerMaxLives = lives;
        Stage.enemyLives = lives;
        Stage.enemyMaxLives = lives;
        Stage.duelCenterY = centerY;
        Stage.battleSlot = slot;
        variables[slot] = -1;
    }

    public static void quit() {
        // Cleared before the MIDlet reports itself destroyed to the platform, after the music
        // stops.
        gameStarted = false;
        GameUtils.stopMusic();
        GameMIDlet.instance.notifyDestroyed();
    }

    // Script op 39: the character menu, as the right soft key opens it
    public static void openMenu() {
        GameMenu.runStatusMenu();
        // Soft keys and key state are reset after the menu so its key presses don't carry into the
        // stage.
        GameScreen.instance.layoutSoftKeysDefault();
        GameScreen.resetKeys();
    }

    public static void redrawCurrent() {
        stage.paint(GameMenu.graphics);
        GameScreen.instance.flush();
    }

    public static void sleep(long millis) {
        // Zero or negative waits return at once; an interrupt only ends the sleep early.
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Frame pacing: returns 80 ms after the previous frame
    public static void waitFrame() {
        // Aims at one frame per 80 ms: 30 ms after the last frame it sleeps 50. lastFrame is taken
        // after the sleep, so a slow frame skips the wait without catching up.
        long wait = lastFrame + 80 - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        lastFrame = System.currentTimeMillis();
    }

    // True when service `id` has been bought (kept in the system record)
    public static boolean hasFlag(int id) {
        // E.g. id 14 tests bit value 16384.
        return (purchases & (1 << id)) != 0;
    }

    public static void addCounter(int index) {
        // After resetRun counters has three entries, so index must be 0..2.
        counters[index]++;
    }

    // A paid service through the SMS billing; its good is given only when the payment went through
    public static boolean buyService(int service) {
        // Nothing is granted and no bit is set unless purchaseItem reports success.
        if (!GameUtils.purchaseItem(service)) {
            return false;
        }
        switch (service) {
            case 0:
                // One more per purchase, up to 4.
                if (expBoost < 4) {
                    expBoost++;
                }
                break;
            case 1:
                squad.addGold(8000);
                break;
            case 4:
                maxLevel = expTable.length - 1;
                break;
            case 14:
                // Each hero gets expTable summed over its level and the next two, below maxLevel,
                // minus power: at level 2 with power 40 and maxLevel 20, 60 + 100 + 150 - 40 =
                // 270; with maxLevel 3 only 60 - 40 = 20. Only a positive total goes to levelUp.
                for (int i = 0; i < squad.unitCount; i++) {
                    PlayerCharacter hero = squad.units[i];
                    int exp = -hero.power;
                    for (int level = hero.skill; level < hero.skill + 3 && level < maxLevel; level++) {
                        exp += expTable[level];
                    }
                    if (exp > 0) {
                        hero.levelUp(exp, false);
                    }
                }
                break;
            default:
                break;
        }
        // The bit is set for every bought service, also those without a case, and the system
        // record is saved at once so the purchase is kept.
        purchases |= 1 << service;
        save(2);
        return true;
    }
}
