/*
 * Loads one level from a packed resource and runs it: the tile map, entities (Panel), sprites,
 * text labels, cutscene tracks and event scripts all live here. loadLevel picks the level's block,
 * readFrom parses it, and loadDependencies binds the map and sprites. run then repeats updateUnits
 * and paint at a fixed frame budget until running turns false, and finally unloads everything.
 * Scripts are short arrays read through one cursor (activeCode, codePos) with a small save/restore
 * stack, and executeOp dispatches each opcode, reading operands as (type, value) pairs. A duel
 * mode drives a state machine in updateBattle, and static helpers queue achievement popups that
 * are shown at the start of the next update.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance per loaded level; Game.stage points at the live one, and most state is public so
 * menus and Panel code can read and change it directly.
 */
public class Stage {
    /**
     * Drawn at the top left by paintOverlay once showIntro has set showTitle, except in duel mode.
     */
    public String title;
    public long[] keys;         // 当前场景会用到的精灵索引列表
    /**
     * One entry per unit layer: the tile map layer after which units of that layer are drawn;
     * paintTiles matches entries against tile layer indices, and an empty array puts all units in
     * layer 0 after the map.
     */
    public byte[] unitLayerDepths;
    public String[] labels;     // 场景内文本池（对话标题/正文等）
    /**
     * Built from keys by Sprite.loadSprites; each unit takes sprites[spriteId], so a unit's
     * spriteId must index into this array.
     */
    public Sprite[] sprites;

    /**
     * When negative, loadDependencies leaves tileMap null and the camera bounds stay unlimited.
     */
    public int mapId;           // 地图 ID，小于 0 表示无地图
    public int worldWidth = Integer.MAX_VALUE; // 世界宽度
    public int worldHeight = Integer.MAX_VALUE; // 世界高度

    public TileMap tileMap;     // 当前地图
    public int unitCount;       // 场景中实体数量
    /**
     * Capacity is unitCount + 10 so spawnUnit can append copies before it must grow the array.
     */
    public Panel[] units;       // 所有实体
    public int drawQueueCount;   // 当前激活实体数量
    /**
     * Rebuilt from units on every paint by collectVisibleUnits; only the first drawQueueCount
     * entries are valid.
     */
    public Panel[] drawQueue;   // 激活实体列表
    public int sortedCount;     // 排序完成的实体数量
    /**
     * Kept in ascending y order so units lower on screen are drawn later and overlap those above
     * them.
     */
    public Panel[] sortedUnits; // 排序完成的实体
    /**
     * Incremented once per pass of the run loop; scripts read it as built-in variable 0.
     */
    public int frameCount = 0;
    /**
     * Condition of the run loop; once false, run finishes the frame, fires the outro event and
     * unloads the stage.
     */
    public boolean running = true;
    /**
     * Height in pixels of the black bars at the top and bottom; while it is above zero
     * paintOverlay draws nothing.
     */
    private int letterbox = 0;
    public int tickCounter = 0;
    public boolean showTitle = false;
    /**
     * Index into labels shown once in a framed box by the next paintOverlay, which then resets it
     * to -1.
     */
    public static int pendingLabel = -1;
    public boolean showHint = false;
    private final boolean enabled;
    /**
     * Bit set driven by script ops 34 and 35 (bit number = operand): bit 0 blacks out the whole
     * screen, bits 1 and 2 switch snow and rain, bit 4 fire, and bits 5 and 6 a translucent tint
     * over the scene.
     */
    public int overlayFlags;
    public int cameraX;         // 镜头 X（左上角）
    public int cameraY;         // 镜头 Y
    public int screenWidth;     // 屏幕尺寸
    public int screenHeight;
    public int targetX;         // 镜头期望 X（经常对准主角）
    public int targetY;
    /**
     * Pixels per frame along each axis; it only matters while cameraLocked is true, because
     * otherwise updateCamera jumps straight to the target.
     */
    public int cameraSpeed;     // 镜头相对主角移动的速度
    public int minX;            // 镜头与地图边界
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * One-shot request: the next updateCamera jumps to the target and clears it.
     */
    public boolean snapCamera;
    /**
     * While false the camera follows the target exactly every frame; only when true does it ease
     * toward it by cameraSpeed.
     */
    public boolean cameraLocked;
    public Panel focusUnit;     // 焦点实体
    /**
     * Saved by setFocus so playScene can restore the focus that was active before the scene took
     * over the camera.
     */
    public Panel previousFocus;

    public short[][][] scriptTable;  // 当前场景剧情脚本
    public short[][] currentScript;  // 当前执行的剧情脚本
    /**
     * One opcode stream per scene; keyframes that request an op consume the next record from it in
     * the order they fire.
     */
    public short[][] scriptArgs;
    public int scriptStep;      // 脚本当前执行帧
    public boolean scriptDone;   // 当前脚本是否结束

    /**
     * For each event, the key bytes that fire it through triggerEvent; one event can answer
     * several keys.
     */
    public byte[][] eventKeys;
    /**
     * For each event, its code: a condition, an op count, then that many op records.
     */
    public short[][] eventScripts;

    public short[] activeCode;   // 当前脚本命令
    public int codePos;          // 当前命令指针

    /**
     * When true, runCodeBlock stops before its next op; op 36 sets it and triggerEvent clears it
     * before each block it runs.
     */
    public boolean codeStopped;

    public short[][] codeStack;  // 命令调用栈的 codeBody
    /**
     * Both stacks hold eight frames, so no more than eight pushCode calls may be outstanding at
     * once.
     */
    public int[] codePosStack;   // 命令调用栈的 codePos

    /**
     * Number of saved cursor frames; each pushCode must be matched by a popCode.
     */
    public byte stackDepth;
    /**
     * slot1 to slot9 are built-in script variables 1 to 9, each starting at -1; only readVariable
     * reads them in this class.
     */
    public int slot1;
    public int slot2;
    public int slot3;
    public int slot4;
    public int slot5;
    public int slot6;
    public int slot7;
    public int slot8;
    public int slot9;
    int initialCode;
    /**
     * The unit the player controls; refreshParty sets it from the first front character, and op 6
     * can replace it.
     */
    public Panel heroUnit;
    /**
     * Three party units, indexed by a character's tier value when refreshParty links them into a
     * follow chain.
     */
    public Panel[] heroSlots;
    public Panel cursorUnit;
    /**
     * Distance in pixels from each board edge at which the two duel formations start.
     */
    public static int borderMin = 80;
    /**
     * Pixel size of one duel formation cell; layoutUnits places units on a two-cell pitch, and the
     * closing thresholds in updateBattle count in cells.
     */
    public static int cellSize = 20;
    /**
     * How far above duelCenterY startBattle places the hero.
     */
    public static int menuOffset = 40;
    public static int duelCenterY = 0;
    /**
     * Player's formation index into Game.layoutTable and Game.choiceNames; scripts read it as
     * variable 40.
     */
    public static int selectedChoice = 0;
    /**
     * Enemy's formation index; scripts read it as variable 41 and op 93 picks it.
     */
    public static int enemyChoice = 0;
    /**
     * Player choice from before the latest popup; updateBattle compares it with selectedChoice to
     * see whether the player switched formation.
     */
    public static int prevChoice = 0;
    /**
     * Enemy choice saved before event 15 runs; if the event changes enemyChoice, the difference
     * sends the duel to state 2.
     */
    public static int pendingChoice = 0;
    /**
     * Index in Game.variables that receives the duel outcome: 1 when the player runs out of lives,
     * 0 when the enemy does.
     */
    public static int battleSlot = 0;
    /**
     * Percent chance per frame in duel state 1 that event 15 runs.
     */
    public static int enemyChance = 0;
    public static boolean duelMode = false;
    /**
     * Units with flag 1024 and group 0; the enemy array holds those with group 1.
     */
    public Panel[] playerDuelUnits;
    public Panel[] enemyDuelUnits;
    public int boardWidth;
    public int boardHeight;
    /**
     * minPos and maxPos are the x lines of the player and enemy formations; they move toward each
     * other by 2 pixels each per frame while the sides advance.
     */
    public int minPos;
    public int maxPos;
    /**
     * Hero x step per frame in duel states 0 and 2; its sign flips at each end of the sweep.
     */
    private int moveSpeed;
    public static int playerLives = 3;
    public static int playerMaxLives = 3;
    public static int enemyLives = 3;
    public static int enemyMaxLives = 3;
    /**
     * Duel phase: 0 the hero sweeps and the player picks, 1 both sides advance, 2 the enemy
     * reveals a new formation, 3 the final approach and clash.
     */
    private int battleState;
    /**
     * Frames spent in the current duel state; zero marks the first frame, when each state does its
     * setup.
     */
    int stateTicks;
    private int sweepEnd;
    private int sweepStep;
    private int sweepStart;
    /**
     * Outcome of a duel clash, set by op 92 while event 14 runs: 0 the player's choice wins, 1 the
     * enemy's wins, 2 a draw (the default before the event).
     */
    public int lastResult;
    /**
     * Queue of achievement ids for flushDraws to show; holds 32 entries and queueDraw keeps it
     * free of duplicates.
     */
    public static int[] pendingDraws = new int[32];
    public static int pendingDrawCount = 0;

    /**
     * Starts with the script done, the code stopped and an empty stack, so nothing runs until a
     * scene or an event sets a cursor; the camera snaps on its first update.
     */
    public Stage() {
        enabled = true;
        overlayFlags = 0;
        cameraSpeed = 8;
        minX = 0;
        maxX = Integer.MAX_VALUE;
        minY = 0;
        maxY = Integer.MAX_VALUE;
        snapCamera = true;
        cameraLocked = false;
        scriptStep = -1;
        scriptDone = true;
        codeStopped = true;
        codeStack = new short[8][];
        codePosStack = new int[8];
        stackDepth = 0;
        slot1 = -1;
        slot2 = -1;
        slot3 = -1;
        slot4 = -1;
        slot5 = -1;
        slot6 = -1;
        slot7 = -1;
        slot8 = -1;
        slot9 = -1;
        initialCode = 53;
        heroSlots = new Panel[3];
        boardWidth = 0;
        boardHeight = 0;
        minPos = 0;
        maxPos = 0;
        moveSpeed = 12;
        battleState = 0;
        stateTicks = 0;
        sweepEnd = 0;
        sweepStep = 0;
        sweepStart = 0;
        lastResult = 2;
    }

