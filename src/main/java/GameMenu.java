import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
    private static GameScreen gameCanvas = GameScreen.instance;
    public static Graphics graphics = gameCanvas.getGraphics();
    private static short lineGap = 20;
    private static short originX = 0;
    private static short baseY = 0;
    private static short screenWidth = (short) 240;
    private static short screenHeight = (short) 320;
    private static final byte[][] sizeTable = new byte[][]{new byte[]{20, 10, 10, 10}, new byte[]{30, 20, 10, 10}, new byte[]{20, 30, 20, 10}, new byte[]{0, 30, 20, 10}, new byte[]{40, 20, 20, 20}, new byte[]{30, 0, 30, 20}};
    public static int[] skillLevels;
    public static final String[] mainMenuItems = new String[]{"New t\u1ea7m", "\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i",
            "Game tr\u00ean", "Game gi\u00fap", "Game Settings", "Quit Game", "QQ Game Center", "X6 Club",
            "Th\u00eam Tr\u00f2 ch\u01a1i", "Tr\u00f2 ch\u01a1i tuy\u1ec7t v\u1eddi",
            "QQ m\u1ea1ng c\u1ed9ng \u0111\u1ed3ng", "Danh s\u00e1ch c\u00e1c \u0111i\u1ec3m"};
    public static byte[] menuActions;
    public static int selectedIndex = -1;
    public static byte[] pageOrder;
    public static final String[] settingsMenuItems = new String[]{"Th\u1eddi b\u00e1o kinh nghi\u1ec7m", "Lianshengsanji",
            "\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "L\u01b0u Record",
            "T\u00ecm hi\u1ec3u h\u1ed3 s\u01a1", "Game Settings", "Quit Game",
            "Danh s\u00e1ch c\u00e1c \u0111i\u1ec3m"};
    static int pendingState = 0;

    public static void init() {
        initMainMenu();
        initPauseMenu();
        initExtra();
    }

    // cursor[0] is the first visible row, cursor[1] the selected cell of a grid with the given column count
    public static boolean scrollPaged(int[] cursor, int visibleRows, int columns, int count) {
        int total = Math.max(count, visibleRows * columns);
        int rows = total / columns + (total % columns == 0 ? 0 : 1);
        if (GameScreen.isKeyPressed(1)) {
            if (cursor[1] / columns > 0) {
                cursor[1] -= columns;
                if (cursor[0] > cursor[1] / columns) {
                    --cursor[0];
                }
            }
        } else if (GameScreen.isKeyPressed(16)) {
            if (cursor[1] / columns + 1 < rows) {
                cursor[1] += columns;
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows) {
                    ++cursor[0];
                }
            }
        } else if (GameScreen.isKeyPressed(64)) {
            if (cursor[1] > 0) {
                --cursor[1];
                if (cursor[0] > cursor[1] / columns) {
                    --cursor[0];
                }
            }
        } else {
            if (!GameScreen.isKeyPressed(4)) {
                return false;
            }

            if (cursor[1] + 1 < rows * columns) {
                ++cursor[1];
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows) {
                    ++cursor[0];
                }
            }
        }

        return true;
    }

    public static int moveCursor(int index, int count, boolean wrap) {
        if (GameScreen.isKeyDown(1)) {
            --index;
        } else if (GameScreen.isKeyDown(16)) {
            ++index;
        }

        return wrap ? GameUtils.wrapIndex(index, 0, count - 1) : GameUtils.clampIndex(index, 0, count - 1);
    }

    public static boolean scrollList(int[] cursor, int visibleRows, int count) {
        if (GameScreen.isKeyPressed(1)) {
            if (cursor[1] > 0) {
                --cursor[1];
                if (cursor[0] > cursor[1]) {
                    --cursor[0];
                }
            }
        } else {
            if (!GameScreen.isKeyPressed(16)) {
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

    private static Item selectedItem(Item[] items, int[] cursor) {
        Item item = null;
        if (cursor[1] >= 0 && cursor[1] < items.length) {
            item = items[cursor[1]];
        }

        return item;
    }

    public static byte[] encodeNumber(int value) {
        return encodeText(String.valueOf(value));
    }

    public static byte[] encodeSignedNumber(int value, boolean showPlus) {
        if (showPlus && value >= 0) {
            return encodeText("+" + value);
        }
        return encodeNumber(value);
    }

    // Maps characters to glyph indices of the number font
    public static byte[] encodeText(String text) {
        byte[] glyphs = new byte[text.length()];

        for (int index = 0; index < glyphs.length; ++index) {
            char ch = text.charAt(index);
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
                    glyphs[index] = (byte) (ch - 48 + 1);
                    break;
            }
        }

        return glyphs;
    }

    public static boolean waitForKey() {
        return waitForInput(false);
    }

    // Applies the color markers (#rrggbb and @) found in the first lines
    public static void drawColoredLines(Graphics g, String[] lines, int count) {
        g.setColor(16439205);
        MenuPainter.textColor = 16439205;

        for (int line = 0; line < count && line < lines.length; ++line) {
            String text = lines[line];

            for (int pos = 0; pos < text.length(); ++pos) {
                char ch = text.charAt(pos);
                if (ch == '#') {
                    MenuPainter.textColor = Integer.parseInt(text.substring(pos + 1, pos + 7), 16);
                    g.setColor(MenuPainter.textColor);
                    pos += 6;
                } else if (ch == '@') {
                    MenuPainter.textColor = 16439205;
                    g.setColor(MenuPainter.textColor);
                }
            }
        }
    }

    public static boolean waitForInput(boolean allowAnyKey) {
        boolean confirmed = false;
        boolean done = false;
        GameScreen.clearKeys();

        while (!done) {
            GameScreen.beginInput();
            if (GameScreen.isBackPressed()) {
                done = true;
                confirmed = false;
            } else if (GameScreen.isConfirmed(allowAnyKey)) {
                done = true;
                confirmed = true;
            }

            GameScreen.endInput();
            GameData.waitFrame();
        }

        return confirmed;
    }

    public static void flushFrame() {
        gameCanvas.flush();
        GameData.waitFrame();
    }

    public static void paintTransition(int step) {
        MenuPainter.drawTransition(graphics, step);
        gameCanvas.flush();
        GameData.sleep(50L);
    }

    public static void drawScrollingText(Graphics g, String text, int color, boolean centered, boolean keepVisible) {
        int lineHeight = 24;
        String[] lines = GameUtils.splitByChar(text, '|', 240 - 40);
        int top = (320 - lines.length * lineHeight) / 2;
        int[] colors = GameUtils.fadeColors(20, 0, color);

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
                    gameCanvas.drawString(g, lines[line], 240 / 2, top + lineHeight * line, 3);
                } else {
                    gameCanvas.drawString(g, lines[line], (240 - 100) / 2, top + lineHeight * line, 6);
                }
            }

            flushFrame();
        }
    }

    public static int selectOption(String title, int index, boolean[] slots, Image[] icons, String[] names, String[] infos) {
        int result = -1;
        int frame = 0;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyPressed(1)) {
                index = GameUtils.limit(index - 1, slots.length - 1);
            } else if (GameScreen.isKeyPressed(16)) {
                index = GameUtils.limit(index + 1, slots.length - 1);
            } else if (GameScreen.isOkPressed()) {
                running = false;
                result = index;
            } else if (GameScreen.isBackPressed()) {
                running = false;
                result = -1;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawSaveSlots(graphics, title, index, slots, icons, names, infos, frame);
            flushFrame();
        }

        return result;
    }

    public static int confirmSave(boolean loading, int index, Image[] icons, boolean[] slots, String[] names, String[] infos) {
        String[] copy = new String[names.length];

        for (int i = 0; i < names.length; ++i) {
            copy[i] = infos[i];
        }

        int slot = GameData.saveSlot;

        while (true) {
            slot = selectOption(loading ? "Loading ti\u1ebfn b\u1ed9" : "L\u01b0u tr\u1eef ti\u1ebfn b\u1ed9", index, slots, icons, names, infos);
            if (slot < 0) {
                break;
            }

            if (slots[slot]) {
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
        showMessageTimed(text, -1);
    }

    public static void showMessageTimed(String text, int autoFrames) {
        showDialog(text, autoFrames, null);
    }

    public static void showDialog(String text, int autoFrames, Scene scene) {
        if (text != null && text.length() > 0) {
            if (GameUtils.consoleMode) {
                System.out.println(">>" + text);
                return;
            }

            int boxX = MenuPainter.dialogX;
            int boxWidth = MenuPainter.dialogWidth;
            int textX = boxX + 10;
            int textWidth = boxWidth - 20;
            if (autoFrames < 20) {
                autoFrames = -1;
            }

            String[] lines = GameUtils.splitTextKeepMarkup(text, '|', textWidth, true);
            GameScreen.clearKeys();
            int line = 0;
            int color = 16439205;
            int frame = 0;

            while (line < lines.length) {
                MenuPainter.textColor = color;
                if (scene != null) {
                    MenuPainter.drawBackground(graphics);
                }

                if (line + 1 >= lines.length) {
                    MenuPainter.drawDialogBox(graphics, boxX, 130, boxWidth, 24);
                    MenuPainter.drawText(graphics, textX, 142, textWidth, lines[line], true);
                } else {
                    MenuPainter.drawDialogBox(graphics, boxX, 120, boxWidth, 48);
                    MenuPainter.drawText(graphics, textX, 132, textWidth, lines[line], true);
                    MenuPainter.drawText(graphics, textX, 156, textWidth, lines[line + 1], true);
                }

                ++frame;
                gameCanvas.flush();
                GameData.waitFrame();
                GameScreen.beginInput();
                if (autoFrames <= 0 || frame <= autoFrames) {
                    if (frame > 5 && GameScreen.isAnyKeyPressed()) {
                        frame = 0;
                        line += 2;
                        color = MenuPainter.textColor;
                    }
                } else {
                    frame = 0;
                    line += 2;
                    color = MenuPainter.textColor;
                }

                GameScreen.endInput();
            }

            MenuPainter.textColor = 16439205;
        }
    }

    public static void showTitledDialog(String speaker, String text, Scene scene, Animation portrait, int portraitFrame) {
        if (GameUtils.consoleMode) {
            System.out.println(speaker + ":" + text);
            return;
        }

        if (text != null && text.length() != 0) {
            int boxWidth = 240;
            int boxY = 320 - 50;
            int textWidth = boxWidth - 20;
            int textY = boxY + 4;
            String[] lines = GameUtils.splitTextKeepMarkup(text, '|', textWidth, true);
            GameScreen.clearKeys();
            int line = 0;

            while (line < lines.length) {
                if (scene != null) {
                    MenuPainter.drawBackground(graphics);
                    if (portrait != null && portraitFrame >= 0) {
                        portrait.data.drawFrame(GameData.screenGraphics, 140, boxY, false, false, portraitFrame);
                    }
                }

                MenuPainter.drawFrame(graphics, 0, boxY, boxWidth, 50, (byte) 0);
                MenuPainter.drawTextArea(graphics, (byte) 0, 10, textY, textWidth, 42);
                MenuPainter.drawSpeakerName(graphics, speaker, 50);
                drawColoredLines(graphics, lines, line);

                for (int row = 0; row < 2; ++row) {
                    if (line + row < lines.length) {
                        MenuPainter.drawText(graphics, 10, textY + 10 + row * 42 / 2, boxWidth, lines[line + row], false);
                    }
                }

                flushFrame();
                GameScreen.beginInput();
                if (GameScreen.isOkPressed()) {
                    // Animated page scroll when the dialog style option is set
                    if (getOption(4) == 1) {
                        drawColoredLines(graphics, lines, line);
                        for (int offset = 0; offset < 42; offset += 7) {
                            MenuPainter.drawTextArea(graphics, (byte) 0, 10, textY, textWidth, 42);
                            GameScreen.setClip(graphics, 10, textY, textWidth, 42);

                            for (int row = 0; row < 4; ++row) {
                                if (line + row < lines.length) {
                                    MenuPainter.drawText(graphics, 10, textY + 10 - offset + row * 42 / 2, boxWidth, lines[line + row], false);
                                }
                            }

                            GameScreen.resetClip(graphics);
                            flushFrame();
                        }
                    }

                    line += 2;
                }

                GameScreen.endInput();
            }
        }
    }

    public static boolean confirm(String text) {
        return showYesNo(text, true);
    }

    public static boolean showYesNo(String text, boolean centered) {
        return showYesNo(text, centered, null);
    }

    public static boolean showYesNo(String text, boolean centered, Scene scene) {
        int lineHeight = GameScreen.fontHeight;
        int boxWidth = 150;
        int boxHeight = 140;
        int boxX = MenuPainter.dialogX + (MenuPainter.dialogWidth - 150) / 2;
        int boxY = 90;
        int textX = boxX + 10;
        int textWidth = 130;
        int visibleLines = 100 / lineHeight;
        String[] lines = GameUtils.splitByPipe(text, 130);
        int textTop = 100 + (120 - lines.length * lineHeight) * 2 / 5;
        if (lines.length > visibleLines) {
            textTop = 93;
        }

        Image arrows = GameUtils.loadImage("/u_7.png");
        GameScreen.clearKeys();
        int firstFrame = 0;
        boolean confirmed = false;
        boolean running = true;
        int scroll = 0;
        int frame = 0;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isOkPressed()) {
                confirmed = true;
                running = false;
            } else if (GameScreen.isBackPressed()) {
                running = false;
            }

            if (GameScreen.isKeyPressed(1) && scroll > 0) {
                --scroll;
            }

            if (GameScreen.isKeyPressed(16) && scroll + visibleLines < lines.length) {
                ++scroll;
            }

            GameScreen.endInput();
            if (firstFrame == 0 || scene != null) {
                MenuPainter.drawScene(graphics, scene);
                gameCanvas.fillPanel(graphics, boxX, boxY, boxWidth, boxHeight, MenuPainter.panelColor);
                MenuPainter.textColor = 16439205;

                for (int line = scroll; line < lines.length && line - scroll <= visibleLines; ++line) {
                    MenuPainter.drawText(graphics, textX, textTop + lineHeight * (line - scroll) + lineHeight / 2, textWidth, lines[line], centered);
                }

                MenuPainter.drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, (byte) 7, (byte) 9);
                if (lines.length > visibleLines && scroll + visibleLines < lines.length) {
                    gameCanvas.drawRegion(arrows, 10, 4, 10, 6, GameScreen.getTransform(false, true), boxX + 75, 226 - (frame % 4 < 2 ? 2 : 0), 0);
                }

                gameCanvas.flush();
                ++frame;
            }

            GameData.waitFrame();
        }

        return confirmed;
    }

    public static boolean showFullScreenText(String text, boolean allowAnyKey, boolean centered, byte borderStyle, byte borderColor) {
        int lineHeight = GameScreen.fontHeight;
        int width = 240;
        int height = 320;
        String[] lines = GameUtils.splitByPipe(text, 240 - 20);
        int top = (height - lines.length * lineHeight) * 2 / 5;
        gameCanvas.fillPanel(graphics, 0, 0, width, height, MenuPainter.panelColor);
        MenuPainter.textColor = 16439205;

        for (int line = 0; line < lines.length; ++line) {
            MenuPainter.drawText(graphics, 10, top + lineHeight * line + lineHeight / 2, width - 20, lines[line], centered);
        }

        MenuPainter.drawBorder(graphics, 0, 0, width, height, borderStyle, borderColor);
        gameCanvas.flush();
        return waitForInput(allowAnyKey);
    }

    public static boolean showTextPage(String text, boolean centered) {
        byte borderStyle = 13;
        byte borderColor = 9;
        boolean allowAnyKey = true;
        int margin = 10;
        int lineHeight = GameScreen.fontHeight;
        int width = 240;
        int height = 320;
        String[] lines = GameUtils.splitByPipe(text, 240 - 20);
        int visibleLines = (height - 10 - 30) / lineHeight;
        int scroll = 0;
        int top = 10;
        boolean done = false;
        boolean confirmed = false;

        while (!done) {
            GameScreen.beginInput();
            if (GameScreen.isConfirmed(allowAnyKey)) {
                confirmed = true;
                done = true;
            }

            if (GameScreen.isBackPressed()) {
                confirmed = false;
                done = true;
            }

            if (GameScreen.isKeyPressed(1) && scroll > 0) {
                --scroll;
            }

            if (GameScreen.isKeyPressed(16) && scroll + visibleLines < lines.length) {
                ++scroll;
            }

            GameScreen.endInput();
            gameCanvas.fillPanel(graphics, 0, 0, width, height, MenuPainter.panelColor);
            MenuPainter.textColor = 16439205;

            for (int line = scroll; line < lines.length && line - scroll <= visibleLines; ++line) {
                graphics.setColor(16439205);
                gameCanvas.drawString(graphics, lines[line], margin, top + lineHeight * (line - scroll), 0);
            }

            MenuPainter.drawBorder(graphics, 0, 0, width, height, borderStyle, borderColor);
            flushFrame();
        }

        return confirmed;
    }

    public static Hero selectHero() {
        Hero[] heroes = GameData.party.getHeroes();
        String[] names = new String[heroes.length];

        for (int i = 0; i < heroes.length; ++i) {
            names[i] = heroes[i].name;
        }

        Hero hero = null;
        int index = choose(0, null, names, true);
        if (index >= 0) {
            hero = heroes[index];
        }

        return hero;
    }

    public static int choose(String title, String options) {
        return choose(0, title, options, true, null);
    }

    public static int choose(int index, String title, String options, boolean cancelable, Scene scene) {
        return choose(index, title, GameUtils.splitByPipe(options, -1), cancelable, scene);
    }

    public static int choose(int index, String title, String[] options, boolean cancelable) {
        return choose(index, title, options, cancelable, null);
    }

    public static int choose(int index, String title, String[] options, boolean cancelable, Scene scene) {
        GameScreen.clearKeys();
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyDown(1)) {
                index = GameUtils.clampIndex(index - 1, 0, options.length - 1);
            } else if (GameScreen.isKeyDown(16)) {
                index = GameUtils.clampIndex(index + 1, 0, options.length - 1);
            } else if (GameScreen.isOkPressed()) {
                running = false;
            } else if (cancelable && GameScreen.isBackPressed()) {
                index = -1;
                running = false;
            }

            GameScreen.endInput();
            MenuPainter.drawChoiceMenu(graphics, index, title, options, scene);
            flushFrame();
        }

        return index;
    }

    public static void drawTextGrid(Scene scene, String text, int width, int height, boolean vertical, int[] colors) {
        if (GameUtils.consoleMode) {
            return;
        }

        int lineStep;
        int charStep;
        int charsPerLine;
        int linesPerPage;
        if (vertical) {
            lineStep = GameScreen.charHeight + GameData.fontPadding[0];
            charStep = GameScreen.charHeight + GameData.fontPadding[2];
            charsPerLine = height / charStep;
            linesPerPage = width / lineStep;
        } else {
            lineStep = GameScreen.charWidth + GameData.fontPadding[1];
            charStep = GameScreen.charHeight + GameData.fontPadding[3];
            charsPerLine = width / charStep;
            linesPerPage = height / lineStep;
        }

        String[] lines = GameUtils.splitText(text, '|', charsPerLine);

        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].length() > charsPerLine) {
                charsPerLine = lines[i].length();
            }
        }

        int pages = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);
        int left;
        int top;
        if (vertical) {
            left = (240 - width) / 2;
            top = (320 - charsPerLine * charStep) / 2;
        } else {
            left = (240 - charsPerLine * charStep) / 2;
            top = (320 - height) / 2;
        }

        for (int page = 0; page < pages; ++page) {
            boolean skip = false;

            for (int line = 0; line < linesPerPage; ++line) {
                for (int step = 0; step < 20; ++step) {
                    MenuPainter.drawScene(graphics, scene, false);

                    // lines already revealed on this page
                    for (int prev = 0; prev < line; ++prev) {
                        int index = linesPerPage * page + prev;
                        if (index >= lines.length) {
                            break;
                        }

                        String lineText = lines[index];
                        int x;
                        int y;
                        if (vertical) {
                            x = left + width - prev * lineStep - charStep;
                            y = top + GameScreen.charWidth / 2;
                        } else {
                            x = left;
                            y = top + GameScreen.charWidth / 2 + prev * lineStep;
                        }

                        for (int ch = 0; ch < lineText.length(); ++ch) {
                            if (vertical) {
                                gameCanvas.drawOutlinedString(graphics, "" + lineText.charAt(ch), x, y + ch * charStep, GameScreen.glyphAnchor, colors);
                            } else {
                                gameCanvas.drawOutlinedString(graphics, "" + lineText.charAt(ch), x + ch * charStep, y, GameScreen.glyphAnchor, colors);
                            }
                        }
                    }

                    int index = linesPerPage * page + line;
                    if (index >= lines.length) {
                        break;
                    }

                    String lineText = lines[index];
                    int x;
                    int y;
                    if (vertical) {
                        x = left + width - line * lineStep - charStep;
                        y = top + GameScreen.charWidth / 2;
                    } else {
                        x = left;
                        y = top + GameScreen.charWidth / 2 + line * lineStep;
                    }

                    GameScreen.beginInput();
                    if (GameScreen.isAnyKeyPressed()) {
                        skip = true;
                    }

                    GameScreen.endInput();
                    if (skip) {
                        step = 19;
                    }

                    // reveal the current line progressively
                    if (vertical) {
                        GameScreen.setClip(graphics, x - 2, top - 2, charStep + 2, lineText.length() * charStep * (step + 1) / 20 + 2);
                    } else {
                        GameScreen.setClip(graphics, left, top + line * lineStep, lineText.length() * charStep * (step + 1) / 20, lineStep);
                    }

                    for (int ch = 0; ch < lineText.length(); ++ch) {
                        if (vertical) {
                            gameCanvas.drawOutlinedString(graphics, "" + lineText.charAt(ch), x, y + ch * charStep, GameScreen.glyphAnchor, colors);
                        } else {
                            gameCanvas.drawOutlinedString(graphics, "" + lineText.charAt(ch), x + ch * charStep, y, GameScreen.glyphAnchor, colors);
                        }
                    }

                    GameScreen.resetClip(graphics);
                    drawFooter(graphics);
                    flushFrame();
                }
            }

            drawFooter(graphics);
            gameCanvas.flush();
            GameData.resetTimer();
        }
    }

    private static void drawFooter(Graphics g) {
        MenuPainter.drawHintIcon(33, 10, 320 - 24);
    }

    public static void scrollText(Scene scene, String text, int width, int height, boolean vertical, int speed, int fontId, int glyphWidth, int glyphHeight) {
        if (GameUtils.consoleMode) {
            return;
        }

        int left = (240 - width) / 2;
        int top = (320 - height) / 2;
        int lineSpacing = vertical ? glyphWidth : glyphHeight;
        int charSpacing = vertical ? glyphHeight : glyphWidth;
        int span = vertical ? height : width;
        String[] lines = GameUtils.splitText(text, '|', span / charSpacing);
        int offset = -lineSpacing;
        int[] colors = new int[]{13421772, 3351057, 5656904, 13547407};
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyActive(0x100 | 0x1000)) {
                offset += 2 * speed;
            }

            GameScreen.endInput();
            offset += speed;
            if (offset - span > lines.length * lineSpacing) {
                running = false;
            }

            MenuPainter.drawScene(graphics, scene, false);
            GameScreen.setClip(graphics, left, top, width, height);

            for (int line = 0; line < lines.length; ++line) {
                int x;
                int y;
                if (vertical) {
                    x = left - offset + line * lineSpacing + span;
                    y = top;
                } else {
                    x = left;
                    y = top + span + line * lineSpacing - offset;
                }

                gameCanvas.drawGlyphString(graphics, fontId, glyphWidth, glyphHeight, lines[line], x, y, 0, colors, vertical);
            }

            GameScreen.resetClip(graphics);
            drawFooter(graphics);
            flushFrame();
        }

        gameCanvas.releaseFont(fontId);
    }

    public static void showHint(int id, String text) {
        if (240 != 240) {
            return;
        }
    }

    public static int getOption(int index) {
        return skillLevels[index];
    }

    // Returns true when the option only takes effect after a restart
    public static boolean setOption(int index, int value) {
        skillLevels[index] = value;
        boolean needsRestart = false;
        switch (index) {
            case 0:
                GameUtils.setVolume(value * 10);
                if (value <= 0) {
                    GameUtils.stopMusic();
                    GameUtils.musicOn = false;
                    break;
                }
                GameUtils.playMusic();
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

        for (int i = 0; i < values.length; ++i) {
            if (setOption(indices[i], values[i])) {
                needsRestart = true;
            }
        }

        return needsRestart;
    }

    public static void resetOptions() {
        skillLevels = new int[]{5, 1, 1, 1, 1, 1, 1, 0, 2};
    }

    public static void showSettings(int context) {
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
        int[] shown = new int[]{0, 1, 2, 3, 4, 6};
        int length = shown.length;
        String[] titles = new String[length];
        String[][] descriptions = new String[length][];
        String[][] choices = new String[length][];
        int[] values = new int[length];

        for (int i = 0; i < length; ++i) {
            int option = shown[i];
            titles[i] = entries[option][0];
            choices[i] = GameUtils.splitOptions(entries[option][1]);
            descriptions[i] = GameUtils.splitByPipe(entries[option][2], 130);
            values[i] = skillLevels[option];
        }

        int[] saved = GameUtils.copyArray(values);
        int[] cursor = new int[]{0, 0};
        int frame = 0;
        GameScreen.clearKeys();
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyPressed(64)) {
                values[cursor[1]] += choices[cursor[1]].length - 1;
                values[cursor[1]] %= choices[cursor[1]].length;
                setOption(shown[cursor[1]], values[cursor[1]]);
            } else if (GameScreen.isKeyPressed(4 | 0x100)) {
                values[cursor[1]]++;
                values[cursor[1]] %= choices[cursor[1]].length;
                setOption(shown[cursor[1]], values[cursor[1]]);
            } else if (!scrollList(cursor, 4, length)) {
                if (GameScreen.isKeyDown(4096)) {
                    if (confirm("Cho d\u00f9 vi\u1ec7c \u00e1p d\u1ee5ng c\u00e1c t\u00f9y ch\u1ecdn hi\u1ec7n t\u1ea1i?")) {
                        GameData.save(2);
                        boolean needsRestart = applyOptions(shown, values);
                        if (context == 1 && needsRestart) {
                            showMessage("C\u00e0i \u0111\u1eb7t \u0111\u00e3 \u0111\u01b0\u1ee3c l\u01b0u");
                            showMessage("M\u1ed9t s\u1ed1 thi\u1ebft l\u1eadp c\u1ea7n");
                            showMessage("Kai l\u1ea1i t\u1ea7m \u1ea3nh h\u01b0\u1edfng");
                        }

                        running = false;
                    }
                } else if (GameScreen.isBackPressed()) {
                    showMessage("B\u1ea1n h\u1ee7y b\u1ecf c\u00e1c thi\u1ebft l\u1eadp");
                    applyOptions(shown, saved);
                    running = false;
                }
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawSettings(graphics, cursor[0], cursor[1], values, titles, choices, descriptions, frame);
            flushFrame();
        }
    }

    public static boolean showListDialog(String title, String text, boolean centered) {
        int textWidth = 150;
        String[] lines = GameUtils.splitByChar(text, '|', textWidth);
        if (lines.length <= 0) {
            return false;
        }

        boolean hasTitle = title != null && title.length() > 0;
        int rowHeight = 22;
        int header = hasTitle ? 30 : 10;
        int visible = Math.min(5, lines.length);
        int boxHeight = visible * rowHeight + header + 10;
        int textX = 45;
        int boxY = 320 - boxHeight >> 1;
        int scroll = 0;
        int frame = 0;
        boolean confirmed = false;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyPressed(1)) {
                if (scroll > 0) {
                    --scroll;
                }
            } else if (GameScreen.isKeyPressed(16)) {
                if (scroll + visible < lines.length) {
                    ++scroll;
                }
            } else if (GameScreen.isOkPressed()) {
                confirmed = true;
                running = false;
            } else if (GameScreen.isBackPressed()) {
                confirmed = false;
                running = false;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawWindow(graphics, 35, boxY, 170, boxHeight);
            if (title != null && title.length() > 0) {
                gameCanvas.drawOutlinedString(graphics, title, 120, boxY + header / 2, GameScreen.centerAnchor, MenuPainter.titleColors);
            }

            graphics.setColor(16686112);

            for (int row = 0; row < visible; ++row) {
                MenuPainter.drawText(graphics, textX, boxY + header + rowHeight * row + 11, textWidth, lines[scroll + row], centered);
            }

            MenuPainter.drawScrollBar(graphics, textX, boxY + header - 10, textWidth, visible * rowHeight + 20, true, scroll, lines.length - visible, frame);
            flushFrame();
        }

        gameCanvas.reset();
        return confirmed;
    }

    public static boolean showStatChange(Hero hero, int[] stats, boolean signed, boolean bordered) {
        String[] labels = new String[]{"Low t\u1ea5n c\u00f4ng", "Takashi Osamu", "M\u00e1u", "M\u1ef9", "Qu\u1ed1c ph\u00f2ng",
                "Tra\u0341nh", "Crit"};
        int boxWidth = 120;
        int boxHeight = 130 + (bordered ? 10 : 0);
        int boxX = (240 - boxWidth) / 2;
        int boxY = (320 - boxHeight) * 2 / 5;
        MenuPainter.drawWindow(graphics, boxX, boxY, boxWidth, boxHeight);
        if (bordered) {
            MenuPainter.drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, (byte) 7, (byte) 9);
        }

        MenuPainter.drawHeader(graphics, boxX + 20, boxY + 2, 80, 20, MenuPainter.headerColor, false);
        MenuPainter.drawPortrait(graphics, hero.portraitId, boxX + 60 - 22, boxY + 4);
        int rowHeight = 14;

        for (int i = 0; i < labels.length; ++i) {
            int y = boxY + rowHeight * i + 28;
            gameCanvas.drawString(graphics, labels[i], boxX + 10, y, 0, MenuPainter.titleColors);
            MenuPainter.drawNumber(graphics, (byte) 1, 0, encodeSignedNumber(stats[i], signed), boxX + boxWidth - 10, y, (byte) 1);
        }

        gameCanvas.flush();
        return waitForKey();
    }

    public static void showGrowth(Hero[] heroes, int[] oldHp, int[] oldMp) {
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
        GameScreen.clearKeys();

        for (int step = 0; step <= 10; ++step) {
            GameScreen.beginInput();
            if (GameScreen.isOkPressed()) {
                GameScreen.endInput();
                return;
            }

            GameScreen.endInput();
            MenuPainter.drawWindow(graphics, boxX, boxY, boxWidth, boxHeight);

            for (int i = 0; i < heroes.length; ++i) {
                int y = boxY + rowHeight * i + 10 + 4;
                MenuPainter.drawPortrait(graphics, heroes[i].portraitId, boxX + 10, y);
                int hp = oldHp[i] + step * (((Unit) heroes[i]).hp - oldHp[i]) / 10;
                MenuPainter.drawBar(graphics, barX, y, barWidth, barHeight, 0, ((Unit) heroes[i]).maxHp, hp);
                y += barGap;
                int mp = oldMp[i] + step * (((Unit) heroes[i]).mp - oldMp[i]) / 10;
                MenuPainter.drawBar(graphics, barX, y, barWidth, barHeight, 1, heroes[i].maxMp, mp);
            }

            flushFrame();
        }

        waitForKey();
    }

    public static boolean checkPayment(int id) {
        if (GameUtils.pendingPayments > 0) {
            showMessage("cu\u1ed1i c\u1ee7a b\u1ea1n kh\u00f4ng thanh to\u00e1n, t\u00edch l\u0169y \u0111\u1ec3 tr\u1ea3 ti\u1ec1n n\u00e0y");
        }

        new StringBuffer();
        return true;
    }

    public static void initMainMenu() {
        menuActions = new byte[]{0, 1, 3, 2, 8, 5};
    }

    public static void releaseMenuImages() {
        GameUtils.releaseImage("/c_beijing.png");
        GameUtils.releaseImage("/c_renwu.png");
        GameUtils.releaseImage("/c_bt.png");
        GameUtils.releaseImage("/c_shang.png");
        GameUtils.releaseImage("/c_wenzi.png");
        GameUtils.releaseAnimation("/f_fb.png");
        GameUtils.freeMemory(2);
    }

    public static void runMainMenu() {
        boolean running = true;
        int selection = 0;
        int frame = 0;
        Animation logo = new Animation("f_fb", 0, true);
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
                GameUtils.playTrack(1);
            }

            GameScreen.beginInput();
            if (GameScreen.isOkPressed()) {
                if (handleMainMenu(graphics, selection)) {
                    if (!GameData.gameStarted) {
                        return;
                    }
                    break;
                }
            } else if (GameScreen.isKeyDown(65)) {
                selection = (selection > 0 ? selection : menuActions.length) - 1;
            } else if (GameScreen.isKeyDown(20)) {
                selection = selection < menuActions.length - 1 ? selection + 1 : 0;
            }

            GameScreen.endInput();
            MenuPainter.drawMainMenu(graphics, menuActions, mainMenuItems, selection, frame++, logo);
            flushFrame();
        }

        paintTransition(5);
        if (logo != null) {
            logo.release();
            logo = null;
        }

        GameData.setState(0);
        releaseMenuImages();
        paintTransition(10);
    }

    private static boolean handleMainMenu(Graphics g, int selection) {
        boolean done = false;
        switch (menuActions[selection]) {
            case 0:
                GameData.newGame();
                done = true;
                break;
            case 1:
                if (GameData.loadGame()) {
                    done = true;
                }
                break;
            case 2:
                showHelpText(GameUtils.getText((byte) 1), true);
                break;
            case 3:
                showHelpText(GameUtils.getText((byte) 0), false);
                break;
            case 4:
                showSettings(0);
                break;
            case 5:
                done = true;
                GameData.quit();
                break;
            case 7:
                done = GameMIDlet.openLink(GameUtils.getText((byte) 21), false);
                break;
            case 8:
                done = GameMIDlet.openLink(GameUtils.getText((byte) 22), false);
                break;
            default:
                break;
        }

        return done;
    }

    public static void showHelpText(String text, boolean centered) {
        Graphics g = graphics;
        g.setFont(GameScreen.font);
        String[] lines = GameUtils.splitTextKeepMarkup(text, '|', 215, true);
        int scroll = 0;
        int top = 30;
        int visibleLines = 280 / GameScreen.fontHeight;
        boolean done = false;

        while (!done) {
            GameScreen.beginInput();
            if (GameScreen.isKeyPressed(1) && scroll > 0) {
                --scroll;
            }

            if (GameScreen.isKeyPressed(16)) {
                if (scroll + visibleLines < lines.length) {
                    ++scroll;
                }
            } else if (GameScreen.isBackPressed()) {
                done = true;
            }

            GameScreen.endInput();
            gameCanvas.fillPanel(graphics, 0, 0, 240, 320, MenuPainter.panelColor);
            MenuPainter.drawBorder(graphics, 0, 0, 240, 320, (byte) -1, (byte) 9);
            graphics.setColor(16439205);

            for (int line = 0; line < visibleLines && scroll + line < lines.length; ++line) {
                if (centered) {
                    gameCanvas.drawString(graphics, lines[scroll + line], 240 / 2, top + line * GameScreen.fontHeight, 1);
                } else {
                    gameCanvas.drawString(graphics, lines[scroll + line], 10, top + line * GameScreen.fontHeight, 0);
                }
            }

            flushFrame();
        }
    }

    private static void initPauseMenu() {
        pageOrder = new byte[]{0, 1, 2, 3, 4, 5, 6};
    }

    public static void runPauseMenu() {
        GameScreen.clearKeys();
        int selection = 0;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyPressed(1)) {
                selection = GameUtils.wrapIndex(selection - 1, 0, pageOrder.length - 1);
            } else if (GameScreen.isKeyPressed(16)) {
                selection = GameUtils.wrapIndex(selection + 1, 0, pageOrder.length - 1);
            } else if (GameScreen.isBackPressed()) {
                running = false;
            } else if (GameScreen.isOkPressed()) {
                running = !handlePauseMenu(pageOrder[selection]);
            }

            GameScreen.endInput();
            MenuPainter.drawBackground(graphics);
            MenuPainter.drawTabs(graphics, (byte) 8, (byte) 7, (byte) 9);
            MenuPainter.drawPauseMenu(graphics, pageOrder, settingsMenuItems, selection);
            flushFrame();
        }

        GameUtils.freeMemory(2);
    }

    private static boolean handlePauseMenu(int action) {
        boolean close = false;
        switch (action) {
            case 0:
                if (GameData.expBoostCount > 3) {
                    showMessageTimed("4 l\u1ea7n|kinh nghi\u1ec7m hi\u1ec7n t\u1ea1i \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn tr\u1ea7n|kh\u00f4ng l\u1eb7p l\u1ea1i mua h\u00e0ng",
                            10);
                    break;
                }
                GameData.buyService(0);
                break;
            case 1:
                Hero[] heroes = GameData.party.getHeroes();
                boolean canLevelUp = false;

                for (int i = 0; i < heroes.length; ++i) {
                    if (heroes[i].level == GameData.levelCap) {
                        showMessageTimed("Vai tr\u00f2 \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ee9c \u0111\u1ed9 h\u1ea1n ch\u1ebf, m\u1edf n\u1eafp c\u1ea5p tr\u01b0\u1edbc khi s\u1eed d\u1ee5ng t\u00ednh n\u0103ng n\u00e0y",
                                10);
                    }
                }

                for (int i = 0; i < heroes.length; ++i) {
                    if (heroes[i].level < 99) {
                        canLevelUp = true;
                        break;
                    }
                }

                if (canLevelUp) {
                    GameData.buyService(14);
                    break;
                }
                showMessageTimed("N\u00e2ng c\u1ea5p v\u00e0 vai tr\u00f2 c\u1ee7a c\u1ea3|cap c\u1ea7n mua", 10);
                break;
            case 2:
                close = true;
                break;
            case 3:
                GameData.save(1);
                break;
            case 4:
                if (GameData.loadGame()) {
                    GameData.afterLoad();
                    close = true;
                }
                break;
            case 5:
                showSettings(1);
                break;
            case 6:
                if (confirm("Ch\u1eafc ch\u1eafn \u0111\u1ec3 tr\u1edf v\u1ec1 menu ch\u00ednh?")) {
                    GameData.returnToTitle(-1, -1, -1, -1);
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
        MenuPainter.loadStatusResources();
        int selection = 0;

        for (int offset = 60; offset >= 0; offset -= 15) {
            MenuPainter.drawBackground(graphics);
            MenuPainter.drawStatusMenu(graphics, 240 + offset, 320 - 20, -1, 0);
            flushFrame();
        }

        MenuPainter.drawBackground(graphics);
        MenuPainter.drawStatusMenu(graphics, 240, 320 - 20, selection, 0);
        flushFrame();
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isOkPressed()) {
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
            } else if (GameScreen.isBackPressed()) {
                running = false;
            } else if (GameScreen.isKeyPressed(1)) {
                selection = GameUtils.wrapIndex(selection - 1, 0, 5);
            } else if (GameScreen.isKeyPressed(16)) {
                selection = GameUtils.wrapIndex(selection + 1, 0, 5);
            }

            GameScreen.endInput();
            MenuPainter.drawBackground(graphics);
            MenuPainter.drawStatusMenu(graphics, 240, 320 - 20, selection, 0);
            flushFrame();
        }

        for (int offset = 0; offset < 60; offset += 25) {
            MenuPainter.drawBackground(graphics);
            MenuPainter.drawStatusMenu(graphics, 240 + offset, 320 - 20, -1, 0);
            gameCanvas.flush();
            GameData.sleep(100L);
        }

        MenuPainter.drawBackground(graphics);
        gameCanvas.flush();
        MenuPainter.releaseStatusResources();
    }

    private static boolean showHeroSkills() {
        int frame = 0;
        int heroIndex = 0;
        Hero[] heroes = GameData.party.getHeroes();
        Hero hero = heroes[heroIndex];
        Item[] skills = hero.getSkills();
        int[] cursor = new int[]{0, 0};
        boolean browsing = false;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (!browsing || !scrollList(cursor, 4, skills.length)) {
                if (GameScreen.isKeyPressed(64)) {
                    if (heroIndex > 0) {
                        --heroIndex;
                    }
                } else if (GameScreen.isKeyPressed(4)) {
                    if (heroIndex < heroes.length - 1) {
                        ++heroIndex;
                    }
                } else if (GameScreen.isOkPressed()) {
                    if (!browsing) {
                        browsing = true;
                        cursor[1] = 0;
                        cursor[0] = 0;
                    }
                } else if (GameScreen.isBackPressed()) {
                    if (browsing) {
                        browsing = false;
                        GameScreen.endInput();
                        continue;
                    }
                    return true;
                }
            }

            GameScreen.endInput();
            if (heroes[heroIndex] != hero) {
                hero = heroes[heroIndex];
                cursor[1] = 0;
                cursor[0] = 0;
                skills = hero.getSkills();
            }

            ++frame;
            MenuPainter.drawTabs(graphics, (byte) 0, browsing ? (byte) -1 : (byte) 0, (byte) 9);
            MenuPainter.drawHeroHeader(graphics, heroIndex, heroes.length, hero, browsing ? 0 : frame);
            MenuPainter.drawHeroStats(graphics, hero);
            MenuPainter.drawHeroAttributes(graphics, hero);
            if (browsing) {
                MenuPainter.drawSkillList(graphics, hero, skills, cursor[0], cursor[1], frame);
            } else {
                MenuPainter.drawHeroInfo(graphics, hero);
            }

            flushFrame();
        }

        return false;
    }

    private static boolean showEquipment() {
        int frame = 0;
        int heroIndex = 0;
        int slot = 0;
        Hero[] heroes = GameData.party.getHeroes();
        Hero hero = heroes[0];
        boolean choosing = false;
        int[] cursor = new int[]{0, 0};
        Item[] equipped = hero.getEquipment();
        Item[] choices = null;

        for (int i = 0; i < MenuPainter.statusAnimations.length; ++i) {
            MenuPainter.statusAnimations[i].setAction(MenuPainter.statusAnimations[i].data.actions.length - 1, false, false, true, false, MenuPainter.dialogX + 43, 168);
        }

        Item emptyItem = new Item();
        Item current = null;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (choosing) {
                if (scrollPaged(cursor, 3, 7, choices.length)) {
                    frame = 0;
                } else if (GameScreen.isOkPressed()) {
                    Item picked = selectedItem(choices, cursor);
                    int action;
                    if (picked != null && equipped[slot] != null) {
                        action = choose(null, "Thay th\u1ebf|b\u1ecf|h\u1ee7y b\u1ecf");
                    } else if (picked == null && equipped[slot] != null) {
                        action = choose(null, "H\u1ee7y b\u1ecf|hu\u1ef7 b\u1ecf");
                        if (action >= 0) {
                            ++action;
                        }
                    } else {
                        if (picked == null || equipped[slot] != null) {
                            GameScreen.endInput();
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

                        if (picked != null && !hero.canEquip(picked)) {
                            if (!hero.message.startsWith("M\u1ee9c s\u1eed d\u1ee5ng l\u00e0 kh\u00f4ng \u0111\u1ee7")) {
                                showMessageTimed(hero.message, -1);
                            }

                            GameScreen.endInput();
                            continue;
                        }

                        hero.equip(slot, picked);
                        equipped[slot] = picked;
                        choices = hero.getEquipChoices(slot);
                        choosing = !choosing;
                    }

                    GameScreen.endInput();
                    continue;
                } else if (GameScreen.isBackPressed()) {
                    choosing = false;
                    current = null;
                }
            } else if (GameScreen.isKeyPressed(1)) {
                slot += 5;
                slot %= 6;
                frame = 0;
            } else if (GameScreen.isKeyPressed(16)) {
                ++slot;
                slot %= 6;
                frame = 0;
            } else if (GameScreen.isKeyDown(64)) {
                heroIndex = heroIndex > 0 ? heroIndex - 1 : heroIndex;
                hero = heroes[heroIndex];
                equipped = hero.getEquipment();
                frame = 0;
            } else if (GameScreen.isKeyDown(4)) {
                heroIndex = heroIndex + 1 < heroes.length ? heroIndex + 1 : heroIndex;
                hero = heroes[heroIndex];
                equipped = hero.getEquipment();
                frame = 0;
            } else if (GameScreen.isOkPressed()) {
                choosing = !choosing;
                cursor[1] = 0;
                cursor[0] = 0;
                choices = hero.getEquipChoices(slot);
                current = hero.getEquipped(slot);
                frame = 0;
            } else if (GameScreen.isBackPressed()) {
                break;
            }

            GameScreen.endInput();
            ++frame;
            if (240 > 176) {
                MenuPainter.drawBackground(GameData.screenGraphics);
            }

            MenuPainter.drawTabs(graphics, (byte) 1, choosing ? (byte) -1 : (byte) 1, (byte) 9);
            MenuPainter.drawEquipSlots(graphics, heroIndex, heroes.length, hero, 3, 2, equipped, slot, choosing ? 0 : frame);
            if (choosing) {
                if (cursor[1] < choices.length) {
                    MenuPainter.drawEquipCompare(graphics, hero, current, choices[cursor[1]]);
                    MenuPainter.drawEquipChoices(graphics, 3, 7, cursor[0], cursor[1], slot, choices, frame, choices[cursor[1]]);
                } else {
                    MenuPainter.drawEquipCompare(graphics, hero, current, emptyItem);
                    MenuPainter.drawEquipChoices(graphics, 3, 7, cursor[0], cursor[1], slot, choices, frame, null);
                }
            } else {
                MenuPainter.drawEquipCompare(graphics, hero, null, equipped[slot]);
                MenuPainter.drawItemInfo(graphics, hero, equipped[slot]);
            }

            flushFrame();
        }

        Item.clearCache();
        return false;
    }

    public static void drawPanelText(Graphics g, String title, Item item, int column, int row) {
        boolean done = false;
        int frame = 0;

        while (!done) {
            GameScreen.beginInput();
            if (GameScreen.isBackPressed() || GameScreen.isOkPressed()) {
                if (frame > 10) {
                    done = true;
                }
            }

            GameScreen.endInput();
            MenuPainter.drawItemPanel(g, title, item, column, row, MenuPainter.dialogX + 33, 116, 0, frame);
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
        int[] cursor = new int[]{0, -1};
        boolean browsing = false;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (browsing) {
                if (items != null && scrollPaged(cursor, rows, columns, items.length - 1)) {
                    current = selectedItem(items, cursor);
                    frame = 0;
                } else if (GameScreen.isOkPressed()) {
                    if (useItem(tab, current)) {
                        items = getItemsByTab(tab);
                        if (cursor[1] >= items.length) {
                            cursor[0] = 0;
                            cursor[1] = 0;
                        }

                        current = selectedItem(items, cursor);
                    }
                } else if (GameScreen.isBackPressed()) {
                    browsing = !browsing;
                    cursor[1] = -1;
                    current = null;
                    frame = 0;
                }
            } else if (GameScreen.isKeyDown(1)) {
                tab = GameUtils.wrapIndex(tab - 1, 0, 4);
                items = getItemsByTab(tab);
                frame = 0;
            } else if (GameScreen.isKeyDown(16)) {
                tab = GameUtils.wrapIndex(tab + 1, 0, 4);
                items = getItemsByTab(tab);
                frame = 0;
            } else if (GameScreen.isKeyDown(4) || GameScreen.isOkPressed()) {
                cursor[0] = 0;
                cursor[1] = 0;
                current = selectedItem(items, cursor);
                frame = 0;
                browsing = !browsing;
            } else if (GameScreen.isBackPressed()) {
                break;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawTabs(graphics, (byte) 2, (byte) 2, (byte) 9);
            MenuPainter.drawInventory(graphics, rows, columns, tab, cursor[0], cursor[1], items, frame, current);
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

        int action = choose(null, verb + "|B\u00e1n|th\u1ea3");
        if (action < 0) {
            return false;
        }

        if (action == 1) {
            tradeItem(item, true);
        } else if (action == 2) {
            if (item.sellPrice <= 0) {
                showMessageTimed("M\u1ee5c n\u00e0y kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c lo\u1ea1i b\u1ecf!", -1);
            } else if (confirm("Ch\u1eafc ch\u1eafn b\u1ea1n mu\u1ed1n lo\u1ea1i b\u1ecf?")) {
                GameData.party.discard(item, item.count);
            }
        } else {
            switch (tab) {
                case 0:
                case 1:
                    Hero hero = selectHero();
                    if (hero == null) {
                        return false;
                    }

                    int[] stats = hero.previewStats(item);
                    if (null == stats) {
                        if (!hero.message.startsWith("M\u1ee9c s\u1eed d\u1ee5ng l\u00e0 kh\u00f4ng \u0111\u1ee7")) {
                            showMessageTimed(hero.message, -1);
                        }
                        break;
                    }

                    if (showStatChange(hero, stats, true, true)) {
                        hero.applyItem(item);
                    }
                    break;
                case 2:
                    if (item.kind == 2) {
                        showMessage("thu\u1ed1c ph\u1ee5 c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng");
                    }

                    GameData.party.useItem(item);
                    break;
                case 3:
                    showMessageTimed("c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng", -1);
                    break;
                case 4:
                    if (item.kind == 1) {
                        GameData.party.useTool(item);
                        break;
                    }
                    showMessageTimed("c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng", -1);
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    private static Item[] getItemsByTab(int tab) {
        Inventory party = GameData.party;
        Item[] items = null;
        switch (tab) {
            case 0:
                items = party.getItems(new int[]{2, 1, 0, 3});
                break;
            case 1:
                items = party.getItems(new int[]{4, 5});
                break;
            case 2:
                items = party.getItems(new int[]{0, 2}, true);
                break;
            case 3:
                items = party.getItems(new int[]{4, 5}, true);
                break;
            case 4:
                items = party.getItems(new int[]{1, 3}, true);
                break;
            default:
                break;
        }

        return items;
    }

    private static boolean showFormations() {
        int frame = 0;
        int index = 0;
        MenuPainter.selectFormation(index);
        short[] formations = GameData.party.formations;
        String[] names = new String[formations.length];
        String[] descriptions = new String[formations.length];
        String formationActions = "Default CH\u00c1Y|CH\u00c1Y s\u1edf h\u1eefu|CH\u00c1Y N\u00e2ng c\u1ea5p|Quay l\u1ea1i";
        String slotActions = "Default CH\u00c1Y|CH\u00c1Y|N\u00e2ng c\u1ea5p Back";

        for (int i = 0; i < formations.length; ++i) {
            names[i] = ItemData.formationNames[formations[i]];
            descriptions[i] = ItemData.formationDescriptions[formations[i]];
        }

        Hero[] heroes = GameData.party.getHeroes();
        int[] portraits = new int[heroes.length];

        for (int i = 0; i < heroes.length; ++i) {
            portraits[i] = heroes[i].portraitId;
        }

        int slot = -1;
        boolean editing = false;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyPressed(1)) {
                if (!editing) {
                    index = GameUtils.wrapIndex(index - 1, 0, formations.length - 1);
                    MenuPainter.selectFormation(formations[index]);
                } else {
                    slot += 5;
                    slot %= 6;
                }

                frame = 0;
            } else if (GameScreen.isKeyPressed(16)) {
                if (!editing) {
                    index = GameUtils.wrapIndex(index + 1, 0, formations.length - 1);
                    MenuPainter.selectFormation(formations[index]);
                } else {
                    ++slot;
                    slot %= 6;
                }

                frame = 0;
            } else if ((GameScreen.isKeyDown(4) && !editing) || GameScreen.isOkPressed()) {
                int action;
                if (!editing) {
                    action = choose(null, formationActions);
                } else {
                    action = choose(null, slotActions);
                    if (action > 0) {
                        ++action;
                    }
                }

                if (action == 0) {
                    if (confirm("\u662f\u5426\u5c06\u5f53\u524d\u9635\u6cd5|\u8bbe\u7f6e\u4e3a\u9ed8\u8ba4\u9635\u6cd5?")) {
                        GameData.party.currentFormation = formations[index];
                        showMessage("CH\u00c1Y thay th\u1ebf" + names[index]);
                    }
                } else if (action == 1) {
                    editing = true;
                    frame = 0;
                    slot = 0;
                } else if (action == 2) {
                    int level = formations[index] % ItemData.levelsPerFormation;
                    if (level < 2) {
                        if (confirm("Cho d\u00f9 chi ti\u00eau" + GameData.formationCosts[formations[index]]
                                + "L\u1ea1ng b\u1ea1c \u0111\u1ec3" + names[index]
                                + "N\u00e2ng cao tr\u00ecnh \u0111\u1ed9?")
                                && GameData.party.spendMoney(GameData.formationCosts[formations[index]])) {
                            ItemData.upgradeFormation(formations[index] + 1);
                            showMessage(names[index] + "\u0110\u00e3 \u0111\u01b0\u1ee3c n\u00e2ng c\u1ea5p l\u00ean"
                                    + MenuPainter.levelNames[level + 1]);
                            names[index] = ItemData.formationNames[formations[index]];
                            descriptions[index] = ItemData.formationDescriptions[formations[index]];
                        }
                    } else {
                        showMessage(names[index] + "\u0110\u00e3 \u0111\u01b0\u1ee3c n\u00e2ng c\u1ea5p l\u00ean m\u1ee9c cao nh\u1ea5t");
                    }
                }
            } else if (GameScreen.isBackPressed()) {
                if (!editing) {
                    return true;
                }

                slot = -1;
                editing = !editing;
            }

            GameScreen.endInput();
            ++frame;
            if (240 > 176) {
                MenuPainter.drawBackground(graphics);
            }

            MenuPainter.drawTabs(graphics, (byte) 3, (byte) 3, (byte) 9);
            MenuPainter.drawFormations(graphics, portraits, formations, names, descriptions, index, editing, slot, frame);
            flushFrame();
        }

        return false;
    }

    private static boolean showCollection() {
        int frame = 0;
        int tab = 0;
        Item[] items = ItemData.getCollection(tab);
        int[] cursor = new int[]{0, -1};
        int completed = countCompleted(items);
        boolean browsing = false;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (browsing) {
                if (!scrollList(cursor, 6, items.length)) {
                    if (GameScreen.isOkPressed()) {
                        if (cursor[1] < items.length && cursor[1] > -1 && items[cursor[1]].progress > 0) {
                            showItemDetail(items[cursor[1]]);
                            GameScreen.endInput();
                            continue;
                        }
                    } else if (GameScreen.isBackPressed()) {
                        cursor[1] = -1;
                        browsing = false;
                    }
                }
            } else if (GameScreen.isKeyDown(17)) {
                tab = moveCursor(tab, 5, true);
                // tab 3 is skipped
                if (GameScreen.isKeyDown(1)) {
                    if (tab == 3) {
                        --tab;
                    }
                } else if (GameScreen.isKeyDown(16) && tab == 3) {
                    ++tab;
                }

                items = ItemData.getCollection(tab);
                completed = countCompleted(items);
            } else if (GameScreen.isKeyDown(4) || GameScreen.isOkPressed()) {
                browsing = !browsing;
                cursor[1] = 0;
                cursor[0] = 0;
                GameScreen.endInput();
                continue;
            } else if (GameScreen.isBackPressed()) {
                return true;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawTabs(graphics, (byte) 4, (byte) 2, (byte) 9);
            MenuPainter.drawCollection(graphics, tab, browsing, completed, items, cursor[0], cursor[1], frame);
            flushFrame();
        }

        return false;
    }

    private static int countCompleted(Item[] items) {
        int count = 0;

        for (int i = 0; i < items.length; ++i) {
            if (items[i].progress >= 100) {
                ++count;
            }
        }

        return count;
    }

    public static void showItemDetail(Item item) {
        MenuPainter.drawBackground(graphics);
        String[] stages = GameUtils.splitTextKeepMarkup(item.description, '$', 0, true);
        int stage = GameData.collectCounts[item.id] - 1;
        if (GameData.collectCounts[item.id] >= 100) {
            stage = item.stages.length - 1;
        }

        String[] lines = GameUtils.splitByPipe(stages[stage], MenuPainter.dialogWidth - 30);
        Item linked = ItemData.getLinked(item);
        int frame = 0;
        boolean showLinked = false;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isOkPressed()) {
                if (linked != null) {
                    showLinked = !showLinked;
                }
            } else if (GameScreen.isBackPressed()) {
                if (showLinked) {
                    showLinked = false;
                } else {
                    running = false;
                }
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawItemDetail(graphics, item, lines, linked, frame);
            if (showLinked) {
                MenuPainter.drawItemPopup(graphics, linked, -1, -1, GameScreen.centerAnchor, frame);
            }

            flushFrame();
        }

        Item.clearCache();
    }

    private static boolean showCatalog() {
        int frame = 0;
        int tab = 0;
        int[] cursor = new int[]{0, -1};
        Item[] items = ItemData.getCatalog(tab);
        Item linked = null;
        boolean browsing = false;
        boolean viewing = false;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (browsing) {
                if (viewing) {
                    if (!GameScreen.isOkPressed() && GameScreen.isBackPressed()) {
                        viewing = false;
                    }
                } else if (!scrollList(cursor, tab == 0 ? 4 : 5, items.length)) {
                    if (GameScreen.isOkPressed()) {
                        if (cursor[1] >= 0 && cursor[1] < items.length) {
                            viewing = true;
                            Item picked = items[cursor[1]];
                            if (picked.type == 1 && picked.kind > 6 && picked.linkType < 2) {
                                linked = ItemData.getItem(picked.linkType, picked.linkId);
                            } else {
                                linked = null;
                            }
                        }
                    } else if (GameScreen.isBackPressed()) {
                        browsing = false;
                        cursor[1] = -1;
                        cursor[0] = 0;
                    }
                }
            } else if (GameScreen.isKeyPressed(1)) {
                tab = GameUtils.limit(tab - 1, 3);
                items = ItemData.getCatalog(tab);
            } else if (GameScreen.isKeyPressed(16)) {
                tab = GameUtils.limit(tab + 1, 3);
                items = ItemData.getCatalog(tab);
            } else if (GameScreen.isKeyDown(4) || GameScreen.isOkPressed()) {
                browsing = true;
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (GameScreen.isBackPressed()) {
                running = false;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawTabs(graphics, (byte) 5, (byte) 2, (byte) 9);
            MenuPainter.drawCatalog(graphics, cursor[0], cursor[1], browsing, viewing, false, tab, items, linked, frame);
            flushFrame();
        }

        Item.clearCache();
        return false;
    }

    public static void runShop(int shopId, Scene scene) {
        Item[] items = ItemData.getShopItems(GameData.shopTables[shopId][0][0], GameData.shopTables[shopId][1]);
        int rows = 6;
        int columns = 5;
        Item current = items[0];
        int[] cursor = new int[]{0, 0};

        for (int i = 0; i < items.length; ++i) {
            items[i].available = items[i].requiredReputation <= GameData.reputation[items[i].faction];
            if (items[i].requiredReputation == 0) {
                items[i].available = true;
            }
        }

        int frame = 0;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (scrollPaged(cursor, rows, columns, items.length)) {
                current = selectedItem(items, cursor);
                frame = 0;
            } else if (GameScreen.isOkPressed() && current != null) {
                if (current.available) {
                    tradeItem(current, false);
                } else {
                    showMessage("C\u1ea7n" + GameData.factionNames[current.faction] + "Uy t\u00edn" + current.requiredReputation);
                }
            } else if (GameScreen.isBackPressed()) {
                running = false;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawScene(graphics, scene, false);
            MenuPainter.drawTabs(graphics, (byte) 6, (byte) 7, (byte) 9);
            MenuPainter.drawShop(graphics, cursor[0], cursor[1], items, rows, columns, frame, current);
            flushFrame();
        }

        Item.clearCache();
    }

    public static boolean tradeItem(Item item, boolean selling) {
        Inventory party = GameData.party;
        byte type = item.type;
        int unitPrice = selling ? (int) item.sellPrice : item.price / GameData.sellDivisor;
        int maxCount = party.maxTradeCount(item.id, type, selling);
        if (selling) {
            if (item.sellPrice == 0) {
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
            GameScreen.beginInput();
            if (GameScreen.isKeyPressed(1)) {
                if (count > 1) {
                    --count;
                }
            } else if (GameScreen.isKeyPressed(16)) {
                if (count < maxCount) {
                    ++count;
                }
            } else if (GameScreen.isOkPressed()) {
                party.trade(item, selling, count);
                traded = true;
                running = false;
            } else if (GameScreen.isBackPressed()) {
                traded = false;
                running = false;
            }

            GameScreen.endInput();
            if (running) {
                MenuPainter.drawQuantity(graphics, title, count, maxCount, unitPrice * count);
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
            GameScreen.beginInput();
            if (scrollPaged(cursor, rows, columns, items.length)) {
                frame = 0;
            } else if (GameScreen.isOkPressed()) {
                if (cursor[1] < items.length) {
                    picked = items[cursor[1]];
                    running = false;
                }
            } else if (GameScreen.isBackPressed()) {
                picked = null;
                running = false;
            }

            GameScreen.endInput();
            ++frame;
            if (inBattle) {
                MenuPainter.drawBattleScene(graphics);
            } else {
                MenuPainter.drawTabs(graphics, (byte) 7, (byte) 5, (byte) 9);
                MenuPainter.drawForge(graphics, null, null, null, 0, 4, true);
            }

            MenuPainter.drawItemGrid(graphics, cursor[0], cursor[1], items, rows, columns, frame, true, false);
            flushFrame();
        }

        return picked;
    }

    public static int runForge(Scene scene) {
        int frame = 0;
        Item result = null;
        Item base = null;
        Item firstMaterial = null;
        Item secondMaterial = null;
        int focus = 0;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyDown(1)) {
                if (focus == 3) {
                    focus = 1;
                } else {
                    focus = 0;
                }
            } else if (GameScreen.isKeyDown(64)) {
                focus = 1;
            } else if (GameScreen.isKeyDown(4)) {
                focus = 2;
            } else if (GameScreen.isKeyDown(16)) {
                if (focus == 0) {
                    focus = 1;
                } else if (firstMaterial != null && secondMaterial != null && base != null) {
                    focus = 3;
                }
            } else if (GameScreen.isOkPressed()) {
                if (focus >= 3) {
                    Item product = null;

                    for (int i = 0; i < GameData.forgeRecipes.length; ++i) {
                        if (base.id == GameData.forgeRecipes[i][0] && firstMaterial.id == GameData.forgeRecipes[i][1]
                                && secondMaterial.id == GameData.forgeRecipes[i][2]) {
                            product = ItemData.getItem(0, GameData.forgeRecipes[i][3]);
                            break;
                        }
                    }

                    for (int step = 0; step < 40; ++step) {
                        frame += 4;
                        if (step == 35) {
                            result = product;
                        }

                        MenuPainter.drawForge(graphics, base, firstMaterial, secondMaterial, frame, 4, true);
                        flushFrame();
                    }

                    if (result == null) {
                        showMessage("Gi\u1ea3 m\u1ea1o kh\u00f4ng th\u00e0nh c\u00f4ng!");
                    } else {
                        showMessage("Ch\u00fac m\u1eebng b\u1ea1n v\u00ec b\u1ea1n" + result.name);
                        GameData.party.updateEquipment(base.id, 1);
                        GameData.party.removeItem(firstMaterial.id, 1);
                        GameData.party.removeItem(secondMaterial.id, 1);
                        GameData.party.addItem(result.id, 1);
                    }

                    base = null;
                    secondMaterial = null;
                    firstMaterial = null;
                    focus = 1;
                } else if (focus == 0) {
                    Item picked = pickItem(GameData.party.getForgeBases(), 3, 4, false);
                    if (picked != null) {
                        base = picked;
                    }
                } else if (focus == 1 || focus == 2) {
                    int kind = focus == 1 ? 4 : 5;
                    Item picked = pickItem(GameData.party.getItems(new int[]{kind}, true), 3, 4, false);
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
            } else if (GameScreen.isBackPressed()) {
                running = false;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawScene(graphics, scene, false);
            MenuPainter.drawTabs(graphics, (byte) 7, (byte) 5, (byte) 9);
            MenuPainter.drawForge(graphics, base, firstMaterial, secondMaterial, frame, focus, false);
            flushFrame();
        }

        return -1;
    }

    public static void setMenuFlag(boolean value) {
        MenuPainter.menuFlag = value;
    }

    public static void startShake(int duration, byte mode) {
        boolean horizontal = false;
        boolean vertical = false;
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
        MenuPainter.shakeDuration = duration;
        MenuPainter.shakeHorizontal = horizontal;
        MenuPainter.shakeVertical = vertical;
    }

    public static void flashScreen(int frames, byte mode) {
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
        MenuPainter.flashColor = color;
        MenuPainter.flashFrames = frames * 2;
    }

    public static void drawFrames(int count) {
        for (int i = 0; i < count; ++i) {
            MenuPainter.drawBattleScene(graphics);
            flushFrame();
        }
    }

    public static Unit[] selectTargets(Unit actor, Unit[] units, int count, boolean cancelable) {
        if (units.length != 0 && count != 0) {
            int focus = 0;

            for (int i = 0; i < units.length - 1; ++i) {
                for (int k = i + 1; k < units.length; ++k) {
                    if (units[i].order > units[k].order) {
                        Unit swap = units[i];
                        units[i] = units[k];
                        units[k] = swap;
                        if (units[0] instanceof Monster && actor != null && units[i].order == Battle.current.lastOrder) {
                            focus = i;
                        }
                    }
                }
            }

            int selectCount = Math.min(count, units.length);
            Vector chosen = new Vector();
            Battle.showName(units[focus].name);
            Battle.focusUnit(units[focus], 32);
            GameScreen.clearKeys();
            boolean done = false;

            while (!done) {
                GameScreen.beginInput();
                if (GameScreen.isKeyPressed(1)) {
                    focus = GameUtils.wrapIndex(focus - 1, 0, units.length - 1);
                    Battle.showName(units[focus].name);
                } else if (GameScreen.isKeyPressed(16)) {
                    focus = GameUtils.wrapIndex(focus + 1, 0, units.length - 1);
                    Battle.showName(units[focus].name);
                } else if (GameScreen.isOkPressed()) {
                    for (int i = 0; i < units.length; ++i) {
                        if (units[i].selected) {
                            chosen.addElement(units[i]);
                        }
                    }

                    done = true;
                } else if (cancelable && GameScreen.isBackPressed()) {
                    for (int i = 0; i < units.length; ++i) {
                        units[i].selected = false;
                    }

                    GameScreen.endInput();
                    return null;
                }

                GameScreen.endInput();

                // select selectCount units starting at the focus, wrapping around
                for (int i = 0; i < units.length; ++i) {
                    units[i].selected = i < selectCount - (units.length - focus) || i >= focus && i < focus + selectCount;
                }

                MenuPainter.drawBattleScene(graphics);
                if (cancelable && !(units[0] instanceof Hero)) {
                    MenuPainter.drawUnitInfo(graphics, units[focus]);
                } else {
                    MenuPainter.drawUnitList(graphics, units, focus);
                }

                flushFrame();
            }

            if (units[0] instanceof Monster && actor != null) {
                Battle.current.lastOrder = units[focus].order;
            }

            for (int i = 0; i < units.length; ++i) {
                units[i].selected = false;
            }

            Unit[] result = new Unit[chosen.size()];
            chosen.copyInto(result);
            return result;
        }

        return new Unit[0];
    }

    public static int selectDirection(Hero hero, int direction) {
        if (direction <= 0 || direction == 6) {
            direction = 1;
        }

        Animation arrows = Battle.current.directionSprite;
        arrows.setAction(direction - 1, true, false, false, false, 120, 320 * 2 / 3);
        Unit[] units = new Unit[]{hero};
        int frame = 0;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyDown(85)) {
                if (GameScreen.isKeyDown(1)) {
                    if (direction == 3) {
                        direction = 1;
                    } else if (direction == 5) {
                        direction = 6;
                    } else {
                        direction = 5;
                    }
                } else if (GameScreen.isKeyDown(16)) {
                    if (direction == 6) {
                        direction = 5;
                    } else if (direction == 5) {
                        direction = 1;
                    } else {
                        direction = 3;
                    }
                } else if (GameScreen.isKeyDown(64)) {
                    direction = direction == 4 ? 1 : 2;
                } else if (GameScreen.isKeyDown(4)) {
                    direction = direction == 2 ? 1 : 4;
                }

                arrows.changeAction(direction - 1, true);
            } else if (GameScreen.isOkPressed()) {
                running = false;
            } else if (GameScreen.isBackPressed()) {
                direction = 0;
                running = false;
            }

            ++frame;
            MenuPainter.drawBattleScene(graphics);
            arrows.draw(graphics, 0, 0);
            arrows.update();
            MenuPainter.drawUnitList(graphics, units, 0);
            flushFrame();
        }

        return direction;
    }

    public static Item selectBattleItem(Item[] items, Hero hero) {
        int[] cursor = new int[]{0, 0};
        String description = items[cursor[1]].description;
        short[] formations = GameData.party.formations;
        String[] names = new String[formations.length];

        for (int i = 0; i < formations.length; ++i) {
            names[i] = ItemData.formationNames[formations[i]];
        }

        Animation formationSprite = null;
        Animation flashSprite = null;
        Item chosen = null;
        Roster roster = GameData.party;
        boolean formationMode = false;
        boolean running = true;
        int frame = 0;
        boolean changed = true;

        while (running) {
            GameScreen.beginInput();
            if (hero.portraitId == 0 && GameScreen.isKeyDown(68)) {
                formationMode = !formationMode;
                cursor[1] = 0;
                cursor[0] = 0;
                changed = true;
                if (formationMode) {
                    if (formationSprite == null) {
                        formationSprite = new Animation("f_zhenfa", 0, true);
                        flashSprite = new Animation("a_shanguang", 0, true);
                    }
                } else {
                    for (int i = 0; i < GameData.party.members.length; ++i) {
                        GameData.party.members[i].setState(1);
                    }
                }
            } else if (GameScreen.isKeyPressed(1)) {
                if (cursor[1] > 0) {
                    --cursor[1];
                    if (cursor[0] > cursor[1]) {
                        --cursor[0];
                    }

                    changed = true;
                }
            } else if (GameScreen.isKeyPressed(16)) {
                int limit = formationMode ? formations.length : items.length;
                if (cursor[1] + 1 < limit) {
                    ++cursor[1];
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
                        MenuPainter.drawBattleField(graphics, false);
                        Battle.current.background.draw(graphics);
                        drawFormationMarks(formationSprite, frame, ItemData.formationLayouts[formations[cursor[1]]]);

                        for (int m = 0; m < roster.members.length; ++m) {
                            flashSprite.x = roster.members[m].posX;
                            flashSprite.y = roster.members[m].posY;
                            flashSprite.draw(graphics, Battle.offsetX, Battle.offsetY);
                        }

                        flashSprite.update();
                        flushFrame();
                    }

                    GameData.party.setFormation(formations[cursor[1]]);
                    GameData.party.recalculate();
                    GameData.party.refreshUnits();

                    for (int step = 0; step < 5; ++step) {
                        MenuPainter.drawBattleField(graphics, false);
                        Battle.current.background.draw(graphics);
                        drawFormationMarks(formationSprite, frame, ItemData.formationLayouts[formations[cursor[1]]]);
                        flushFrame();
                    }

                    flashSprite.changeAction(1, true);

                    for (int step = 0; step < flashSprite.frameCount(); ++step) {
                        MenuPainter.drawBattleField(graphics, false);
                        Battle.current.background.draw(graphics);
                        drawFormationMarks(formationSprite, frame, ItemData.formationLayouts[formations[cursor[1]]]);

                        for (int m = 0; m < roster.members.length; ++m) {
                            flashSprite.x = roster.members[m].posX;
                            flashSprite.y = roster.members[m].posY;
                            flashSprite.draw(graphics, Battle.offsetX, Battle.offsetY);
                        }

                        flashSprite.update();
                        flushFrame();
                    }

                    chosen = new Item();
                    chosen.type = 4;
                    drawFrames(5);
                    GameScreen.clearKeys();
                    break;
                }

                if (cursor[1] < items.length) {
                    chosen = items[cursor[1]];
                }

                if (!hero.canEquip(chosen)) {
                    showMessage(hero.message);
                } else {
                    running = false;
                }
            } else if (GameScreen.isBackPressed()) {
                GameData.party.restoreFormation(GameData.party.currentFormation);
                chosen = null;
                running = false;
            }

            GameScreen.endInput();
            if (changed) {
                changed = false;
                frame = 0;
                description = null;
                if (formationMode) {
                    if (cursor[1] >= 0 && cursor[1] < formations.length) {
                        description = ItemData.formationDescriptions[formations[cursor[1]]];
                    }
                } else if (cursor[1] >= 0 && cursor[1] < items.length) {
                    description = items[cursor[1]].description;
                }
            }

            if (formationMode) {
                MenuPainter.drawBattleField(graphics, false);
                drawFormationMarks(formationSprite, frame, ItemData.formationLayouts[formations[cursor[1]]]);
                Battle.current.background.draw(graphics);

                for (int i = 0; i < Battle.current.roster.members.length; ++i) {
                    Animation sprite = Battle.current.roster.members[i].sprite;
                    sprite.changeAction(sprite.data.actions.length - 1, false);
                    sprite.draw(graphics, Battle.offsetX, Battle.offsetY);
                    sprite.update();
                }
            } else {
                MenuPainter.drawBattleScene(graphics);
            }

            MenuPainter.drawBattleItems(graphics, hero, items, formations, names, description, cursor[0], cursor[1], formationMode, frame++);
            flushFrame();
        }

        if (formationSprite != null) {
            formationSprite.release();
            flashSprite.release();
        }

        return chosen;
    }

    public static Item pickBattleItem(Item[] items, Hero hero) {
        return pickItem(items, 6, 4, true);
    }

    public static void browseItems(Hero hero, Item[] items) {
        int frame = 0;
        int[] cursor = new int[]{0, 0};
        int rows = 6;
        int columns = 4;
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (scrollPaged(cursor, rows, columns, items.length)) {
                frame = 0;
            } else if (GameScreen.isOkPressed()) {
                if (cursor[1] < items.length) {
                    tradeItem(items[cursor[1]], false);
                }
            } else if (GameScreen.isBackPressed()) {
                running = false;
            }

            GameScreen.endInput();
            ++frame;
            MenuPainter.drawBattleScene(graphics);
            MenuPainter.drawItemGrid(graphics, cursor[0], cursor[1], items, rows, columns, frame, false, true);
            flushFrame();
        }
    }

    public static void drawVersus(Graphics g, int leftTeam, int rightTeam, int leftValue, int leftMax, int rightValue, int rightMax) {
        g.setClip(0, 0, 240, 320);
        int margin = 240 / 20;
        Image icons = GameUtils.loadImage("/u_17.png");
        g.setColor(16711680);
        gameCanvas.drawRegion(icons, 0, 128, 16, 16, 0, margin + 5, 8, 0);
        MenuPainter.drawHpBar(g, leftValue, leftMax, 6, 24, true);
        int[] colors = new int[]{16777215, 9646855};
        gameCanvas.drawOutlinedString(g, GameData.teamNames[leftTeam], margin + 5 + 20, 22, 4 | 0x20, colors);
        MenuPainter.drawHpBar(g, rightValue, rightMax, 240 - 83, 24, false);
        gameCanvas.drawRegion(icons, 0, 64, 16, 16, 0, 240 - margin - 5 - 16, 8, 0);
        gameCanvas.drawOutlinedString(g, GameData.teamNames[rightTeam], 240 - margin - 5 - 20, 22, 8 | 0x20, colors);
    }

    public static int choosePopup(int index, String title, String[] options, boolean cancelable, Scene scene) {
        boolean hasTitle = title != null && title.length() > 0;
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
        Image arrows = GameUtils.loadImage("/u_7.png");
        int selected = Math.max(0, index);
        int top = GameUtils.limit(selected, options.length - visible);
        if (hasTitle) {
            showMessageTimed(title, -1);
        }

        GameScreen.clearKeys();
        boolean running = true;

        while (running) {
            GameScreen.beginInput();
            if (GameScreen.isKeyDown(1)) {
                selected = GameUtils.clampIndex(selected - 1, 0, options.length - 1);
                if (selected < top) {
                    --top;
                }
            } else if (GameScreen.isKeyDown(16)) {
                selected = GameUtils.clampIndex(selected + 1, 0, options.length - 1);
                if (selected >= top + visible) {
                    ++top;
                }
            } else if (GameScreen.isOkPressed()) {
                running = false;
            } else if (cancelable && GameScreen.isBackPressed()) {
                selected = -1;
                running = false;
            }

            GameScreen.endInput();
            if (scene != null) {
                MenuPainter.drawBackground(graphics);
            }

            gameCanvas.fillPanel(graphics, boxX, boxY - 5, boxWidth, boxHeight + 10, MenuPainter.panelColor);
            int inset = 6;
            MenuPainter.drawWindow(graphics, boxX + inset, boxY + inset - 5, boxWidth - 12, boxHeight - 12 + 10);

            for (int i = top; i < top + visible; ++i) {
                if (selected == i) {
                    MenuPainter.drawMenuItem(graphics, itemX, itemY + (i - top) * rowHeight, itemWidth, itemHeight, options[i], MenuPainter.selectedItemColor, false);
                } else {
                    MenuPainter.drawMenuItem(graphics, itemX, itemY + (i - top) * rowHeight, itemWidth, itemHeight, options[i], MenuPainter.itemColor, false);
                }
            }

            if (top > 0) {
                gameCanvas.drawRegion(arrows, 10, 4, 10, 6, 0, 240 / 2 - 5, itemY - 6 - (pendingState > 2 ? 2 : 0), 0);
            }

            if (options.length - visible != top) {
                int transform = GameScreen.getTransform(false, true);
                gameCanvas.drawRegion(arrows, 10, 4, 10, 6, transform, 240 / 2 - 5, itemY + boxHeight - 21 + (pendingState > 2 ? 2 : 0), 0);
            }

            pendingState = (pendingState + 1) % 6;
            flushFrame();
        }

        return selected;
    }

    public static void showSpeech(Animation portrait, int portraitFrame, String text) {
        if (GameUtils.consoleMode) {
            return;
        }

        int boxY = 320 * 2 / 5 - 44;
        int textLeft = 110;
        int sizeOffset = 240 == 176 ? -25 : 0;
        String[] lines = GameUtils.splitTextKeepMarkup(text, '|', 240 - (textLeft + sizeOffset) - 16, true);
        int line = 0;
        int textX = textLeft + sizeOffset + 8;
        int textY = boxY + 44 - GameScreen.lineHeight / 2 * 3;

        while (line < lines.length) {
            MenuPainter.drawSpeechFrame(graphics, portrait, portraitFrame, line != 0);

            for (int row = 0; row < 3 && line < lines.length; ++row, ++line) {
                graphics.setColor(16777215);
                gameCanvas.drawString(graphics, lines[line], textX, textY + row * GameScreen.lineHeight, 4 | 0x10);
            }

            flushFrame();
            GameData.sleep(300L);
            GameScreen.clearKeys();
            GameData.resetTimer();
            if (line < lines.length) {
                // scroll the previous three lines out
                int steps = 4;
                for (int step = 0; step <= 3 * steps; ++step) {
                    MenuPainter.drawSpeechFrame(graphics, portrait, portraitFrame, true);

                    for (int row = line - 3; row < lines.length && row < line + 3; ++row) {
                        graphics.setColor(16777215);
                        GameScreen.setClip(graphics, 0, textY, 240, GameScreen.lineHeight * 3);
                        int y = textY - step * GameScreen.lineHeight / steps;
                        gameCanvas.drawString(graphics, lines[row], textX, y + (row - (line - 3)) * GameScreen.lineHeight, 4 | 0x10);
                        GameScreen.setClip(graphics, 0, 0, 240, 320);
                    }

                    flushFrame();
                }
            }
        }

        GameScreen.clearKeys();
    }

    public static void showSpeech(Animation portrait, int portraitFrame, int portraitX, int portraitY, int textLeft, String text) {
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
            MenuPainter.drawSpeechFrame(graphics, portrait, portraitFrame, line != 0, portraitX, portraitY, textLeft);

            for (int row = 0; row < 3 && line < lines.length; ++row, ++line) {
                graphics.setColor(16777215);
                gameCanvas.drawString(graphics, lines[line], textX, textY + row * GameScreen.lineHeight, 4 | 0x10);
            }

            flushFrame();
            GameData.sleep(300L);
            GameScreen.clearKeys();
            GameData.resetTimer();
            if (line < lines.length) {
                int steps = 4;
                for (int step = 0; step <= 3 * steps; ++step) {
                    MenuPainter.drawSpeechFrame(graphics, portrait, portraitFrame, true, portraitX, portraitY, textLeft);

                    for (int row = line - 3; row < lines.length && row < line + 3; ++row) {
                        graphics.setColor(16777215);
                        GameScreen.setClip(graphics, 0, textY, 240, GameScreen.lineHeight * 3);
                        int y = textY - step * GameScreen.lineHeight / steps;
                        gameCanvas.drawString(graphics, lines[row], textX, y + (row - (line - 3)) * GameScreen.lineHeight, 4 | 0x10);
                        GameScreen.setClip(graphics, 0, 0, 240, 320);
                    }

                    flushFrame();
                }
            }
        }

        GameScreen.clearKeys();
    }

    public static void showAchievement(Graphics g, int id) {
        if (GameData.achievementFlags[id] < 1) {
            GameData.achievementFlags[id] = 1;
            GameData.score += ItemData.getItem(1, id).points;
            MenuPainter.prepareRewardScreen(g);
            long start = System.currentTimeMillis();

            while (true) {
                GameScreen.beginInput();
                MenuPainter.drawMap(GameData.screenGraphics, GameData.mapData, true);
                MenuPainter.drawReward(GameData.screenGraphics, true, ItemData.getItem(1, id), 0, 0);
                flushFrame();
                if (GameScreen.isAnyKeyPressed() && System.currentTimeMillis() - start > 1000L) {
                    break;
                }

                GameScreen.endInput();
            }
        }

        GameScreen.clearKeys();
    }

    public static void showReward(Graphics g, int first, int second) {
        if (GameUtils.consoleMode) {
            return;
        }

        MenuPainter.prepareRewardScreen(g);
        long start = System.currentTimeMillis();

        while (true) {
            GameScreen.beginInput();
            MenuPainter.drawMap(GameData.screenGraphics, GameData.mapData, true);
            MenuPainter.drawReward(GameData.screenGraphics, false, null, first, second);
            flushFrame();
            if (GameScreen.isAnyKeyPressed() && System.currentTimeMillis() - start > 2000L) {
                GameScreen.clearKeys();
                return;
            }

            GameScreen.endInput();
        }
    }

    public static void showLoot(Graphics g, int firstType, int firstId, int secondType, int secondId, int money, boolean flagA) {
        showLoot(g, firstType, firstId, secondType, secondId, money, flagA, true);
    }

    // secondType 2 means there is only one item
    public static void showLoot(Graphics g, int firstType, int firstId, int secondType, int secondId, int money, boolean flagA, boolean flagB) {
        Item[] loot;
        if (secondType == 2) {
            loot = new Item[1];
            if (firstType == 0) {
                loot[0] = ItemData.getItem(0, firstId);
            } else {
                loot[0] = ItemData.getItem(1, firstId);
            }
        } else {
            loot = new Item[2];
            if (firstType == 0) {
                loot[0] = ItemData.getItem(0, firstId);
            } else {
                loot[0] = ItemData.getItem(1, firstId);
            }

            if (secondType == 0) {
                loot[1] = ItemData.getItem(0, secondId);
            } else {
                loot[1] = ItemData.getItem(1, secondId);
            }
        }

        int frame = 0;

        while (true) {
            GameScreen.beginInput();
            if (GameScreen.isAnyKeyPressed() && frame > 7) {
                if (firstType == 0) {
                    GameData.party.addItem(firstId, 1);
                } else {
                    GameData.party.updateEquipment(firstId, 1);
                }

                if (secondType == 0) {
                    GameData.party.addItem(secondId, 1);
                } else if (secondType == 1) {
                    GameData.party.updateEquipment(secondId, 1);
                }

                GameData.party.addMoney(money);
                GameScreen.clearKeys();
                return;
            }

            MenuPainter.drawMap(g, GameData.mapData, true);
            MenuPainter.drawLoot(g, loot, money, flagA, flagB);
            GameScreen.endInput();
            flushFrame();
            ++frame;
        }
    }

    public static void onPause(boolean paused) {}

    private static void drawFormationMarks(Animation sprite, int frame, short[] layout) {
        for (int i = 0; i < GameData.party.formationSlots.length; ++i) {
            if (layout[i] > 0) {
                sprite.setAction((layout[i] - 1) / 3 + 1, false, false, true, false, GameData.party.slotPositions[i][0], GameData.party.slotPositions[i][1]);
                sprite.setFrame(frame / 2);
                sprite.draw(graphics, Battle.offsetX, Battle.offsetY);
            }
        }
    }
}
