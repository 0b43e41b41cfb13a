/*
 * Static modal screens for menus, dialogs, settings, inventory, shop, forge and battle choices,
 * all drawn through UiRenderer into one shared Graphics. Most blocking methods run the same frame
 * loop: GameScreen.advanceKeyFrame, test keys, GameScreen.clearReleasedKeys, draw, then
 * flushFrame, which presents the frame and waits for the next tick. Nested calls (choose, confirm,
 * showMessage, tradeItem) run their own loops and return into the caller's loop. Grid and list
 * screens share a two-int cursor: index 0 is the first visible row and index 1 the selected entry,
 * moved by scrollList or scrollPaged. Options live in the static optionValues, which resetOptions
 * must fill before getOption or setOption is used, and init must fill the action tables before the
 * main or pause menu runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
    /**
     * Read once when the class is initialised, so GameScreen.instance must already exist when
     * GameMenu is first touched; graphics below is taken from it at the same moment and is the
     * target every loop here draws into.
     */
    private static GameScreen gameCanvas = GameScreen.instance;
    public static Graphics graphics = gameCanvas.getGraphics();
    private static short lineGap = 20;
    private static short originX = 0;
    private static short baseY = 0;
    private static short screenWidth = (short) 240;
    private static short screenHeight = (short) 320;
    private static final byte[][] sizeTable = new byte[][]{new byte[]{20, 10, 10, 10}, new byte[]{30, 20, 10, 10}, new byte[]{20, 30, 20, 10}, new byte[]{0, 30, 20, 10}, new byte[]{40, 20, 20, 20}, new byte[]{30, 0, 30, 20}};
    /**
     * Indexed by option number and null until resetOptions runs. Option 0 drives volume and music,
     * option 2 gates flashScreen, option 4 selects the sliding page change in showTitledDialog,
     * and setOption reports options 6 and 7 as needing a restart.
     */
    public static int[] optionValues;
    /**
     * Passed with menuActions to UiRenderer.drawMainMenu; handleMainMenu dispatches on the action
     * code in menuActions, not on a position in this array.
     */
    public static final String[] mainMenuItems = new String[]{"New t\u1ea7m", "\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i",
            "Game tr\u00ean", "Game gi\u00fap", "Game Settings", "Quit Game", "QQ Game Center", "X6 Club",
            "Th\u00eam Tr\u00f2 ch\u01a1i", "Tr\u00f2 ch\u01a1i tuy\u1ec7t v\u1eddi",
            "QQ m\u1ea1ng c\u1ed9ng \u0111\u1ed3ng", "Danh s\u00e1ch c\u00e1c \u0111i\u1ec3m"};
    /**
     * Set by initMainMenu. Each position is an on-screen entry and each value an action code for
     * handleMainMenu; runMainMenu wraps its selection over this array's length.
     */
    public static byte[] menuActions;
    public static int selectedIndex = -1;
    /**
     * Set by initPauseMenu to the codes 0 to 6, which handlePauseMenu dispatches on; runPauseMenu
     * wraps its selection over this array's length.
     */
    public static byte[] pauseMenuActions;
    public static final String[] pauseMenuItems = new String[]{"Th\u1eddi b\u00e1o kinh nghi\u1ec7m", "Lianshengsanji",
            "\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "L\u01b0u Record",
            "T\u00ecm hi\u1ec3u h\u1ed3 s\u01a1", "Game Settings", "Quit Game",
            "Danh s\u00e1ch c\u00e1c \u0111i\u1ec3m"};
    /**
     * Shared across choosePopup calls, so the blink phase carries over from one popup to the next.
     * It cycles 0 to 5, and values above 2 shift the scroll arrows by 2 pixels.
     */
    static int arrowBlinkFrame = 0;

    /**
     * Must run before runMainMenu and runPauseMenu, which read the action arrays it fills. It does
     * not touch optionValues; resetOptions is separate.
     */
    public static void init() {
        initMainMenu();
        initPauseMenu();
        initExtra();
    }

    // cursor[0] is the first visible row, cursor[1] the selected cell of a grid with the given column count
    public static boolean scrollPaged(int[] cursor, int visibleRows, int columns, int count) {
        // The entry count is padded up to one full page, so rows is at least visibleRows. Example:
        // count 7, visibleRows 3, columns 7 gives total 21 and rows 3; count 23 gives total 23 and
        // rows 4, since the remainder of 2 adds a row.
        int total = Math.max(count, visibleRows * columns);
        int rows = total / columns + (total % columns == 0 ? 0 : 1);
        // Key 1 moves one whole row back, but only out of a row above 0. The visible window
        // follows when the selection rises above the first visible row.
        if (GameScreen.isKeyRepeated(1)) {
            if (cursor[1] / columns > 0) {
                cursor[1] -= columns;
                if (cursor[0] > cursor[1] / columns) {
                    --cursor[0];
                }
            }
        } else if (GameScreen.isKeyRepeated(16)) {
            // Key 16 moves one row forward while a row exists in the padded grid. cursor[1] can
            // therefore land past count - 1 on an empty cell; selectedItem then returns null, and
            // pickItem and browseItems ignore OK there.
            if (cursor[1] / columns + 1 < rows) {
                cursor[1] += columns;
                // Scrolls only when the selection passes the last visible row and a row still
                // exists below the window. Example: visibleRows 6 and cursor[0] 0, moving into row
                // 6 gives 6 > 5, so cursor[0] becomes 1.
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows) {
                    ++cursor[0];
                }
            }
        } else if (GameScreen.isKeyRepeated(64)) {
            // Key 64 steps one cell back and may cross into the previous row. The window then
            // follows up exactly as for key 1.
            if (cursor[1] > 0) {
                --cursor[1];
                if (cursor[0] > cursor[1] / columns) {
                    --cursor[0];
                }
            }
        } else {
            // Returns false only when none of the four keys repeated, so callers can fall through
            // to their OK and cancel tests in the same else-if chain.
            if (!GameScreen.isKeyRepeated(4)) {
                return false;
            }

            // Key 4 steps one cell forward, bounded by the padded grid size rows * columns rather
            // than by count.
            if (cursor[1] + 1 < rows * columns) {
                ++cursor[1];
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows) {
                    ++cursor[0];
                }
            }
        }

        // True whenever one of the four keys repeated, even if the cursor was already at an edge
        // and did not move. Callers use this to restart their animation frame counter.
        return true;
    }

    /**
     * Moves on single presses only, not on held repeats. wrap picks GameUtils.wrapIndex, otherwise
     * GameUtils.clamp, each over 0 to count - 1. showCollection uses it to step through its five
     * tabs.
     */
    public static int moveCursor(int index, int count, boolean wrap) {
        if (GameScreen.isKeyJustPressed(1)) {
            --index;
        } else if (GameScreen.isKeyJustPressed(16)) {
            ++index;
        }

        return wrap ? GameUtils.wrapIndex(index, 0, count - 1) : GameUtils.clamp(index, 0, count - 1);
    }

    /**
     * A one-column form of scrollPaged. Down scrolls once the selection reaches cursor[0] +
     * visibleRows. Example: visibleRows 4, cursor {0, 3}, down gives {1, 4}. With count 0 the down
     * branch never moves, because 0 < -1 is false. As in scrollPaged, true is returned for a
     * handled key even at the list ends.
     */
    public static boolean scrollList(int[] cursor, int visibleRows, int count) {
        if (GameScreen.isKeyRepeated(1)) {
            if (cursor[1] > 0) {
                --cursor[1];
                if (cursor[0] > cursor[1]) {
                    --cursor[0];
                }
            }
        } else {
            if (!GameScreen.isKeyRepeated(16)) {
                return false;
            }

            if (cursor[1] < count - 1) {
                ++cursor[1];
                if (cursor[0] + visibleRows <= cursor[1]) {
                    ++cursor[0];
                }
            }
        }

        return true;
    }

    /**
     * Returns null for a negative index, which the inventory uses to mean "nothing selected", and
     * for padded cells past the end that scrollPaged can reach.
     */
    private static Item selectedItem(Item[] items, int[] cursor) {
        Item item = null;
        if (cursor[1] >= 0 && cursor[1] < items.length) {
            item = items[cursor[1]];
        }

        return item;
    }

    public static byte[] encodeNumber(int value) {
        // Digits come out as glyph indices 1 to 10 through encodeText's default branch; a negative
        // value keeps its '-' from String.valueOf, which maps to 13.
        return encodeText(String.valueOf(value));
    }

    public static byte[] encodeSignedNumber(int value, boolean showPlus) {
        // Zero and positive values get a '+', so 5 becomes "+5" and encodes as {12, 6}. Negatives
        // fall through, so -3 encodes as {13, 4}.
        if (showPlus && value >= 0) {
            return encodeText("+" + value);
        }
        return encodeNumber(value);
    }

    // Maps characters to glyph indices of the number font
    public static byte[] encodeText(String text) {
        // Produces one byte per char, so the result has the same length as the text.
        byte[] glyphs = new byte[text.length()];

        for (int index = 0; index < glyphs.length; ++index) {
            char ch = text.charAt(index);
            // Several symbols share a glyph index: '%', ':' and one CJK char all map to 14.
            switch (ch) {
                case ' ':
                    glyphs[index] = 0;
                    break;
                case '%':
                    glyphs[index] = 14;
                    break;
                case '+':
                    glyphs[index] = 12;
                    break;
                case '-':
                    glyphs[index] = 13;
                    break;
                case '/':
                    glyphs[index] = 11;
                    break;
                case ':':
                    glyphs[index] = 14;
                    break;
                case '\u4e4b':
                    glyphs[index] = 16;
                    break;
                case '\u62b1':
                    glyphs[index] = 17;
                    break;
                case '\u66b4':
                    glyphs[index] = 16;
                    break;
                case '\u907f':
                    glyphs[index] = 15;
                    break;
                case '\u95ea':
                    glyphs[index] = 14;
                    break;
                default:
                    // Any char not listed is treated as a digit: '0' (48) becomes 1 and '9'
                    // becomes 10, leaving glyph 0 for the space.
                    glyphs[index] = (byte) (ch - 48 + 1);
                    break;
            }
        }

        return glyphs;
    }

    public static boolean waitForKey() {
        // Waits for a confirm in the mode that does not require the soft key. Returns true on
        // confirm and false on the right soft key, without drawing anything itself.
        return waitForInput(false);
    }

    // Applies the color markers (#rrggbb and @) found in the first lines
    public static void applyColorMarkers(Graphics g, String[] lines, int count) {
        // Resets to the default colour first, so a line range with no markers ends in the default.
        // Only lines before count are scanned; showTitledDialog passes the first line of the
        // current page, so colours set on earlier pages carry into it.
        g.setColor(16439205);
        UiRenderer.currentTextColor = 16439205;

        for (int line = 0; line < count && line < lines.length; ++line) {
            String text = lines[line];

            for (int pos = 0; pos < text.length(); ++pos) {
                char ch = text.charAt(pos);
                if (ch == '#') {
                    // A '#' must be followed by six hex digits, parsed base 16; a shorter
                    // remainder makes substring throw. The pos += 6 below skips the digits so they
                    // are not rescanned as text.
                    UiRenderer.currentTextColor = Integer.parseInt(text.substring(pos + 1, pos + 7), 16);
                    g.setColor(UiRenderer.currentTextColor);
                    pos += 6;
                } else if (ch == '@') {
                    // '@' ends a coloured run and restores the default colour.
                    UiRenderer.currentTextColor = 16439205;
                    g.setColor(UiRenderer.currentTextColor);
                }
            }
        }
    }

    public static boolean waitForInput(boolean softKeyOnly) {
        boolean confirmed = false;
        boolean done = false;
        // Clears key state first, so a key still held from the screen that led here does not end
        // the wait at once.
        GameScreen.resetKeys();

        while (!done) {
            GameScreen.advanceKeyFrame();
            // The right soft key is tested before the confirm, so if both register in one frame
            // the result is a cancel. The loop only polls once per frame; the caller must already
            // have flushed what the player should see.
            if (GameScreen.isRightSoftJustPressed()) {
                done = true;
                confirmed = false;
            } else if (GameScreen.isConfirmed(softKeyOnly)) {
                done = true;
                confirmed = true;
            }

            GameScreen.clearReleasedKeys();
            Game.waitFrame();
        }

        return confirmed;
    }

    public static void flushFrame() {
        // Presents the finished frame, then blocks until the next frame tick. This pacing is the
        // last step of nearly every loop here.
        gameCanvas.flush();
        Game.waitFrame();
    }

    public static void paintTransition(int step) {
        // Draws a loading screen at the given step, then holds it for 50 ms. runMainMenu calls it
        // with step 5 before releasing resources and step 10 after.
        UiRenderer.drawLoadingScreen(graphics, step);
        gameCanvas.flush();
        Game.sleep(50L);
    }

    public static void drawScrollingText(Graphics g, String text, int color, boolean centered, boolean keepVisible) {
        int lineHeight = 24;
        String[] lines = GameUtils.splitByChar(text, '|', 240 - 40);
        // Centres the block vertically: with 3 lines of 24 pixels, top = (320 - 72) / 2 = 124.
        // Lines are split at '|' within 200 pixels.
        int top = (320 - lines.length * lineHeight) / 2;
        int[] colors = GameUtils.gradientColors(20, 0, color);

        // Runs 60 blocking frames. Frames 0 to 19 fade in through colors[0..19] and the middle
        // frames hold colors[19]. Unless keepVisible is set, frames 40 to 59 fade out with 59 -
        // frame, so frame 40 uses index 19 and frame 59 uses index 0.
        for (int frame = 0; frame < 60; ++frame) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            int currentColor;
            if (frame < 20) {
                currentColor = colors[frame];
            } else if (!keepVisible && frame >= 40) {
                currentColor = colors[59 - frame];
            } else {
                currentColor = colors[19];
            }

            g.setColor(currentColor);

            for (int line = 0; line < lines.length; ++line) {
                if (centered) {
                    gameCanvas.drawSystemText(g, lines[line], 240 / 2, top + lineHeight * line, 3);
                } else {
                    // Non-centred lines start at x = 70, half of the 140 pixels left over beside a
                    // 100-pixel column.
                    gameCanvas.drawSystemText(g, lines[line], (240 - 100) / 2, top + lineHeight * line, 6);
                }
            }

            flushFrame();
        }
    }

    /**
     * Save and load slot picker. Up and down stay within 0 to empty.length - 1 through
     * clampNonNegative; OK returns the index and the right soft key returns -1. The frame counter
     * only grows and is passed to drawSelectPanel for animation.
     */
    public static int selectOption(String title, int index, boolean[] empty, Image[] icons, String[] names, String[] infos) {
        int result = -1;
        int frame = 0;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyRepeated(1)) {
                index = GameUtils.clampNonNegative(index - 1, empty.length - 1);
            } else if (GameScreen.isKeyRepeated(16)) {
                index = GameUtils.clampNonNegative(index + 1, empty.length - 1);
            } else if (GameScreen.isOkPressed()) {
                running = false;
                result = index;
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
                result = -1;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawSelectPanel(graphics, title, index, empty, icons, infos, names, frame);
            flushFrame();
        }

        return result;
    }

    public static int confirmSave(boolean loading, int index, Image[] icons, boolean[] empty, String[] names, String[] infos) {
        String[] copy = new String[names.length];

        for (int i = 0; i < names.length; ++i) {
            copy[i] = infos[i];
        }

        int slot = Game.saveSlot;

        // Reopens the picker until the choice is valid, always starting from the caller's index.
        // Loading from an empty slot shows a message and reopens. Saving over a used slot asks for
        // confirmation, and a refusal reopens. Saving into an empty slot, loading a used slot, or
        // cancelling (negative slot) ends the loop.
        while (true) {
            slot = selectOption(loading ? "Loading ti\u1ebfn b\u1ed9" : "L\u01b0u tr\u1eef ti\u1ebfn b\u1ed9", index, empty, icons, names, infos);
            if (slot < 0) {
                break;
            }

            if (empty[slot]) {
                if (loading) {
                    showMessageTimed("K\u1ef7 l\u1ee5c hi\u1ec7n t\u1ea1i c\u00f3 s\u1ea3n ph\u1ea9m n\u00e0o", 0);
                    continue;
                }
            } else if (!loading && !confirm("Ghi \u0111\u00e8 l\u00ean k\u1ef7 l\u1ee5c hi\u1ec7n t\u1ea1i?")) {
                continue;
            }

            break;
        }

        return slot;
    }

    public static void showMessage(String text) {
        // An autoFrames of -1 means no auto-advance, so the message stays until a key is pressed.
        showMessageTimed(text, -1);
    }

    public static void showMessageTimed(String text, int autoFrames) {
        // Any autoFrames below 20 becomes -1 inside showDialog. Calls such as
        // showMessageTimed(text, 10) or (text, 0) therefore also wait for a key.
        showDialog(text, autoFrames, null);
    }

    public static void showDialog(String text, int autoFrames, Stage scene) {
        // Null or empty text returns at once. In console mode the text is printed and nothing is
        // drawn.
        if (text != null && text.length() > 0) {
            if (GameUtils.consoleMode) {
                System.out.println(">>" + text);
                return;
            }

            int boxX = UiRenderer.originX;
            int boxWidth = UiRenderer.screenWidth;
            int textX = boxX + 10;
            int textWidth = boxWidth - 20;
            if (autoFrames < 20) {
                autoFrames = -1;
            }

            // Lines wrap to the box width minus 20 and keep colour markup. Pages show two lines
            // each, and line advances by 2 per page.
            String[] lines = GameUtils.splitTextKeepMarkup(text, '|', textWidth, true);
            GameScreen.resetKeys();
            int line = 0;
            // color carries UiRenderer.currentTextColor from one page to the next, so a colour
            // started by markup on one page continues on the following one. The default is
            // restored after the last page.
            int color = 16439205;
            int frame = 0;

            while (line < lines.length) {
                UiRenderer.currentTextColor = color;
                // A non-null scene only decides whether the full game screen is repainted behind
                // the box; the Stage object itself is not passed to the renderer.
                if (scene != null) {
                    UiRenderer.drawScreen(graphics);
                }

                if (line + 1 >= lines.length) {
                    UiRenderer.drawPanelFrame(graphics, boxX, 130, boxWidth, 24);
                    UiRenderer.drawTextCentered(graphics, textX, 142, textWidth, lines[line], true);
                } else {
                    UiRenderer.drawPanelFrame(graphics, boxX, 120, boxWidth, 48);
                    UiRenderer.drawTextCentered(graphics, textX, 132, textWidth, lines[line], true);
                    UiRenderer.drawTextCentered(graphics, textX, 156, textWidth, lines[line + 1], true);
                }

                ++frame;
                gameCanvas.flush();
                Game.waitFrame();
                GameScreen.advanceKeyFrame();
                // Without auto-advance, or before autoFrames frames have passed, a key press turns
                // the page, but only after more than 5 frames on that page. Example: autoFrames 60
                // turns the page by itself once frame reaches 61.
                if (autoFrames <= 0 || frame <= autoFrames) {
                    if (frame > 5 && GameScreen.isAnyKeyJustPressed()) {
                        frame = 0;
                        line += 2;
                        color = UiRenderer.currentTextColor;
                    }
                } else {
                    frame = 0;
                    line += 2;
                    color = UiRenderer.currentTextColor;
                }

                GameScreen.clearReleasedKeys();
            }

            UiRenderer.currentTextColor = 16439205;
        }
    }

    public static void showTitledDialog(String speaker, String text, Stage scene, Panel portrait, int portraitFrame) {
        // The console check comes before the empty-text check, so console mode prints "speaker:"
        // even for empty text.
        if (GameUtils.consoleMode) {
            System.out.println(speaker + ":" + text);
            return;
        }

        if (text != null && text.length() != 0) {
            int boxWidth = 240;
            // The box fills the bottom 50 pixels: boxY = 270 and text starts at 274. Rows sit 21
            // pixels apart (42 / 2), at textY + 10 and textY + 31.
            int boxY = 320 - 50;
            int textWidth = boxWidth - 20;
            int textY = boxY + 4;
            String[] lines = GameUtils.splitTextKeepMarkup(text, '|', textWidth, true);
            GameScreen.resetKeys();
            int line = 0;

            while (line < lines.length) {
                if (scene != null) {
                    UiRenderer.drawScreen(graphics);
                    // The portrait is drawn only when a scene is repainted and portraitFrame is
                    // not negative, at x 140 on the box's top edge.
                    if (portrait != null && portraitFrame >= 0) {
                        portrait.sprite.drawFrame(graphics, 140, boxY, false, false, portraitFrame);
                    }
                }

                UiRenderer.drawStateBox(graphics, 0, boxY, boxWidth, 50, (byte) 0);
                UiRenderer.drawBarImage(graphics, (byte) 0, 10, textY, textWidth, 42);
                UiRenderer.drawTitleBanner(graphics, speaker, 50);
                // Replays the colour markers of every earlier line, so the colour in force at the
                // start of this page is restored before its rows are drawn.
                applyColorMarkers(graphics, lines, line);

                for (int row = 0; row < 2; ++row) {
                    if (line + row < lines.length) {
                        UiRenderer.drawTextCentered(graphics, 10, textY + 10 + row * 42 / 2, boxWidth, lines[line + row], false);
                    }
                }

                flushFrame();
                GameScreen.advanceKeyFrame();
                if (GameScreen.isOkPressed()) {
                    // Animated page scroll when the dialog style option is set
                    if (getOption(4) == 1) {
                        applyColorMarkers(graphics, lines, line);
                        for (int offset = 0; offset < 42; offset += 7) {
                            UiRenderer.drawBarImage(graphics, (byte) 0, 10, textY, textWidth, 42);
                            GameScreen.saveAndClip(graphics, 10, textY, textWidth, 42);

                            for (int row = 0; row < 4; ++row) {
                                if (line + row < lines.length) {
                                    UiRenderer.drawTextCentered(graphics, 10, textY + 10 - offset + row * 42 / 2, boxWidth, lines[line + row], false);
                                }
                            }

                            GameScreen.restoreClip(graphics);
                            flushFrame();
                        }
                    }

                    line += 2;
                }

                GameScreen.clearReleasedKeys();
            }
        }
    }

    public static boolean confirm(String text) {
        // A centred yes/no box with no scene behind it.
        return showYesNo(text, true);
    }

    public static boolean showYesNo(String text, boolean centered) {
        return showYesNo(text, centered, null);
    }

    public static boolean showYesNo(String text, boolean centered, Stage scene) {
        // The box is 150 by 140 at y 90, centred horizontally on the renderer's area. visibleLines
        // = 100 / charSpacing; with a spacing of 20 that gives 5.
        int lineHeight = GameScreen.charSpacing;
        int boxWidth = 150;
        int boxHeight = 140;
        int boxX = UiRenderer.originX + (UiRenderer.screenWidth - 150) / 2;
        int boxY = 90;
        int textX = boxX + 10;
        int textWidth = 130;
        int visibleLines = 100 / lineHeight;
        String[] lines = GameUtils.splitByPipe(text, 130);
        // Places short text a little above the middle of a 120-pixel band: with spacing 20 and 3
        // lines, 100 + (120 - 60) * 2 / 5 = 124. Text longer than visibleLines is pinned to the
        // top at 93 and can scroll.
        int textTop = 100 + (120 - lines.length * lineHeight) * 2 / 5;
        if (lines.length > visibleLines) {
            textTop = 93;
        }

        Image arrows = GameUtils.loadUiImage("/u_7.png");
        GameScreen.resetKeys();
        int firstFrame = 0;
        boolean confirmed = false;
        boolean running = true;
        int scroll = 0;
        int frame = 0;

        while (running) {
            GameScreen.advanceKeyFrame();
            // OK returns true and the right soft key returns false. The scroll keys are still
            // handled in the same frame, before the loop ends.
            if (GameScreen.isOkPressed()) {
                confirmed = true;
                running = false;
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
            }

            if (GameScreen.isKeyRepeated(1) && scroll > 0) {
                --scroll;
            }

            if (GameScreen.isKeyRepeated(16) && scroll + visibleLines < lines.length) {
                ++scroll;
            }

            GameScreen.clearReleasedKeys();
            if (firstFrame == 0 || scene != null) {
                UiRenderer.drawScene(graphics, scene);
                gameCanvas.drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, UiRenderer.panelColors);
                UiRenderer.currentTextColor = 16439205;

                // Draws from the scroll position up to visibleLines + 1 rows, as the test is <=
                // rather than <.
                for (int line = scroll; line < lines.length && line - scroll <= visibleLines; ++line) {
                    UiRenderer.drawTextCentered(graphics, textX, textTop + lineHeight * (line - scroll) + lineHeight / 2, textWidth, lines[line], centered);
                }

                UiRenderer.drawHeaderBar(graphics, boxX, boxY, boxWidth, boxHeight, (byte) 7, (byte) 9);
                // The down arrow appears only while lines remain below the window. frame % 4 lifts
                // it by 2 pixels every other pair of frames.
                if (lines.length > visibleLines && scroll + visibleLines < lines.length) {
                    gameCanvas.drawImageRegion(arrows, 10, 4, 10, 6, GameScreen.getTransform(false, true), boxX + 75, 226 - (frame % 4 < 2 ? 2 : 0), 0);
                }

                gameCanvas.flush();
                ++frame;
            }

            Game.waitFrame();
        }

        return confirmed;
    }

    public static boolean showFullScreenText(String text, boolean softKeyOnly, boolean centered, byte borderStyle, byte borderColor) {
        int lineHeight = GameScreen.charSpacing;
        int width = 240;
        int height = 320;
        String[] lines = GameUtils.splitByPipe(text, 240 - 20);
        // Draws once without scrolling, then blocks in waitForInput. The block sits slightly above
        // centre: 5 lines at spacing 20 give top (320 - 100) * 2 / 5 = 88.
        int top = (height - lines.length * lineHeight) * 2 / 5;
        gameCanvas.drawBorder(graphics, 0, 0, width, height, UiRenderer.panelColors);
        UiRenderer.currentTextColor = 16439205;

        for (int line = 0; line < lines.length; ++line) {
            UiRenderer.drawTextCentered(graphics, 10, top + lineHeight * line + lineHeight / 2, width - 20, lines[line], centered);
        }

        UiRenderer.drawHeaderBar(graphics, 0, 0, width, height, borderStyle, borderColor);
        gameCanvas.flush();
        return waitForInput(softKeyOnly);
    }

    public static boolean showTextPage(String text, boolean centered) {
        byte borderStyle = 13;
        byte borderColor = 9;
        boolean softKeyOnly = true;
        int margin = 10;
        int lineHeight = GameScreen.charSpacing;
        int width = 240;
        int height = 320;
        String[] lines = GameUtils.splitByPipe(text, 240 - 20);
        // Keeps 10 pixels at the top and 30 at the bottom: with spacing 20, (320 - 40) / 20 = 14
        // rows.
        int visibleLines = (height - 10 - 30) / lineHeight;
        int scroll = 0;
        int top = 10;
        boolean done = false;
        boolean confirmed = false;

        while (!done) {
            GameScreen.advanceKeyFrame();
            // A confirm here requires the soft key (softKeyOnly is true). The right soft key is
            // tested afterwards and overrides a confirm in the same frame, returning false.
            if (GameScreen.isConfirmed(softKeyOnly)) {
                confirmed = true;
                done = true;
            }

            if (GameScreen.isRightSoftJustPressed()) {
                confirmed = false;
                done = true;
            }

            if (GameScreen.isKeyRepeated(1) && scroll > 0) {
                --scroll;
            }

            if (GameScreen.isKeyRepeated(16) && scroll + visibleLines < lines.length) {
                ++scroll;
            }

            GameScreen.clearReleasedKeys();
            gameCanvas.drawBorder(graphics, 0, 0, width, height, UiRenderer.panelColors);
            UiRenderer.currentTextColor = 16439205;

            for (int line = scroll; line < lines.length && line - scroll <= visibleLines; ++line) {
                graphics.setColor(16439205);
                gameCanvas.drawSystemText(graphics, lines[line], margin, top + lineHeight * (line - scroll), 0);
            }

            UiRenderer.drawHeaderBar(graphics, 0, 0, width, height, borderStyle, borderColor);
            flushFrame();
        }

        return confirmed;
    }

    public static PlayerCharacter selectHero() {
        // Lists the front units by name without a title. Returns the chosen unit, or null when the
        // choice is cancelled.
        PlayerCharacter[] heroes = Game.squad.getFrontUnits();
        String[] names = new String[heroes.length];

        for (int i = 0; i < heroes.length; ++i) {
            names[i] = heroes[i].name;
        }

        PlayerCharacter hero = null;
        int index = choose(0, null, names, true);
        if (index >= 0) {
            hero = heroes[index];
        }

        return hero;
    }

    public static int choose(String title, String options) {
        return choose(0, title, options, true, null);
    }

    public static int choose(int index, String title, String options, boolean cancelable, Stage scene) {
        // The option string is split at '|' with splitByPipe before the array form is used.
        return choose(index, title, GameUtils.splitByPipe(options, -1), cancelable, scene);
    }

    public static int choose(int index, String title, String[] options, boolean cancelable) {
        return choose(index, title, options, cancelable, null);
    }

    /**
     * The start index is not clamped here, so callers must pass a valid one. Up and down clamp
     * without wrapping. The right soft key yields -1 only when cancelable; otherwise the only way
     * out is OK.
     */
    public static int choose(int index, String title, String[] options, boolean cancelable, Stage scene) {
        GameScreen.resetKeys();
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyJustPressed(1)) {
                index = GameUtils.clamp(index - 1, 0, options.length - 1);
            } else if (GameScreen.isKeyJustPressed(16)) {
                index = GameUtils.clamp(index + 1, 0, options.length - 1);
            } else if (GameScreen.isOkPressed()) {
                running = false;
            } else if (cancelable && GameScreen.isRightSoftJustPressed()) {
                index = -1;
                running = false;
            }

            GameScreen.clearReleasedKeys();
            UiRenderer.drawOptionMenu(graphics, index, title, options, scene);
            flushFrame();
        }

        return index;
    }

    public static void drawTextGrid(Stage scene, String text, int width, int height, boolean vertical, int[] colors) {
        if (GameUtils.consoleMode) {
            return;
        }

        int lineStep;
        int charStep;
        int charsPerLine;
        int linesPerPage;
        // Vertical text runs in columns, with characters stepping down and columns stepping left.
        // Horizontal text runs in rows. Both steps add Game.fontPadding to the font's metrics.
        if (vertical) {
            lineStep = GameScreen.wideCharWidth + Game.fontPadding[0];
            charStep = GameScreen.wideCharWidth + Game.fontPadding[2];
            charsPerLine = height / charStep;
            linesPerPage = width / lineStep;
        } else {
            lineStep = GameScreen.glyphHeight + Game.fontPadding[1];
            charStep = GameScreen.wideCharWidth + Game.fontPadding[3];
            charsPerLine = width / charStep;
            linesPerPage = height / lineStep;
        }

        // A split line longer than charsPerLine widens the layout to that length, so centring is
        // based on the longest line.
        String[] lines = GameUtils.splitText(text, '|', charsPerLine);

        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].length() > charsPerLine) {
                charsPerLine = lines[i].length();
            }
        }

        // Rounds up: 7 lines at 3 per page give 2 + 1 = 3 pages.
        int pages = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);
        int left;
        int top;
        if (vertical) {
            left = (240 - width) / 2;
            top = (320 - charsPerLine * charStep) / 2;
        } else {
            // Horizontal layouts centre the widest line: 12 chars at a 16-pixel step give left =
            // (240 - 192) / 2 = 24.
            left = (240 - charsPerLine * charStep) / 2;
            top = (320 - height) / 2;
        }

        for (int page = 0; page < pages; ++page) {
            boolean skip = false;

            for (int line = 0; line < linesPerPage; ++line) {
                // Each line is revealed over 20 frames. Earlier lines of the page are redrawn in
                // full, then the current line is drawn under a clip that grows by one twentieth
                // per step.
                for (int step = 0; step < 20; ++step) {
                    UiRenderer.drawScene(graphics, scene, false);

                    // lines already revealed on this page
                    for (int prev = 0; prev < line; ++prev) {
                        // Columns run right to left in vertical mode: column n is at left + width
                        // - n * lineStep - charStep.
                        int index = linesPerPage * page + prev;
                        if (index >= lines.length) {
                            break;
                        }

                        String lineText = lines[index];
                        int x;
                        int y;
                        if (vertical) {
                            x = left + width - prev * lineStep - charStep;
                            y = top + GameScreen.glyphHeight / 2;
                        } else {
                            x = left;
                            y = top + GameScreen.glyphHeight / 2 + prev * lineStep;
                        }

                        for (int ch = 0; ch < lineText.length(); ++ch) {
                            if (vertical) {
                                gameCanvas.drawOutlined(graphics, "" + lineText.charAt(ch), x, y + ch * charStep, GameScreen.anchorLeft, colors);
                            } else {
                                gameCanvas.drawOutlined(graphics, "" + lineText.charAt(ch), x + ch * charStep, y, GameScreen.anchorLeft, colors);
                            }
                        }
                    }

                    int index = linesPerPage * page + line;
                    // On a short last page the step loop ends here, before the frame is flushed,
                    // so missing lines cost no frames.
                    if (index >= lines.length) {
                        break;
                    }

                    String lineText = lines[index];
                    int x;
                    int y;
                    if (vertical) {
                        x = left + width - line * lineStep - charStep;
                        y = top + GameScreen.glyphHeight / 2;
                    } else {
                        x = left;
                        y = top + GameScreen.glyphHeight / 2 + line * lineStep;
                    }

                    GameScreen.advanceKeyFrame();
                    // Once any key is pressed, skip stays set for the rest of the page. Each
                    // remaining line then jumps to step 19 and shows in full after a single frame.
                    if (GameScreen.isAnyKeyJustPressed()) {
                        skip = true;
                    }

                    GameScreen.clearReleasedKeys();
                    if (skip) {
                        step = 19;
                    }

                    // reveal the current line progressively
                    if (vertical) {
                        GameScreen.saveAndClip(graphics, x - 2, top - 2, charStep + 2, lineText.length() * charStep * (step + 1) / 20 + 2);
                    } else {
                        // The clip width is line length * charStep * (step + 1) / 20. Example: 10
                        // chars at 16 pixels show 8 pixels at step 0 and all 160 pixels at step
                        // 19.
                        GameScreen.saveAndClip(graphics, left, top + line * lineStep, lineText.length() * charStep * (step + 1) / 20, lineStep);
                    }

                    for (int ch = 0; ch < lineText.length(); ++ch) {
                        if (vertical) {
                            gameCanvas.drawOutlined(graphics, "" + lineText.charAt(ch), x, y + ch * charStep, GameScreen.anchorLeft, colors);
                        } else {
                            gameCanvas.drawOutlined(graphics, "" + lineText.charAt(ch), x + ch * charStep, y, GameScreen.anchorLeft, colors);
                        }
                    }

                    GameScreen.restoreClip(graphics);
                    drawFooter(graphics);
                    flushFrame();
                }
            }

            drawFooter(graphics);
            gameCanvas.flush();
            // After each page the screen waits for a key before the next page is drawn.
            waitForKey();
        }
    }

    private static void drawFooter(Graphics g) {
        // Draws UI icon 33 near the bottom-left, 24 pixels above the screen bottom; it is repeated
        // on every frame of both text effects.
        UiRenderer.drawIconAt(33, 10, 320 - 24);
    }

    public static void scrollText(Stage scene, String text, int width, int height, boolean vertical, int speed, int fontId, int glyphWidth, int glyphHeight) {
        if (GameUtils.consoleMode) {
            return;
        }

        int left = (240 - width) / 2;
        int top = (320 - height) / 2;
        int lineSpacing = vertical ? glyphWidth : glyphHeight;
        int charSpacing = vertical ? glyphHeight : glyphWidth;
        int span = vertical ? height : width;
        String[] lines = GameUtils.splitText(text, '|', span / charSpacing);
        // offset starts one line spacing back, so the first line begins just outside the window.
        int offset = -lineSpacing;
        int[] colors = new int[]{13421772, 3351057, 5656904, 13547407};
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            // While a key in mask 0x100 | 0x1000 is held, 2 * speed more is added on top of the
            // normal speed below, so the scroll runs at three times its speed.
            if (GameScreen.isKeyHeld(0x100 | 0x1000)) {
                offset += 2 * speed;
            }

            GameScreen.clearReleasedKeys();
            offset += speed;
            // Ends once the last line has passed the far edge. Example: height 200 and 10 lines at
            // 20 pixels end when offset exceeds 400.
            if (offset - span > lines.length * lineSpacing) {
                running = false;
            }

            UiRenderer.drawScene(graphics, scene, false);
            GameScreen.saveAndClip(graphics, left, top, width, height);

            for (int line = 0; line < lines.length; ++line) {
                int x;
                int y;
                if (vertical) {
                    // Vertical lines enter from the right and move left as offset grows.
                    // Horizontal lines start below the window at top + span and move up.
                    x = left - offset + line * lineSpacing + span;
                    y = top;
                } else {
                    x = left;
                    y = top + span + line * lineSpacing - offset;
                }

                gameCanvas.drawImageText(graphics, fontId, glyphWidth, glyphHeight, lines[line], x, y, 0, colors, vertical);
            }

            GameScreen.restoreClip(graphics);
            drawFooter(graphics);
            flushFrame();
        }

        // The font given by fontId is released when the scroll ends.
        gameCanvas.unloadFont(fontId);
    }

    public static void showHint(int id, String text) {
        if (240 != 240) {
            return;
        }
    }

    public static int getOption(int index) {
        // Throws if resetOptions has not filled optionValues yet.
        return optionValues[index];
    }

    // Returns true when the option only takes effect after a restart
    public static boolean setOption(int index, int value) {
        // The value is stored before any side effect, so getOption sees it even for indices with
        // no case below.
        optionValues[index] = value;
        boolean needsRestart = false;
        switch (index) {
            case 0:
                // The volume is value * 10, so 5 gives 50. Zero stops the music and clears
                // musicOn; any positive value restarts it.
                GameUtils.setVolume(value * 10);
                if (value <= 0) {
                    GameUtils.stopMusic();
                    GameUtils.musicOn = false;
                    break;
                }
                GameUtils.replayMusic();
                GameUtils.musicOn = true;
                break;
            case 6:
                needsRestart = true;
                break;
            case 7:
                needsRestart = true;
                break;
            default:
                break;
        }

        return needsRestart;
    }

    private static boolean applyOptions(int[] indices, int[] values) {
        boolean needsRestart = false;

        // Every pair is applied, with no early exit, and the restart flags are OR-ed. indices must
        // be at least as long as values.
        for (int i = 0; i < values.length; ++i) {
            if (setOption(indices[i], values[i])) {
                needsRestart = true;
            }
        }

        return needsRestart;
    }

    public static void resetOptions() {
        // Nine defaults, one per option index: volume 5, options 1 to 6 set to 1, option 7 to 0
        // and option 8 to 2.
        optionValues = new int[]{5, 1, 1, 1, 1, 1, 1, 0, 2};
    }

    public static void showSettings(int context) {
        // Each row holds a title, the '|'-separated choices and a help text, and is indexed by
        // option number.
        String[][] entries = new String[][]{{"T\u1eacP", "0|1|2|3|4|5|6|7|8|9|10",
                "Thi\u1ebft l\u1eadp tr\u00f2 ch\u01a1i kh\u1ed1i l\u01b0\u1ee3ng, s\u1ed1 l\u01b0\u1ee3ng c\u00e0ng l\u1edbn c\u00e0ng l\u1edbn kh\u1ed1i l\u01b0\u1ee3ng"},
                {"\u0110i\u1ec7n tho\u1ea1i rung", "X|V",
                "Cho d\u00f9 t\u00e1c d\u1ee5ng c\u1ee7a vi\u1ec7c cho ph\u00e9p vi\u1ec7c s\u1eed d\u1ee5ng \u0111i\u1ec7n tho\u1ea1i di \u0111\u1ed9ng rung"},
                {"Flash chuy\u1ec3n \u0111\u1ed5i m\u00e0n h\u00ecnh", "X|V",
                "\u0110i\u1ec1u n\u00e0y c\u00f3 th\u1ec3 chuy\u1ec3n \u0111\u1ed5i c\u00e1c hi\u1ec7u \u1ee9ng tr\u00f2 ch\u01a1i m\u00e0n h\u00ecnh gi\u1eadt g\u00e2n"},
                {"M\u1edd m\u00e0u", "X|V",
                "Cho d\u00f9 \u0111\u1ec3 cho ph\u00e9p vi\u1ec7c s\u1eed d\u1ee5ng m\u00e0u s\u1eafc m\u1edd, n\u1ebfu c\u00e1c tr\u00f2 ch\u01a1i kh\u00f4ng l\u00e0m vi\u1ec7c \u0111\u00fang, h\u00e3y t\u1eaft"},
                {"\u0110\u1ed1i tho\u1ea1i hi\u1ec3n th\u1ecb", "T\u1ed5ng|Di chuy\u1ec3n",
                "H\u1ed9p tho\u1ea1i s\u1ebd \u0111\u01b0a ra c\u00e1c c\u00e1ch, c\u00e1ch nhanh h\u01a1n b\u00ecnh th\u01b0\u1eddng"},
                {"T\u1ef1 \u0111\u1ed9ng \u0111\u1ed1i tho\u1ea1i", "X|V",
                "Sau khi khai m\u1ea1c cu\u1ed9c \u0111\u1ed1i tho\u1ea1i kh\u00f4ng b\u1eadt l\u00ean m\u1ed9t th\u1eddi gian sau khi ho\u1ea1t \u0111\u1ed9ng, t\u1ef1 \u0111\u1ed9ng s\u1ebd ti\u1ebfn h\u00e0nh \u0111\u1ed1i tho\u1ea1i ti\u1ebfp theo"},
                {"Ng\u1ecdn l\u1eeda h\u1ea1t", "X|V",
                "Cho d\u00f9 \u0111\u1ec3 cho ph\u00e9p c\u00e1c hi\u1ec7u \u1ee9ng ng\u1ecdn l\u1eeda tr\u1ea7n, n\u1ebfu c\u00e1c tr\u00f2 ch\u01a1i kh\u00f4ng l\u00e0m vi\u1ec7c \u0111\u00fang, h\u00e3y t\u1eaft"},
                {"Cache B\u1ea3n \u0111\u1ed3", "X|V",
                "\u0110i\u1ec1u n\u00e0y s\u1ebd t\u0103ng t\u1ed1c \u0111\u1ed9 chuy\u1ec3n sang m\u1edf h\u00e0ng r\u00e0o t\u1ed1c \u0111\u1ed9"},
                {"Font cache", "T\u1ed1i thi\u1ec3u|General|t\u1ed1i \u0111a",
                "\u0110\u1eb7t font cache kh\u00f4ng gian m\u1ea1ng tinh th\u1ec3, l\u1edbn h\u01a1n d\u00f2ng ch\u1ea3y c\u1ee7a kh\u00f4ng gian, nh\u01b0ng s\u1ebd l\u00e0m t\u0103ng b\u1ed9 nh\u1edb d\u1ea5u ch\u00e2n"}};
        // Only these option numbers appear in the menu, so options 5, 7 and 8 are not editable
        // here. Position i in the local arrays refers to option shown[i].
        int[] shown = new int[]{0, 1, 2, 3, 4, 6};
        int length = shown.length;
        String[] titles = new String[length];
        String[][] descriptions = new String[length][];
        String[][] choices = new String[length][];
        int[] values = new int[length];

        for (int i = 0; i < length; ++i) {
            int option = shown[i];
            titles[i] = entries[option][0];
            choices[i] = GameUtils.splitLines(entries[option][1]);
            descriptions[i] = GameUtils.splitByPipe(entries[option][2], 130);
            values[i] = optionValues[option];
        }

        // A snapshot taken before any edit; cancelling re-applies it, because edits take effect at
        // once.
        int[] saved = GameUtils.cloneInts(values);
        int[] cursor = new int[]{0, 0};
        int frame = 0;
        GameScreen.resetKeys();
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyRepeated(64)) {
                // Adding length - 1 and taking the modulus steps back with wraparound: 11 choices
                // and value 0 give 10. Each step goes straight through setOption, so a volume
                // change is heard while still browsing.
                values[cursor[1]] += choices[cursor[1]].length - 1;
                values[cursor[1]] %= choices[cursor[1]].length;
                setOption(shown[cursor[1]], values[cursor[1]]);
            } else if (GameScreen.isKeyRepeated(4 | 0x100)) {
                values[cursor[1]]++;
                values[cursor[1]] %= choices[cursor[1]].length;
                setOption(shown[cursor[1]], values[cursor[1]]);
            } else if (!scrollList(cursor, 4, length)) {
                if (GameScreen.isKeyJustPressed(4096)) {
                    if (confirm("Cho d\u00f9 vi\u1ec7c \u00e1p d\u1ee5ng c\u00e1c t\u00f9y ch\u1ecdn hi\u1ec7n t\u1ea1i?")) {
                        // optionValues already holds the edited values before Game.save(2) runs,
                        // since every change went through setOption. applyOptions then re-applies
                        // them only to learn whether a restart is needed.
                        Game.save(2);
                        boolean needsRestart = applyOptions(shown, values);
                        // The three restart notices appear only for context 1, the value
                        // runPauseMenu passes; the main menu passes 0.
                        if (context == 1 && needsRestart) {
                            showMessage("C\u00e0i \u0111\u1eb7t \u0111\u00e3 \u0111\u01b0\u1ee3c l\u01b0u");
                            showMessage("M\u1ed9t s\u1ed1 thi\u1ebft l\u1eadp c\u1ea7n");
                            showMessage("Kai l\u1ea1i t\u1ea7m \u1ea3nh h\u01b0\u1edfng");
                        }

                        running = false;
                    }
                } else if (GameScreen.isRightSoftJustPressed()) {
                    showMessage("B\u1ea1n h\u1ee7y b\u1ecf c\u00e1c thi\u1ebft l\u1eadp");
                    applyOptions(shown, saved);
                    running = false;
                }
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawSettings(graphics, cursor[0], cursor[1], values, titles, choices, descriptions, frame);
            flushFrame();
        }
    }

    public static boolean showListDialog(String title, String text, boolean centered) {
        int textWidth = 150;
        String[] lines = GameUtils.splitByChar(text, '|', textWidth);
        // Empty text returns false at once, without a frame drawn.
        if (lines.length <= 0) {
            return false;
        }

        boolean hasTitle = title != null && title.length() > 0;
        int rowHeight = 22;
        int header = hasTitle ? 30 : 10;
        int visible = Math.min(5, lines.length);
        // Up to five rows of 22 pixels, plus a 30-pixel header when titled (10 without) and 10 of
        // padding. Example: a title and 8 lines give 5 * 22 + 30 + 10 = 150.
        int boxHeight = visible * rowHeight + header + 10;
        int textX = 45;
        // Subtraction binds tighter than the shift, so this is (320 - boxHeight) / 2; a 150-pixel
        // box sits at 85.
        int boxY = 320 - boxHeight >> 1;
        int scroll = 0;
        int frame = 0;
        boolean confirmed = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyRepeated(1)) {
                if (scroll > 0) {
                    --scroll;
                }
            } else if (GameScreen.isKeyRepeated(16)) {
                // The window stops when its last row reaches the last line, so lines[scroll + row]
                // stays within bounds.
                if (scroll + visible < lines.length) {
                    ++scroll;
                }
            } else if (GameScreen.isOkPressed()) {
                confirmed = true;
                running = false;
            } else if (GameScreen.isRightSoftJustPressed()) {
                confirmed = false;
                running = false;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawBorderPanel(graphics, 35, boxY, 170, boxHeight);
            if (title != null && title.length() > 0) {
                gameCanvas.drawOutlined(graphics, title, 120, boxY + header / 2, GameScreen.anchorCenter, UiRenderer.normalTextColors);
            }

            graphics.setColor(16686112);

            for (int row = 0; row < visible; ++row) {
                UiRenderer.drawTextCentered(graphics, textX, boxY + header + rowHeight * row + 11, textWidth, lines[scroll + row], centered);
            }

            UiRenderer.drawScrollHint(graphics, textX, boxY + header - 10, textWidth, visible * rowHeight + 20, true, scroll, lines.length - visible, frame);
            flushFrame();
        }

        // Called after the loop ends by OK or by the right soft key.
        gameCanvas.layoutSoftKeysDefault();
        return confirmed;
    }

    public static boolean showStatChange(PlayerCharacter hero, int[] stats, boolean signed, boolean bordered) {
        String[] labels = new String[]{"Low t\u1ea5n c\u00f4ng", "Takashi Osamu", "M\u00e1u", "M\u1ef9", "Qu\u1ed1c ph\u00f2ng",
                "Tra\u0341nh", "Crit"};
        int boxWidth = 120;
        // Drawn once, with no loop. Seven labelled rows 14 pixels apart start 28 pixels below the
        // box top, so stats must hold at least seven values.
        int boxHeight = 130 + (bordered ? 10 : 0);
        int boxX = (240 - boxWidth) / 2;
        int boxY = (320 - boxHeight) * 2 / 5;
        UiRenderer.drawBorderPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        if (bordered) {
            UiRenderer.drawHeaderBar(graphics, boxX, boxY, boxWidth, boxHeight, (byte) 7, (byte) 9);
        }

        UiRenderer.drawFilledBox(graphics, boxX + 20, boxY + 2, 80, 20, UiRenderer.cardBorderColors, false);
        UiRenderer.drawIconFrame(graphics, hero.tier, boxX + 60 - 22, boxY + 4);
        int rowHeight = 14;

        for (int i = 0; i < labels.length; ++i) {
            int y = boxY + rowHeight * i + 28;
            gameCanvas.drawStringWithBorder(graphics, labels[i], boxX + 10, y, 0, UiRenderer.normalTextColors);
            UiRenderer.drawNumberRowBytes(graphics, (byte) 1, 0, encodeSignedNumber(stats[i], signed), boxX + boxWidth - 10, y, (byte) 1);
        }

        gameCanvas.flush();
        // useItem equips the item only when this returns true.
        return waitForKey();
    }

    public static void showGrowth(PlayerCharacter[] heroes, int[] oldHp, int[] oldMp) {
        int count = heroes.length;
        int barWidth = 64;
        int barHeight = 6;
        int barGap = 14;
        int rowHeight = 30;
        int boxWidth = 140;
        int boxHeight = count * rowHeight + 10;
        int boxX = (240 - boxWidth) / 2;
        int boxY = (320 - boxHeight) * 2 / 5;
        int barX = boxX + 60;
        GameScreen.resetKeys();

        // Interpolates HP and MP bars from the old values to the current ones over 11 frames.
        // Example: old 40 and current 100 give 40 + 3 * 60 / 10 = 58 at step 3. OK ends the
        // animation early and also skips the final wait for a key.
        for (int step = 0; step <= 10; ++step) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isOkPressed()) {
                GameScreen.clearReleasedKeys();
                return;
            }

            GameScreen.clearReleasedKeys();
            UiRenderer.drawBorderPanel(graphics, boxX, boxY, boxWidth, boxHeight);

            for (int i = 0; i < heroes.length; ++i) {
                int y = boxY + rowHeight * i + 10 + 4;
                UiRenderer.drawIconFrame(graphics, heroes[i].tier, boxX + 10, y);
                int hp = oldHp[i] + step * (heroes[i].hp - oldHp[i]) / 10;
                UiRenderer.drawDualBar(graphics, barX, y, barWidth, barHeight, 0, heroes[i].maxHp, hp);
                y += barGap;
                int mp = oldMp[i] + step * (heroes[i].mp - oldMp[i]) / 10;
                UiRenderer.drawDualBar(graphics, barX, y, barWidth, barHeight, 1, heroes[i].maxMp, mp);
            }

            flushFrame();
        }

        waitForKey();
    }

    public static boolean checkPayment(int id) {
        if (GameUtils.retryCount > 0) {
            showMessage("cu\u1ed1i c\u1ee7a b\u1ea1n kh\u00f4ng thanh to\u00e1n, t\u00edch l\u0169y \u0111\u1ec3 tr\u1ea3 ti\u1ec1n n\u00e0y");
        }

        new StringBuffer();
        return true;
    }

    public static void initMainMenu() {
        // Six entries in on-screen order; runMainMenu wraps its selection over them.
        menuActions = new byte[]{0, 1, 3, 2, 8, 5};
    }

    public static void releaseMenuImages() {
        // Drops the menu images cached by path, then releases cache group 2.
        GameUtils.removeCachedImage("/c_beijing.png");
        GameUtils.removeCachedImage("/c_renwu.png");
        GameUtils.removeCachedImage("/c_bt.png");
        GameUtils.removeCachedImage("/c_shang.png");
        GameUtils.removeCachedImage("/c_wenzi.png");
        GameUtils.removeCachedImage("/f_fb.png");
        GameUtils.releaseCache(2);
    }

    public static void runMainMenu() {
        boolean running = true;
        int selection = 0;
        int frame = 0;
        Panel logo = new Panel("f_fb", 0, true);
        int actionOffset = 0;
        if (240 == 240) {
            logo.setAction(1 + actionOffset, true, false, false, false, 240 / 2 - 80 + 56 + 16, 320 / 2 + 45 + 6 - 8);
        } else if (240 == 320) {
            logo.setAction(1 + actionOffset, true, false, false, false, 240 / 2 - 80 + 56 + 16, 320 / 2 + 45 + 6 - 8);
        } else if (240 == 360) {
            logo.setAction(1 + actionOffset, true, false, false, false, 240 / 2 - 20, 320 / 2 + 6 + 30);
        } else {
            logo.setAction(0 + actionOffset, true, false, false, false, 24, 320 / 2 + 45 + 6);
        }

        while (running) {
            if (frame == 3) {
                // Music starts on the fourth frame of the menu, not on its first.
                GameUtils.playTrack(1);
            }

            GameScreen.advanceKeyFrame();
            if (GameScreen.isOkPressed()) {
                // handleMainMenu returns true to end the menu. If no game has started, as after
                // quitting, the method returns before the transition and cleanup below.
                if (handleMainMenu(graphics, selection)) {
                    if (!Game.gameStarted) {
                        return;
                    }
                    break;
                }
            } else if (GameScreen.isKeyJustPressed(65)) {
                selection = (selection > 0 ? selection : menuActions.length) - 1;
            } else if (GameScreen.isKeyJustPressed(20)) {
                selection = selection < menuActions.length - 1 ? selection + 1 : 0;
            }

            GameScreen.clearReleasedKeys();
            UiRenderer.drawMainMenu(graphics, menuActions, mainMenuItems, selection, frame++, logo);
            flushFrame();
        }

        paintTransition(5);
        if (logo != null) {
            logo.release();
            logo = null;
        }

        // Cleanup follows the first transition frame: the logo is released, Game.state is reset to
        // 0 and the menu images are dropped before the second frame.
        Game.state = 0;
        releaseMenuImages();
        paintTransition(10);
    }

    private static boolean handleMainMenu(Graphics g, int selection) {
        boolean done = false;
        // Returns true when the menu should end: new game, a load that succeeded, quit, or a link
        // that openLink accepts. Help and settings return false, so the menu carries on after
        // them.
        switch (menuActions[selection]) {
            case 0:
                Game.newGame();
                done = true;
                break;
            case 1:
                if (Game.loadGame()) {
                    done = true;
                }
                break;
            case 2:
                showHelpText(GameUtils.getHelpText((byte) 1), true);
                break;
            case 3:
                showHelpText(GameUtils.getHelpText((byte) 0), false);
                break;
            case 4:
                showSettings(0);
                break;
            case 5:
                done = true;
                Game.quit();
                break;
            case 7:
                done = GameMIDlet.openLink(GameUtils.getHelpText((byte) 21), false);
                break;
            case 8:
                done = GameMIDlet.openLink(GameUtils.getHelpText((byte) 22), false);
                break;
            default:
                break;
        }

        return done;
    }

    public static void showHelpText(String text, boolean centered) {
        // Sets the small font on the shared graphics, and it stays set after this screen closes.
        graphics.setFont(GameScreen.smallFont);
        String[] lines = GameUtils.splitTextKeepMarkup(text, '|', 215, true);
        int scroll = 0;
        int top = 30;
        // Leaves room for a 30-pixel header: 280 / charSpacing rows.
        int visibleLines = 280 / GameScreen.charSpacing;
        boolean done = false;

        while (!done) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyRepeated(1) && scroll > 0) {
                --scroll;
            }

            // The right soft key is tested only in the else branch of the down key, so a frame
            // with both held scrolls rather than exits.
            if (GameScreen.isKeyRepeated(16)) {
                if (scroll + visibleLines < lines.length) {
                    ++scroll;
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                done = true;
            }

            GameScreen.clearReleasedKeys();
            gameCanvas.drawBorder(graphics, 0, 0, 240, 320, UiRenderer.panelColors);
            UiRenderer.drawHeaderBar(graphics, 0, 0, 240, 320, (byte) -1, (byte) 9);
            graphics.setColor(16439205);

            for (int line = 0; line < visibleLines && scroll + line < lines.length; ++line) {
                if (centered) {
                    gameCanvas.drawSystemText(graphics, lines[scroll + line], 240 / 2, top + line * GameScreen.charSpacing, 1);
                } else {
                    gameCanvas.drawSystemText(graphics, lines[scroll + line], 10, top + line * GameScreen.charSpacing, 0);
                }
            }

            flushFrame();
        }
    }

    private static void initPauseMenu() {
        // Codes 0 to 6 in display order, matched one to one by handlePauseMenu.
        pauseMenuActions = new byte[]{0, 1, 2, 3, 4, 5, 6};
    }

    public static void runPauseMenu() {
        GameScreen.resetKeys();
        int selection = 0;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyRepeated(1)) {
                selection = GameUtils.wrapIndex(selection - 1, 0, pauseMenuActions.length - 1);
            } else if (GameScreen.isKeyRepeated(16)) {
                selection = GameUtils.wrapIndex(selection + 1, 0, pauseMenuActions.length - 1);
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
            } else if (GameScreen.isOkPressed()) {
                // The menu stays open after an action unless handlePauseMenu reports that it
                // should close.
                running = !handlePauseMenu(pauseMenuActions[selection]);
            }

            GameScreen.clearReleasedKeys();
            // Each frame repaints the game screen behind the menu.
            UiRenderer.drawScreen(graphics);
            UiRenderer.drawTabHeader(graphics, (byte) 8, (byte) 7, (byte) 9);
            UiRenderer.drawByteOptions(graphics, pauseMenuActions, pauseMenuItems, selection);
            flushFrame();
        }

        GameUtils.releaseCache(2);
    }

    private static boolean handlePauseMenu(int action) {
        boolean close = false;
        switch (action) {
            case 0:
                // Once expBoost is above 3 the purchase is refused with a message; otherwise
                // service 0 is bought.
                if (Game.expBoost > 3) {
                    showMessageTimed("4 l\u1ea7n|kinh nghi\u1ec7m hi\u1ec7n t\u1ea1i \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn tr\u1ea7n|kh\u00f4ng l\u1eb7p l\u1ea1i mua h\u00e0ng",
                            10);
                    break;
                }
                Game.buyService(0);
                break;
            case 1:
                PlayerCharacter[] heroes = Game.squad.getFrontUnits();
                boolean canLevelUp = false;

                // One timed message is shown for each front unit whose skill equals Game.maxLevel.
                for (int i = 0; i < heroes.length; ++i) {
                    if (heroes[i].skill == Game.maxLevel) {
                        showMessageTimed("Vai tr\u00f2 \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ee9c \u0111\u1ed9 h\u1ea1n ch\u1ebf, m\u1edf n\u1eafp c\u1ea5p tr\u01b0\u1edbc khi s\u1eed d\u1ee5ng t\u00ednh n\u0103ng n\u00e0y",
                                10);
                    }
                }

                // The service is bought if any front unit's skill is below 99; otherwise a message
                // is shown.
                for (int i = 0; i < heroes.length; ++i) {
                    if (heroes[i].skill < 99) {
                        canLevelUp = true;
                        break;
                    }
                }

                if (canLevelUp) {
                    Game.buyService(14);
                    break;
                }
                showMessageTimed("N\u00e2ng c\u1ea5p v\u00e0 vai tr\u00f2 c\u1ee7a c\u1ea3|cap c\u1ea7n mua", 10);
                break;
            case 2:
                close = true;
                break;
            case 3:
                // Saving keeps the menu open. Loading closes it only when the load succeeds, after
                // Game.afterLoad.
                Game.save(1);
                break;
            case 4:
                if (Game.loadGame()) {
                    Game.afterLoad();
                    close = true;
                }
                break;
            case 5:
                // Context 1 makes showSettings show its restart notices.
                showSettings(1);
                break;
            case 6:
                if (confirm("Ch\u1eafc ch\u1eafn \u0111\u1ec3 tr\u1edf v\u1ec1 menu ch\u00ednh?")) {
                    // Only a confirmed return to the main menu changes the stage and closes the
                    // pause menu.
                    Game.changeStage(-1, -1, -1, -1);
                    close = true;
                }
                break;
            default:
                break;
        }

        return close;
    }

    public static void initExtra() {}

    public static void runStatusMenu() {
        // Role sprites are loaded for the sub-screens and released at the end of this method.
        UiRenderer.initRoleSprites();
        int selection = 0;

        // Slides the column in over five frames, at offsets 60, 45, 30, 15 and 0. A selection of
        // -1 shows no highlight while it moves.
        for (int offset = 60; offset >= 0; offset -= 15) {
            UiRenderer.drawScreen(graphics);
            UiRenderer.drawMenuColumn(graphics, 240 + offset, 320 - 20, -1, 0);
            flushFrame();
        }

        UiRenderer.drawScreen(graphics);
        UiRenderer.drawMenuColumn(graphics, 240, 320 - 20, selection, 0);
        flushFrame();
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isOkPressed()) {
                // Each sub-screen blocks until closed; this loop then resumes and repaints.
                // Selection wraps over 0 to 5, one value per case.
                switch (selection) {
                    case 0:
                        showHeroSkills();
                        break;
                    case 1:
                        showEquipment();
                        break;
                    case 2:
                        showInventory();
                        break;
                    case 3:
                        showFormations();
                        break;
                    case 4:
                        showCollection();
                        break;
                    case 5:
                        showCatalog();
                        break;
                    default:
                        break;
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
            } else if (GameScreen.isKeyRepeated(1)) {
                selection = GameUtils.wrapIndex(selection - 1, 0, 5);
            } else if (GameScreen.isKeyRepeated(16)) {
                selection = GameUtils.wrapIndex(selection + 1, 0, 5);
            }

            GameScreen.clearReleasedKeys();
            UiRenderer.drawScreen(graphics);
            UiRenderer.drawMenuColumn(graphics, 240, 320 - 20, selection, 0);
            flushFrame();
        }

        // Slides out over three frames (offsets 0, 25, 50), paced by 100 ms sleeps rather than by
        // frame ticks.
        for (int offset = 0; offset < 60; offset += 25) {
            UiRenderer.drawScreen(graphics);
            UiRenderer.drawMenuColumn(graphics, 240 + offset, 320 - 20, -1, 0);
            gameCanvas.flush();
            Game.sleep(100L);
        }

        UiRenderer.drawScreen(graphics);
        gameCanvas.flush();
        UiRenderer.releaseRoleSprites();
    }

    private static boolean showHeroSkills() {
        int frame = 0;
        int heroIndex = 0;
        PlayerCharacter[] heroes = Game.squad.getFrontUnits();
        PlayerCharacter hero = heroes[heroIndex];
        Item[] skills = hero.getSkills();
        int[] cursor = new int[]{0, 0};
        boolean browsing = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            // While browsing, scrollList gets up and down first. The unit and mode keys are
            // checked only when it did not consume the frame.
            if (!browsing || !scrollList(cursor, 4, skills.length)) {
                if (GameScreen.isKeyRepeated(64)) {
                    // Unit changes clamp at both ends and do not wrap.
                    if (heroIndex > 0) {
                        --heroIndex;
                    }
                } else if (GameScreen.isKeyRepeated(4)) {
                    if (heroIndex < heroes.length - 1) {
                        ++heroIndex;
                    }
                } else if (GameScreen.isOkPressed()) {
                    if (!browsing) {
                        browsing = true;
                        cursor[1] = 0;
                        cursor[0] = 0;
                    }
                } else if (GameScreen.isRightSoftJustPressed()) {
                    // The first right soft key leaves the skill list, and continue skips this
                    // frame's drawing. A second right soft key closes the screen.
                    if (browsing) {
                        browsing = false;
                        GameScreen.clearReleasedKeys();
                        continue;
                    }
                    return true;
                }
            }

            GameScreen.clearReleasedKeys();
            // A change of unit is detected by reference; it resets the cursor and reloads that
            // unit's skills.
            if (heroes[heroIndex] != hero) {
                hero = heroes[heroIndex];
                cursor[1] = 0;
                cursor[0] = 0;
                skills = hero.getSkills();
            }

            ++frame;
            UiRenderer.drawTabHeader(graphics, (byte) 0, browsing ? (byte) -1 : (byte) 0, (byte) 9);
            // The portrait's animation frame stays at 0 while browsing skills.
            UiRenderer.drawPortraitBox(graphics, heroIndex, heroes.length, hero, browsing ? 0 : frame);
            UiRenderer.drawGeneralInfo(graphics, hero);
            UiRenderer.drawUnitInfo(graphics, hero);
            if (browsing) {
                UiRenderer.drawSkillPanel(graphics, hero, skills, cursor[0], cursor[1], frame);
            } else {
                UiRenderer.drawStatsInfo(graphics, hero);
            }

            flushFrame();
        }

        return false;
    }

    private static boolean showEquipment() {
        int frame = 0;
        int heroIndex = 0;
        int slot = 0;
        PlayerCharacter[] heroes = Game.squad.getFrontUnits();
        PlayerCharacter hero = heroes[0];
        boolean choosing = false;
        int[] cursor = new int[]{0, 0};
        Item[] equipped = hero.getEquipped();
        Item[] choices = null;

        for (int i = 0; i < UiRenderer.roleSprites.length; ++i) {
            // Every role sprite is set to its last action at x originX + 43, y 168.
            UiRenderer.roleSprites[i].setAction(UiRenderer.roleSprites[i].sprite.actions.length - 1, false, false, true, false, UiRenderer.originX + 43, 168);
        }

        Item emptyItem = new Item();
        Item current = null;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (choosing) {
                // The candidate grid has 3 visible rows of 7 columns.
                if (scrollPaged(cursor, 3, 7, choices.length)) {
                    frame = 0;
                } else if (GameScreen.isOkPressed()) {
                    Item picked = selectedItem(choices, cursor);
                    int action;
                    // The menu depends on what is picked and what is equipped. Both present give
                    // three choices, 0 to 2. An empty cell over an equipped slot gives two choices
                    // shifted up by one, so they act as 1 and 2. An item over an empty slot maps
                    // its second choice to 2. An empty cell over an empty slot ignores OK.
                    if (picked != null && equipped[slot] != null) {
                        action = choose(null, "Thay th\u1ebf|b\u1ecf|h\u1ee7y b\u1ecf");
                    } else if (picked == null && equipped[slot] != null) {
                        action = choose(null, "H\u1ee7y b\u1ecf|hu\u1ef7 b\u1ecf");
                        if (action >= 0) {
                            ++action;
                        }
                    } else {
                        if (picked == null || equipped[slot] != null) {
                            GameScreen.clearReleasedKeys();
                            continue;
                        }

                        action = choose(null, "Thi\u1ebft b\u1ecb|Hu\u1ef7");
                        if (action == 1) {
                            ++action;
                        }
                    }

                    // 0 replaces, 1 removes the equipped item
                    if (action == 0 || action == 1) {
                        if (action == 1) {
                            picked = null;
                        }

                        if (picked != null && !hero.canUseSkill(picked)) {
                            // Failures whose reason starts with this prefix are rejected without a
                            // message; any other reason is shown.
                            if (!hero.failReason.startsWith("M\u1ee9c s\u1eed d\u1ee5ng l\u00e0 kh\u00f4ng \u0111\u1ee7")) {
                                showMessageTimed(hero.failReason, -1);
                            }

                            GameScreen.clearReleasedKeys();
                            continue;
                        }

                        // On success the local copy of the equipment is updated and the candidates
                        // are reloaded before leaving choosing mode.
                        hero.equip(slot, picked);
                        equipped[slot] = picked;
                        choices = hero.getCandidates(slot);
                        choosing = !choosing;
                    }

                    GameScreen.clearReleasedKeys();
                    continue;
                } else if (GameScreen.isRightSoftJustPressed()) {
                    choosing = false;
                    current = null;
                }
            } else if (GameScreen.isKeyRepeated(1)) {
                // Adding 5 modulo 6 steps back with wraparound over the six slots: 0 gives 5.
                slot += 5;
                slot %= 6;
                frame = 0;
            } else if (GameScreen.isKeyRepeated(16)) {
                ++slot;
                slot %= 6;
                frame = 0;
            } else if (GameScreen.isKeyJustPressed(64)) {
                heroIndex = heroIndex > 0 ? heroIndex - 1 : heroIndex;
                hero = heroes[heroIndex];
                equipped = hero.getEquipped();
                frame = 0;
            } else if (GameScreen.isKeyJustPressed(4)) {
                heroIndex = heroIndex + 1 < heroes.length ? heroIndex + 1 : heroIndex;
                hero = heroes[heroIndex];
                equipped = hero.getEquipped();
                frame = 0;
            } else if (GameScreen.isOkPressed()) {
                choosing = !choosing;
                cursor[1] = 0;
                cursor[0] = 0;
                choices = hero.getCandidates(slot);
                current = hero.getEquippedAt(slot);
                frame = 0;
            } else if (GameScreen.isRightSoftJustPressed()) {
                break;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            if (240 > 176) {
                UiRenderer.drawScreen(graphics);
            }

            UiRenderer.drawTabHeader(graphics, (byte) 1, choosing ? (byte) -1 : (byte) 1, (byte) 9);
            UiRenderer.drawEquipPanel(graphics, heroIndex, heroes.length, hero, 3, 2, equipped, slot, choosing ? 0 : frame);
            if (choosing) {
                // When the cursor sits on a padded empty cell, stats are compared against a blank
                // Item and no candidate is highlighted.
                if (cursor[1] < choices.length) {
                    UiRenderer.drawCompareStats(graphics, hero, current, choices[cursor[1]]);
                    UiRenderer.drawEquipChoices(graphics, 3, 7, cursor[0], cursor[1], slot, choices, frame, choices[cursor[1]]);
                } else {
                    UiRenderer.drawCompareStats(graphics, hero, current, emptyItem);
                    UiRenderer.drawEquipChoices(graphics, 3, 7, cursor[0], cursor[1], slot, choices, frame, null);
                }
            } else {
                UiRenderer.drawCompareStats(graphics, hero, null, equipped[slot]);
                UiRenderer.drawItemDetail(graphics, hero, equipped[slot]);
            }

            flushFrame();
        }

        // The Item cache is cleared when the screen closes.
        Item.clearCache();
        return false;
    }

    public static void drawPanelText(Graphics g, String title, Item item, int owned, int total) {
        boolean done = false;
        int frame = 0;

        while (!done) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isRightSoftJustPressed() || GameScreen.isOkPressed()) {
                // OK and cancel are ignored for the first 10 frames, so a press still registered
                // from opening the summary does not close it.
                if (frame > 10) {
                    done = true;
                }
            }

            GameScreen.clearReleasedKeys();
            UiRenderer.drawItemSummary(g, title, item, owned, total, UiRenderer.originX + 33, 116, 0, frame);
            flushFrame();
            ++frame;
        }
    }

    private static boolean showInventory() {
        int frame = 0;
        int tab = 0;
        int rows = 6;
        int columns = 5;
        Item[] items = getItemsByTab(tab);
        Item current = null;
        // -1 in cursor[1] means no cell is selected while choosing a tab.
        int[] cursor = new int[]{0, -1};
        boolean browsing = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (browsing) {
                if (items != null && scrollPaged(cursor, rows, columns, items.length)) {
                    current = selectedItem(items, cursor);
                    frame = 0;
                } else if (GameScreen.isOkPressed()) {
                    if (useItem(tab, current)) {
                        items = getItemsByTab(tab);
                        // Using an item can shrink the list. When the selection falls past the new
                        // end, it resets to the first cell.
                        if (cursor[1] >= items.length) {
                            cursor[0] = 0;
                            cursor[1] = 0;
                        }

                        current = selectedItem(items, cursor);
                    }
                } else if (GameScreen.isRightSoftJustPressed()) {
                    // Leaving the grid clears both the selection and the current item.
                    browsing = !browsing;
                    cursor[1] = -1;
                    current = null;
                    frame = 0;
                }
            } else if (GameScreen.isKeyJustPressed(1)) {
                // Five tabs wrap over 0 to 4; each change reloads that tab's items.
                tab = GameUtils.wrapIndex(tab - 1, 0, 4);
                items = getItemsByTab(tab);
                frame = 0;
            } else if (GameScreen.isKeyJustPressed(16)) {
                tab = GameUtils.wrapIndex(tab + 1, 0, 4);
                items = getItemsByTab(tab);
                frame = 0;
            } else if (GameScreen.isKeyJustPressed(4) || GameScreen.isOkPressed()) {
                cursor[0] = 0;
                cursor[1] = 0;
                current = selectedItem(items, cursor);
                frame = 0;
                browsing = !browsing;
            } else if (GameScreen.isRightSoftJustPressed()) {
                break;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawTabHeader(graphics, (byte) 2, (byte) 2, (byte) 9);
            UiRenderer.drawInventory(graphics, rows, columns, tab, cursor[0], cursor[1], items, frame, current);
            flushFrame();
        }

        Item.clearCache();
        return false;
    }

    private static boolean useItem(int tab, Item item) {
        if (item == null) {
            return false;
        }

        String verb;
        if (tab == 0) {
            verb = "Thi\u1ebft b\u1ecb";
        } else {
            verb = "S\u1eed d\u1ee5ng";
        }

        // The first choice reads as equip on tab 0 and use on every other tab. Cancelling returns
        // false before anything changes.
        int action = choose(null, verb + "|B\u00e1n|th\u1ea3");
        if (action < 0) {
            return false;
        }

        if (action == 1) {
            // tradeItem treats maxStack as the sell price and refuses to sell when it is 0.
            tradeItem(item, true);
        } else if (action == 2) {
            // An item with a maxStack of 0 or less cannot be discarded. After confirmation, the
            // whole owned count is discarded.
            if (item.maxStack <= 0) {
                showMessageTimed("M\u1ee5c n\u00e0y kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c lo\u1ea1i b\u1ecf!", -1);
            } else if (confirm("Ch\u1eafc ch\u1eafn b\u1ea1n mu\u1ed1n lo\u1ea1i b\u1ecf?")) {
                Game.squad.discardItem(item, item.ownedCount);
            }
        } else {
            switch (tab) {
                case 0:
                case 1:
                    PlayerCharacter hero = selectHero();
                    if (hero == null) {
                        return false;
                    }

                    // A null stat difference means the unit cannot take the item. A preview
                    // confirmed in showStatChange equips it.
                    int[] stats = hero.getStatDiff(item);
                    if (null == stats) {
                        if (!hero.failReason.startsWith("M\u1ee9c s\u1eed d\u1ee5ng l\u00e0 kh\u00f4ng \u0111\u1ee7")) {
                            showMessageTimed(hero.failReason, -1);
                        }
                        break;
                    }

                    if (showStatChange(hero, stats, true, true)) {
                        hero.equipItem(item);
                    }
                    break;
                case 2:
                    // On tab 2, type 2 items are refused and false is returned, so the caller does
                    // not reload its list.
                    if (item.type == 2) {
                        showMessage("thu\u1ed1c ph\u1ee5 c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng");
                        return false;
                    }

                    Game.squad.useItemInBattle(item);
                    break;
                case 3:
                    showMessageTimed("c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng", -1);
                    break;
                case 4:
                    if (item.type == 1) {
                        Game.squad.useSingleUnitItem(item);
                        break;
                    }
                    showMessageTimed("c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng", -1);
                    break;
                default:
                    break;
            }
        }

        // Every other path returns true, even when only a message was shown, so the caller reloads
        // its item list.
        return true;
    }

    private static Item[] getItemsByTab(int tab) {
        Squad party = Game.squad;
        Item[] items = null;
        // Tabs 0 and 1 read the bag by kind codes; tabs 2 to 4 use getShopItemsByKind. Any other
        // tab gives null.
        switch (tab) {
            case 0:
                items = party.getBagItemsByKind(new int[]{2, 1, 0, 3});
                break;
            case 1:
                items = party.getBagItemsByKind(new int[]{4, 5});
                break;
            case 2:
                items = party.getShopItemsByKind(new int[]{0, 2}, true);
                break;
            case 3:
                items = party.getShopItemsByKind(new int[]{4, 5}, true);
                break;
            case 4:
                items = party.getShopItemsByKind(new int[]{1, 3}, true);
                break;
            default:
                break;
        }

        return items;
    }

    private static boolean showFormations() {
        int frame = 0;
        int index = 0;
        UiRenderer.selectFormation(Game.squad.formation[index]);
        short[] formations = Game.squad.formation;
        String[] names = new String[formations.length];
        String[] descriptions = new String[formations.length];
        String formationActions = "Default CH\u00c1Y|CH\u00c1Y s\u1edf h\u1eefu|CH\u00c1Y N\u00e2ng c\u1ea5p|Quay l\u1ea1i";
        String slotActions = "Default CH\u00c1Y|CH\u00c1Y|N\u00e2ng c\u1ea5p Back";

        for (int i = 0; i < formations.length; ++i) {
            // Names and descriptions are looked up by formation id, not by list position.
            names[i] = ItemDataLoader.formationNames[formations[i]];
            descriptions[i] = ItemDataLoader.formationDescriptions[formations[i]];
        }

        PlayerCharacter[] heroes = Game.squad.getFrontUnits();
        int[] portraits = new int[heroes.length];

        for (int i = 0; i < heroes.length; ++i) {
            portraits[i] = heroes[i].tier;
        }

        int slot = -1;
        boolean editing = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyRepeated(1)) {
                if (!editing) {
                    index = GameUtils.wrapIndex(index - 1, 0, formations.length - 1);
                    UiRenderer.selectFormation(formations[index]);
                } else {
                    // While editing, up and down cycle slot over 0 to 5 with wraparound; otherwise
                    // they wrap over the formations and update the preview.
                    slot += 5;
                    slot %= 6;
                }

                frame = 0;
            } else if (GameScreen.isKeyRepeated(16)) {
                if (!editing) {
                    index = GameUtils.wrapIndex(index + 1, 0, formations.length - 1);
                    UiRenderer.selectFormation(formations[index]);
                } else {
                    ++slot;
                    slot %= 6;
                }

                frame = 0;
            } else if ((GameScreen.isKeyJustPressed(4) && !editing) || GameScreen.isOkPressed()) {
                int action;
                if (!editing) {
                    action = choose(null, formationActions);
                } else {
                    action = choose(null, slotActions);
                    // The editing menu has three entries; shifting those after the first makes 1
                    // the upgrade branch. The third entry becomes 3, which no branch handles.
                    if (action > 0) {
                        ++action;
                    }
                }

                if (action == 0) {
                    if (confirm("\u662f\u5426\u5c06\u5f53\u524d\u9635\u6cd5|\u8bbe\u7f6e\u4e3a\u9ed8\u8ba4\u9635\u6cd5?")) {
                        Game.squad.activeFormation = formations[index];
                        showMessage("CH\u00c1Y thay th\u1ebf" + names[index]);
                    }
                } else if (action == 1) {
                    editing = true;
                    frame = 0;
                    slot = 0;
                } else if (action == 2) {
                    // The level is the id modulo levelsPerFormation, and an upgrade adds the id
                    // one above. Levels 0 and 1 can be upgraded.
                    int level = formations[index] % ItemDataLoader.levelsPerFormation;
                    if (level < 2) {
                        // The && short-circuits, so gold is spent only after the player confirms;
                        // a failed spendGold adds nothing.
                        if (confirm("Cho d\u00f9 chi ti\u00eau" + ItemDataLoader.formationPrices[formations[index]]
                                + "L\u1ea1ng b\u1ea1c \u0111\u1ec3" + names[index]
                                + "N\u00e2ng cao tr\u00ecnh \u0111\u1ed9?")
                                && Game.squad.spendGold(ItemDataLoader.formationPrices[formations[index]])) {
                            ItemDataLoader.addFormation(formations[index] + 1);
                            showMessage(names[index] + "\u0110\u00e3 \u0111\u01b0\u1ee3c n\u00e2ng c\u1ea5p l\u00ean"
                                    + UiRenderer.levelNames[level + 1]);
                            names[index] = ItemDataLoader.formationNames[formations[index]];
                            descriptions[index] = ItemDataLoader.formationDescriptions[formations[index]];
                        }
                    } else {
                        showMessage(names[index] + "\u0110\u00e3 \u0111\u01b0\u1ee3c n\u00e2ng c\u1ea5p l\u00ean m\u1ee9c cao nh\u1ea5t");
                    }
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                // The first right soft key ends editing and clears slot to -1; a second one closes
                // the screen.
                if (!editing) {
                    return true;
                }

                slot = -1;
                editing = !editing;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            if (240 > 176) {
                UiRenderer.drawScreen(graphics);
            }

            UiRenderer.drawTabHeader(graphics, (byte) 3, (byte) 3, (byte) 9);
            UiRenderer.drawFormationPanel(graphics, portraits, formations, names, descriptions, index, editing, slot, frame);
            flushFrame();
        }

        return false;
    }

    private static boolean showCollection() {
        int frame = 0;
        int tab = 0;
        Item[] items = ItemDataLoader.getSortedItems(tab);
        int[] cursor = new int[]{0, -1};
        int completed = countCompleted(items);
        boolean browsing = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (browsing) {
                if (!scrollList(cursor, 6, items.length)) {
                    if (GameScreen.isOkPressed()) {
                        // Details open only for a selected entry with progress above 0.
                        if (cursor[1] < items.length && cursor[1] > -1 && items[cursor[1]].progress > 0) {
                            showItemDetail(items[cursor[1]]);
                            GameScreen.clearReleasedKeys();
                            continue;
                        }
                    } else if (GameScreen.isRightSoftJustPressed()) {
                        cursor[1] = -1;
                        browsing = false;
                    }
                }
            } else if (GameScreen.isKeyJustPressed(17)) {
                // Mask 17 combines the two vertical keys. The tab wraps over 0 to 4, and tab 3 is
                // stepped over in the direction of travel: moving back onto 3 lands on 2, moving
                // forward onto 3 lands on 4.
                tab = moveCursor(tab, 5, true);
                // tab 3 is skipped
                if (GameScreen.isKeyJustPressed(1)) {
                    if (tab == 3) {
                        --tab;
                    }
                } else if (GameScreen.isKeyJustPressed(16) && tab == 3) {
                    ++tab;
                }

                items = ItemDataLoader.getSortedItems(tab);
                completed = countCompleted(items);
            } else if (GameScreen.isKeyJustPressed(4) || GameScreen.isOkPressed()) {
                // continue skips drawing this frame, so the next frame shows the list with the
                // reset cursor.
                browsing = !browsing;
                cursor[1] = 0;
                cursor[0] = 0;
                GameScreen.clearReleasedKeys();
                continue;
            } else if (GameScreen.isRightSoftJustPressed()) {
                return true;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawTabHeader(graphics, (byte) 4, (byte) 2, (byte) 9);
            UiRenderer.drawCollection(graphics, tab, browsing, completed, items, cursor[0], cursor[1], frame);
            flushFrame();
        }

        return false;
    }

    private static int countCompleted(Item[] items) {
        int count = 0;

        for (int i = 0; i < items.length; ++i) {
            // An entry counts as complete at progress 100 or above.
            if (items[i].progress >= 100) {
                ++count;
            }
        }

        return count;
    }

    public static void showItemDetail(Item item) {
        UiRenderer.drawScreen(graphics);
        // The description holds one text per stage, separated by '$'. The stage index is the quest
        // progress minus 1, so progress 2 selects stage 1, and Game.questProgress[item.id] must be
        // at least 1. At 100 or more, the last stage matching stageExp is used.
        String[] stages = GameUtils.splitTextKeepMarkup(item.description, '$', 0, true);
        int stage = Game.questProgress[item.id] - 1;
        if (Game.questProgress[item.id] >= 100) {
            stage = item.stageExp.length - 1;
        }

        String[] lines = GameUtils.splitByPipe(stages[stage], UiRenderer.screenWidth - 30);
        Item linked = ItemDataLoader.findNextLevelItem(item);
        int frame = 0;
        boolean showLinked = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isOkPressed()) {
                if (linked != null) {
                    // OK toggles the linked item's card only when a next-level item exists. The
                    // right soft key first closes the card, then the screen.
                    showLinked = !showLinked;
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                if (showLinked) {
                    showLinked = false;
                } else {
                    running = false;
                }
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawQuestInfo(graphics, item, lines, linked, frame);
            if (showLinked) {
                UiRenderer.drawItemCard(graphics, linked, -1, -1, GameScreen.anchorCenter, frame);
            }

            flushFrame();
        }

        Item.clearCache();
    }

    private static boolean showCatalog() {
        int frame = 0;
        int tab = 0;
        int[] cursor = new int[]{0, -1};
        Item[] items = ItemDataLoader.getMenuItems(tab);
        Item linked = null;
        boolean browsing = false;
        boolean viewing = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (browsing) {
                if (viewing) {
                    // While an entry is viewed, only a right soft key without OK in the same frame
                    // returns to the list.
                    if (!GameScreen.isOkPressed() && GameScreen.isRightSoftJustPressed()) {
                        viewing = false;
                    }
                } else if (!scrollList(cursor, tab == 0 ? 4 : 5, items.length)) {
                    if (GameScreen.isOkPressed()) {
                        if (cursor[1] >= 0 && cursor[1] < items.length) {
                            viewing = true;
                            Item picked = items[cursor[1]];
                            // A linked entry is resolved only for item-table entries with type
                            // above 6 and linkTable below 2; any other entry clears it.
                            if (picked.table == ItemDataLoader.itemTable && picked.type > 6 && picked.linkTable < 2) {
                                linked = ItemDataLoader.getItem(picked.linkTable, picked.linkId);
                            } else {
                                linked = null;
                            }
                        }
                    } else if (GameScreen.isRightSoftJustPressed()) {
                        browsing = false;
                        cursor[1] = -1;
                        cursor[0] = 0;
                    }
                }
            } else if (GameScreen.isKeyRepeated(1)) {
                // Tabs clamp over 0 to 3 and do not wrap.
                tab = GameUtils.clampNonNegative(tab - 1, 3);
                items = ItemDataLoader.getMenuItems(tab);
            } else if (GameScreen.isKeyRepeated(16)) {
                tab = GameUtils.clampNonNegative(tab + 1, 3);
                items = ItemDataLoader.getMenuItems(tab);
            } else if (GameScreen.isKeyJustPressed(4) || GameScreen.isOkPressed()) {
                browsing = true;
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawTabHeader(graphics, (byte) 5, (byte) 2, (byte) 9);
            UiRenderer.drawMeritList(graphics, cursor[0], cursor[1], browsing, viewing, false, tab, items, linked, frame);
            flushFrame();
        }

        Item.clearCache();
        return false;
    }

    public static void runShop(int shopId, Stage scene) {
        Item[] items = ItemDataLoader.getItems(Game.shopTables[shopId][0][0], Game.shopTables[shopId][1]);
        int rows = 6;
        int columns = 5;
        // The list must not be empty, as the first entry becomes the starting selection.
        Item current = items[0];
        int[] cursor = new int[]{0, 0};

        for (int i = 0; i < items.length; ++i) {
            // An item is available when the faction's reputation meets its requirement. A
            // requirement of 0 makes it available whatever the reputation.
            items[i].available = items[i].requiredReputation <= Game.reputation[items[i].faction];
            if (items[i].requiredReputation == 0) {
                items[i].available = true;
            }
        }

        int frame = 0;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (scrollPaged(cursor, rows, columns, items.length)) {
                current = selectedItem(items, cursor);
                frame = 0;
            } else if (GameScreen.isOkPressed() && current != null) {
                if (current.available) {
                    tradeItem(current, false);
                } else {
                    showMessage("C\u1ea7n" + Game.factionNames[current.faction] + "Uy t\u00edn" + current.requiredReputation);
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawScene(graphics, scene, false);
            UiRenderer.drawTabHeader(graphics, (byte) 6, (byte) 7, (byte) 9);
            UiRenderer.drawShopGrid(graphics, cursor[0], cursor[1], items, rows, columns, frame, current);
            flushFrame();
        }

        Item.clearCache();
    }

    public static boolean tradeItem(Item item, boolean selling) {
        Squad party = Game.squad;
        byte type = item.table;
        // Selling uses maxStack as the unit price. Buying divides the list price, so price 300
        // with a divisor of 2 costs 150 each.
        int unitPrice = selling ? (int) item.maxStack : item.price / Game.priceDivisor;
        int maxCount = party.getMaxTradeCount(item.id, type, selling);
        // Selling is refused only for a maxStack of 0; buying is refused when the squad's limit is
        // 0 or less.
        if (selling) {
            if (item.maxStack == 0) {
                showMessageTimed("B\u00e0i vi\u1ebft n\u00e0y c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c b\u00e1n", 10);
                return false;
            }
        } else if (maxCount <= 0) {
            showMessageTimed("\u0110\u00e3 \u0111\u1ea1t \u0111\u1ebfn s\u1ed1 l\u01b0\u1ee3ng t\u1ed1i \u0111a", 10);
            return false;
        }

        String title = (selling ? "B\u00e1n" : "Mua") + item.name;
        int count = 1;
        boolean traded = false;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyRepeated(1)) {
                if (count > 1) {
                    --count;
                }
            } else if (GameScreen.isKeyRepeated(16)) {
                // The count starts at 1 and up never raises it past maxCount. The total shown is
                // unitPrice * count.
                if (count < maxCount) {
                    ++count;
                }
            } else if (GameScreen.isOkPressed()) {
                party.tradeItem(item, selling, count);
                traded = true;
                running = false;
            } else if (GameScreen.isRightSoftJustPressed()) {
                traded = false;
                running = false;
            }

            GameScreen.clearReleasedKeys();
            // The frame in which OK or cancel ends the dialog is not drawn.
            if (running) {
                UiRenderer.drawQuantityDialog(graphics, title, count, maxCount, unitPrice * count);
                flushFrame();
            }
        }

        return traded;
    }

    public static Item pickItem(Item[] items, int rows, int columns, boolean inBattle) {
        Item picked = null;
        int[] cursor = new int[]{0, 0};
        int frame = 0;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (scrollPaged(cursor, rows, columns, items.length)) {
                frame = 0;
            } else if (GameScreen.isOkPressed()) {
                // OK on a padded empty cell is ignored and the picker stays open.
                if (cursor[1] < items.length) {
                    picked = items[cursor[1]];
                    running = false;
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                picked = null;
                running = false;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            if (inBattle) {
                UiRenderer.drawBattle(graphics);
            } else {
                UiRenderer.drawTabHeader(graphics, (byte) 7, (byte) 5, (byte) 9);
                UiRenderer.drawForgePanel(graphics, null, null, null, 0, 4, true);
            }

            UiRenderer.drawInventoryGrid(graphics, cursor[0], cursor[1], items, rows, columns, frame, true, false);
            flushFrame();
        }

        return picked;
    }

    public static int runForge(Stage scene) {
        int frame = 0;
        Item result = null;
        Item base = null;
        Item firstMaterial = null;
        Item secondMaterial = null;
        int focus = 0;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            // Focus 0 is the base, 1 and 2 the two materials, and 3 the forge button. Up goes from
            // 3 to 1 and otherwise to 0. Left and right jump to 1 and 2. Down goes from 0 to 1,
            // and otherwise reaches 3 only once all three slots are filled.
            if (GameScreen.isKeyJustPressed(1)) {
                if (focus == 3) {
                    focus = 1;
                } else {
                    focus = 0;
                }
            } else if (GameScreen.isKeyJustPressed(64)) {
                focus = 1;
            } else if (GameScreen.isKeyJustPressed(4)) {
                focus = 2;
            } else if (GameScreen.isKeyJustPressed(16)) {
                if (focus == 0) {
                    focus = 1;
                } else if (firstMaterial != null && secondMaterial != null && base != null) {
                    focus = 3;
                }
            } else if (GameScreen.isOkPressed()) {
                if (focus >= 3) {
                    Item product = null;

                    // Recipes match on the base id and both material ids in order, and the product
                    // is looked up in the equipment table. With no match, product stays null.
                    for (int i = 0; i < Game.forgeRecipes.length; ++i) {
                        if (base.id == Game.forgeRecipes[i][0] && firstMaterial.id == Game.forgeRecipes[i][1]
                                && secondMaterial.id == Game.forgeRecipes[i][2]) {
                            product = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, Game.forgeRecipes[i][3]);
                            break;
                        }
                    }

                    // The 40-frame animation advances its counter by 4 per frame, and the product
                    // is revealed at step 35, near the end.
                    for (int step = 0; step < 40; ++step) {
                        frame += 4;
                        if (step == 35) {
                            result = product;
                        }

                        UiRenderer.drawForgePanel(graphics, base, firstMaterial, secondMaterial, frame, 4, true);
                        flushFrame();
                    }

                    if (result == null) {
                        showMessage("Gi\u1ea3 m\u1ea1o kh\u00f4ng th\u00e0nh c\u00f4ng!");
                    } else {
                        showMessage("Ch\u00fac m\u1eebng b\u1ea1n v\u00ec b\u1ea1n" + result.name);
                        // Success consumes one base card and one of each material, then adds the
                        // product as a card. Either way, all three slots are cleared and focus
                        // returns to 1.
                        Game.squad.removeCard(base.id, 1);
                        Game.squad.removeItem(firstMaterial.id, 1);
                        Game.squad.removeItem(secondMaterial.id, 1);
                        Game.squad.addCard(result.id, 1);
                    }

                    base = null;
                    secondMaterial = null;
                    firstMaterial = null;
                    focus = 1;
                } else if (focus == 0) {
                    Item picked = pickItem(Game.squad.getForgeBases(), 3, 4, false);
                    if (picked != null) {
                        base = picked;
                    }
                } else if (focus == 1 || focus == 2) {
                    // Focus 1 picks from kind 4 and focus 2 from kind 5. Once all three slots are
                    // filled, focus moves to the forge button.
                    int kind = focus == 1 ? 4 : 5;
                    Item picked = pickItem(Game.squad.getShopItemsByKind(new int[]{kind}, true), 3, 4, false);
                    if (picked != null) {
                        if (kind == 4) {
                            firstMaterial = picked;
                        } else {
                            secondMaterial = picked;
                        }

                        if (firstMaterial != null && secondMaterial != null && base != null) {
                            focus = 3;
                        }
                    }
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawScene(graphics, scene, false);
            UiRenderer.drawTabHeader(graphics, (byte) 7, (byte) 5, (byte) 9);
            UiRenderer.drawForgePanel(graphics, base, firstMaterial, secondMaterial, frame, focus, false);
            flushFrame();
        }

        return -1;
    }

    public static void setBlankScreen(boolean value) {
        UiRenderer.blankScreen = value;
    }

    public static void startShake(int duration, byte mode) {
        boolean horizontal = false;
        boolean vertical = false;
        // Mode 1 shakes vertically, 2 horizontally and 3 both ways; any other mode returns before
        // the vibration.
        if (mode == 1) {
            vertical = true;
        } else if (mode == 2) {
            horizontal = true;
        } else {
            if (mode != 3) {
                return;
            }

            horizontal = true;
            vertical = true;
        }

        GameUtils.vibrate(500);
        UiRenderer.shakeFrames = duration;
        UiRenderer.shakeX = horizontal;
        UiRenderer.shakeY = vertical;
    }

    public static void flashScreen(int frames, byte mode) {
        // Does nothing when option 2 is 0 or mode is 0. Modes other than 1 and 2 flash with colour
        // value 0.
        if (getOption(2) == 0) {
            return;
        }

        if (mode == 0) {
            return;
        }

        int color = 0;
        if (mode == 1) {
            color = 16711680;
        } else if (mode == 2) {
            color = 16777215;
        }

        setFlash(frames, color);
    }

    public static void setFlash(int frames, int color) {
        UiRenderer.flashColor = color;
        // The frame count is doubled: 3 becomes 6.
        UiRenderer.flashFrames = frames * 2;
    }

    public static void drawFrames(int count) {
        for (int i = 0; i < count; ++i) {
            UiRenderer.drawBattle(graphics);
            flushFrame();
        }
    }

    public static Fighter[] selectTargets(Fighter actor, Fighter[] units, int count, boolean cancelable) {
        // An empty unit list or a count of 0 returns an empty array without any input.
        if (units.length != 0 && count != 0) {
            int focus = 0;

            // Sorts the caller's array in place by order, so the targets come back in that order.
            for (int i = 0; i < units.length - 1; ++i) {
                for (int k = i + 1; k < units.length; ++k) {
                    if (units[i].order > units[k].order) {
                        Fighter swap = units[i];
                        units[i] = units[k];
                        units[k] = swap;
                    }
                }
            }

            for (int i = 0; i < units.length; ++i) {
                // For monster targets with an acting unit, focus returns to the last target whose
                // order matches the stored one.
                if (units[0] instanceof Monster && actor != null && units[i].order == BattleScreen.current.lastOrder) {
                    focus = i;
                }
            }

            int selectCount = Math.min(count, units.length);
            Vector chosen = new Vector();
            BattleScreen.setTip(units[focus].name);
            BattleScreen.scrollToUnit(units[focus], 32);
            GameScreen.resetKeys();
            boolean done = false;

            while (!done) {
                GameScreen.advanceKeyFrame();
                if (GameScreen.isKeyRepeated(1)) {
                    focus = GameUtils.wrapIndex(focus - 1, 0, units.length - 1);
                    BattleScreen.setTip(units[focus].name);
                } else if (GameScreen.isKeyRepeated(16)) {
                    focus = GameUtils.wrapIndex(focus + 1, 0, units.length - 1);
                    BattleScreen.setTip(units[focus].name);
                } else if (GameScreen.isOkPressed()) {
                    // Collects the flags set at the end of the previous frame, so the band drawn
                    // last is the one chosen.
                    for (int i = 0; i < units.length; ++i) {
                        if (units[i].selected) {
                            chosen.addElement(units[i]);
                        }
                    }

                    done = true;
                } else if (cancelable && GameScreen.isRightSoftJustPressed()) {
                    for (int i = 0; i < units.length; ++i) {
                        units[i].selected = false;
                    }

                    GameScreen.clearReleasedKeys();
                    return null;
                }

                GameScreen.clearReleasedKeys();

                // select selectCount units starting at the focus, wrapping around
                for (int i = 0; i < units.length; ++i) {
                    // Selects selectCount units starting at focus and wrapping to the front.
                    // Example: 5 units, focus 3 and selectCount 3 give i < 1 for unit 0, plus
                    // units 3 and 4.
                    units[i].selected = i < selectCount - (units.length - focus) || i >= focus && i < focus + selectCount;
                }

                UiRenderer.drawBattle(graphics);
                if (cancelable && !(units[0] instanceof PlayerCharacter)) {
                    UiRenderer.drawFighterInfo(graphics, units[focus]);
                } else {
                    UiRenderer.drawTurnOrder(graphics, units, focus);
                }

                flushFrame();
            }

            // The focused order is remembered for the next monster selection. All flags are
            // cleared before returning.
            if (units[0] instanceof Monster && actor != null) {
                BattleScreen.current.lastOrder = units[focus].order;
            }

            for (int i = 0; i < units.length; ++i) {
                units[i].selected = false;
            }

            Fighter[] result = new Fighter[chosen.size()];
            chosen.copyInto(result);
            return result;
        }

        return new Fighter[0];
    }

    public static int selectDirection(PlayerCharacter hero, int direction) {
        // Directions run from 1 to 6, and 0 or less, or 6, starts at 1. Cancelling returns 0.
        if (direction <= 0 || direction == 6) {
            direction = 1;
        }

        Panel arrows = BattleScreen.current.buttonPanel;
        arrows.setAction(direction - 1, true, false, false, false, 120, 320 * 2 / 3);
        Fighter[] units = new Fighter[]{hero};
        int frame = 0;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            // Mask 85 combines the four direction bits 1, 4, 16 and 64. Up goes from 3 to 1, from
            // 5 to 6, and otherwise to 5; down goes from 6 to 5, from 5 to 1, and otherwise to 3.
            // Starting at 1: up gives 5, up gives 6, down gives 5, down gives 1.
            if (GameScreen.isKeyJustPressed(85)) {
                if (GameScreen.isKeyJustPressed(1)) {
                    if (direction == 3) {
                        direction = 1;
                    } else if (direction == 5) {
                        direction = 6;
                    } else {
                        direction = 5;
                    }
                } else if (GameScreen.isKeyJustPressed(16)) {
                    if (direction == 6) {
                        direction = 5;
                    } else if (direction == 5) {
                        direction = 1;
                    } else {
                        direction = 3;
                    }
                } else if (GameScreen.isKeyJustPressed(64)) {
                    direction = direction == 4 ? 1 : 2;
                } else if (GameScreen.isKeyJustPressed(4)) {
                    direction = direction == 2 ? 1 : 4;
                }

                arrows.setAction(direction - 1, true);
            } else if (GameScreen.isOkPressed()) {
                running = false;
            } else if (GameScreen.isRightSoftJustPressed()) {
                direction = 0;
                running = false;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawBattle(graphics);
            arrows.draw(graphics, 0, 0);
            arrows.nextFrame();
            UiRenderer.drawTurnOrder(graphics, units, 0);
            flushFrame();
        }

        return direction;
    }

    public static Item selectBattleItem(Item[] items, PlayerCharacter hero) {
        int[] cursor = new int[]{0, 0};
        // items must not be empty, since entry 0's description is read before the loop.
        String description = items[cursor[1]].description;
        short[] formations = Game.squad.formation;
        String[] names = new String[formations.length];

        for (int i = 0; i < formations.length; ++i) {
            names[i] = ItemDataLoader.formationNames[formations[i]];
        }

        Panel formationSprite = null;
        Panel flashSprite = null;
        Item chosen = null;
        Squad roster = Game.squad;
        boolean formationMode = false;
        boolean running = true;
        int frame = 0;
        boolean changed = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            // Only a unit with tier 0 can toggle formation mode, with mask 68 (bits 4 and 64).
            // Formation sprites load once and are released after the loop; leaving the mode sets
            // every member's animation to 1.
            if (hero.tier == 0 && GameScreen.isKeyJustPressed(68)) {
                formationMode = !formationMode;
                cursor[1] = 0;
                cursor[0] = 0;
                changed = true;
                if (formationMode) {
                    if (formationSprite == null) {
                        formationSprite = new Panel("f_zhenfa", 0, true);
                        flashSprite = new Panel("a_shanguang", 0, true);
                    }
                } else {
                    for (int i = 0; i < Game.squad.members.length; ++i) {
                        Game.squad.members[i].setAnimation(1);
                    }
                }
            } else if (GameScreen.isKeyRepeated(1)) {
                if (cursor[1] > 0) {
                    --cursor[1];
                    if (cursor[0] > cursor[1]) {
                        --cursor[0];
                    }

                    changed = true;
                }
            } else if (GameScreen.isKeyRepeated(16)) {
                int limit = formationMode ? formations.length : items.length;
                if (cursor[1] + 1 < limit) {
                    ++cursor[1];
                    // The list window is four rows: it scrolls once the selection passes cursor[0]
                    // + 3.
                    if (cursor[0] + 3 < cursor[1]) {
                        ++cursor[0];
                        frame = 0;
                    }

                    changed = true;
                }
            } else if (GameScreen.isOkPressed()) {
                if (formationMode) {
                    // flash out, switch formation, flash in
                    flashSprite.setAction(0, false, false, false, false, 0, 0);

                    for (int step = 0; step < flashSprite.frameCount(); ++step) {
                        UiRenderer.drawBattleScene(graphics, false);
                        BattleScreen.current.paint();
                        drawFormationMarks(formationSprite, frame, ItemDataLoader.formationLayouts[formations[cursor[1]]]);

                        for (int m = 0; m < roster.members.length; ++m) {
                            flashSprite.x = roster.members[m].posX;
                            flashSprite.y = roster.members[m].posY;
                            flashSprite.draw(graphics, BattleScreen.scrollX, BattleScreen.scrollY);
                        }

                        flashSprite.nextFrame();
                        flushFrame();
                    }

                    Game.squad.setFormation(formations[cursor[1]]);
                    Game.squad.recalculate();
                    BattleScreen.current.resetMoveFlags();

                    for (int step = 0; step < 5; ++step) {
                        UiRenderer.drawBattleScene(graphics, false);
                        BattleScreen.current.paint();
                        drawFormationMarks(formationSprite, frame, ItemDataLoader.formationLayouts[formations[cursor[1]]]);
                        flushFrame();
                    }

                    flashSprite.setAction(1, true);

                    for (int step = 0; step < flashSprite.frameCount(); ++step) {
                        UiRenderer.drawBattleScene(graphics, false);
                        BattleScreen.current.paint();
                        drawFormationMarks(formationSprite, frame, ItemDataLoader.formationLayouts[formations[cursor[1]]]);

                        for (int m = 0; m < roster.members.length; ++m) {
                            flashSprite.x = roster.members[m].posX;
                            flashSprite.y = roster.members[m].posY;
                            flashSprite.draw(graphics, BattleScreen.scrollX, BattleScreen.scrollY);
                        }

                        flashSprite.nextFrame();
                        flushFrame();
                    }

                    // The formation change returns a fresh Item with table 4 in place of a listed
                    // entry, and break ends the loop at once.
                    chosen = new Item();
                    chosen.table = 4;
                    drawFrames(5);
                    GameScreen.resetKeys();
                    break;
                }

                if (cursor[1] < items.length) {
                    chosen = items[cursor[1]];
                }

                // An entry the unit cannot use shows the reason and keeps the menu open.
                if (!hero.canUseSkill(chosen)) {
                    showMessage(hero.failReason);
                } else {
                    running = false;
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                // Cancelling restores the squad's active formation, undoing any previewed change,
                // and returns null.
                Game.squad.setFormation(Game.squad.activeFormation);
                chosen = null;
                running = false;
            }

            GameScreen.clearReleasedKeys();
            // The description is looked up again only after the selection or mode changes, which
            // also restarts the animation frame.
            if (changed) {
                changed = false;
                frame = 0;
                description = null;
                if (formationMode) {
                    if (cursor[1] >= 0 && cursor[1] < formations.length) {
                        description = ItemDataLoader.formationDescriptions[formations[cursor[1]]];
                    }
                } else if (cursor[1] >= 0 && cursor[1] < items.length) {
                    description = items[cursor[1]].description;
                }
            }

            if (formationMode) {
                UiRenderer.drawBattleScene(graphics, false);
                drawFormationMarks(formationSprite, frame, ItemDataLoader.formationLayouts[formations[cursor[1]]]);
                BattleScreen.current.paint();

                for (int i = 0; i < BattleScreen.current.playerSide.members.length; ++i) {
                    Panel sprite = BattleScreen.current.playerSide.members[i].sprite;
                    sprite.setAction(sprite.sprite.actions.length - 1, false);
                    sprite.draw(graphics, BattleScreen.scrollX, BattleScreen.scrollY);
                    sprite.nextFrame();
                }
            } else {
                UiRenderer.drawBattle(graphics);
            }

            UiRenderer.drawBattleSkillMenu(graphics, hero, items, formations, names, description, cursor[0], cursor[1], formationMode, frame++);
            flushFrame();
        }

        if (formationSprite != null) {
            formationSprite.release();
            flashSprite.release();
        }

        return chosen;
    }

    public static Item pickBattleItem(Item[] items, PlayerCharacter hero) {
        // A 6 by 4 grid drawn over the battle scene.
        return pickItem(items, 6, 4, true);
    }

    public static void browseItems(PlayerCharacter hero, Item[] items) {
        int frame = 0;
        int[] cursor = new int[]{0, 0};
        int rows = 6;
        int columns = 4;
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            // OK buys the selected entry through tradeItem and stays open; padded empty cells are
            // ignored.
            if (scrollPaged(cursor, rows, columns, items.length)) {
                frame = 0;
            } else if (GameScreen.isOkPressed()) {
                if (cursor[1] < items.length) {
                    tradeItem(items[cursor[1]], false);
                }
            } else if (GameScreen.isRightSoftJustPressed()) {
                running = false;
            }

            GameScreen.clearReleasedKeys();
            ++frame;
            UiRenderer.drawBattle(graphics);
            UiRenderer.drawInventoryGrid(graphics, cursor[0], cursor[1], items, rows, columns, frame, false, true);
            flushFrame();
        }
    }

    public static void drawVersus(Graphics g, int leftTeam, int rightTeam, int leftValue, int leftMax, int rightValue, int rightMax) {
        // Resets the clip to the full screen before drawing, as earlier draws may have left a
        // smaller one. Margin is 240 / 20 = 12, so the left name is at x 37 and the right name at
        // x 203.
        g.setClip(0, 0, 240, 320);
        int margin = 240 / 20;
        Image icons = GameUtils.loadUiImage("/u_17.png");
        g.setColor(16711680);
        gameCanvas.drawImageRegion(icons, 0, 128, 16, 16, 0, margin + 5, 8, 0);
        UiRenderer.drawMoraleGauge(g, leftValue, leftMax, 6, 24, true);
        int[] colors = new int[]{16777215, 9646855};
        gameCanvas.drawOutlined(g, Game.choiceNames[leftTeam], margin + 5 + 20, 22, 4 | 0x20, colors);
        UiRenderer.drawMoraleGauge(g, rightValue, rightMax, 240 - 83, 24, false);
        gameCanvas.drawImageRegion(icons, 0, 64, 16, 16, 0, 240 - margin - 5 - 16, 8, 0);
        gameCanvas.drawOutlined(g, Game.choiceNames[rightTeam], 240 - margin - 5 - 20, 22, 8 | 0x20, colors);
    }

    public static int choosePopup(int index, String title, String[] options, boolean cancelable, Stage scene) {
        boolean hasTitle = title != null && title.length() > 0;
        // At most five rows show. The width is the widest option plus 40 for items and another 20
        // for the box.
        int visible = Math.min(5, options.length);
        int rowHeight = 24;
        int itemHeight = 22;
        int itemWidth = GameUtils.maxTextWidth(options) + 40;
        int boxWidth = itemWidth + 20;
        int boxHeight = 0 + rowHeight * visible + 20;
        int boxX = (240 - boxWidth) / 2;
        int boxY = (320 - boxHeight) * 2 / 5;
        int itemX = boxX + 10;
        int itemY = boxY + 0 + 10 + 1;
        Image arrows = GameUtils.loadUiImage("/u_7.png");
        // A negative index becomes 0. The first window keeps it visible: 8 options at index 6 give
        // top 3, showing 3 to 7.
        int selected = Math.max(0, index);
        int top = GameUtils.clampNonNegative(selected, options.length - visible);
        if (hasTitle) {
            // A title is shown first, as its own blocking message, before the list appears.
            showMessageTimed(title, -1);
        }

        GameScreen.resetKeys();
        boolean running = true;

        while (running) {
            GameScreen.advanceKeyFrame();
            if (GameScreen.isKeyJustPressed(1)) {
                selected = GameUtils.clamp(selected - 1, 0, options.length - 1);
                if (selected < top) {
                    --top;
                }
            } else if (GameScreen.isKeyJustPressed(16)) {
                selected = GameUtils.clamp(selected + 1, 0, options.length - 1);
                if (selected >= top + visible) {
                    ++top;
                }
            } else if (GameScreen.isOkPressed()) {
                running = false;
            } else if (cancelable && GameScreen.isRightSoftJustPressed()) {
                selected = -1;
                running = false;
            }

            GameScreen.clearReleasedKeys();
            if (scene != null) {
                UiRenderer.drawScreen(graphics);
            }

            gameCanvas.drawBorder(graphics, boxX, boxY - 5, boxWidth, boxHeight + 10, UiRenderer.panelColors);
            int inset = 6;
            UiRenderer.drawBorderPanel(graphics, boxX + inset, boxY + inset - 5, boxWidth - 12, boxHeight - 12 + 10);

            for (int i = top; i < top + visible; ++i) {
                if (selected == i) {
                    UiRenderer.drawSlotText(graphics, itemX, itemY + (i - top) * rowHeight, itemWidth, itemHeight, options[i], UiRenderer.stateSelected, false);
                } else {
                    UiRenderer.drawSlotText(graphics, itemX, itemY + (i - top) * rowHeight, itemWidth, itemHeight, options[i], UiRenderer.stateNormal, false);
                }
            }

            if (top > 0) {
                gameCanvas.drawImageRegion(arrows, 10, 4, 10, 6, 0, 240 / 2 - 5, itemY - 6 - (arrowBlinkFrame > 2 ? 2 : 0), 0);
            }

            // The down arrow shows while the window is not at its last position.
            if (options.length - visible != top) {
                gameCanvas.drawImageRegion(arrows, 10, 4, 10, 6, GameScreen.getTransform(false, true), 240 / 2 - 5, itemY + boxHeight - 21 + (arrowBlinkFrame > 2 ? 2 : 0), 0);
            }

            arrowBlinkFrame = (arrowBlinkFrame + 1) % 6;
            flushFrame();
        }

        return selected;
    }

    public static void showSpeech(Panel portrait, int portraitFrame, String text) {
        if (GameUtils.consoleMode) {
            return;
        }

        // The box sits at y 84. Text starts one and a half lines above its bottom edge: a line
        // height of 16 gives 128 - 24 = 104.
        int boxY = 320 * 2 / 5 - 44;
        int textLeft = 110;
        int sizeOffset = 240 == 176 ? -25 : 0;
        // Text wraps to 240 - 110 - 16 = 114 pixels when sizeOffset is 0.
        String[] lines = GameUtils.splitTextKeepMarkup(text, '|', 240 - (textLeft + sizeOffset) - 16, true);
        int line = 0;
        int textX = textLeft + sizeOffset + 8;
        int textY = boxY + 44 - GameScreen.lineHeight / 2 * 3;

        while (line < lines.length) {
            UiRenderer.drawSpeechFrame(graphics, portrait, portraitFrame, line != 0);

            // Shows three lines per page.
            for (int row = 0; row < 3 && line < lines.length; ++row, ++line) {
                graphics.setColor(16777215);
                gameCanvas.drawSystemText(graphics, lines[line], textX, textY + row * GameScreen.lineHeight, 4 | 0x10);
            }

            flushFrame();
            // A 300 ms pause and a key reset come before the wait, so a key held from the last
            // page does not skip this one.
            Game.sleep(300L);
            GameScreen.resetKeys();
            waitForKey();
            if (line < lines.length) {
                // scroll the previous three lines out
                int steps = 4;
                // Thirteen steps move the text up by lineHeight / 4 each, so after 12 steps the
                // old three lines have left the band and the next three fill it.
                for (int step = 0; step <= 3 * steps; ++step) {
                    UiRenderer.drawSpeechFrame(graphics, portrait, portraitFrame, true);

                    for (int row = line - 3; row < lines.length && row < line + 3; ++row) {
                        graphics.setColor(16777215);
                        GameScreen.saveAndClip(graphics, 0, textY, 240, GameScreen.lineHeight * 3);
                        int y = textY - step * GameScreen.lineHeight / steps;
                        gameCanvas.drawSystemText(graphics, lines[row], textX, y + (row - (line - 3)) * GameScreen.lineHeight, 4 | 0x10);
                        GameScreen.saveAndClip(graphics, 0, 0, 240, 320);
                    }

                    flushFrame();
                }
            }
        }

        GameScreen.resetKeys();
    }

    /**
     * Same paging as the overload above, with the portrait position and text column passed through
     * to drawSpeechFrame.
     */
    public static void showSpeech(Panel portrait, int portraitFrame, int portraitX, int portraitY, int textLeft, String text) {
        if (GameUtils.consoleMode) {
            return;
        }

        int boxY = 320 * 2 / 5 - 44;
        int sizeOffset = 240 == 176 ? -25 : 0;
        String[] lines = GameUtils.splitTextKeepMarkup(text, '|', 240 - (textLeft + sizeOffset) - 16, true);
        int line = 0;
        int textX = textLeft + sizeOffset + 8;
        int textY = boxY + 44 - GameScreen.lineHeight / 2 * 3;

        while (line < lines.length) {
            UiRenderer.drawSpeechFrame(graphics, portrait, portraitFrame, line != 0, portraitX, portraitY, textLeft);

            for (int row = 0; row < 3 && line < lines.length; ++row, ++line) {
                graphics.setColor(16777215);
                gameCanvas.drawSystemText(graphics, lines[line], textX, textY + row * GameScreen.lineHeight, 4 | 0x10);
            }

            flushFrame();
            Game.sleep(300L);
            GameScreen.resetKeys();
            waitForKey();
            if (line < lines.length) {
                int steps = 4;
                for (int step = 0; step <= 3 * steps; ++step) {
                    UiRenderer.drawSpeechFrame(graphics, portrait, portraitFrame, true, portraitX, portraitY, textLeft);

                    for (int row = line - 3; row < lines.length && row < line + 3; ++row) {
                        graphics.setColor(16777215);
                        GameScreen.saveAndClip(graphics, 0, textY, 240, GameScreen.lineHeight * 3);
                        int y = textY - step * GameScreen.lineHeight / steps;
                        gameCanvas.drawSystemText(graphics, lines[row], textX, y + (row - (line - 3)) * GameScreen.lineHeight, 4 | 0x10);
                        GameScreen.saveAndClip(graphics, 0, 0, 240, 320);
                    }

                    flushFrame();
                }
            }
        }

        GameScreen.resetKeys();
    }

    public static void showAchievement(Graphics g, int id) {
        // Runs only the first time for an id: it sets the flag, adds the item's score reward, then
        // shows the reward until a key is pressed after at least 1 second.
        if (Game.achievementFlags[id] < 1) {
            Game.achievementFlags[id] = 1;
            Game.score += ItemDataLoader.getItem(ItemDataLoader.itemTable, id).scoreReward;
            UiRenderer.prepareRewardScreen(g);
            long start = System.currentTimeMillis();

            while (true) {
                GameScreen.advanceKeyFrame();
                UiRenderer.drawScene(graphics, Game.stage, true);
                UiRenderer.drawReward(graphics, true, ItemDataLoader.getItem(ItemDataLoader.itemTable, id), 0, 0);
                flushFrame();
                if (GameScreen.isAnyKeyJustPressed() && System.currentTimeMillis() - start > 1000L) {
                    break;
                }

                GameScreen.clearReleasedKeys();
            }
        }

        // Keys are reset whether or not the achievement was new.
        GameScreen.resetKeys();
    }

    public static void showReward(Graphics g, int faction, int amount) {
        if (GameUtils.consoleMode) {
            return;
        }

        UiRenderer.prepareRewardScreen(g);
        long start = System.currentTimeMillis();

        while (true) {
            GameScreen.advanceKeyFrame();
            UiRenderer.drawScene(graphics, Game.stage, true);
            UiRenderer.drawReward(graphics, false, null, faction, amount);
            flushFrame();
            // A key press ends the screen only after at least 2 seconds.
            if (GameScreen.isAnyKeyJustPressed() && System.currentTimeMillis() - start > 2000L) {
                GameScreen.resetKeys();
                return;
            }

            GameScreen.clearReleasedKeys();
        }
    }

    public static void showLoot(Graphics g, int firstType, int firstId, int secondType, int secondId, int money, boolean summary) {
        // Passes true for the last argument.
        showLoot(g, firstType, firstId, secondType, secondId, money, summary, true);
    }

    // secondType 2 means there is only one item
    public static void showLoot(Graphics g, int firstType, int firstId, int secondType, int secondId, int money, boolean summary, boolean confirmed) {
        Item[] loot;
        // Type 0 reads the equipment table and any other type the item table. With secondType 2
        // only one entry is shown.
        if (secondType == 2) {
            loot = new Item[1];
            if (firstType == 0) {
                loot[0] = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, firstId);
            } else {
                loot[0] = ItemDataLoader.getItem(ItemDataLoader.itemTable, firstId);
            }
        } else {
            loot = new Item[2];
            if (firstType == 0) {
                loot[0] = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, firstId);
            } else {
                loot[0] = ItemDataLoader.getItem(ItemDataLoader.itemTable, firstId);
            }

            if (secondType == 0) {
                loot[1] = ItemDataLoader.getItem(ItemDataLoader.equipmentTable, secondId);
            } else {
                loot[1] = ItemDataLoader.getItem(ItemDataLoader.itemTable, secondId);
            }
        }

        int frame = 0;

        while (true) {
            GameScreen.advanceKeyFrame();
            // Nothing is granted until a key is pressed after 7 frames. Type 0 adds a card and
            // other first types add an item. The second entry adds a card for 0, an item for 1 and
            // nothing for 2; gold is added last.
            if (GameScreen.isAnyKeyJustPressed() && frame > 7) {
                if (firstType == 0) {
                    Game.squad.addCard(firstId, 1);
                } else {
                    Game.squad.addItem(firstId, 1);
                }

                if (secondType == 0) {
                    Game.squad.addCard(secondId, 1);
                } else if (secondType == 1) {
                    Game.squad.addItem(secondId, 1);
                }

                Game.squad.addGold(money);
                GameScreen.resetKeys();
                return;
            }

            UiRenderer.drawScene(g, Game.stage, true);
            UiRenderer.drawLoot(g, loot, money, summary, confirmed);
            GameScreen.clearReleasedKeys();
            flushFrame();
            ++frame;
        }
    }

    public static void onPause(boolean paused) {}

    private static void drawFormationMarks(Panel sprite, int frame, short[] layout) {
        for (int i = 0; i < Game.squad.slotPositions.length; ++i) {
            if (layout[i] > 0) {
                // Each slot with a positive layout value is drawn. Values 1 to 3 use action 1, 4
                // to 6 action 2, and so on; halving frame runs the animation at half speed.
                sprite.setAction((layout[i] - 1) / 3 + 1, false, false, true, false, Game.squad.slotPositions[i][0], Game.squad.slotPositions[i][1]);
                sprite.setFrame(frame / 2);
                sprite.draw(graphics, BattleScreen.scrollX, BattleScreen.scrollY);
            }
        }
    }
}