    public static Stage loadLevel(int level, int width, int height) {
        // paintTransition is called with rising values across loading, so the loading display
        // advances while each part is read.
        GameMenu.paintTransition(20);
        Stage stage = new Stage();
        GameMenu.paintTransition(24);
        try {
            String basePath = "/s";
            // Ten levels share one resource: level 23 reads "/s2" and takes table entry 23 % 10 -
            // 1 = 2.
            int fileIndex = level / 10;
            // String.class resolves the absolute path from the classpath root.
            DataInputStream stream = new DataInputStream(basePath.getClass().getResourceAsStream(new StringBuffer().append(basePath).append(fileIndex).toString()));
            // Header: an unsigned short entry count, then one int offset per entry; every offset
            // must be read to move past the table.
            int levelCount = stream.readUnsignedShort();
            int selectedOffset = 0;
            for (int i = 0; i < levelCount; ++i) {
                int offset = stream.readInt();
                // A level that is a multiple of ten gives entry -1, so no offset matches and
                // selectedOffset stays 0.
                if (i == level % 10 - 1) {
                    selectedOffset = offset;
                }
            }
            // Offsets count from the end of the offset table, which is where the stream stands
            // now.
            stream.skipBytes(selectedOffset);
            GameMenu.paintTransition(30);
            stage.readFrom(stream);
            stage.screenWidth = width;
            stage.screenHeight = height;
            stream.close();
            Object descInput = null;
            stage.loadDependencies();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In duel mode the formations can only be laid out after the map and units are loaded.
        if (duelMode) {
            GameMenu.paintTransition(91);
            stage.startBattle();
        }
        return stage;
    }

    /**
     * Reads the level block field by field in a fixed order: title, map id, sprite keys, unit
     * layer depths, labels, units, scene tracks, scene code, events. Each part must be read in
     * this order, since the stream has no markers.
     */
    public void readFrom(DataInputStream stream) throws IOException {
        title = stream.readUTF();
        mapId = stream.readShort(); //地图ID
        byte keyCount = stream.readByte();
        keys = new long[keyCount];
        for (int i = 0; i < keyCount; ++i) {
            keys[i] = stream.readLong();
        }
        GameMenu.paintTransition(35);
        byte unitLayerCount = stream.readByte();
        unitLayerDepths = new byte[unitLayerCount];
        for (int i = 0; i < unitLayerCount; ++i) {
            unitLayerDepths[i] = stream.readByte();
        }
        short labelCount = stream.readShort();
        labels = new String[labelCount];
        for (int i = 0; i < labelCount; ++i) {
            labels[i] = stream.readUTF();
        }
        GameMenu.paintTransition(45);
        short entityCount = stream.readShort();
        unitCount = entityCount;
        // Ten spare slots let spawnUnit add units without reallocating at once.
        units = new Panel[entityCount + 10];
        drawQueue = new Panel[entityCount + 10];
        sortedUnits = new Panel[entityCount + 10];
        for (int i = 0; i < entityCount; ++i) {
            units[i] = new Panel(this);
            units[i].readFrom(stream);
            // A unit's index equals its position in units, which scripts use to address it.
            units[i].index = (short) i;
        }
        GameMenu.paintTransition(55);
        short sceneCount = stream.readShort();
        scriptTable = new short[sceneCount][][];
        for (int scene = 0; scene < sceneCount; ++scene) {
            byte trackCount = stream.readByte();
            scriptTable[scene] = new short[trackCount][];
            for (int track = 0; track < trackCount; ++track) {
                // Lengths are stored in bytes; shifting right by one gives the count of shorts, so
                // 20 bytes give 10 entries.
                int trackLen = stream.readShort() >> 1;
                // A track is the unit index (bit 0x8000 disables it) followed by five-short
                // keyframes: time, x, y, flags word, op marker.
                scriptTable[scene][track] = new short[trackLen];
                for (int f = 0; f < trackLen; ++f) {
                    scriptTable[scene][track][f] = stream.readShort();
                }
            }
        }
        GameMenu.paintTransition(60);
        scriptArgs = new short[sceneCount][];
        for (int scene = 0; scene < sceneCount; ++scene) {
            // Scene code is read in the same byte-length format, one stream per scene, in scene
            // order.
            int codeLen = stream.readShort() >> 1;
            scriptArgs[scene] = new short[codeLen];
            for (int k = 0; k < codeLen; ++k) {
                scriptArgs[scene][k] = stream.readShort();
            }
        }
        GameMenu.paintTransition(65);
        short eventCount = stream.readShort();
        eventKeys = new byte[eventCount][];
        eventScripts = new short[eventCount][];
        for (int i = 0; i < eventCount; ++i) {
            byte conditionCount = stream.readByte();
            eventKeys[i] = new byte[conditionCount];
            for (int j = 0; j < conditionCount; ++j) {
                eventKeys[i][j] = stream.readByte();
            }
            // Each event stores its key bytes first and then its code.
            int codeLen = stream.readShort() >> 1;
            eventScripts[i] = new short[codeLen];
            for (int k = 0; k < codeLen; ++k) {
                eventScripts[i][k] = stream.readShort();
            }
        }
        GameMenu.paintTransition(70);
    }

    //载入数据文件
    public void loadDependencies() {
        // Picks a loading tip, then loads the map if there is one, sets the world size and camera
        // bounds, decides whether the map can be drawn in a single pass, loads sprites and starts
        // every unit's action.
        Game.tipIndex = GameUtils.randomBetween(0, Game.loadingTips.length - 1);
        try {
            if (mapId >= 0) {
                GameMenu.paintTransition(70);
                tileMap = TileMap.load(mapId, screenWidth, screenHeight);
                GameMenu.paintTransition(75);
                // World size in pixels: 40 columns of 16-pixel tiles give 640.
                worldWidth = tileMap.columns * tileMap.tileWidth;
                worldHeight = tileMap.rows * tileMap.tileHeight;
                // With a 640-pixel world and a 240-pixel screen the camera can go to x 400; a map
                // smaller than the screen pins it at 0.
                maxX = Math.max(0, worldWidth - screenWidth);
                maxY = Math.max(0, worldHeight - screenHeight);
                boolean singlePass = true;
                int index = 0;
                int lastLayer;
                // Only tile layers up to the first unit layer's depth (or all of them when there
                // are no unit layers) decide the drawing mode.
                if (unitLayerDepths.length > 0) {
                    lastLayer = unitLayerDepths[0];
                } else {
                    lastLayer = tileMap.layerCount - 1;
                }
                GameMenu.paintTransition(77);
                if (tileMap.layers != null) {
                    for (int layer = 0; layer <= lastLayer; ++layer) {
                        // Any non-null layer of a kind other than 2 or 3 up to that depth forces
                        // layer-by-layer drawing with units in between.
                        if (tileMap.layers[layer] != null && tileMap.layers[layer].kind != 2 && tileMap.layers[layer].kind != 3) {
                            singlePass = false;
                            break;
                        }
                    }
                    GameMenu.paintTransition(78);
                    tileMap.singlePass = singlePass;
                }
            }
            GameMenu.paintTransition(80);
            sprites = Sprite.loadSprites(keys);
            // Reset before the units' initState calls run.
            Panel.nextHeroSlot = 0;
            GameMenu.paintTransition(85);
            for (int index = 0; index < unitCount; ++index) {
                units[index].sprite = sprites[units[index].spriteId];
                units[index].initState();
                // Restarts each unit on the animation it was loaded with.
                units[index].setAction(units[index].animation, true);
            }
            // Links the party units once every unit has its sprite and state.
            refreshParty();
            GameMenu.paintTransition(90);
        } catch (Throwable e) {
            GameUtils.logErrorWithCause("loadDepend ", e);
            e.printStackTrace();
        }
    }

    /**
     * Used when re-entering the scene: drops the map cache, loads sprites if they were released,
     * binds them to the units again and reloads each one.
     */
    public void refreshSprites(int percent) {
        if (tileMap != null) {
            tileMap.clearCache();
        }
        try {
            if (sprites == null) {
                sprites = Sprite.loadSprites(keys);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameMenu.paintTransition(percent);
        for (int index = 0; index < unitCount; ++index) {
            // Every unit must point at the current sprite objects before reload runs.
            units[index].sprite = sprites[units[index].spriteId];
        }
        for (int index = 0; index < sprites.length; ++index) {
            if (sprites[index] != null) {
                sprites[index].reload();
            }
        }
    }

    /**
     * Releases the map, sprites, unit arrays and script data in steps, reporting progress between
     * them; heroSlots ends up null, so the stage can't be run again afterwards.
     */
    public void unload() {
        GameMenu.paintTransition(1);
        if (tileMap != null) {
            tileMap.release();
            tileMap = null;
        }
        keys = null;
        unitLayerDepths = null;
        int index = 0;
        labels = null;
        GameMenu.paintTransition(2);
        GameUtils.clearArray(sprites);
        sprites = null;
        if (drawQueue != null) {
            for (int i = 0; i < drawQueue.length; ++i) {
                drawQueue[i] = null;
            }
            drawQueue = null;
        }
        if (sortedUnits != null) {
            for (int i = 0; i < sortedUnits.length; ++i) {
                sortedUnits[i] = null;
            }
            sortedUnits = null;
        }
        GameMenu.paintTransition(3);
        if (units != null) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null) {
                    // Each unit frees its own resources before its slot is cleared.
                    units[i].release();
                }
                units[i] = null;
            }
            units = null;
        }
        GameMenu.paintTransition(5);
        if (scriptTable != null) {
            scriptTable = null;
        }
        if (currentScript != null) {
            currentScript = null;
        }
        if (scriptArgs != null) {
            for (int i = 0; i < scriptArgs.length; ++i) {
                scriptArgs[i] = null;
            }
        }
        if (eventKeys != null) {
            eventKeys = null;
        }
        if (eventScripts != null) {
            eventScripts = null;
        }
        activeCode = null;
        if (codeStack != null) {
            codeStack = null;
        }
        codePosStack = null;
        GameMenu.paintTransition(11);
        // Clears the text glyph cache kept by the screen.
        GameScreen.instance.clearGlyphCache(0);
        heroUnit = null;
        for (int i = 0; i < heroSlots.length; ++i) {
            heroSlots[i] = null;
        }
        heroSlots = null;
    }

    /**
     * Main loop of the stage: enter and intro events first, then frames paced to 80 ms each, then
     * the outro event and unload.
     */
    public void run() {
        enterScene();
        showIntro();
        GameScreen screen = GameScreen.instance;
        Graphics graphics = screen.getGraphics();
        // Clears key states left over from loading or menus, so no stale press fires on the first
        // frame.
        GameScreen.resetKeys(); //按键重置
        while (running) {
            // Frame budget: a deadline 80 ms ahead caps the loop at about 12 frames a second; a
            // slower frame simply runs late.
            long frameEnd = System.currentTimeMillis() + 80L;
            GameScreen.advanceKeyFrame();
            updateUnits();
            paint(graphics);
            // The overlay is drawn again after paint, so it stays on top of anything drawn after
            // the scene.
            paintOverlay(graphics);
            GameScreen.clearReleasedKeys();
            screen.flush();
            // Yields until the deadline instead of sleeping, so other threads can run while the
            // frame waits.
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            ++frameCount;
        }
        showOutro();
        unload();
        // When Game.state is 1, the static tile map cache is also released.
        if (Game.state == 1) {
            TileMap.cache = null;
        }
    }

    /**
     * Camera and visible units must be updated before drawing; the fade, bars and overlay follow
     * in that order so each covers the one before, and the versus display is drawn last.
     */
    public void paint(Graphics graphics) {
        updateCamera();
        collectVisibleUnits();
        paintTiles(graphics);
        paintFade(graphics);
        paintLetterbox(graphics);
        paintOverlay(graphics);
        if (duelMode && enemyDuelUnits != null) {
            GameMenu.drawVersus(graphics, prevChoice, pendingChoice, playerLives, playerMaxLives, enemyLives, enemyMaxLives);
        }
    }

    /**
     * Single-pass maps draw every tile layer first and then the units; otherwise each tile layer
     * is followed by the unit layers that sit on it. With no unit layers, layer 0 units come after
     * the whole map.
     */
    public void paintTiles(Graphics graphics) {
        if (tileMap.singlePass) {
            tileMap.drawLayers(graphics, 0, tileMap.layerCount - 1);
            if (unitLayerDepths.length == 0) {
                paintLayer(graphics, 0);
            }
            for (int i = 0; i < unitLayerDepths.length; ++i) {
                paintLayer(graphics, i);
            }
        } else {
            for (int layer = 0; layer < tileMap.layerCount; ++layer) {
                tileMap.drawLayer(graphics, layer);
                for (int i = 0; i < unitLayerDepths.length; ++i) {
                    if (unitLayerDepths[i] == layer) {
                        paintLayer(graphics, i);
                    }
                }
            }
            if (unitLayerDepths.length == 0) {
                paintLayer(graphics, 0);
            }
        }
        GameScreen screen = GameScreen.instance;
        GameScreen screenCopy = GameScreen.instance;
        GameScreen screenCopy2 = GameScreen.instance;
        // Resets the clip to the whole 240 by 320 screen after the map and units may have narrowed
        // it.
        GameScreen.saveAndClip(graphics, 0, 0, 240, 320);
    }

    /**
     * Draws the sorted units of one unit layer; in single-pass mode the tile layers above the unit
     * were already drawn beneath it, so each unit redraws what those layers put over it: an effect
     * for kind 2 and an aura for kind 0.
     */
    public void paintLayer(Graphics graphics, int layer) {
        for (int i = 0; i < sortedCount; ++i) {
            Panel panel = sortedUnits[i];
            if (panel != null && panel.layer == layer) {
                panel.draw(graphics, cameraX, cameraY);
                if (tileMap.singlePass && unitLayerDepths.length != 0) {
                    // Starts just above the tile layer that this unit layer sits on; panel.layer
                    // must be a valid index into unitLayerDepths.
                    for (int j = unitLayerDepths[panel.layer] + 1; j < tileMap.layerCount; ++j) {
                        if (tileMap.layers[j].kind == 2) {
                            panel.drawEffect(j, graphics);
                        } else if (tileMap.layers[j].kind == 0) {
                            panel.drawAura(j, graphics);
                        }
                        GameScreen screen = GameScreen.instance;
                        GameScreen screenCopy = GameScreen.instance;
                        GameScreen screenCopy2 = GameScreen.instance;
                        GameScreen.saveAndClip(graphics, 0, 0, 240, 320);
                    }
                }
            }
        }
    }

    /**
     * Draws equal black bars at the top and bottom, letterbox pixels high each.
     */
    public void paintLetterbox(Graphics graphics) {
        if (letterbox <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, letterbox);
        graphics.fillRect(0, screenHeight - letterbox, screenWidth, letterbox);
    }

    /**
     * Skipped while the screen is blacked out or bars are showing, so labels and titles never
     * appear during cutscenes or transitions.
     */
    private void paintOverlay(Graphics graphics) {
        if ((overlayFlags & 1) != 0) {
            return;
        }
        if (letterbox > 0) {
            return;
        }
        if (pendingLabel >= 0) {
            UiRenderer.drawPanelFrame(graphics, 70, 0, 100, 34);
            graphics.setColor(16777215);
            GameScreen.instance.drawSystemText(graphics, labels[pendingLabel], 120, 17, GameScreen.anchorCenter);
            // A pending label is shown for one frame only.
            pendingLabel = -1;
        }
        if (showTitle && !duelMode) {
            GameScreen.instance.drawOutlined(graphics, title, 10, 20, 0, new int[]{16777215, 9646853});
        }
        if (showHint) {
            UiRenderer.drawEmpty(graphics, 100);
        }
    }

