/*
 * Runs the game's single full-screen canvas. Everything is drawn into a 240x320 off-screen image,
 * which paint copies to the display, optionally shaken sideways. Key and touch events are folded
 * into static bit masks, which the game loop samples once per frame through advanceKeyFrame and
 * the isKey* queries. It also holds text helpers for the system font and for bitmap fonts read
 * from a resource table; their glyphs are rendered into coloured, outlined or gradient images and
 * cached per font. Many shape helpers stack one-pixel rings to build framed panels.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas
{
    /**
     * Set by the constructor; the static fillScreen and clearScreen reach the back buffer through
     * it, so they need a constructed screen.
     */
    public static GameScreen instance;

    /**
     * True only when the display reports more than two alpha levels, meaning more than fully
     * opaque and fully transparent.
     */
    public static final boolean alphaSupported = Display.getDisplay(GameMIDlet.instance)
                                    .numAlphaLevels() > 2;

    public static int viewTop = 0;

  public static boolean menuDisabled = false;


  public static final Font smallFont;
  public static final Font largeFont;


  /**
   * Every drawing helper targets this buffer through backGraphics; nothing reaches the display
   * until paint copies it.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * One bit per logical key, as produced by keyCodeToMask. It is set on press and cleared on
   * release, or one frame later for a tap.
   */
  public static int keyState;
    /**
     * While shakeTimer is positive, each paint uses one tick and draws the buffer shifted by
     * shakeOffset.
     */
    public static int shakeTimer = 0;
    public static int shakeOffset = 0;

    public static int screenHeight;

    /**
     * While set, the hidden screen shows the loading message and keyPressed no longer swallows
     * keys.
     */
    public static boolean loading;
    /**
     * Bits that became set since the previous advanceKeyFrame, so a held key counts as just
     * pressed for one frame only.
     */
    private static int keysJustPressed;
    public static boolean hidden;
    /**
     * lastKeyState is the keyState seen by the last frame. releasedKeys holds releases of keys
     * that no frame has seen yet.
     */
    private static int lastKeyState;
    private static int releasedKeys;
    /**
     * Counts advanceKeyFrame calls; resetKeys sets it back to zero.
     */
    private static int frameTick;
    /**
     * Touch hit areas for the two soft keys, both using the same width, height and top edge. The
     * prev* copies hold the layout in force before the last layoutSoftKeys call.
     */
    int leftKeyX, softKeyY, rightKeyX, softKeyWidth, softKeyHeight;
    int prevLeftKeyX, prevRightKeyX, prevSoftKeyY, prevSoftKeyWidth, prevSoftKeyHeight;

    private static int lastFontIndexA = -1;
    private static int lastFontIndexB = -1;

    public static int keyRepeatCount;

    /**
     * Sets up the default touch layout: 70x50 soft-key areas in the bottom corners (left x 0..70,
     * right x 170..240, y 270..320). Then it creates the back buffer and publishes this object as
     * instance.
     */
    public GameScreen()
    {
        setFullScreenMode(true);
        screenHeight = 320;

        // Text line pitch, which is the small font height plus two pixels of leading.
        lineHeight = smallFont.getHeight() + 2;
        softKeyWidth = 70;
        softKeyHeight = 50;
        leftKeyX = 0;
        rightKeyX = 240 - softKeyWidth;

        softKeyY = 320 - softKeyHeight;

        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(smallFont);
        instance = this;
    }

    public Graphics getGraphics()
    {
        return backGraphics;
    }

    /**
     * When the app has been hidden, this draws a black pause screen instead of the buffer. The
     * game's back buffer is left untouched, so it reappears unchanged once hidden is cleared.
     */
    public void paint(Graphics g)
    {
        if (hidden && !menuDisabled)
        {
            g.setFont(smallFont);
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            // While loading, only one message is shown; the second label at the bottom right
            // appears only when a key can resume the game.
            if (!loading)
            {
                g.drawString(
                    "Bấm phím mềm bên phải để trở về trò chơi", 120, 160, 
                    anchorTopCenter);
                g.drawString("Trở lại Game", 240, 294, anchorTopRight);
            }
            else
            {
                g.drawString("Đang được mạng", 120, 160, anchorTopCenter);
            }
            return;
        }
        if (shakeTimer > 0)
        {
            shakeTimer--;
            // The sign alternates with the parity of the remaining ticks. For example, shakeTimer
            // 4 gives ticks 3, 2, 1, 0, so the offsets are -3, +3, -3, +3, and the last frame
            // drawn is shifted.
            shakeOffset = (shakeTimer & 1) == 0 ? 3 : -3;
            g.drawImage(backBuffer, 0 + shakeOffset, 0, 0);
        }
        else
        {
            g.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * Only one level of clip is saved, so a nested saveAndClip overwrites the outer saved clip
     * before it can be restored.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;


    /**
     * Saves the current clip into the static fields and narrows it to the given rectangle. Pair
     * each call with restoreClip on the same Graphics.
     */
    public static void saveAndClip(
        Graphics g, int x, int y, int w, int h)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    public static void restoreClip(Graphics g)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is on screen when this
     * returns.
     */
    public void flush()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * The pixel array is read from offset 0 with a scan length of w, so it must hold at least w*h
     * packed ARGB values laid out row by row.
     */
    public void drawRgb(int[] rgb, int x, int y, int w, int h, boolean processAlpha)
    {
        backGraphics.drawRGB(rgb, 0, w, x, y, w, h, processAlpha);
    }

    /**
     * Edges are inclusive, so rectangles that merely touch count as overlapping. For example,
     * 0..10 and 10..20 overlap.
     */
    public static boolean rectsOverlap(int ax0, int ay0, int ax1, int ay1, 
            int bx0, int by0, int bx1, int by1)
    {
        return ax0 <= bx1 && ax1 >= bx0 && ay0 <= by1 && ay1 >= by0;
    }

    /**
     * Returns the MIDP Sprite transform for the flips: 2 is TRANS_MIRROR (horizontal), 1 is
     * TRANS_MIRROR_ROT180 (vertical), and 3 is TRANS_ROT180, which equals both flips at once.
     */
    public static int getTransform(boolean flipX, boolean flipY)
    {
        if (flipX)
        {
            if (flipY)
            {
                return 3;
            }
            return 2;
        }
        if (flipY)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Trims the width and height so the source region ends at the image's right and bottom edges.
     * drawRegion rejects regions that extend past the image.
     */
    public void drawImageRegion(Image image, int srcX, int srcY, int w, int h,
            int transform, int x, int y, int anchor)
    {
        if (srcX + w > image.getWidth())
        {
            w = image.getWidth() - srcX;
        }
        if (srcY + h > image.getHeight())
        {
            h = image.getHeight() - srcY;
        }
        backGraphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, 
                anchor);
    }

    public void drawImageAt(Image image, int transform, int x, int y)
    {
        drawImageRegion(
            image, 0, 0, image.getWidth(), image.getHeight(), transform, x, 
            y, 0);
    }

    /**
     * Copies a region of the current back buffer into a new image. A scale above 1 shrinks it by
     * that factor; for example, w 100 and h 60 with scale 2 give a 50x30 image.
     */
    public Image cropImage(int x, int y, int w, int h, int scale)
    {
        Image image = Image.createImage(backBuffer, x, y, w, h, 0);
        if (scale > 1)
        {
            image = scaleImage(image, w / scale, h / scale);
        }
        return image;
    }

    /**
     * Nearest-neighbour resize that samples one source row per output row. The result is opaque
     * because alpha processing is off. A same-size request returns the original image object.
     */
    public Image scaleImage(Image image, int targetWidth, int targetHeight)
    {
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        if (srcWidth == targetWidth && srcHeight == targetHeight)
        {
            return image;
        }
        int[] rowPixels = new int[srcWidth];
        int[] scaledPixels = new int[targetWidth * targetHeight];
        // 16.16 fixed-point steps through the source image
        int stepY = (srcHeight << 16) / targetHeight;
        int stepX = (srcWidth << 16) / targetWidth;
        // Sampling starts half a step in so each output pixel takes the source pixel at its
        // centre. Scaling 100 to 50 gives stepX 131072 (2.0), starting at 65536, so columns 1, 3,
        // 5 … are read.
        int currentX = stepX / 2;
        int currentY = stepY / 2;
        for (int outY = 0; outY < targetHeight; outY++)
        {
            image.getRGB(rowPixels, 0, srcWidth, 0, currentY >> 16, 
                    srcWidth, 1);
            for (int outX = 0; outX < targetWidth; outX++)
            {
                int sourceX = currentX >> 16;
                int destIndex = outX + outY * targetWidth;
                // Guards the array bounds against the rounding of the fixed-point steps.
                if (destIndex >= 0 && destIndex < scaledPixels.length 
                        && sourceX < rowPixels.length)
                {
                    scaledPixels[destIndex] = rowPixels[sourceX];
                }
                currentX += stepX;
            }
            currentY += stepY;
            // The column position restarts for every output row; only currentY carries on.
            currentX = stepX / 2;
        }
        return Image.createRGBImage(scaledPixels, targetWidth, targetHeight, 
                false);
    }

    /**
     * Stops the music and shows the pause screen once per hide. The hidden flag guards against
     * repeated calls.
     */
    protected void hideNotify()
    {
        if (!hidden)
        {
            hidden = true;
            GameUtils.stopMusic();
            repaint();
        }
    }

    /**
     * Only repaints; the pause screen stays until keyPressed sees the key that maps to bit 8192.
     */
    protected void showNotify()
    {
        repaint();
    }

    /**
     * Clears every key bit, pending release and the repeat counter, so no stale press survives a
     * pause or touch.
     */
    public static void resetKeys()
    {
        frameTick = 0;
        keyState = 0;
        keysJustPressed = 0;
        lastKeyState = 0;
        releasedKeys = 0;
        keyRepeatCount = 0;
    }

    /**
     * Call once per game frame before querying keys. It latches which bits turned on since the
     * last call, then records the current state for the next comparison and for keyReleased.
     */
    public static void advanceKeyFrame()
    {
        keysJustPressed = ~lastKeyState & keyState;
        lastKeyState = keyState;
        frameTick++;
    }

    /**
     * Removes keys released before any frame saw them. Calling this after advanceKeyFrame lets a
     * quick tap be reported as just pressed for exactly one frame.
     */
    public static void clearReleasedKeys()
    {
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * Unmapped key codes yield mask 0 and so change nothing.
     */
    protected void keyPressed(int keyCode)
    {
        int bit = keyCodeToMask(keyCode);
        // While hidden and not loading, every key is swallowed and the key state reset. Only codes
        // 7 or -7 (mask 8192) also clear hidden and replay the music.
        if (hidden && !loading)
        {
            if (bit == 8192)
            {
                hidden = false;
                GameUtils.replayMusic();
            }
            resetKeys();
            return;
        }
        keyState |= bit;
    }

    /**
     * Also resets the shared repeat counter when the released key had been seen by a frame.
     */
    protected void keyReleased(int keyCode)
    {
        int bit = keyCodeToMask(keyCode);
        // If no frame has observed the press yet, clearing the bit now would lose the tap
        // entirely, so the release is deferred to clearReleasedKeys.
        if ((lastKeyState & bit) != 0)
        {
            keyState &= ~bit;
            keyRepeatCount = 0;
        } else
        {
            // key not yet seen by a frame: release it after the next one
            releasedKeys |= bit;
        }
    }

    public void layoutSoftKeysDefault()
    {
        // With these arguments the areas become 52x37, with the left one at x -11 and the right
        // one at x 199, both at y 294. The areas reach past the screen edges to make the corners
        // easier to hit.
        layoutSoftKeys(0, 0, 240, 320, 30, 15);
    }

    /**
     * Grows the panel and key sizes by 10 pixels of padding on every side, then places the two
     * soft-key hit areas in the padded panel's bottom corners. The previous geometry is kept in
     * the prev* fields first.
     */
    public void layoutSoftKeys(int x, int y, int w, int h, int keyWidth, int keyHeight)
    {
        int pad = 10;
        int padTotal = pad * 2;
        x -= pad;
        w += padTotal;
        y -= pad;
        h += padTotal;
        keyWidth += padTotal;
        keyHeight += padTotal;
        prevLeftKeyX = leftKeyX;
        prevRightKeyX = rightKeyX;
        prevSoftKeyY = softKeyY;
        prevSoftKeyWidth = softKeyWidth;
        prevSoftKeyHeight = softKeyHeight;
        // For example, keyWidth 30 becomes 50 after padding and 52 here; rightKeyX then lands so
        // the right area ends one pixel past the padded panel.
        softKeyWidth = keyWidth + 2;
        softKeyHeight = keyHeight + 2;
        leftKeyX = x - 1;
        rightKeyX = x + w - softKeyWidth + 1;
        softKeyY = y + h - keyHeight - 1;
    }

    /**
     * Turns touches into key presses. The soft-key areas send codes 6 and 7; a touch in the top 40
     * rows sends code 55 at the left (x < 50) or 57 at the right (x > 190), and the middle of that
     * strip does nothing.
     */
    protected void pointerPressed(int x, int y)
    {
        // Clears earlier key state so that each touch is the only key down.
        resetKeys();
        if (GameUtils.inRect(
                x, y, leftKeyX, softKeyY, leftKeyX + softKeyWidth, 
                softKeyY + softKeyHeight))
        {
            keyPressed(6);
        } else
            if (GameUtils.inRect(
                x, y, rightKeyX, softKeyY, rightKeyX + softKeyWidth, 
                softKeyY + softKeyHeight))
        {
            keyPressed(7);
        } else if (y < 40)
        {
            if (x < 50)
            {
                keyPressed(55);
            }
            else if (x > 190)
            {
                keyPressed(57);
            }
        }
    }

    /**
     * Uses the same hit tests as pointerPressed, so a finger that moves out of the area before
     * lifting leaves the key set until the next touch or reset.
     */
    protected void pointerReleased(int x, int y)
    {
        if (GameUtils.inRect(
                x, y, leftKeyX, softKeyY, leftKeyX + softKeyWidth, 
                softKeyY + softKeyHeight))
        {
            keyReleased(6);
        } else
            if (GameUtils.inRect(
                x, y, rightKeyX, softKeyY, rightKeyX + softKeyWidth, 
                softKeyY + softKeyHeight))
        {
            keyReleased(7);
        } else if (y < 40)
        {
            if (x < 50)
            {
                keyReleased(55);
            }
            else if (x > 190)
            {
                keyReleased(57);
            }
        }
    }

    public static int lineHeight;

    public static boolean isKeyHeld(int mask)
    {
        return (keyState & mask) != 0;
    }

    public static boolean isKeyJustPressed(int mask)
    {
        return (keysJustPressed & mask) != 0;
    }

    /**
     * One counter is shared by every mask. The first call while the key is held returns true; the
     * next ten calls return false; after that every call returns true while the key stays down.
     * Releasing a key that a frame has seen, or resetKeys, starts the delay again.
     */
    public static boolean isKeyRepeated(int mask)
    {
        if (keyRepeatCount == 0)
        {
            if ((keyState & mask) == 0)
            {
                return false;
            }
            keyRepeatCount++;
            return true;
        }
        if (keyRepeatCount > 10)
        {
            return (keyState & mask) != 0;
        }
        keyRepeatCount++;
        return false;
    }

    /**
     * 16383 has all fourteen bits from 1 to 8192 set, which covers every mask keyCodeToMask can
     * return.
     */
    public static boolean isAnyKeyJustPressed()
    {
        return isKeyJustPressed(16383);
    }

    /**
     * Negative platform codes are folded onto positive ones, so a code and its negation share a
     * mask. Each small code 1..5 shares its bit with one digit key, and anything unlisted returns
     * 0.
     */
    private static int keyCodeToMask(int keyCode)
    {
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }
        switch (keyCode)
        {
            case 1: // '\001'
            case 50: // '2'
                return 1;

            case 3: // '\003'
            case 52: // '4'
                return 64;

            case 4: // '\004'
            case 54: // '6'
                return 4;

            case 2: // '\002'
            case 56: // '8'
                return 16;

            case 5: // '\005'
            case 53: // '5'
                return 256;

            case 6: // '\006'
                return 4096;

            case 7: // '\007'
                return 8192;

            case 55: // '7'
                return 32;

            case 57: // '9'
                return 8;

            case 42: // '*'
                return 2048;

            case 35: // '#'
                return 512;

            case 48: // '0'
                return 1024;

            case 49: // '1'
                return 128;
        }
        return 0;
    }

    public static boolean isRightSoftJustPressed()
    {
        return isKeyJustPressed(8192);
    }

    /**
     * 4096 is the mask for code 6, which the left soft-key area sends; 256 is the mask for code 5
     * and '5'. With softKeyOnly, only the soft key counts.
     */
    public static boolean isConfirmed(boolean softKeyOnly)
    {
        int leftSoftKey = 4096;
        if (softKeyOnly)
        {
            return isKeyJustPressed(leftSoftKey);
        }
        return isKeyJustPressed(leftSoftKey | 256);
    }

    public static boolean isOkPressed()
    {
        return isConfirmed(false);
    }

    /**
     * Runs before any instance exists, so the constructor can rely on smallFont being set.
     */
    static
    {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        keyState = 0;
        keysJustPressed = 0;
        lastKeyState = 0;
        releasedKeys = 0;
        frameTick = 0;
    }

    public static int[] slotValues = new int[14];
    public static boolean[] slotFlags = new boolean[14];
    public static int[] slotCounts = new int[14];
    /**
     * MIDP anchor bit sums. For example, 20 is TOP|LEFT (16+4), 17 is TOP|HCENTER (16+1), 40 is
     * BOTTOM|RIGHT (32+8) and 3 is HCENTER|VCENTER (1+2).
     */
    public static byte anchorTopLeft;
    public static byte anchorTopRight;
    public static byte anchorBottomLeft;
    public static byte anchorLeft;
    public static byte anchorBottomRight;
    public static byte anchorRight;
    public static byte anchorCenter;
    public static byte anchorTopCenter;
    public static byte anchorBottomCenter;

    public static  int glyphTop;
    public static  int glyphBottom;
       public static int glyphHeight;
    public static  int wideCharWidth;
    public static  int charSpacing;
    static
    {
        anchorTopLeft = 20;
        anchorTopRight = 24;
        anchorBottomLeft = 36;
        anchorLeft = 6;
        anchorBottomRight = 40;
        anchorRight = 10;
        anchorCenter = 3;
        anchorTopCenter = 17;
        anchorBottomCenter = 33;
        // Default glyph metrics until measureFont runs: rows 0..11 give height 12 and line spacing
        // 14.
        glyphTop = 0;
        glyphBottom = 11;
        glyphHeight = glyphBottom
            - glyphTop + 1;
        wideCharWidth = smallFont.charWidth('\u54c8');
        charSpacing = glyphHeight + 2;
    }

    /**
     * Draws sample text in red into a fresh image and scans for the first and last rows that
     * differ from the untouched background pixel. This measures where the font's ink actually
     * sits, rather than trusting the font's reported height.
     */
    public void measureFont(Font font)
    {
        int w = 50;
        int h = 30;
        int top = h;
        int bottom = 0;
        int[] rgb = new int[w * h];
        Image image = Image.createImage(w, h);
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int bg = rgb[0];
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(0xff0000);
        g.drawString("Tod Gip", 0, 0, 0);
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // find the first and last rows the font actually paints
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                if (rgb[y * w + x] != bg)
                {
                    if (y < top)
                    {
                        top = y;
                    }
                    if (y > bottom)
                    {
                        bottom = y;
                    }
                }
            }
        }
        // If nothing was painted, the fallback is rows 0..17, which gives height 18.
        if (top >= bottom)
        {
            top = 0;
            bottom = 17;
        }
        glyphTop = top;
        glyphBottom = bottom;
        glyphHeight = glyphBottom - glyphTop + 1;
        wideCharWidth = font.charWidth('\u9ad8');
        charSpacing = glyphHeight + 2;
    }

    /**
     * Draws each character in its own cell of equal width, advancing by charWidth plus spacing
     * along x, or along y when vertical. Custom mode uses the current bitmap font's cell size;
     * otherwise it uses wideCharWidth and glyphHeight.
     */
    public void drawText(
        Graphics g, String text, int x, int y, int anchor, boolean useCustomFont, 
        boolean vertical, int spacing)
    {
        int charWidth = useCustomFont ? fontWidths[currentFont]
                                      : wideCharWidth;
        int dx = vertical ? 0 : charWidth + spacing;
        int dy = vertical ? charWidth + spacing : 0;
        // The last gap is not counted. For example, five 10-pixel characters with spacing 1 give
        // 5*11-1 = 54, so HCENTER starts 27 pixels left of x.
        int totalWidth = (charWidth + spacing) * text.length() - spacing;
        int charHeight = useCustomFont ? fontHeights[currentFont]
                                       : glyphHeight;
        int drawX = x;
        if ((anchor & Graphics.RIGHT) != 0)
        {
            drawX = x - totalWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            drawX = x - (totalWidth >> 1);
        }
        // For the system font, glyphTop is subtracted so the first inked row, not the font's top
        // line, lands on y.
        int drawY = useCustomFont ? y : y - glyphTop;
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            drawY -= charHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            drawY -= charHeight >> 1;
        }
        for (int i = 0; i < text.length(); i++)
        {
            drawGlyph(g, text.charAt(i), drawX + i * dx, drawY + i * dy, 0, 
                    useCustomFont);
        }
    }

    public void drawTextAligned(
        Graphics g, String text, int x, int y, int anchor)
    {
        drawText(g, text, x, y, anchor, true, false, 1);
    }

    /**
     * Does the anchor maths itself and always draws TOP|LEFT. BOTTOM and VCENTER therefore use the
     * measured glyphHeight rather than the font's full height.
     */
    public void drawSystemText(Graphics g, String text, int x, int y, int anchor)
    {
        int drawX = x;
        if ((anchor & Graphics.RIGHT) != 0)
        {
            drawX = x - g.getFont().stringWidth(text);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            drawX = x - (g.getFont().stringWidth(text) >> 1);
        }
        int drawY = y - glyphTop;
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            drawY -= glyphHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            drawY -= glyphHeight >> 1;
        }
        g.drawString(text, drawX, drawY, anchorTopLeft);
    }

    /**
     * Aligns one character by its own width. Custom glyphs come from drawCharWithColor, which
     * always uses bitmap font 0 in the current colour, whatever currentFont is.
     */
    public void drawGlyph(
        Graphics g, char c, int x, int y, int anchor, boolean useCustomFont)
    {
        int charWidth = useCustomFont ? fontWidths[currentFont]
                                      : g.getFont().charWidth(c);
        int charHeight = useCustomFont ? fontHeights[currentFont]
                                       : glyphHeight;
        int drawX = x;
        if ((anchor & Graphics.RIGHT) != 0)
        {
            drawX = x - charWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            drawX = x - (charWidth >> 1);
        }
        int drawY = useCustomFont ? y : y - glyphTop;
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            drawY -= charHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            drawY -= charHeight >> 1;
        }
        if (useCustomFont)
        {
            drawCharWithColor(g, c, drawX, drawY, 0);
        }
        else
        {
            g.drawChar(c, drawX, drawY, anchorTopLeft);
        }
    }

    /**
     * Empty or null text draws nothing. With the system font, colors[0] is the fill, colors[1] is
     * a one-pixel halo and the optional colors[2] is a ring two pixels out.
     */
    public void drawOutlinedText(
        Graphics g, String text, int x, int y, int anchor, int[] colors, 
        boolean useCustomFont)
    {
        if (text == null || text.length() <= 0)
        {
            return;
        }
        if (useCustomFont)
        {
            drawStringWithBorder(g, text, x, y, anchor, colors);
            return;
        }
        // The outer ring is drawn first, at every offset on the border of a 5x5 square (20 draws),
        // so the inner layers paint over it.
        if (colors.length >= 3)
        {
            g.setColor(colors[2]);
            for (int i = -2; i <= 2; i++)
            {
                drawSystemText(g, text, x + i, y - 2, anchor);
                drawSystemText(g, text, x + i, y + 2, anchor);
                drawSystemText(g, text, x - 2, y + i, anchor);
                drawSystemText(g, text, x + 2, y + i, anchor);
            }
        }
        // The eight-neighbour halo is skipped when it would be the same colour as the fill.
        if (colors[0] != colors[1])
        {
            g.setColor(colors[1]);
            drawSystemText(g, text, x + 1, y, anchor);
            drawSystemText(g, text, x - 1, y, anchor);
            drawSystemText(g, text, x, y + 1, anchor);
            drawSystemText(g, text, x, y - 1, anchor);
            drawSystemText(g, text, x - 1, y - 1, anchor);
            drawSystemText(g, text, x + 1, y - 1, anchor);
            drawSystemText(g, text, x - 1, y + 1, anchor);
            drawSystemText(g, text, x + 1, y + 1, anchor);
        }
        g.setColor(colors[0]);
        drawSystemText(g, text, x, y, anchor);
    }

    public void drawOutlined(
        Graphics g, String text, int x, int y, int anchor, int[] colors)
    {
        drawOutlinedText(g, text, x, y, anchor, colors, false);
    }

    public static void clearScreen()
    {
        fillScreen(0);
    }

    /**
     * Draws through the shared instance's back buffer, not the Graphics passed to other helpers.
     */
    public static void fillScreen(int color)
    {
        instance.drawRectFill(
            instance.backGraphics, 0, 0, 240, 320, true, color);
    }

    public void drawLineDefault(Graphics g, int x0, int y0, int x1, int y1)
    {
        drawLineWithColor(g, x0, y0, x1, y1, g.getColor());
    }

    public void drawLineWithColor(
        Graphics g, int x0, int y0, int x1, int y1, int color)
    {
        g.setColor(color);
        g.drawLine(x0, y0, x1, y1);
    }

    public void drawRectFill(
        Graphics g, int x, int y, int width, int height, boolean filled, 
        int color)
    {
        g.setColor(color);
        if (filled)
        {
            g.fillRect(x, y, width, height);
        }
        else
        {
            // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline
            // inside the given size.
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * Draws one-pixel rings moving inward, one per colour, each inset by its index. Only the
     * innermost ring can be filled.
     */
    public void drawRectFrames(
        Graphics g, int x, int y, int width, int height, boolean filled, 
        int[] colors)
    {
        for (int i = 0; i < colors.length; i++)
        {
            drawRectFill(
                g, x + i, y + i, width - i * 2, height - i * 2, 
                i == colors.length - 1 ? filled : false, colors[i]);
        }
    }

    public void drawTriangle(
        Graphics g, int ax, int ay, int bx, int by, int cx, int cy, boolean filled)
    {
        if (filled)
        {
            g.fillTriangle(ax, ay, bx, by, cx, cy);
        }
        else
        {
            g.drawLine(ax, ay, bx, by);
            g.drawLine(bx, by, cx, cy);
            g.drawLine(ax, ay, cx, cy);
        }
    }

    /**
     * The filled form joins two triangles on the horizontal midline. The outline shrinks the size
     * by one first, so its corners stay inside the width by height box.
     */
    public void drawDiamond(
        Graphics g, int x, int y, int width, int height, boolean filled, int color)
    {
        g.setColor(color);
        if (filled)
        {
            drawTriangle(
                g, x, y + height / 2, x + width / 2, y, x + width, 
                y + height / 2, filled);
            drawTriangle(
                g, x, y + height / 2, x + width / 2, y + height, x + width, 
                y + height / 2, filled);
        }
        else
        {
            width--;
            height--;
            drawLineDefault(g, x, y + height / 2, x + width / 2, y);
            drawLineDefault(g, x + width / 2, y, x + width, y + height / 2);
            drawLineDefault(g, x + width, y + height / 2, x + width / 2, y + height);
            drawLineDefault(g, x + width / 2, y + height, x, y + height / 2);
        }
    }

    /**
     * The outline is passed one extra pixel, which drawDiamond removes again, so the border traces
     * the same corners as the fill.
     */
    public void drawDiamondOutline(
        Graphics g, int x, int y, int width, int height, int borderColor, 
        int fillColor)
    {
        drawDiamond(g, x, y, width, height, true, fillColor);
        drawDiamond(g, x, y, width + 1, height + 1, false, borderColor);
    }

    /**
     * Draws a rectangle with its four corner pixels left out. A single pixel is then set one step
     * diagonally inward at each corner, giving slightly rounded corners.
     */
    public void drawRectOutline(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        int w = width - 1;
        int h = height - 1;
                    g.drawLine(x + 1, y, x + w - 1, y);
                    g.drawLine(x + w, y + 1, x + w, y + h - 1);
                    g.drawLine(x + w - 1, y + h, x + 1, y + h);
                    g.drawLine(x, y + h - 1, x, y + 1);
                    g.drawLine(x + 1, y + 1, x + 1, y + 1);
                    g.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
                    g.drawLine(x + 1, y + height - 2, x + 1, y + height - 2);
                    g.drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2);
    }

    /**
     * Draws a rectangle whose corners are cut by diagonals of cornerSize pixels. The straight
     * sides stop cornerSize short of each corner, and with cornerSize 0 it is a plain box.
     */
    public void drawCornerBox(
        Graphics g, int x, int y, int width, int height, int cornerSize, int color)
    {
        g.setColor(color);
        g.drawLine(x + cornerSize, y, x + width - cornerSize - 1, y);
        g.drawLine(x + cornerSize, y + height - 1, x + width - cornerSize - 1, y + height - 1);
        g.drawLine(x, y + cornerSize, x, y + height - cornerSize - 1);
        g.drawLine(x + width - 1, y + cornerSize, x + width - 1, y + height
                            - cornerSize - 1);
        if (cornerSize > 0)
        {
            g.drawLine(x + cornerSize, y, x, y + cornerSize);
            g.drawLine(x + width - cornerSize - 1, y, x + width - 1, y + cornerSize);
            g.drawLine(x + cornerSize, y + height - 1, x, y + height - cornerSize - 1);
            g.drawLine(x + width - cornerSize - 1, y + height - 1, x + width - 1, y
                                + height - cornerSize - 1);
        }
    }

    public void drawCornerFrames(
        Graphics g, int x, int y, int width, int height, int cornerSize, 
        int[] colors)
    {
        for (int i = 0; i < colors.length; i++)
        {
            drawCornerBox(
                g, x + i, y + i, width - i * 2, height - i * 2, cornerSize, 
                colors[i]);
        }
    }

    /**
     * Rings go from innermost to outermost, each inset by its index. A colour equal to 1 leaves
     * its ring undrawn. When filled, the area inside all the rings takes the last colour.
     */
    public void drawBevel(
        Graphics g, int x, int y, int width, int height, int[] colors, boolean filled)
    {
        for (int i = colors.length - 1; i >= 0; i--)
        {
            if (colors[i] != 1)
            {
                drawRectOutline(
                    g, x + i, y + i, width - i * 2, height - i * 2, colors[i]);
            }
        }
        if (filled)
        {
            drawRectFill(
                g, x + colors.length, y + colors.length, width - colors.length
                            * 2, height - colors.length * 2, true, colors[colors.length
                            - 1]);
        }
    }

    /**
     * The interior is filled with the last colour first; then the chamfered rings from
     * drawCornerFrames are drawn over it, corner size 2, one per colour.
     */
    public void drawBorder(
        Graphics g, int x, int y, int width, int height, int[] colors)
    {
        int cornerSize = 2;
        drawRectFill(
            g, x + 1, y + 1, width - 2, height - 2, true, 
            colors[colors.length - 1]);
        drawCornerFrames(g, x, y, width, height, cornerSize, colors);
    }

    /**
     * Draws a chamfered box in colors[0] over an optional colors[2] fill. colors[1] draws lines
     * along the right and bottom at x+width and y+height, one pixel beyond the box's own edges, so
     * they sit outside it like a drop shadow.
     */
    public void drawBevelFrame(
        Graphics g, int x, int y, int width, int height, int[] colors)
    {
        if (colors.length >= 3)
        {
            drawRectFill(g, x + 1, y + 1, width - 2, height - 2, true, colors[2]);
        }
        g.setColor(colors[1]);
        int cornerLen = 3;
        g.drawLine(x + width - cornerLen + 1, y, x + width, y + cornerLen - 1);
        g.drawLine(x + width - cornerLen, y + height, x + width, y + height - cornerLen);
        g.drawLine(x + width, y + cornerLen, x + width, y + height - cornerLen);
        g.drawLine(x, y + height - cornerLen + 1, x + cornerLen - 1, y + height);
        g.drawLine(x + cornerLen - 1, y + height, x + width - cornerLen, y + height);
        drawCornerBox(g, x, y, width, height, 2, colors[0]);
    }

    public static int currentFont = 0;

    public void drawCharImage(
        Graphics g, int fontIndex, char c, int[] colors, int mode, int x, 
        int y, int anchor)
    {
        Image image = getGlyphImage(fontIndex, c, colors, mode);
        if (image != null)
        {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * The one-element colour array makes renderGlyphImage cache a separate image for each drawing
     * colour.
     */
    public void drawCharWithColor(Graphics g, char c, int x, int y, int anchor)
    {
        drawCharImage(
            g, 0, c, new int[] {g.getColor()}, 0, x, y, anchor);
    }

    public void drawStringWithBorder(
        Graphics g, String text, int x, int y, int anchor, int[] colors)
    {
        drawLabel(g, currentFont, text, x, y, anchor, colors, false);
    }

    /**
     * Steps each cell by the font size plus 2*n-1 for n colours. The mode 2 glyph image is 2*(n-1)
     * larger than the font, so one free pixel is left between characters; for example, font width
     * 10 with two colours gives a 12-pixel image in a 13-pixel cell.
     */
    public void drawLabel(
        Graphics g, int fontIndex, String text, int x, int y, int anchor, 
        int[] colors, boolean vertical)
    {
        drawImageText(
            g, fontIndex, 
            fontWidths[fontIndex] + colors.length * 2 - 1, 
            fontHeights[fontIndex] + colors.length * 2 - 1, text, x, y, anchor, colors, 
            vertical);
    }

    /**
     * Anchors the whole string by its character count times the cell size, then draws each mode 2
     * glyph image top-left at its cell. Characters missing from the font leave an empty cell.
     */
    public void drawImageText(
        Graphics g, int fontIndex, int charWidth, int charHeight, String text, 
        int x, int y, int anchor, int[] colors, boolean vertical)
    {
        int offsetX = 0;
        int offsetY = 0;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            offsetX -= text.length() * charWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            offsetX -= text.length() * charWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            offsetY -= charHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0)
        {
            offsetY -= charHeight;
        }
        for (int i = 0; i < text.length(); i++)
        {
            Image image = getGlyphImage(fontIndex, text.charAt(i), colors, 2);
            if (image != null)
            {
                if (vertical)
                {
                    g.drawImage(
                        image, x + offsetX, y + offsetY + i * charHeight, 
                        0);
                }
                else
                {
                    g.drawImage(
                        image, x + offsetX + i * charWidth, y + offsetY, 
                        0);
                }
            }
        }
    }

  public int loadFont(int fontIndex)
  {
    return loadFontFile(new int[] { fontIndex });
  }

    // Reads the font table; only the bitmaps of the requested fonts are kept.
    private int loadFontFile(int[] indices)
    {
        int totalBytes = 0;
        try
        {
            // Table layout: a UTF header, a font count, and then for each font a UTF string of its
            // characters, its width, its height, a bitmap byte count and that many bytes.
            DataInputStream in =
                new DataInputStream(
                    "".getClass().getResourceAsStream("/ui.x6f"));
            in.readUTF();
            int fontCount = in.readInt();
            // Every call replaces these arrays with fresh ones, so only the indices requested in
            // this call hold bitmap data afterwards. imageCache survives across calls.
            fontChars = new String[fontCount];
            fontWidths = new int[fontCount];
            fontHeights = new int[fontCount];
            glyphBits = new byte[fontCount][];
            if (imageCache == null)
            {
                imageCache = new Hashtable[fontCount];
            }
            for (int i = 0; i < fontCount; i++)
            {
                if (imageCache[i] == null)
                {
                    imageCache[i] = new Hashtable();
                }
                fontChars[i] = in.readUTF();
                fontWidths[i] = in.readInt();
                fontHeights[i] = in.readInt();
                int bitmapSize = in.readInt();
                // Bitmaps of fonts not requested are skipped with skipBytes, so their metrics and
                // character lists are still known without loading their pixels.
                if ((glyphBits[i] == null
                    || glyphBits.length == 0) && GameUtils
                        .containsInt(i, indices))
                {
                    glyphBits[i] = new byte[bitmapSize];
                    totalBytes += bitmapSize;
                    in.readFully(glyphBits[i]);
                }
                else
                {
                    in.skipBytes(bitmapSize);
                }
            }
            in.close();
        } catch (IOException e)
        {
            GameUtils.logErrorWithCause("loadX6Font", e);
        }
        // Returns the number of bitmap bytes read; after an IOException it returns whatever was
        // counted before the failure.
        return totalBytes;
    }

    private String[] fontChars;

    public int[] fontWidths;

    public int[] fontHeights;

    private byte[][] glyphBits;

    /**
     * Drops only the rendered images; the bitmap stays loaded.
     */
    public void clearGlyphCache(int fontIndex)
    {
        imageCache[fontIndex].clear();
        GameUtils.sleepWithGc(200);
    }

    /**
     * After this the font's next glyph request reloads its bitmap through loadFont.
     */
    public void unloadFont(int fontIndex)
    {
        glyphBits[fontIndex] = null;
        imageCache[fontIndex].clear();
    }

    /**
     * Builds one glyph's ARGB pixels: transparent 0 where a bit is clear and the given colour
     * where it is set. Loads the font on demand and returns null for a character not in its list.
     */
    public int[] getGlyphPixels(int fontIndex, char c, int color)
    {
        if (glyphBits[fontIndex] == null || glyphBits[fontIndex].length == 0)
        {
            loadFont(fontIndex);
        }
        int width = fontWidths[fontIndex];
        int height = fontHeights[fontIndex];
        // Rows are padded to whole bytes; for example, width 12 needs 2 bytes per row.
        int bytesPerRow = width / 8 + (width % 8 == 0 ? 0 : 1);
        int charIndex = fontChars[fontIndex].indexOf(c);
        if (charIndex < 0)
        {
            return null;
        }
        byte[] glyphBytes = new byte[bytesPerRow * height];
        for (int i = 0; i < glyphBytes.length; i++)
        {
            // Glyphs are stored one after another in the order of the font's character string.
            // Glyph 3 of a 12x12 font starts at byte 3*2*12 = 72.
            glyphBytes[i] = glyphBits[fontIndex][charIndex * bytesPerRow * height + i];
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Within a row, byte x/8 holds the pixel and bit x%8 is tested, lowest bit first,
                // so pixel 9 is bit 1 of the row's second byte.
                pixels[y * width + x] = (glyphBytes[y * bytesPerRow + x / 8]
                        & 1 << x % 8) == 0 ? 0 : color;
            }
        }
        return pixels;
    }

    public Image getGlyphImage(int fontIndex, char c, int[] colors, int mode)
    {
        return renderGlyphImage(fontIndex, c, colors, mode, 100);
    }

    /**
     * Renders a styled glyph image or returns it from the per-font cache, keyed by character,
     * mode, alpha and every colour. Mode 0 is plain, mode 1 stacks diagonal shadows, mode 2 is a
     * layered outline, and modes 3 and 4 are horizontal or vertical gradients.
     */
    public Image renderGlyphImage(
        int fontIndex, char c, int[] colors, int mode, int alphaPercent)
    {
        if (fontChars[fontIndex].indexOf(c) < 0)
        {
            return null;
        }
        int alpha = GameUtils.clampNonNegative(alphaPercent, 100);
        // The colours are forced opaque before they enter the key, and this changes the caller's
        // array in place.
        StringBuffer sb = new StringBuffer();
        sb.append(c);
        sb.append(mode);
        sb.append(alpha);
        for (int i = 0; i < colors.length; i++)
        {
            // colors without an alpha byte are made opaque
            if (colors[i] >> 24 == 0)
            {
                colors[i] |= -16777216;
            }
            sb.append(colors[i]);
        }
        String key = sb.toString();
        if (imageCache[fontIndex].containsKey(key))
        {
            return (Image) imageCache[fontIndex].get(key);
        }
        int outW = fontWidths[fontIndex];
        int outH = fontHeights[fontIndex];
        int[] pixels = null;
        switch (mode)
        {
            case 0:
                outW = fontWidths[fontIndex];
                outH = fontHeights[fontIndex];
                pixels = getGlyphPixels(fontIndex, c, colors[0]);
                break;

            // One copy of the glyph per colour, each shifted diagonally by its index. The last
            // colour sits at (0,0) and colors[0] at (n-1, n-1), drawn last and on top; the image
            // grows by n-1 each way.
            case 1:
                outW += colors.length - 1;
                outH += colors.length - 1;
                pixels = new int[outW * outH];
                int[][] frames = new int[colors.length][];
                for (int i = 0; i < frames.length; i++)
                {
                    frames[i] = getGlyphPixels(fontIndex, c, colors[i]);
                }
                for (int i = 0; i < frames.length; i++)
                {
                    GameUtils
                        .copyTileRegion(
                            pixels, outW, frames[frames.length - i - 1], 
                            fontWidths[fontIndex], i, i, true);
                }
                break;

            // Each colour is stamped across a square of offsets, from the last colour outward to
            // colors[0] at the centre. With two colours, colors[1] covers offsets 0..2 on both
            // axes and colors[0] is stamped once at (1,1), making the image 2 pixels larger.
            case 2:
                outW += (colors.length - 1) * 2;
                outH += (colors.length - 1) * 2;
                pixels = new int[outW * outH];
                int offset = 0;
                for (int i = colors.length - 1; i >= 0; i--)
                {
                    int[] frame = getGlyphPixels(fontIndex, c, colors[i]);
                    // The inset places every colour's stamp square centred on the same middle
                    // position, n-1.
                    int inset = colors.length - i - 1;
                    for (int y = 0; y < i * 2 + 1; y++)
                    {
                        for (int x = 0; x < i * 2 + 1; x++)
                        {
                            GameUtils.copyTileRegion(
                                pixels, outW, frame, fontWidths[fontIndex], inset
                                            + x, inset + y, true);
                        }
                    }
                }
                break;

            // The glyph is first rendered in the last colour. Its set pixels are then recoloured
            // by GameUtils.blendColor, using colors[0] and colors[1] with the column over the
            // width for mode 3 or the row over the height for mode 4.
            case 3:
            case 4:
                int[] base = getGlyphPixels(fontIndex, c, colors[colors.length - 1]);
                outW += colors.length >= 3 ? 2 : 0;
                outH += colors.length >= 3 ? 2 : 0;
                pixels = new int[outW * outH];
                offset = 0;
                // With three or more colours, the base is stamped at all nine offsets of a 3x3
                // square before it is recoloured. The outline therefore keeps the last colour, and
                // the gradient copy is placed one pixel in.
                if (colors.length >= 3)
                {
                    for (int y = 0; y < 3; y++)
                    {
                        for (int x = 0; x < 3; x++)
                        {
                            GameUtils.copyTileRegion(
                                pixels, outW, base, 
                                fontWidths[fontIndex], x, y, true);
                        }
                    }
                    offset++;
                }
                for (int x = 0; x < fontWidths[fontIndex]; x++)
                {
                    for (int y = 0; y < fontHeights[fontIndex]; y++)
                    {
                        int index = x + y * fontWidths[fontIndex];
                        if (base[index] == 0)
                        {
                            continue;
                        }
                        if (mode == 3)
                        {
                            base[index] = GameUtils
                                .blendColor(
                                    x, fontWidths[fontIndex], colors[0], 
                                    colors[1]);
                        }
                        else
                        {
                            base[index] = GameUtils
                                .blendColor(
                                    y, fontHeights[fontIndex], colors[0], 
                                    colors[1]);
                        }
                    }
                }
                GameUtils.copyTileRegion(
                    pixels, outW, base, fontWidths[fontIndex], offset, offset, 
                    true);
                break;
        }
        // Alpha is processed so unset glyph pixels stay transparent. The finished image is cached
        // under the key, so later calls with the same style reuse it.
        Image image = GameUtils.setImageAlpha(
                Image.createRGBImage(pixels, outW, outH, true), alpha);
        imageCache[fontIndex].put(key, image);
        return image;
    }

    /**
     * One table per font, created on the first load and reused across later loads; unloadFont and
     * clearGlyphCache empty it.
     */
    private static Hashtable[] imageCache;

}