    /**
     * Draws the full-screen effects chosen by overlayFlags; nothing is drawn when no bit is set.
     */
    public void paintFade(Graphics graphics) {
        if (overlayFlags == 0) {
            return;
        }
        if ((overlayFlags & 1) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Weather is drawn whenever any bit is set; snow and rain are switched on or off by ops 34
        // and 35.
        UiRenderer.drawWeather(graphics);
        if ((overlayFlags & 16) != 0) {
            UiRenderer.drawFire(graphics);
        }
        // The tint needs alpha support on the device and option 3 switched on.
        if (((overlayFlags & 32) != 0 || (overlayFlags & 64) != 0) && GameScreen.alphaSupported && GameMenu.getOption(3) != 0) {
            // Bit 6 chooses the second tint colour, even when bit 5 is also set.
            boolean dark = (overlayFlags & 64) != 0;
            int frameColor = dark ? -855638272 : -872415232;
            UiRenderer.drawTranslucentBox(graphics, frameColor, 0, 0, screenWidth, screenHeight, false);
        }
    }

    /**
     * Aims the camera so the focus unit is at the screen centre, moves it toward that target, then
     * clamps it to the map bounds. A focus at x 300 on a 240-pixel screen gives target 180.
     */
    public void updateCamera() {
        if (focusUnit != null) {
            targetX = focusUnit.x - (screenWidth >> 1);
            targetY = focusUnit.y - (screenHeight >> 1);
        }
        // Each axis steps by cameraSpeed and stops at the target: from 100 toward 105 at speed 8
        // it goes to 108, which is cut back to 105.
        if (cameraX < targetX) {
            cameraX += cameraSpeed;
            if (cameraX > targetX) {
                cameraX = targetX;
            }
        }
        if (cameraX > targetX) {
            cameraX -= cameraSpeed;
            if (cameraX < targetX) {
                cameraX = targetX;
            }
        }
        if (cameraY < targetY) {
            cameraY += cameraSpeed;
            if (cameraY > targetY) {
                cameraY = targetY;
            }
        }
        if (cameraY > targetY) {
            cameraY -= cameraSpeed;
            if (cameraY < targetY) {
                cameraY = targetY;
            }
        }
        // Without cameraLocked the eased steps are replaced at once, so the camera follows the
        // target exactly every frame.
        if (snapCamera || !cameraLocked) {
            cameraX = targetX;
            cameraY = targetY;
            snapCamera = false;
        }
        setCamera(cameraX, cameraY);
    }

    /**
     * One logic frame: map animation, queued achievement popups, input (or the any-key event in
     * duel mode), the per-frame event 3, the duel state machine, then every updating unit.
     */
    public void updateUnits() {
        if (tileMap != null) {
            tileMap.update();
        }
        flushDraws();
        if (duelMode) {
            if (enemyDuelUnits != null) {
                checkAnyKey();
            }
        } else {
            handleInput();
        }
        runTimedEvents();
        if (duelMode && enemyDuelUnits != null) {
            updateBattle();
        }
        // Runs from the last unit down; units spawned during the loop land beyond the start index
        // and first update on the next frame.
        for (int index = unitCount - 1; index >= 0; --index) {
            // Stops as soon as Game.stage becomes null, so no more units are touched once the
            // stage has been cleared.
            if (Game.stage == null) {
                return;
            }
            Panel panel = units[index];
            if (panel.updating) {
                panel.update();
                // Duel units are moved by updateBattle, so the usual motion step runs only outside
                // duel mode.
                if (duelMode) {
                    if (enemyDuelUnits != null) {
                    }
                } else {
                    panel.updateMotion();
                }
                panel.nextFrame();
            }
        }
    }

    /**
     * Advances only animation frames, without logic, input or events; the blocking waits use it so
     * the scene keeps animating.
     */
    public void updateUnitsLite() {
        if (tileMap != null) {
            tileMap.update();
        }
        for (int index = unitCount - 1; index >= 0; --index) {
            Panel panel = units[index];
            if (panel.updating) {
                panel.nextFrame();
            }
        }
    }

    /**
     * Builds drawQueue from updating units (active units only, except on levels 43 and 44), then
     * insertion-sorts the active and drawn ones by y into sortedUnits.
     */
    public void collectVisibleUnits() {
        drawQueueCount = 0;
        for (int index = 0; index < unitCount; ++index) {
            Panel panel = units[index];
            if (panel != null) {
                if (GameUtils.isInRange(Game.currentLevel, 43, 44) && panel.updating) {
                    drawQueue[drawQueueCount++] = panel;
                } else if (panel.active && panel.updating) {
                    drawQueue[drawQueueCount++] = panel;
                }
            }
        }
        sortedCount = 0;
        for (int index = 0; index < drawQueueCount; ++index) {
            Panel panel = drawQueue[index];
            if (panel.active && panel.drawn) {
                int pos;
                // Finds the first sorted unit whose y is not less than this one; with queue y
                // values 50, 30 and 40 the result is 30, 40, 50.
                for (pos = 0; pos < sortedCount && sortedUnits[pos].y < panel.y; ++pos) {
                }
                // Shifts the tail up by one slot to open the insertion point; a new unit with the
                // same y as an earlier one goes in front of it.
                for (int sortedIndex = sortedCount; sortedIndex > pos; --sortedIndex) {
                    sortedUnits[sortedIndex] = sortedUnits[sortedIndex - 1];
                }
                sortedUnits[pos] = panel;
                ++sortedCount;
            }
        }
    }

    /**
     * Saves the old focus so a later setFocus(previousFocus) can return to it.
     */
    public void setFocus(Panel panel) {
        previousFocus = focusUnit;
        focusUnit = panel;
    }

    /**
     * Keeps the camera inside minX..maxX and minY..maxY, then passes the position on to the tile
     * map.
     */
    public void setCamera(int x, int y) {
        cameraX = GameUtils.clamp(x, minX, maxX);
        cameraY = GameUtils.clamp(y, minY, maxY);
        if (tileMap != null) {
            tileMap.setViewport(cameraX, cameraY);
        }
    }

    /**
     * Searches from the last unit back and returns the highest-indexed match; with onlyInactive
     * set, units that are updating are skipped, which lets idle copies be reused.
     */
    public Panel findUnit(int spriteId, boolean onlyInactive) {
        Panel found = null;
        for (int index = unitCount - 1; index >= 0; --index) {
            if (units[index] != null && units[index].spriteId == spriteId && (!onlyInactive || !units[index].updating)) {
                found = units[index];
                break;
            }
        }
        return found;
    }

    /**
     * Puts a unit into play: all three visibility flags on, the action restarted, the old position
     * kept in prevX and prevY, and motion cleared. A null unit is ignored.
     */
    public void placeUnit(Panel panel, int action, int x, int y) {
        if (panel == null) {
            return;
        }
        panel.updating = true;
        panel.drawn = true;
        panel.active = true;
        panel.setAction(action, true);
        panel.prevX = panel.x;
        panel.prevY = panel.y;
        panel.x = x;
        panel.y = y;
        panel.clearMotion();
        // Placing the hero with an action below 8 returns the party to mode 0 on layer 1 and links
        // the followers again.
        if (panel == heroUnit && action < 8) {
            Panel.mode = 0;
            panel.layer = 1;
            refreshParty();
        }
        // Units with flag 0x800 restart their wandering at speed 2 inside a 64 by 64 box around
        // their position.
        if ((panel.flags & 0x800) != 0) {
            panel.speed = 2;
            panel.paused = false;
            panel.resetWander();
            panel.bounds[0] = -32;
            panel.bounds[1] = -32;
            panel.bounds[2] = 32;
            panel.bounds[3] = 32;
        }
    }

    /**
     * Reuses an idle unit with the same sprite, or appends a copy of the template, then places it;
     * the returned unit's index is its slot in units.
     */
    public Panel spawnUnit(Panel panel, int action, int x, int y) {
        Panel spawned = findUnit(panel.spriteId, true);
        if (spawned == null) {
            spawned = panel.copy();
            // Grows the unit arrays by ten when they are full: 30 units in 30 slots become 40
            // slots. The draw arrays can be fresh, as paint refills them each frame.
            if (units.length == unitCount) {
                Panel[] panels = new Panel[unitCount + 10];
                System.arraycopy(units, 0, panels, 0, units.length);
                units = null;
                units = panels;
                drawQueue = new Panel[unitCount + 10];
                sortedUnits = new Panel[unitCount + 10];
            }
            spawned.index = (short) unitCount;
            units[unitCount] = spawned;
            ++unitCount;
        }
        placeUnit(spawned, action, x, y);
        return spawned;
    }

    /**
     * Plays a cutscene to its end, blocking: it sets the scene's tracks, saves the code cursor,
     * points it at the scene's op stream and steps one keyframe time per 80 ms frame. When the
     * first track runs out it restores the cursor, the party and the focus.
     */
    public void playScene(boolean withBars, int sceneIndex) {
        GameScreen screen = GameScreen.instance;
        Graphics graphics = screen.getGraphics();
        Panel.mode = 0;
        if (heroUnit != null) {
            heroUnit.clearMotion();
        }
        currentScript = scriptTable[sceneIndex];
        scriptStep = 0;
        scriptDone = false;
        updateScriptPositions(currentScript);
        pushCode();
        activeCode = scriptArgs[sceneIndex];
        // Position 1 skips the first short; each op record in the stream then begins with its
        // size, which runScriptStep steps over before reading the opcode.
        codePos = 1;
        if (withBars) {
            slideBars(graphics);
        }
        while (!scriptDone) {
            long frameEnd = System.currentTimeMillis() + 80L;
            runScript(currentScript, scriptStep++);
            paint(graphics);
            screen.flush();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // When Game.state is 1 the scene returns at once, without removing the bars or restoring
        // the cursor.
        if (Game.state == 1) {
            return;
        }
        if (withBars) {
            unslideBars(graphics);
        }
        popCode();
        refreshParty();
        setFocus(previousFocus);
        GameScreen.clearReleasedKeys();
    }

    /**
     * Prepares a scene's tracks: clears each track's disable bit, makes the first track's unit the
     * focus, and writes each unit's current position into its first keyframe, so every track
     * starts where its unit stands.
     */
    public void updateScriptPositions(short[][] script) {
        for (int i = 0; i < script.length; ++i) {
            script[i][0] &= ~0x8000;
            Panel panel = units[script[i][0]];
            if (i == 0) {
                setFocus(panel);
            }
            script[i][2] = (short) panel.x;
            script[i][3] = (short) panel.y;
        }
    }

    /**
     * Grows the letterbox 2 pixels per 60 ms frame up to a sixth of the screen height; at 320
     * pixels that is 53 pixels in 27 steps. While the screen is blacked out the bars appear at
     * once.
     */
    public void slideBars(Graphics graphics) {
        letterbox = 0;
        if ((overlayFlags & 1) != 0) {
            letterbox = screenHeight / 6;
            return;
        }
        while (letterbox < screenHeight / 6) {
            letterbox += 2;
            if (letterbox > screenHeight / 6) {
                letterbox = screenHeight / 6;
            }
            paint(graphics);
            GameScreen.instance.flush();
            Game.sleep(60L);
        }
    }

    /**
     * Shrinks the bars back in 2-pixel steps, or removes them at once while the screen is blacked
     * out.
     */
    public void unslideBars(Graphics graphics) {
        if ((overlayFlags & 1) != 0) {
            letterbox = 0;
            return;
        }
        while (letterbox > 0) {
            letterbox -= 2;
            if (letterbox < 0) {
                letterbox = 0;
            }
            paint(graphics);
            GameScreen.instance.flush();
            Game.sleep(60L);
        }
    }

    /**
     * Advances the map animation and applies one time step to every track; only track 0 is marked
     * first, so only it decides when the scene ends.
     */
    public void runScript(short[][] script, int time) {
        if (tileMap != null) {
            tileMap.update();
        }
        for (int i = 0; i < script.length; ++i) {
            boolean first;
            if (i == 0) {
                first = true;
            } else {
                first = false;
            }
            runScriptStep(script[i], time, first);
        }
    }

    /**
     * Applies one time step to one track: finds the keyframes on both sides of the time, sets the
     * unit's visibility and flip from the earlier one's flags word, moves the unit toward the next
     * one, and fires a scene op when the time hits a keyframe exactly.
     */
    public void runScriptStep(short[] script, int time, boolean first) {
        if ((script[0] & 0x8000) != 0) {
            return;
        }
        Panel panel = units[script[0]];
        int prevIndex = -1;
        int nextIndex = -1;
        // prevIndex ends on the last keyframe with time at or before now, and nextIndex on the
        // first one after it (-1 when none is left).
        for (int i = 1; i < script.length; i += 5) {
            if (time < script[i + 0]) {
                nextIndex = i;
                break;
            }
            prevIndex = i;
        }
        // Flags word: bit 0x4000 stops updating, 0x8000 hides the unit, 0x2000 and 0x1000 flip it,
        // and the low byte is the facing.
        short flagsWord = script[prevIndex + 3];
        if ((flagsWord & 0x4000) != 0) {
            panel.updating = false;
        }
        if ((flagsWord & 0x8000) != 0) {
            panel.drawn = false;
        } else {
            panel.drawn = true;
            panel.active = true;
        }
        if ((flagsWord & 0x2000) != 0) {
            panel.flipX = true;
        } else {
            panel.flipX = false;
        }
        if ((flagsWord & 0x1000) != 0) {
            panel.flipY = true;
        } else {
            panel.flipY = false;
        }
        int x = panel.x;
        int y = panel.y;
        if (nextIndex > 0) {
            // Moves by the remaining distance divided by the frames left, so the last frame lands
            // exactly: from x 100 to 160 at time 10, time 4 moves 60 / 6 = 10 to 110.
            x += (script[nextIndex + 1] - x) / (script[nextIndex + 0] - time);
            y += (script[nextIndex + 2] - y) / (script[nextIndex + 0] - time);
        }
        // Facing comes from the low byte; the second argument is how many frames have passed since
        // that keyframe.
        panel.setFacing(script[prevIndex + 3] & 0xFF, time - script[prevIndex + 0]);
        panel.x = x;
        panel.y = y;
        // The op fires only on the keyframe's own frame; ops are taken from the shared stream in
        // firing order, so they must be stored in that order.
        if (script[prevIndex + 4] > -1 && time == script[prevIndex + 0]) {
            codePos++;
            executeOp(activeCode[codePos++]);
        }
        if (first) {
            if (nextIndex < 0) {
                scriptDone = true;
            } else if (script[nextIndex + 0] - script[prevIndex + 0] <= 1) {
                tileMap.stepDone = true;
            }
        }
    }

    /**
     * Runs the code of each event whose key list contains eventKey, saving and restoring the
     * cursor around each run. Keys used in this class: 0 entering, 1 intro, 2 outro, 3 each frame,
     * 8 any key, 12 after a battle, 14 duel clash, 15 enemy chance, 16 after the enemy changes
     * formation.
     */
    public void triggerEvent(int eventKey) {
        if (eventKeys == null) {
            return;
        }
        // An event listing the same key twice runs twice.
        for (int i = 0; i < eventKeys.length; ++i) {
            for (int j = 0; j < eventKeys[i].length; ++j) {
                if (eventKey == eventKeys[i][j]) {
                    pushCode();
                    activeCode = eventScripts[i];
                    codePos = 0;
                    codeStopped = false;
                    runCodeBlock();
                    popCode();
                }
            }
        }
    }

    /**
     * Saves the current code array and position; it writes without a check, so at most eight
     * frames may be saved.
     */
    public void pushCode() {
        codeStack[stackDepth] = activeCode;
        codePosStack[stackDepth] = codePos;
        ++stackDepth;
    }

    public void popCode() {
        --stackDepth;
        activeCode = codeStack[stackDepth];
        codePos = codePosStack[stackDepth];
    }

    /**
     * Runs one code block: nothing happens if its condition fails; otherwise each op record is run
     * until the count ends or an op sets codeStopped.
     */
    public void runCodeBlock() {
        if (!evalCondition()) {
            return;
        }
        int count = readCodeInt();
        for (int i = 0; i < count && !codeStopped; ++i) {
            // Skips the record's size short to reach the opcode.
            ++codePos;
            executeOp(activeCode[codePos++]);
        }
    }

    /**
     * Reads and evaluates one condition node from the stream. Type 0 compares two operands with
     * comparator 0 to 5 (==, !=, <, >, <=, >=); type 1 is an AND and any other type an OR of the
     * sub-nodes that follow. The stream 0, 0,5, 2, 0,7 compares literals 5 < 7, which gives true.
     */
    public boolean evalCondition() {
        int kind = 1;
        int op = readCodeInt();
        boolean result;
        if (op == 0) {
            int left = readOperandValue();
            int cmp = readCodeInt();
            int right = readOperandValue();
            switch (cmp) {
                case 0:
                    result = left == right;
                    break;
                case 1:
                    result = left != right;
                    break;
                case 2:
                    result = left < right;
                    break;
                case 3:
                    result = left > right;
                    break;
                case 4:
                    result = left <= right;
                    break;
                case 5:
                    result = left >= right;
                    break;
                default:
                    result = false;
                    break;
            }
        } else if (op == 1) {
            result = true;
            int count = readCodeInt();
            // Every sub-node is evaluated even once the result is known, because evaluating it is
            // what moves codePos past it; stopping early would leave the cursor inside the
            // condition.
            for (int i = 0; i < count; ++i) {
                if (!evalCondition()) {
                    result = false;
                }
            }
        } else {
            result = false;
            int count = readCodeInt();
            for (int i = 0; i < count; ++i) {
                if (evalCondition()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the short at the cursor and moves past it; every operand read in this class goes
     * through here.
     */
    public int readCodeInt() {
        return activeCode[codePos++];
    }

    /**
     * True only when the operand's value is exactly 1.
     */
    public boolean readCodeBool() {
        return readOperandValue() == 1;
    }

    /**
     * Operand type 1 reads a built-in variable, type 2 a global slot in Game.variables, and any
     * other type is the literal value.
     */
    public int readOperand(int type, int value) {
        switch (type) {
            case 1:
                return readVariable(value);
            case 2:
                return Game.variables[value];
            default:
                return value;
        }
    }

    public int readOperandValue() {
        return readOperand(readCodeInt(), readCodeInt());
    }

    /**
     * Skips the type short and returns the slot number; callers write into Game.variables whatever
     * the type says.
     */
    public int readTargetSlot() {
        readCodeInt();
        return readCodeInt();
    }

    /**
     * The operand's value picks an entry in labels.
     */
    public String readCodeString() {
        return labels[readOperandValue()];
    }

    /**
     * Stores into Game.variables at the slot that follows, skipping its type short.
     */
    public void writeTargetValue(int value) {
        readCodeInt();
        Game.variables[readCodeInt()] = value;
    }

    /**
     * Built-in variables: 0 frame count, 1 to 9 the slots, 10 to 23 keys, 24 and 25 the screen
     * size, 30 to 39 game counters and unlocks, 40 and 41 the duel choices, 42 to 46 reputation
     * levels, 47 rank, 50 a shop count. Any id without its own case returns the id itself.
     */
    public int readVariable(int id) {
        switch (id) {
            case 0: // 帧数
                return frameCount;
            case 1:
                return slot1;
            case 2:
                return slot2;
            case 3:
                return slot3;
            case 4:
                return slot4;
            case 5:
                return slot5;
            case 6:
                return slot6;
            case 7:
                return slot7;
            case 8:
                return slot8;
            case 9:
                return slot9;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            {
                // 按键状态，编号 10 起对应按键位
                if (GameScreen.isKeyJustPressed(1 << (id - 10))) {
                    return 1;
                }
                return 0;
            }
            case 24: // 屏幕宽度
                return 240;
            case 25: // 屏幕高度
                return 320;
            case 26:
                return 0;
            case 27:
                return 0;
            case 28:
                return 0;
            case 29:
                return 50;
            case 30: {
                return Game.battleCount;
            }
            case 31: {
                return Game.victories;
            }
            case 32: {
                return Game.escapes;
            }
            case 33:
            {
                return Game.battleCount - Game.victories;
            }
            case 34: {
                return Game.heroAtk;
            }
            case 35: {
                return Game.heroDef;
            }
            case 36:
            {
                return Game.mapWidth;
            }
            case 37:
            {
                return Game.mapHeight;
            }
            case 38:
            {
                return (Game.unlockedB) ? 1 : 0;
            }
            case 39:
            {
                return (Game.unlockedA) ? 1 : 0;
            }
            case 40:
            {
                return selectedChoice;
            }
            case 41:
            {
                return enemyChoice;
            }
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            {
                // 按阈值表求出当前等级
                int value = Game.reputation[id - 42];
                int level;
                // The largest index whose threshold is at or below the value: thresholds 0, 100,
                // 300 and value 150 give 1; a value below the first threshold gives -1.
                for (level = Game.levelThresholds.length - 1; level >= 0 && value < Game.levelThresholds[level]; level--) {
                }
                return level;
            }
            case 47:
            {
                return Game.rankLevel;
            }
            case 48:
            {
                return 0;
            }
            case 49:
            {
                return 0;
            }
            case 50: {
                int count = 0;
                // Counts shop entries with ids from 187 to 200 inclusive.
                for (int i = 0; i < Game.squad.shopItemIds.length; i++) {
                    if (Game.squad.shopItemIds[i] >= 187 && Game.squad.shopItemIds[i] <= 200) {
                        count++;
                    }
                }
                return count;
            }
            default:
                return id;
        }
    }

    public void skipCode(int count) {
        codePos += count;
    }

    /**
     * Skips a block without running it: the unused leading short, the count, then each record by
     * its size in bytes divided by two (a size of 6 skips 3 shorts).
     */
    public void skipBlock() {
        readCodeInt();
        int count = readCodeInt();
        for (int i = 0; i < count; ++i) {
            skipCode(readCodeInt() >> 1);
        }
    }

    /**
     * Runs opcodes 0 to 50 and passes higher ones to executeExtendedOp. Each case must read
     * exactly its own operands, since the next op is read from wherever the cursor stops; opcodes
     * with no case read nothing, so their records must have no operands.
     */
    public void executeOp(int op) {
        if (op > 50) {
            executeExtendedOp(op);
            return;
        }
        switch (op) {
            case 0: {
                int value = readOperandValue();
                // Pauses that many milliseconds; zero returns at once.
                if (value == 0) {
                    return;
                }
                Game.sleep((long) value);
                break;
            }
            case 1: {
                int kind = readCodeInt();
                int index = readCodeInt();
                if (kind == 2) {
                    int value = readOperandValue();
                    Game.variables[index] = value;
                    break;
                }
                // Only a target of type 2 is stored; any other type skips its one (type, value)
                // operand so the stream stays aligned. Cases 2 and 3 skip two and three operands
                // for the same reason.
                skipCode(2);
                break;
            }
            case 2: {
                int kind = readCodeInt();
                int index = readCodeInt();
                if (kind == 2) {
                    Game.variables[index] = GameUtils.randomBetween(readOperandValue(), readOperandValue());
                    break;
                }
                skipCode(4);
                break;
            }
            case 3: {
                int kind = readCodeInt();
                int index = readCodeInt();
                if (kind == 2) {
                    // Operand order is left, operator, right; see applyArithmetic.
                    Game.variables[index] = applyArithmetic(readOperandValue(), readOperandValue(), readOperandValue());
                    break;
                }
                skipCode(6);
                break;
            }
            case 4: {
                // If/else: a leading short, the condition, the then-block, then the else-block.
                // Only one block runs and the other is skipped with skipBlock, so the cursor
                // always ends after both.
                readCodeInt();
                boolean cond = evalCondition();
                int count = 0;
                if (cond) {
                    readCodeInt();
                    count = readCodeInt();
                    for (int i = 0; i < count; ++i) {
                        readCodeInt();
                        executeOp(readCodeInt());
                    }
                    skipBlock();
                } else {
                    skipBlock();
                    readCodeInt();
                    count = readCodeInt();
                    for (int i = 0; i < count; ++i) {
                        readCodeInt();
                        executeOp(readCodeInt());
                    }
                }
                break;
            }
            case 5: {
                setFocus(units[readOperandValue()]);
                break;
            }
            case 6: {
                heroUnit = units[readOperandValue()];
                setFocus(heroUnit);
                break;
            }
            case 7: {
                int unitIndex = readOperandValue();
                placeUnit(units[unitIndex], readOperandValue(), readOperandValue(), readOperandValue());
                break;
            }
            case 8: {
                int unitIndex = readOperandValue();
                units[unitIndex].updating = true;
                units[unitIndex].drawn = true;
                // Unlike op 18, it sets the action without restarting it and does not wait.
                units[unitIndex].setAction(readOperandValue(), false);
                break;
            }
            case 9: {
                readCodeInt();
                int index = readCodeInt();
                Game.variables[index] = units[readOperandValue()].animation;
                break;
            }
            case 10: {
                int unitIndex = readOperandValue();
                units[unitIndex].prevX = units[unitIndex].x;
                units[unitIndex].prevY = units[unitIndex].y;
                units[unitIndex].x = readOperandValue();
                units[unitIndex].y = readOperandValue();
                break;
            }
            case 11: {
                readCodeInt();
                int xSlot = readCodeInt();
                readCodeInt();
                int ySlot = readCodeInt();
                int unitIndex = readOperandValue();
                Game.variables[xSlot] = units[unitIndex].x;
                Game.variables[ySlot] = units[unitIndex].y;
                break;
            }
            case 12: {
                int unitIndex = readOperandValue();
                units[unitIndex].setFlag(readOperandValue(), readOperandValue() != 0);
                break;
            }
            case 13: {
                readCodeInt();
                int index = readCodeInt();
                Game.variables[index] = (units[readOperandValue()].hasFlag(readOperandValue()) ? 1 : 0);
                break;
            }
            case 14: {
                // The target comes from two further operands after the unit index.
                units[readOperandValue()].setDestination(readOperandValue(), readOperandValue());
                break;
            }
            case 15: {
                readCodeInt();
                int index = readCodeInt();
                Game.variables[index] = units[readOperandValue()].getOffset(readOperandValue());
                break;
            }
            case 16: {
                int unitIndex = readOperandValue();
                // Flag 1024 marks a scripted move toward targetX, targetY; each velocity uses the
                // size of speed and points at the target, and the negative value is used when the
                // unit is already level with it.
                units[unitIndex].setFlag(1024, true);
                units[unitIndex].targetX = readOperandValue();
                units[unitIndex].targetY = readOperandValue();
                units[unitIndex].speed = readOperandValue();
                if (units[unitIndex].x < units[unitIndex].targetX) {
                    units[unitIndex].velX = Math.abs(units[unitIndex].speed);
                } else {
                    units[unitIndex].velX = -Math.abs(units[unitIndex].speed);
                }
                if (units[unitIndex].y < units[unitIndex].targetY) {
                    units[unitIndex].velY = Math.abs(units[unitIndex].speed);
                    break;
                }
                units[unitIndex].velY = -Math.abs(units[unitIndex].speed);
                break;
            }
            case 17: {
                int unitIndex = readOperandValue();
                units[unitIndex].setFlag(1024, true);
                units[unitIndex].targetX = readOperandValue();
                units[unitIndex].targetY = readOperandValue();
                units[unitIndex].speed = readOperandValue();
                if (units[unitIndex].x < units[unitIndex].targetX) {
                    units[unitIndex].velX = Math.abs(units[unitIndex].speed);
                } else {
                    units[unitIndex].velX = -Math.abs(units[unitIndex].speed);
                }
                if (units[unitIndex].y < units[unitIndex].targetY) {
                    units[unitIndex].velY = Math.abs(units[unitIndex].speed);
                } else {
                    units[unitIndex].velY = -Math.abs(units[unitIndex].speed);
                }
                // Same move as op 16, but blocks the script until the unit clears flag 1024.
                animateUntilFlag(units[unitIndex]);
                break;
            }
            case 18: {
                int unitIndex = readOperandValue();
                units[unitIndex].updating = true;
                units[unitIndex].drawn = true;
                units[unitIndex].setAction(readOperandValue(), true);
                // Blocks, while the scene keeps animating, until the action has finished.
                waitUntilDone(units[unitIndex]);
                break;
            }
            case 19: {
                spawnUnit(units[readOperandValue()], readOperandValue(), readOperandValue(), readOperandValue());
                break;
            }
            case 20: {
                spawnUnit(units[readOperandValue()], readOperandValue(), readOperandValue(), readOperandValue());
                break;
            }
            case 21: {
                units[readOperandValue()].setFrozen(false);
                break;
            }
            case 22: {
                readCodeInt();
                int index = readCodeInt();
                Panel panel = findUnit(units[readOperandValue()].spriteId, true);
                // Stores the index of an idle unit that shares the given unit's sprite, or -1 if
                // none.
                Game.variables[index] = ((panel == null) ? -1 : panel.index);
                break;
            }
            case 23: {
                readCodeInt();
                int index = readCodeInt();
                Panel panel = findUnit(readOperandValue(), true);
                Game.variables[index] = ((panel == null) ? -1 : panel.index);
                break;
            }
            case 24: {
                // First operand 1 shows the bars; playScene saves and restores the cursor, so the
                // calling block goes on after the scene.
                playScene(readOperandValue() == 1, readOperandValue());
                break;
            }
            case 25: {
                Game.changeStage(readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue());
                break;
            }
            case 26: {
                // The scene is painted first so the dialog shows over the current frame.
                paint(GameMenu.graphics);
                // Operand order: portrait unit, text label, speaker label, portrait frame.
                int portraitUnit = readOperandValue();
                String text = labels[readOperandValue()];
                String speaker = labels[readOperandValue()];
                showDialog(portraitUnit, readOperandValue(), speaker, text);
                break;
            }
            case 27: {
                paint(GameMenu.graphics);
                int autoFrames = readOperandValue();
                GameMenu.showDialog(labels[readOperandValue()], autoFrames, this);
                break;
            }
            case 28: {
                paint(GameMenu.graphics);
                boolean vertical = readOperandValue() == 1;
                String text = labels[readOperandValue()];
                int size = Math.min(150, 240);
                // Both colours are stored as hexadecimal text in labels.
                int borderColor = Integer.parseInt(readCodeString(), 16);
                int innerColor = Integer.parseInt(readCodeString(), 16);
                GameMenu.drawTextGrid(this, text, size, size, vertical, new int[]{borderColor, innerColor});
                break;
            }
            case 29: {
                playCombatAnimation(readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue(), readCodeBool());
                break;
            }
            case 30: {
                playAnimation(readOperandValue(), readOperandValue());
                break;
            }
            case 31:
            case 32: {
                // Opcode 31 fades in and 32 fades out; the operand picks the style.
                transitionScreen(op == 31, readOperandValue());
                break;
            }
            case 33: {
                GameScreen.shakeTimer = readOperandValue();
                // Shakes for the given number of frames and vibrates for 500 ms.
                GameUtils.vibrate(500);
                break;
            }
            case 34:
            case 35: {
                int value = readOperandValue();
                if (op == 34) {
                    // Setting a bit shows its effect at once with an extra paint and a 50 ms
                    // pause; setting the fire bit starts the fire effect.
                    overlayFlags |= 1 << value;
                    if ((overlayFlags & 0x10) != 0) {
                        UiRenderer.initFire(80, 5);
                    }
                    paint(GameMenu.graphics);
                    GameScreen.instance.flush();
                    Game.sleep(50L);
                } else {
                    // Fire is cleared only when bit 4 is the one being cleared.
                    if ((overlayFlags & 0x10) != 0 && value == 4) {
                        UiRenderer.clearFire();
                    }
                    overlayFlags &= ~(1 << value);
                }
                // Snow and rain follow bits 1 and 2 after every change.
                UiRenderer.setSnowEnabled((overlayFlags & 2) != 0);
                UiRenderer.setRainEnabled((overlayFlags & 4) != 0);
                break;
            }
            case 36: {
                readOperandValue();
                // Ends the current block after this op; triggerEvent clears the flag again before
                // the next block it runs.
                codeStopped = true;
                break;
            }
            case 37: {
                int slot = readTargetSlot();
                String choiceTitle = readCodeString();
                String options = readCodeString();
                readOperandValue();
                readOperandValue();
                paint(GameMenu.graphics);
                // Stores the index of the chosen option; the two operands read before are not
                // used.
                Game.variables[slot] = GameMenu.choose(0, choiceTitle, options, false, this);
                break;
            }
            case 38: {
                int kind = readCodeInt();
                int index = readCodeInt();
                if (kind == 2) {
                    Game.variables[index] = (GameMenu.showYesNo(labels[readOperandValue()], true, this) ? 1 : 0);
                    break;
                }
                skipCode(2);
                break;
            }
            case 39: {
                Game.openMenu();
                break;
            }
            case 40: {
                int track = readOperandValue();
                // An operand of 0 loops the track and records it as the stage music.
                boolean loop = readOperandValue() == 0;
                if (loop) {
                    Game.stageMusic = track;
                }
                GameUtils.playMusic(track, loop);
                break;
            }
            case 41: {
                GameMenu.showHint(readOperandValue(), "");
                break;
            }
            case 42: {
                int slot = readTargetSlot();
                readOperandValue();
                int value2 = readOperandValue();
                Game.variables[slot] = 0;
                // True when bit value2 of Game.flagBits is set or flag 11 + value2 is set.
                if ((Game.flagBits & 1 << value2) != 0) {
                    Game.variables[slot] = 1;
                    break;
                }
                if (Game.hasFlag(11 + value2)) {
                    Game.variables[slot] = 1;
                    break;
                }
                break;
            }
            case 43: {
                // Parses the label as a number, discarding the result; the operand is consumed
                // either way.
                Integer.parseInt(labels[readOperandValue()]);
                break;
            }
            case 48: {
                Game.redrawCurrent();
                break;
            }
            case 50: {
                GameMenu.drawScrollingText(GameMenu.graphics, labels[readOperandValue()], 0x00ff0000, true, false);
                // After the scrolling text, changeStage is called with all arguments -1.
                Game.changeStage(-1, -1, -1, -1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles opcodes above 50: inventory, gold, character stats and equipment, battles,
     * reputation, quests, achievements and duels. As in executeOp, each case must read exactly its
     * operands, and any opcode without a case reads nothing.
     */
    public void executeExtendedOp(int op) {
        int x = -1;
        int d = -1;
        int n = -1;
        int cnt = -1;
        int size;
        int tm;
        int score;
        int sp = -1;
        int u;
        int equipSlot;
        switch (op) {
            case 51: {
                readTargetSlot();
                break;
            }
            case 52: {
                int id = readOperandValue();
                // Prints a fixed message and does nothing more; the operand has already been read
                // so the stream stays aligned.
                System.out.println("Ch\u01b0a th\u01b0\u0323c hi\u00ea\u0323n \u0111\u01b0\u01a1\u0323c");
                break;
            }
            case 53: {
                GameMenu.runShop(readOperandValue(), this);
                break;
            }
            case 55: {
                int lvlId = readOperandValue();
                System.out.println("Ch\u01b0a th\u01b0\u0323c hi\u00ea\u0323n \u0111\u01b0\u01a1\u0323c");
                break;
            }
            case 56: {
                readOperandValue();
                // Consumes five operands, clamping the second and third to 0..127.
                x = GameUtils.clamp(readOperandValue(), 0, 0x7F);
                d = GameUtils.clamp(readOperandValue(), 0, 0x7F);
                n = readOperandValue();
                cnt = readOperandValue();
                break;
            }
            case 57: {
                n = readOperandValue();
                String text = readCodeString();
                // Position operands are percentages of the 240 by 320 screen: 50 gives x 120.
                x = readOperandValue() * 240 / 100;
                d = readOperandValue() * 320 / 100;
                cnt = readOperandValue();
                int bgArgb = Integer.parseInt(readCodeString(), 16);
                int borderArgb = Integer.parseInt(readCodeString(), 16);
                GameMenu.scrollText(this, text, x, d, n == 1, cnt, 1, 20, 25);
                break;
            }
            case 58: {
                String u2 = readCodeString();
                String url = readCodeString();
                cnt = readOperandValue();
                break;
            }
            case 59: {
                readOperandValue();
                Game.hintId = readOperandValue();
                Game.hintText = readCodeString();
                // The hint id is passed as the portrait frame, and -1 means no portrait unit.
                showDialog(-1, Game.hintId, "H\u1ec7 th\u1ed1ng", new StringBuffer().append("M\u1eb9o:").append(Game.hintText).toString());
                break;
            }
            case 60: {
                writeTargetValue(Game.squad.getGold());
                break;
            }
            case 61: {
                x = readOperandValue();
                Game.squad.addGold(x);
                break;
            }
            case 62: {
                x = readOperandValue();
                for (u = 0; u < unitCount; ++u) {
                    Panel unit = units[u];
                    if ((unit.flags & 0x800) != 0) {
                        // For units with flag 0x800: 0 enables, 1 disables, 2 freezes, 3
                        // unfreezes; other values change nothing.
                        switch (x) {
                            case 0:
                                unit.setEnabledFlag(true);
                                break;
                            case 1:
                                unit.setEnabledFlag(false);
                                break;
                            case 2:
                                unit.setFrozen(true);
                                break;
                            case 3:
                                unit.setFrozen(false);
                                break;
                        }
                    }
                }
                break;
            }
            case 63: {
                int slot = readTargetSlot();
                x = readOperandValue();
                d = readOperandValue();
                Game.variables[slot] = Game.squad.getCount(x, d);
                break;
            }
            case 64: {
                n = readOperandValue();
                x = readOperandValue();
                d = readOperandValue();
                // Kind 0 is cards and 1 is items; a negative amount removes its absolute value, so
                // -3 removes three.
                switch (n) {
                    case 0:
                        if (d < 0) {
                            Game.squad.removeCard((short) x, -d);
                            break;
                        }
                        Game.squad.addCard(x, d);
                        break;
                    case 1:
                        if (d < 0) {
                            Game.squad.removeItem(x, -d);
                            break;
                        }
                        Game.squad.addItem(x, d);
                        break;
                }
                break;
            }
            case 65: {
                Game.squad.recalculate();
                break;
            }
            case 66: {
                x = readOperandValue();
                Panel.mode = 0;
                // The hero's motion is cleared before the squad changes and the party is linked
                // again.
                heroUnit.clearMotion();
                Game.squad.activateUnit(x);
                refreshParty();
                break;
            }
            case 67: {
                x = readOperandValue();
                Game.squad.removeUnit(x);
                refreshParty();
                break;
            }
            case 68: {
                int slot = readTargetSlot();
                x = readOperandValue();
                // 1 when the index is below the squad size.
                Game.variables[slot] = ((x < Game.squad.unitCount) ? 1 : 0);
                break;
            }
            case 69: {
                int slot = readTargetSlot();
                int charIdx = readOperandValue();
                n = readOperandValue();
                Fighter fighter = Game.heroes[charIdx];
                // Stat 0 to 10 picks a base value; any other stat leaves x at -1, which is then
                // stored.
                switch (n) {
                    case 0:
                        x = fighter.baseMinAttack;
                        break;
                    case 1:
                        x = fighter.baseMaxAttack;
                        break;
                    case 2:
                        x = fighter.baseHp;
                        break;
                    case 3:
                        x = fighter.baseMp;
                        break;
                    case 4:
                        x = fighter.baseEnergy;
                        break;
                    case 5:
                        x = fighter.baseDefense;
                        break;
                    case 6:
                        x = fighter.baseDodgeRate;
                        break;
                    case 7:
                        x = fighter.baseCritRate;
                        break;
                    case 8:
                        x = fighter.baseSpeed;
                        break;
                    case 9:
                        x = fighter.skill;
                        break;
                    case 10:
                        x = fighter.power;
                        break;
                }
                Game.variables[slot] = x;
                break;
            }
            case 70: {
                int charIdx = readOperandValue();
                n = readOperandValue();
                x = readOperandValue();
                PlayerCharacter fighter = Game.heroes[charIdx];
                switch (n) {
                    case 0:
                        fighter.bonusMinAttack += x;
                        break;
                    case 1:
                        fighter.bonusMaxAttack += x;
                        break;
                    case 2:
                        fighter.bonusHp += x;
                        break;
                    case 3:
                        fighter.bonusMp += x;
                        break;
                    case 4:
                        fighter.bonusEnergy += x;
                        break;
                    case 5:
                        fighter.bonusDefense += x;
                        break;
                    case 6:
                        fighter.bonusDodgeRate += x;
                        break;
                    case 7:
                        fighter.bonusCritRate += x;
                        break;
                    case 8:
                        fighter.bonusSpeed += x;
                        break;
                    case 9:
                        // Growth is applied only for a non-zero amount and also added to
                        // growthBonus.
                        if (x != 0) {
                            fighter.applyGrowth(x);
                            fighter.growthBonus += x;
                            break;
                        }
                        break;
                    case 10:
                        fighter.levelUp(x, false);
                        break;
                }
                // Stats are recomputed after every change, even when the stat index matched no
                // case.
                fighter.refreshStats();
                break;
            }
            case 71: {
                int slot = readTargetSlot();
                int charIdx = readOperandValue();
                n = readOperandValue();
                // The equipped item's id, or -1 when the slot is empty.
                if (Game.heroes[charIdx].getEquippedAt(n) != null) {
                    Game.variables[slot] = Game.heroes[charIdx].getEquippedAt(n).id;
                } else {
                    Game.variables[slot] = -1;
                }
                break;
            }
            case 72: {
                int charIdx = readOperandValue();
                equipSlot = readOperandValue();
                n = readOperandValue();
                // True equips the item with id n into the slot; false empties the slot.
                if (readCodeBool()) {
                    Game.heroes[charIdx].equipById(equipSlot, n);
                } else {
                    Game.heroes[charIdx].equip(equipSlot, null);
                }
                break;
            }
            case 73: {
                int slot = readTargetSlot();
                int charIdx = readOperandValue();
                n = readOperandValue();
                Game.variables[slot] = Game.heroes[charIdx].getEquippedAt(n) != null ? Game.heroes[charIdx].getEquippedAt(n).id : -1;
                break;
            }
            case 74: {
                int charIdx = readOperandValue();
                int sid = readOperandValue();
                Game.heroes[charIdx].learnSkill(sid);
                break;
            }
            case 75: {
                int charIdx = readOperandValue();
                int skillId = readOperandValue();
                Game.heroes[charIdx].forgetSkill(skillId);
                break;
            }
            case 76: {
                int charIdx = readOperandValue();
                // Operands count from zero, so 0 sets rank 1.
                Game.heroes[charIdx].rank = readOperandValue() + 1;
                break;
            }
            case 77: {
                x = readOperandValue();
                Game.heroes[x].isActive = readCodeBool();
                break;
            }
            case 78: {
                int slot = readTargetSlot();
                int battleId = readOperandValue();
                String bgImg = labels[readOperandValue()];
                String track = labels[readOperandValue()];
                int env = readOperandValue();
                int duration = readOperandValue();
                int musicId = readOperandValue();
                // Eleven boolean operands follow in fixed order, setting bits 2, 8, 4, 16 to 2048
                // in that order, so the order of the bits must not change.
                int battleFlags = 0;
                if (readCodeBool()) {
                    battleFlags |= 2;
                }
                if (readCodeBool()) {
                    battleFlags |= 8;
                }
                if (readCodeBool()) {
                    battleFlags |= 4;
                }
                if (readCodeBool()) {
                    battleFlags |= 16;
                }
                if (readCodeBool()) {
                    battleFlags |= 32;
                }
                if (readCodeBool()) {
                    battleFlags |= 64;
                }
                if (readCodeBool()) {
                    battleFlags |= 128;
                }
                if (readCodeBool()) {
                    battleFlags |= 256;
                }
                if (readCodeBool()) {
                    battleFlags |= 512;
                }
                if (readCodeBool()) {
                    battleFlags |= 1024;
                }
                if (readCodeBool()) {
                    battleFlags |= 2048;
                }
                // Bit 8 of BattleScreen.flags forces bit 2048 as well.
                if ((BattleScreen.flags & 0x8) != 0) {
                    battleFlags |= 2048;
                }
                flashScreen(GameMenu.graphics, 5, 0);
                GameMenu.paintTransition(5);
                // Music id 0 plays track 3 instead.
                if (musicId == 0) {
                    GameUtils.playTrack(3);
                } else {
                    GameUtils.playMusic(musicId, true);
                }
                cnt = new BattleScreen().runBattle(battleId, battleFlags, musicId, bgImg, env, duration, track, false);
                Game.variables[slot] = cnt;
                Object battle = null;
                BattleScreen.current = null;
                Game.squad.recalculate();
                // Result 2 without bit 0x800 in the battle flags ends the stage after a message;
                // any other result runs event 12.
                if (cnt == 2 && (BattleScreen.flags & 0x800) == 0) {
                    GameMenu.showMessageTimed("Chi\u1ebfn th\u1eafng hay th\u1ea5t b\u1ea1i l\u00e0 v\u1ea5n \u0111\u1ec1 ti\u00eau chu\u1ea9n, anh h\u00f9ng, h\u00e3y b\u1eaft \u0111\u1ea7u l\u1ea1i~", -1);
                    Game.changeStage(-1, -1, -1, -1);
                    break;
                }
                triggerEvent(12);
                break;
            }
            case 79: {
                int slot = readTargetSlot();
                x = readOperandValue();
                Game.variables[slot] = Game.killCounts[x];
                break;
            }
            case 80: {
                int slot = readTargetSlot();
                x = readOperandValue();
                Game.variables[slot] = Game.reputation[x];
                break;
            }
            case 81: {
                int statIdx = readOperandValue();
                int amt = readOperandValue();
                Game.reputation[statIdx] += amt;
                // Reputation is capped at 6000.
                if (Game.reputation[statIdx] > 6000) {
                    Game.reputation[statIdx] = 6000;
                }
                GameMenu.showReward(GameMenu.graphics, statIdx, amt);
                break;
            }
            case 82: {
                int slot = readTargetSlot();
                x = readOperandValue();
                n = readOperandValue();
                d = readOperandValue();
                cnt = readOperandValue();
                // Trades only when both counts are enough, then removes both and stores 1;
                // otherwise nothing is removed and 0 is stored.
                if (Game.squad.getCount(1, x) >= n && Game.squad.getCount(0, d) >= cnt) {
                    Game.squad.removeItem(x, n);
                    Game.squad.removeCard((short) d, cnt);
                    Game.variables[slot] = 1;
                    break;
                }
                Game.variables[slot] = 0;
                break;
            }
            case 83: {
                x = readOperandValue();
                // The quest id comes first and the stage second, while applyQuestReward takes them
                // the other way round.
                applyQuestReward(readOperandValue(), x);
                break;
            }
            case 84: {
                int slot = readTargetSlot();
                int questId = readOperandValue();
                Game.variables[slot] = Game.questProgress[questId];
                break;
            }
            case 85: {
                x = readOperandValue();
                int statIdx = readOperandValue();
                int statAmt = readOperandValue();
                int scoreAmt = readOperandValue();
                int itemType = readOperandValue();
                int itemId = readOperandValue();
                Game.squad.addGold(x);
                Game.reputation[statIdx] += statAmt;
                Game.score += scoreAmt;
                if (itemType == 0) {
                    Game.squad.addCard(itemId, 1);
                    break;
                }
                Game.squad.addItem(itemId, 1);
                break;
            }
            case 86: {
                int slot = readTargetSlot();
                size = readOperandValue();
                Game.variables[slot] = Game.questProgress[size];
                break;
            }
            case 87: {
                int slot = readTargetSlot();
                size = readOperandValue();
                // Always stores 9999.
                Game.variables[slot] = 9999;
                break;
            }
            case 88: {
                int slot = readTargetSlot();
                size = readOperandValue();
                Game.variables[slot] = Game.achievementFlags[size];
                break;
            }
            case 89: {
                x = readOperandValue();
                n = readOperandValue();
                GameMenu.showAchievement(GameMenu.graphics, x);
                // The popup is shown before the counter is raised.
                Game.achievementFlags[x] += n;
                break;
            }
            case 90: {
                x = readOperandValue();
                units[x].velX = readOperandValue();
                units[x].velY = readOperandValue();
                break;
            }
            case 91: {
                Panel.mode = 0;
                x = readOperandValue();
                int resultSlot = readOperandValue();
                int enemyChangeChance = readOperandValue();
                int lives = readOperandValue();
                int centerY = readOperandValue();
                int firstEnemyChoice = readOperandValue();
                Game.startDuel(x, resultSlot, enemyChangeChance, lives, centerY, firstEnemyChoice, readOperandValue());
                break;
            }
            case 92: {
                x = readOperandValue();
                size = 3;
                int[] beatenChoices = new int[size];
                for (int i = 0; i < beatenChoices.length; ++i) {
                    beatenChoices[i] = readOperandValue();
                }
                for (int i = 0; i < beatenChoices.length; ++i) {
                    // x is the choice that beats the three listed ones: the player picking x
                    // against one of them sets lastResult 0, and the enemy picking x against one
                    // of them sets 1; otherwise it stays as it was.
                    if (selectedChoice == x && enemyChoice == beatenChoices[i]) {
                        lastResult = 0;
                        break;
                    }
                }
                for (int i = 0; i < beatenChoices.length; ++i) {
                    if (enemyChoice == x && selectedChoice == beatenChoices[i]) {
                        lastResult = 1;
                        break;
                    }
                }
                break;
            }
            case 93: {
                size = 4;
                int[] enemyPicks = new int[size];
                for (int i = 0; i < enemyPicks.length; ++i) {
                    enemyPicks[i] = readOperandValue();
                }
                // Picks one of the four operands at random as the enemy's formation.
                enemyChoice = enemyPicks[GameUtils.randomBetween(0, 3)];
                break;
            }
            case 94: {
                x = readOperandValue();
                GameMenu.runForge(this);
                break;
            }
            case 95: {
                String speaker = readCodeString();
                String raw = readCodeString();
                // Splits the text on '$' and shows one of the parts at random.
                String[] opts = GameUtils.splitTextKeepMarkup(raw, '$', -1, true);
                GameMenu.showTitledDialog(speaker, opts[GameUtils.randomUpTo(opts.length - 1)], this, null, 0);
                break;
            }
            case 96: {
                x = readOperandValue();
                d = readOperandValue();
                String text = readCodeString();
                GameMenu.showSpeech(units[x], d, text);
                break;
            }
            case 97: {
                x = readOperandValue();
                d = readOperandValue();
                Game.reputation[x] += d;
                // Keeps reputation between 0 and the last level threshold.
                Game.reputation[x] = GameUtils.clamp(Game.reputation[x], 0, Game.levelThresholds[Game.levelThresholds.length - 1]);
                UiRenderer.drawTextDialog(GameMenu.graphics, x);
                break;
            }
            case 98: {
                GameMenu.showLoot(GameMenu.graphics, readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue(), readOperandValue(), false);
                break;
            }
            case 99: {
                ItemDataLoader.addFormation(readOperandValue());
                break;
            }
            case 100: {
                Game.autoPlay = readCodeBool();
                readOperandValue();
                break;
            }
            case 101: {
                boolean flag = readCodeBool();
                d = readOperandValue();
                GameMenu.setBlankScreen(flag);
                break;
            }
            case 102: {
                int unitIndex = readOperandValue();
                n = readOperandValue();
                x = readOperandValue();
                d = readOperandValue();
                int textLeft = readOperandValue();
                String subtitle = readCodeString();
                GameMenu.showSpeech(units[unitIndex], n, x, d, textLeft, subtitle);
                break;
            }
        }
    }

    /**
     * Records the quest stage and, for stages above 1, pays out that stage's rewards: reputation,
     * gold or loot, experience split across the front units. Stages 1 to 99 then show the quest's
     * details.
     */
    private void applyQuestReward(int questStage, int questId) {
        Game.questProgress[questId] = questStage;
        if (questStage > 1) {
            Item item = ItemDataLoader.getItem(ItemDataLoader.itemTable, questId);
            byte statIdx = item.category;
            int statAmt = 0;
            int goldAmt = 0;
            int xpAmt = 0;
            int itemIdA = -1;
            int itemIdB = -1;
            // Stage 2 uses reward index 0 and stage 3 index 1; any stage of 100 or more uses the
            // last reputation entry.
            int stageIndex = questStage - 2;
            if (questStage >= 100) {
                stageIndex = item.stageReputation.length - 1;
            }
            if (stageIndex >= 0) {
                // Missing entries default to 0, or -1 for item ids; the reputation amount goes
                // through GameUtils.clamp with 6000 minus the current reputation and 0 as its
                // bounds.
                statAmt = GameUtils.clamp(GameUtils.getShortOr(0, item.stageReputation, stageIndex), 6000 - Game.reputation[statIdx], 0);
                goldAmt = GameUtils.getShortOr(0, item.stageGold, stageIndex);
                xpAmt = GameUtils.getShortOr(0, item.stageExp, stageIndex);
                itemIdA = GameUtils.getShortOr(-1, item.rewardEquipment, stageIndex);
                itemIdB = GameUtils.getShortOr(-1, item.rewardItems, stageIndex);
            }
            Game.reputation[statIdx] += statAmt;
            // Which loot screen is used depends on which of the two reward ids is present; gold is
            // added directly only when neither is.
            if (itemIdA >= 0 && itemIdB < 0) {
                GameMenu.showLoot(GameMenu.graphics, 0, itemIdA, 2, -1, goldAmt, true, false);
            } else if (itemIdA < 0 && itemIdB >= 0) {
                GameMenu.showLoot(GameMenu.graphics, 1, itemIdB, 2, -1, goldAmt, true, false);
            } else if (itemIdA >= 0 && itemIdB >= 0) {
                GameMenu.showLoot(GameMenu.graphics, 0, itemIdA, 1, itemIdB, goldAmt, true, false);
            } else if (goldAmt > 0) {
                Game.squad.addGold(goldAmt);
                GameMenu.showMessage(new StringBuffer().append("Nh\u1eadn").append(goldAmt).append("2 b\u1ea1c").toString());
            }
            paint(GameMenu.graphics);
            GameScreen.instance.flush();
            GameMenu.showMessage(new StringBuffer().append("Nh\u1eadn").append(xpAmt).append("Kinh nghi\u00ea\u0323m").toString());
            PlayerCharacter[] characters = Game.squad.getFrontUnits();
            for (int i = 0; i < characters.length; ++i) {
                // Experience is split with integer division: 100 among three units gives 33 each.
                characters[i].levelUp(xpAmt / characters.length, false);
            }
            paint(GameMenu.graphics);
            GameScreen.instance.flush();
            GameMenu.showReward(GameMenu.graphics, statIdx, statAmt);
            paint(GameMenu.graphics);
            GameScreen.instance.flush();
        }
        if (questStage >= 1 && questStage < 100) {
            GameMenu.showItemDetail(ItemDataLoader.getItem(ItemDataLoader.itemTable, questId));
        }
    }

    /**
     * Operator 0 adds, 1 subtracts, 2 multiplies and 3 divides (integer, and a zero divisor throws
     * ArithmeticException); any other operator adds.
     */
    public int applyArithmetic(int left, int op, int right) {
        switch (op) {
            case 0:
                return left + right;
            case 1:
                return left - right;
            case 2:
                return left * right;
            case 3:
                return left / right;
            default:
                return left + right;
        }
    }

    /**
     * Blocking loop: runs the unit's own update until it clears flag 1024, animating the others
     * and drawing one frame every 60 ms.
     */
    public void animateUntilFlag(Panel panel) {
        while (panel.hasFlag(1024)) {
            panel.update();
            updateUnitsLite();
            paint(GameMenu.graphics);
            GameScreen.instance.flush();
            Game.sleep(60L);
        }
    }

    /**
     * Blocking loop: animates and draws every 60 ms until the unit's current action reports
     * finished.
     */
    public void waitUntilDone(Panel panel) {
        while (!panel.finished) {
            updateUnitsLite();
            paint(GameMenu.graphics);
            GameScreen.instance.flush();
            Game.sleep(60L);
        }
    }

    public void showDialog(int portraitUnit, int portraitFrame, String speaker, String text) {
        // A negative portrait unit shows the dialog without a portrait.
        GameMenu.showTitledDialog(speaker, text, this, (portraitUnit >= 0) ? units[portraitUnit] : null, portraitFrame);
    }

    /**
     * Flies one unit across a red band centred on screen: the step grows by stepGrowth up to
     * maxStep, the unit holds at targetPercent of its travel for bounces frames, and the loop ends
     * once pos reaches 240. With travel 200, target 50, step 10, growth 5 and max 30, pos goes 10,
     * 25, 45, 70, 100, holds, then moves on by 30.
     */
    private void playCombatAnimation(int unitIndex, int animation, int barHeight, int step, int stepGrowth, int maxStep, int targetPercent, int bounces, boolean mirror) {
        Panel panel = units[unitIndex];
        panel.setAction(animation, true);
        int pos = 0;
        int travel = 240 - panel.frameRect[2];
        int baseY = screenHeight / 2 + (units[unitIndex].frameRect[3] - units[unitIndex].frameRect[1]) / 2;
        Graphics graphics = GameMenu.graphics;
        // The visible view is narrowed to the band during the animation and reset to the full
        // screen at the end.
        GameScreen.viewTop = (screenHeight - barHeight) / 2;
        GameScreen.screenHeight = GameScreen.viewTop + barHeight;
        boolean done = false;
        while (!done && pos < 240) {
            if (pos >= travel * targetPercent / 100 && bounces > 0) {
                pos = travel * targetPercent / 100;
                --bounces;
            } else {
                pos += step;
                step = Math.min(step + stepGrowth, maxStep);
            }
            paintSwipe(barHeight, graphics);
            if (!mirror) {
                units[unitIndex].sprite.drawFrame(GameMenu.graphics, pos, baseY, units[unitIndex].flipX, units[unitIndex].flipY, units[unitIndex].frame);
            } else {
                // Mirroring runs the same path from the opposite side.
                units[unitIndex].sprite.drawFrame(GameMenu.graphics, travel - pos, baseY, units[unitIndex].flipX, units[unitIndex].flipY, units[unitIndex].frame);
            }
            units[unitIndex].nextFrame();
            GameScreen.instance.flush();
            Game.waitFrame();
        }
        GameScreen.viewTop = 0;
        GameScreen.screenHeight = 320;
    }

    /**
     * Fills the band with strips 1 to 5 pixels high in random shades of red; the last strip is cut
     * to the band's bottom edge, so the loop always stops.
     */
    private void paintSwipe(int barHeight, Graphics graphics) {
        int y = (screenHeight - barHeight) / 2;
        int step = 1;
        int alpha = 255;
        int green = 0;
        int blue = 0;
        int remaining = barHeight;
        while (remaining > 0) {
            graphics.setColor(GameUtils.randomBetween(100, 255), green, blue);
            step = GameUtils.randomBetween(1, 5);
            if (y + step > (screenHeight - barHeight) / 2 + barHeight) {
                step = (screenHeight - barHeight) / 2 + barHeight - y;
            }
            graphics.fillRect(0, y, screenWidth, step);
            y += step;
            remaining -= step;
        }
    }

    /**
     * Does nothing when option 2 is off; otherwise alternates black and the chosen colour for
     * count frames, starting with black, so 5 frames give black, colour, black, colour, black.
     */
    public void flashScreen(Graphics graphics, int count, int colorIndex) {
        if (GameMenu.getOption(2) == 0) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            graphics.setColor((i & 1) == 0 ? 0 : colorFor(colorIndex));
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            paintLetterbox(graphics);
            GameScreen.instance.flush();
            Game.sleep(60L);
        }
    }

    /**
     * Plays the unit's animation centred on a black screen until it finishes, then flashes 7
     * times; nothing happens when option 2 is off.
     */
    public void playAnimation(int unitIndex, int flashColorIndex) {
        if (GameMenu.getOption(2) == 0) {
            return;
        }
        Graphics graphics = GameScreen.instance.getGraphics();
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        units[unitIndex].setAction(units[unitIndex].animation, true);
        while (!units[unitIndex].finished) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            units[unitIndex].sprite.drawFrame(GameMenu.graphics, centerX, centerY, units[unitIndex].flipX, units[unitIndex].flipY, units[unitIndex].frame);
            units[unitIndex].nextFrame();
            GameScreen.instance.flush();
            Game.sleep(60L);
        }
        flashScreen(graphics, 7, flashColorIndex);
    }

    /**
     * Blocking screen transition. Style 0 sweeps a black edge with two thin bars across in
     * 13-pixel steps; style 1 shrinks or grows a grid of 20-pixel black squares over 28 frames.
     * Fading in clears the blackout bit first; fading out sets it and removes the bars at the end.
     */
    public void transitionScreen(boolean in, int style) {
        Graphics graphics = GameMenu.graphics;
        if (in) {
            overlayFlags &= ~1;
        }
        if (style == 0) {
            int pos = 0;
            int min = -13;
            int max = screenWidth + 13;
            if (in) {
                pos = max;
            }
            // Fading out moves the edge from -13 rightward, covering more each frame; fading in
            // starts at the right and moves left.
            while (pos >= -13 && pos <= max) {
                paint(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, pos, 320);
                graphics.fillRect(pos + 3, 0, 9, 320);
                graphics.fillRect(pos + 3 + 9 + 7, 0, 4, 320);
                if (in) {
                    pos -= 13;
                } else {
                    pos += 13;
                }
                paintLetterbox(graphics);
                GameScreen.instance.flush();
                Game.sleep(60L);
            }
        } else if (style == 1) {
            int size = 20;
            // Pattern 5 (in) offsets each square by -col - row; pattern 6 (out) by col - row.
            int pattern = in ? 5 : 6;
            int rows = 28;
            int frame = 0;
            int originX = 0;
            int originY = 0;
            int tick = 0;
            while (frame++ < 28) {
                if (in) {
                    paint(graphics);
                }
                graphics.setColor(0);
                for (int row = 0; row < 17; ++row) {
                    int dx = 0;
                    int dy = 0;
                    if (pattern != 1 && pattern != 5 && pattern != 6) {
                        if (pattern == 2 || pattern == 7 || pattern == 8) {
                            dy = row;
                        }
                    } else {
                        dy = -row;
                    }
                    for (int col = 0; col < 13; ++col) {
                        if (pattern != 3 && pattern != 5 && pattern != 7) {
                            if (pattern == 4 || pattern == 6 || pattern == 8) {
                                dx = col;
                            }
                        } else {
                            dx = -col;
                        }
                        int offset = dx + dy;
                        int inset = in ? frame : 14 - frame;
                        // A square's side is 20 - 2 × (inset + offset), and a side of zero or less
                        // draws nothing; fading in at frame 1, cell (0,0) gets an 18-pixel square,
                        // while cells farther right and down have a larger size and stay covered
                        // longer.
                        graphics.fillRect(originX + col * 20 + inset + offset, originY + row * 20 + inset + offset, 20 - (inset + offset) * 2, 20 - (inset + offset) * 2);
                    }
                }
                paintLetterbox(graphics);
                GameScreen.instance.flush();
                Game.sleep(60L);
            }
        }
        // After fading out the screen stays black through overlayFlags bit 0 until a fade in
        // clears it.
        if (!in) {
            overlayFlags |= 1;
            letterbox = 0;
        }
    }

    public boolean hasUnlockedA() {
        if (Game.unlockedA) {
            return true;
        }
        if (Game.hasFlag(8)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike hasUnlockedA, it shows a short message before returning false.
     */
    public boolean hasUnlockedB() {
        if (Game.unlockedB) {
            return true;
        }
        if (Game.hasFlag(7)) {
            return true;
        }
        GameMenu.showDialog("C\u0169ng r\u1ea5t t\u1ed1t xu\u1ed1ng tr\u00e1i \u0111\u1ea5t", 20, this);
        return false;
    }

    /**
     * Index 0 to 2 picks a colour; any other index gives 0.
     */
    public int colorFor(int index) {
        int[] colors = {16777215, 16711680, 0};
        return (index >= 0 && index < colors.length) ? colors[index] : 0;
    }

    /**
     * Rebinds and reloads sprites, runs event 0, then queues any play-time achievements already
     * earned.
     */
    public void enterScene() {
        GameMenu.paintTransition(95);
        refreshSprites(98);
        GameMenu.paintTransition(100);
        triggerEvent(0);
        triggerByTime();
    }

    /**
     * Draws the first frame, restarts the music, runs event 1 and grants pending rewards before
     * the title is shown.
     */
    public void showIntro() {
        GameScreen screen = GameScreen.instance;
        Graphics graphics = screen.getGraphics();
        paint(graphics);
        screen.flush();
        GameUtils.replayMusic();
        triggerEvent(1);
        grantRewards(graphics);
        showTitle = true;
    }

    /**
     * Each reward marked 1 is added as a card, announced, marked 2 and saved straight away, so a
     * reward is granted once even if play stops partway.
     */
    private void grantRewards(Graphics graphics) {
        for (int index = 0; index < Game.newFlags.length; ++index) {
            if (Game.newFlags[index] == 1) {
                Game.squad.addCard(Game.newCodes[index], 1);
                GameMenu.showMessage(new StringBuffer().append("Xin ch\u00fac m\u1eebng b\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c#ff0000").append(ItemDataLoader.getName(ItemDataLoader.equipmentTable, Game.newCodes[index], false)).toString());
                Game.newFlags[index] = 2;
                Game.save(2);
            }
        }
    }

    public void showOutro() {
        triggerEvent(2);
    }

    /**
     * Runs event 8 on any key, then opens the pause menu for soft key 4096 or the status menu for
     * 8192. After a menu the soft keys are laid out again and key states reset so the menu's keys
     * don't carry into the stage.
     */
    public void handleInput() {
        int softKeys = GameScreen.isKeyJustPressed(4096) ? 4096 : GameScreen.isKeyJustPressed(8192) ? 8192 : 0; // read before an event's UI leaves its last key
        if (GameScreen.isAnyKeyJustPressed()) {
            triggerEvent(8);
        }

        // The any-key event may end the stage; no menu opens once running is false.
        if (!running) {
            return;
        }
        if (softKeys == 4096) {
            GameMenu.runPauseMenu();
            GameScreen.instance.layoutSoftKeysDefault();
            GameScreen.resetKeys();
        } else if (softKeys == 8192) {
            GameMenu.runStatusMenu();
            GameScreen.instance.layoutSoftKeysDefault();
            GameScreen.resetKeys();
        } else if (GameScreen.isKeyJustPressed(2)) {
        }
    }

    /**
     * Event 3 runs once per frame from updateUnits.
     */
    public void runTimedEvents() {
        triggerEvent(3);
    }

    /**
     * Links the party units: the first front character's slot becomes the hero and focus, and each
     * later character follows the one before it, forming a chain; a character whose slot is empty
     * is skipped and the chain goes on from the last linked unit.
     */
    public void refreshParty() {
        Panel leader = null;
        short[] slotIndices = new short[Game.squad.unitCount];
        PlayerCharacter[] characters = Game.squad.getFrontUnits();
        for (int index = 0; index < slotIndices.length; ++index) {
            // A character's tier selects its entry in heroSlots, so tiers must be 0 to 2.
            slotIndices[index] = (short) characters[index].tier;
        }
        // Old leader links are cleared first, so units that are no longer in the party stop
        // following.
        for (int index = 0; index < heroSlots.length; ++index) {
            if (heroSlots[index] != null) {
                heroSlots[index].leader = null;
            }
        }
        for (int index = 0; index < slotIndices.length; ++index) {
            if (heroSlots[slotIndices[index]] != null) {
                if (index == 0) {
                    heroUnit = heroSlots[slotIndices[index]];
                    heroUnit.leader = null;
                    focusUnit = heroUnit;
                    leader = heroUnit;
                } else {
                    heroSlots[slotIndices[index]].follow(leader);
                    leader = heroSlots[slotIndices[index]];
                }
                leader.updating = true;
            }
        }
        // In Panel.mode 2 the hero gets gravity 8 on layer 2; otherwise its motion is cleared.
        if (Panel.mode == 2) {
            heroUnit.gravity = 8;
            heroUnit.layer = 2;
        } else {
            heroUnit.clearMotion();
        }
    }

    //开始对战
    public void startBattle() {
        // Sets up a duel: gathers both teams, sets the board size, places the formations borderMin
        // pixels from each edge with both teams standing still, and puts the hero at the player's
        // line. A 480-pixel board gives lines at 80 and 400.
        collectDuelUnits();
        boardWidth = tileMap.tileWidth * tileMap.columns;
        boardHeight = tileMap.tileHeight * tileMap.rows;
        minPos = borderMin;
        maxPos = boardWidth - borderMin;
        layoutUnits(playerDuelUnits, selectedChoice, minPos);
        layoutUnits(enemyDuelUnits, enemyChoice, maxPos);
        setUnitsVelocity(playerDuelUnits, 0);
        setUnitsVelocity(enemyDuelUnits, 0);
        heroUnit.x = minPos;
        heroUnit.y = duelCenterY - menuOffset;
    }

    /**
     * Advances the duel by one frame according to battleState; popups and transitions inside it
     * block until the player is done.
     */
    private void updateBattle() {
        switch (battleState) {
            case 0: {
                if (stateTicks == 0) {
                    minPos = borderMin;
                    maxPos = boardWidth - borderMin;
                    layoutUnits(playerDuelUnits, selectedChoice, minPos);
                    layoutUnits(enemyDuelUnits, enemyChoice, maxPos);
                    setUnitsVelocity(playerDuelUnits, 0);
                    setUnitsVelocity(enemyDuelUnits, 0);
                }
                // The hero sweeps right until it passes maxPos, then back; returning past minPos
                // asks the player for a formation and starts the advance.
                heroUnit.x += moveSpeed;
                ++stateTicks;
                if (heroUnit.x > maxPos) {
                    moveSpeed = -Math.abs(moveSpeed);
                }
                if (heroUnit.x < minPos) {
                    moveSpeed = Math.abs(moveSpeed);
                    heroUnit.x = minPos;
                    prevChoice = selectedChoice;
                    selectedChoice = GameMenu.choosePopup(selectedChoice, "Ch\u1ecdn CH\u00c1Y", Game.choiceNames, false, this);
                    battleState = 1;
                    stateTicks = 0;
                }
                break;
            }
            case 1: {
                if (stateTicks == 0) {
                    // On entering the state the player's units move right at 2 and the enemy's
                    // left at 2.
                    setUnitsVelocity(playerDuelUnits, 2);
                    setUnitsVelocity(enemyDuelUnits, -2);
                }
                // A new formation chosen by the player is shown behind a fade out and fade in.
                if (prevChoice != selectedChoice) {
                    transitionScreen(false, 1);
                    layoutUnits(playerDuelUnits, selectedChoice, minPos);
                    prevChoice = selectedChoice;
                    GameMenu.showDialog(new StringBuffer().append("Ch\u00fang t\u00f4i thay \u0111\u1ed5i").append(Game.choiceNames[selectedChoice]).toString(), 0, this);
                    transitionScreen(true, 1);
                    selectedChoice = prevChoice;
                    overlayFlags &= ~1;
                }
                prevChoice = selectedChoice;
                // Each line moves 2 pixels per frame, closing the gap by 4: from 320 it takes 20
                // frames to reach 240 (12 cells).
                minPos += 2;
                maxPos -= 2;
                heroUnit.x = minPos;
                ++stateTicks;
                if (GameUtils.randomUpTo(100) < enemyChance) {
                    pendingChoice = enemyChoice;
                    triggerEvent(15);
                    // Event 15 can change enemyChoice; if it did, the duel moves to state 2 so the
                    // change is shown.
                    if (pendingChoice != enemyChoice) {
                        GameMenu.showDialog("Enemy di\u1ec5n bi\u1ebfn!", 0, this);
                        battleState = 2;
                        stateTicks = 0;
                    }
                    break;
                }
                if (maxPos - minPos <= 12 * cellSize) {
                    GameMenu.showDialog("", 0, this);
                    battleState = 3;
                    stateTicks = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (stateTicks == 0) {
                    setUnitsVelocity(playerDuelUnits, 0);
                    setUnitsVelocity(enemyDuelUnits, 0);
                    moveSpeed = Math.abs(moveSpeed);
                }
                heroUnit.x += moveSpeed;
                ++stateTicks;
                // At the enemy line the new enemy formation is shown behind a fade and event 16
                // runs; the hero then heads back.
                if (heroUnit.x > maxPos) {
                    heroUnit.x = maxPos;
                    moveSpeed = -Math.abs(moveSpeed);
                    transitionScreen(false, 1);
                    pendingChoice = enemyChoice;
                    GameMenu.showDialog(new StringBuffer().append("Thay \u0111\u1ed5i \u0111\u1ec3 \u0111\u1ed1i ph\u01b0\u01a1ng").append(Game.choiceNames[enemyChoice]).toString(), 0, this);
                    layoutUnits(enemyDuelUnits, enemyChoice, maxPos);
                    transitionScreen(true, 1);
                    overlayFlags &= ~1;

                    triggerEvent(16);
                }
                // Back at the player's line the player picks again and the advance resumes.
                if (heroUnit.x < minPos) {
                    moveSpeed = Math.abs(moveSpeed);
                    heroUnit.x = minPos;
                    battleState = 1;
                    stateTicks = 0;
                    prevChoice = selectedChoice;
                    selectedChoice = GameMenu.choosePopup(selectedChoice, "Ch\u1ecdn CH\u00c1Y", Game.choiceNames, false, this);
                    break;
                }
                break;
            }
            case 3: {
                if (stateTicks == 0) {
                    sweepStart = minPos;
                    // Sets how far the hero moves per frame on the way to the clash: a 480 board
                    // with minPos 120 gives sweepEnd 60 and a step of (240 - 120) / 30 = 4.
                    sweepEnd = boardWidth / 2 - minPos - 3 * cellSize;
                    sweepStep = (boardWidth / 2 - sweepStart) / (sweepEnd / 2);
                }
                minPos += 2;
                maxPos -= 2;
                heroUnit.x += sweepStep;
                ++stateTicks;
                // At 6 cells apart event 14 decides lastResult: 0 costs the enemy a life, 1 costs
                // the player one, and 2 costs both.
                if (maxPos - minPos <= 6 * cellSize) {
                    lastResult = 2;
                    triggerEvent(14);
                    paint(GameMenu.graphics);
                    if (lastResult == 0) {
                        GameMenu.showDialog("H\u1ea1n ch\u1ebf!", 0, this);
                        --enemyLives;
                    } else if (lastResult == 1) {
                        GameMenu.showDialog("L\u00e0 g!", 0, this);
                        --playerLives;
                    } else {
                        GameMenu.showDialog("Ti\u1ec1m n\u0103ng \u0111\u01b0\u1ee3c!", 0, this);
                        --enemyLives;
                        --playerLives;
                    }
                    // When one side reaches zero lives the outcome goes to battleSlot, and the
                    // duel always goes back to state 0.
                    if (playerLives == 0) {
                        GameMenu.showDialog("\u0110\u00e1nh b\u1ea1i!", 0, this);
                        Game.variables[battleSlot] = 1;
                    } else if (enemyLives == 0) {
                        GameMenu.showDialog("", 0, this);
                        Game.variables[battleSlot] = 0;
                    }
                    battleState = 0;
                    stateTicks = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Places a team from a 3 by 3 formation: each true cell puts four panels in a 2 by 2 block on
     * a two-cell pitch around pos and duelCenterY. The enemy reads the table rotated 180 degrees.
     * With pos 80 and cellSize 20, columns start at x 30, 70 and 110.
     */
    private void layoutUnits(Panel[] panels, int choice, int pos) {
        int count = 0;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                // The team needs at least four panels per true cell in the formation.
                if ((panels == playerDuelUnits) && Game.layoutTable[choice][row][col] || (panels == enemyDuelUnits) && Game.layoutTable[choice][2 - row][2 - col]) {
                    int x = pos - 2 * cellSize - cellSize / 2 + col * 2 * cellSize;
                    int y = duelCenterY - 2 * cellSize - cellSize / 2 + row * 2 * cellSize;
                    panels[count].x = x;
                    panels[count].y = y;
                    panels[count].drawn = true;
                    panels[count + 1].x = x + cellSize;
                    panels[count + 1].y = y;
                    panels[count + 1].drawn = true;
                    panels[count + 2].x = x;
                    panels[count + 2].y = y + cellSize;
                    panels[count + 2].drawn = true;
                    panels[count + 3].x = x + cellSize;
                    panels[count + 3].y = y + cellSize;
                    panels[count + 3].drawn = true;
                    count += 4;
                }
            }
        }
        // Panels left over are moved off the top of the screen.
        for (int row = count; row < panels.length; ++row) {
            panels[row].y = -40;
        }
    }

    /**
     * Action 3 for the player's team and 2 for the enemy's, plus 4 while moving; all get the same
     * horizontal speed.
     */
    private void setUnitsVelocity(Panel[] panels, int velX) {
        for (int index = 0; index < panels.length; ++index) {
            panels[index].setAction((panels == playerDuelUnits ? 3 : 2) + (velX == 0 ? 0 : 4), true);
            panels[index].velX = velX;
        }
    }

    //对阵 单位
    private void collectDuelUnits() {
        playerDuelUnits = collectUnitsByFlag(1024, 0);
        enemyDuelUnits = collectUnitsByFlag(1024, 1);
    }

    /**
     * Gathers, in index order, the units with the given flag whose first group matches, and marks
     * each active so it is drawn.
     */
    private Panel[] collectUnitsByFlag(int flag, int group) {
        Vector vector = new Vector<>();
        for (int index = 0; index < unitCount; ++index) {
            if ((units[index].flags & flag) != 0 && units[index].groups[0] == group) {
                vector.addElement(units[index]);
                units[index].active = true;
            }
        }
        Panel[] panels = new Panel[vector.size()];
        for (int index = 0; index < vector.size(); ++index) {
            panels[index] = (Panel) vector.elementAt(index);
        }
        return panels;
    }

    /**
     * In duel mode a key press still fires event 8, but the menus are not opened.
     */
    private void checkAnyKey() {
        if (GameScreen.isAnyKeyJustPressed()) {
            triggerEvent(8);
        }
    }

    /**
     * Finds the highest level limit reached and queues achievement 121 plus its index: limits 10,
     * 20, 30 and level 25 queue 122.
     */
    public static void triggerByLevel(int level) {
        int length = Game.levelLimits.length;
        int idx = Game.levelLimits.length - 1;
        while (idx >= 0 && level < Game.levelLimits[idx]) {
            --idx;
        }
        if (idx >= 0 && Game.achievementFlags[idx + 121] != 1) {
            queueDraw(idx + 121);
        }
    }

    /**
     * Same search over the level values, but the achievement id comes from Game.levelIds at the
     * index found.
     */
    public static void triggerByCount(int count) {
        int length = Game.levelValues.length;
        int idx = Game.levelValues.length - 1;
        while (idx >= 0 && count < Game.levelValues[idx]) {
            --idx;
        }
        if (idx >= 0 && Game.achievementFlags[Game.levelIds[idx]] != 1) {
            queueDraw(Game.levelIds[idx]);
        }
    }

    /**
     * Unlike the level checks, it queues every limit already reached (play time doubled against
     * each), with achievement id 132 plus the index.
     */
    public static void triggerByTime() {
        int length = Game.limitValues.length;
        int index = Game.limitValues.length - 1;
        while (index >= 0) {
            if (Game.playTime * 2 >= Game.limitValues[index] && index >= 0 && Game.achievementFlags[index + 132] != 1) {
                queueDraw(index + 132);
            }
            --index;
        }
    }

    /**
     * For each kind-8 entry with a threshold that is not yet achieved, sums kill counts over its
     * row-0 monster ids and queues it when the sum reaches the threshold; entry indices double as
     * achievement ids.
     */
    public static void triggerByEightKind() {
        int kind = 8;
        for (int i = 0; i < ItemDataLoader.itemShorts.length; ++i) {
            if (ItemDataLoader.itemBytes[i][0] == kind && Game.achievementFlags[i] != 1 && ItemDataLoader.itemShorts[i][5] != -1) {
                int sum = 0;
                for (int j = 0; j < ItemDataLoader.itemShortRows[i][0].length; ++j) {
                    sum += Game.killCounts[ItemDataLoader.itemShortRows[i][0][j]];
                }
                if (sum >= ItemDataLoader.itemShorts[i][5]) {
                    queueDraw(i);
                }
            }
        }
    }

    /**
     * Queues a kind-9 entry once every card listed in its row 2 has been obtained at least once.
     */
    public static void triggerByNineKindCards() {
        int kind = 9;
        for (int i = 0; i < ItemDataLoader.itemShorts.length; ++i) {
            if (ItemDataLoader.itemBytes[i][0] == kind && Game.achievementFlags[i] != 1 && ItemDataLoader.itemShortRows[i][2] != null && ItemDataLoader.itemShortRows[i][2].length > 0) {
                int all = 1;
                for (int j = 0; j < ItemDataLoader.itemShortRows[i][2].length; ++j) {
                    if (Game.cardsObtained[ItemDataLoader.itemShortRows[i][2][j]] == 0) {
                        all = 0;
                        break;
                    }
                }
                if (all != 0) {
                    queueDraw(i);
                }
            }
        }
    }

    /**
     * Kind-9 entries with row-0 ids count obtained items against the threshold.
     */
    public static void triggerByNineKindItems() {
        int kind = 9;
        for (int i = 0; i < ItemDataLoader.itemShorts.length; ++i) {
            if (ItemDataLoader.itemBytes[i][0] == kind && Game.achievementFlags[i] != 1 && ItemDataLoader.itemShortRows[i][0] != null && ItemDataLoader.itemShortRows[i][0].length > 0) {
                int sum = 0;
                for (int j = 0; j < ItemDataLoader.itemShortRows[i][0].length; ++j) {
                    sum += Game.itemsObtained[ItemDataLoader.itemShortRows[i][0][j]];
                }
                if (sum >= ItemDataLoader.itemShorts[i][5]) {
                    queueDraw(i);
                }
            }
        }
    }

    /**
     * Kind-9 entries with row-1 ids count countsA against the threshold.
     */
    public static void triggerByNineKindC() {
        int kind = 9;
        for (int i = 0; i < ItemDataLoader.itemShorts.length; ++i) {
            if (ItemDataLoader.itemBytes[i][0] == kind && Game.achievementFlags[i] != 1 && ItemDataLoader.itemShortRows[i][1] != null && ItemDataLoader.itemShortRows[i][1].length > 0) {
                int sum = 0;
                for (int j = 0; j < ItemDataLoader.itemShortRows[i][1].length; ++j) {
                    sum += Game.countsA[ItemDataLoader.itemShortRows[i][1][j]];
                }
                if (sum >= ItemDataLoader.itemShorts[i][5]) {
                    queueDraw(i);
                }
            }
        }
    }

    /**
     * Shows each queued achievement popup in order and empties the queue; updateUnits calls it at
     * the start of every frame.
     */
    private static void flushDraws() {
        if (pendingDrawCount <= 0) {
            return;
        }
        for (int i = 0; i < pendingDrawCount; ++i) {
            GameMenu.showAchievement(GameMenu.graphics, pendingDraws[i]);
        }
        pendingDrawCount = 0;
    }

    /**
     * Skips achievements already earned and ids already queued, so each popup appears at most once
     * per flush.
     */
    private static void queueDraw(int index) {
        if (Game.achievementFlags[index] != 1) {
            for (int i = 0; i < pendingDrawCount; ++i) {
                if (index == pendingDraws[i]) {
                    return;
                }
            }
            pendingDraws[pendingDrawCount] = index;
            ++pendingDrawCount;
        }
    }

    /**
     * Progress value shown for an achievement entry. Kind 8 gives 0 or 1 without a threshold,
     * otherwise the threshold once earned or the raw kill sum. Kind 9 level entries give the level
     * value once earned, or Game.mapWidth before that; other kind-9 entries sum the first
     * non-empty list, capped at the threshold. Any other kind gives 0.
     */
    public static int conditionValue(Item item) {
        if (item.type == 8) {
            if (item.threshold == -1) {
                if (Game.achievementFlags[item.id] == 1) {
                    return 1;
                }
                return 0;
            } else {
                if (Game.achievementFlags[item.id] == 1) {
                    return item.threshold;
                }
                int sum = 0;
                for (int i = 0; i < item.monsterIds.length; ++i) {
                    sum += Game.killCounts[item.monsterIds[i]];
                }
                return sum;
            }
        } else if (item.type == 9) {
            boolean found = false;
            int foundIndex = 0;
            for (int i = 0; i < Game.levelIds.length; ++i) {
                if (item.id == Game.levelIds[i]) {
                    found = true;
                    foundIndex = i;
                    break;
                }
            }
            if (found) {
                if (Game.achievementFlags[item.id] == 1) {
                    return Game.levelValues[foundIndex];
                }
                return Game.mapWidth;
            } else {
                if (Game.achievementFlags[item.id] == 1) {
                    return item.threshold;
                }
                if (item.entryPrices != null && item.entryPrices.length > 0) {
                    int sum = 0;
                    for (int i = 0; i < item.entryPrices.length; ++i) {
                        sum += Game.countsA[item.entryPrices[i]];
                    }
                    if (sum > item.threshold) {
                        sum = item.threshold;
                    }
                    return sum;
                }
                if (item.itemIds != null && item.itemIds.length > 0) {
                    int sum = 0;
                    for (int i = 0; i < item.itemIds.length; ++i) {
                        sum += Game.itemsObtained[item.itemIds[i]];
                    }
                    if (sum > item.threshold) {
                        sum = item.threshold;
                    }
                    return sum;
                }
                if (item.equipmentIds != null && item.equipmentIds.length > 0) {
                    int sum = 0;
                    for (int i = 0; i < item.equipmentIds.length; ++i) {
                        // Equipment counts each distinct card obtained once, however many copies
                        // there are.
                        if (Game.cardsObtained[item.equipmentIds[i]] > 0) {
                            ++sum;
                        }
                    }
                    if (sum > item.threshold) {
                        sum = item.threshold;
                    }
                    return sum;
                }
                return 0;
            }
        }
        return 0;
    }

}
