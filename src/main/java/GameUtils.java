/*
 * Holds the game's shared static helpers. It blends ARGB colors and caches gradients, and loads
 * images into one of two swappable caches. It recolors PNG resources by rewriting their palette
 * bytes and recomputing that chunk's CRC. It also provides sine lookups, clamps and random
 * numbers, measures and splits text, plays MIDI tracks from a packed resource, and runs an SMS
 * purchase flow read from a text configuration resource. Image loaders share the imageCache
 * reference, which selectCache repoints at mainCache or menuCache, and the public loaders switch
 * it before reading. Palette edits depend on findPaletteChunk having just set the shared
 * paletteLength, and purchases run loadConfig and buildPurchaseSteps before any sendSms call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameUtils {
  public static boolean initialized = false;
  public static boolean consoleMode;
  /**
   * Keyed by from color, to color, length and mirror flag; this private table is only ever added
   * to, so each distinct combination stays in memory for the life of the class.
   */
  private static Hashtable gradientCache = new Hashtable();
  /**
   * Points at whichever of mainCache or menuCache selectCache last chose; it is null until
   * selectCache(1) or selectCache(2) first runs, so every loader depends on a prior select.
   */
  public static Hashtable imageCache;
  public static Hashtable mainCache = new Hashtable();
  public static Hashtable menuCache = new Hashtable();
  public static int cacheId;
  /**
   * Only one level of history is kept: selectCache overwrites this with the current id, so calling
   * restoreCache twice toggles between two caches rather than walking further back.
   */
  public static int previousCacheId;
  /**
   * Byte length of the palette chunk found by the most recent findPaletteChunk call;
   * replaceColors, applyImageFilter and the CRC step read it, so it is only meaningful right after
   * that search and on one thread.
   */
  public static int paletteLength = 0;
  /**
   * Quarter-wave sine samples scaled so 256 equals 1.0, one entry per 5-degree step from 0 to 90
   * degrees; sineValue mirrors it into a full 72-step circle.
   */
  public static final int[] sineTable = {0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255,
      256};
  private static Random random;
  /**
   * Scratch vector reused by splitText and splitTextKeepMarkup; each call clears it first and
   * copies the result into a fresh array, so callers never see it change but the methods cannot be
   * nested.
   */
  public static Vector splitBuffer;
  public static boolean musicOn = false;
  private static int lastTrackId = -1;
  /**
   * Remembered even when playback is skipped for a negative id or zero volume, so replayMusic can
   * start the requested track later.
   */
  private static int currentTrackId = -1;
  /**
   * Passed to VolumeControl.setLevel, which accepts 0 to 100; a value of zero or less makes
   * playMusicWithVolume record the track without playing it.
   */
  public static int musicVolume = 50;
  private static boolean loopMusic = true;
  /**
   * The single live Player; stopMusic closes it and sets it to null, and playMusicWithVolume
   * builds a new one from the music pack only while it is null.
   */
  private static Player musicPlayer = null;
  /**
   * Appended to both channel codes in loadConfig, so initServiceCode must run before a purchase or
   * the text "null" ends up in the codes.
   */
  public static String serviceCode = null;
  public static String shortCode = "888";
  public static String keyword = null;
  public static int smsChannel = 44;
  public static int smsAmount = 15;
  public static boolean useAltChannel = false;
  public static int smsFee = 100;
  public static int billingState = 0;
  private static final String[] productCodes = {"531", "5G0006", "534", "HDGL"};
  private static final String[] serviceNumbers = {"106695883", "10661828", "106695883", "10669668"};
  /**
   * Chooses which configured code a step uses; buildPurchaseStep takes it modulo the count of that
   * kind of code, so any non-negative value maps into range.
   */
  public static int msgIndex = 0;
  /**
   * Set to 1 when the second of two paid messages is declined or fails, and reset to 0 after a
   * full purchase; while it is 1, buildPurchaseSteps runs in mode 1 and the prompt counts one
   * remaining paid message.
   */
  public static int retryCount = 0;
  public static String gatewayToken;
  public static String gatewayAddress;
  private static String primaryChannelCode = null;
  private static String secondaryChannelCode = null;
  private static String activeChannelCode = null;
  private static String configText;
  /**
   * Lines of the configuration resource; loadConfig reads fixed positions 0 to 7 as item titles,
   * item codes, first notice, extra titles, extra codes, second notice, message formats and
   * message codes.
   */
  private static String[] configLines;
  private static String[] itemTitles;
  /**
   * Parallel to itemTitles by index; a code starting with "X" is counted as premium and any other
   * non-empty code as standard.
   */
  private static String[] itemCodes;
  public static String firstNotice;
  private static String[] extraTitles;
  private static String[] extraCodes;
  public static String secondNotice;
  public static String[] messageFormats;
  public static String[] messageCodes;
  /**
   * These four counts are recomputed by every loadConfig call and drive both the branch taken in
   * buildPurchaseSteps and the modulo in buildPurchaseStep.
   */
  private static int premiumItemCount = 0;
  private static int standardItemCount = 0;
  private static int premiumExtraCount = 0;
  private static int standardExtraCount = 0;
  /**
   * 1 when paid steps come from the item lists and 2 when they come from the extra lists; it picks
   * which notice purchaseItem shows and which fee text getHelpText returns.
   */
  public static int payMode = 0;
  /**
   * Number of paid messages in purchaseSteps after the optional free one; purchaseItem sends a
   * second paid message only when this is 2.
   */
  public static int messageCount = 0;
  /**
   * True when purchaseSteps[0] is built from the message formats and codes ahead of the paid rows;
   * buildPaymentPrompt then adds one to the total it reports.
   */
  public static boolean hasFreeMessage = false;
  public static boolean purchaseFlag = false;
  /**
   * Each row is the array returned by buildPurchaseStep: slots 0 and 1 go to SmsSender.send and
   * slot 2 is a tag of "0", "1" or "2" for the kind of code used.
   */
  public static String[][] purchaseSteps;

  /**
   * Adds the shifted components, so each must lie within 0 to 255 or it carries into its
   * neighbour; for example packColor(255, 16, 32, 48) gives 0xFF102030.
   */
  public static int packColor(int alpha, int red, int green, int blue) {
    return (alpha << 24) + (red << 16) + (green << 8) + blue;
  }

  /**
   * Interpolates each channel linearly with truncating integer division; because step <= 0 and
   * step >= steps are handled first, a steps value of zero or less never reaches the division.
   */
  public static int blendColor(int step, int steps, int fromColor, int toColor) {
    if (step <= 0) {
      return fromColor;
    } else if (step >= steps) {
      return toColor;
    } else {
      int alpha = fromColor >> 24 & 255;
      int red = fromColor >> 16 & 255;
      int green = fromColor >> 8 & 255;
      int blue = fromColor & 255;
      int toAlpha = toColor >> 24 & 255;
      int toRed = toColor >> 16 & 255;
      int toGreen = toColor >> 8 & 255;
      int toBlue = toColor & 255;
      // For a falling channel the truncation rounds toward the start: red from 255 to 0 at step 1
      // of 4 gives 255 + (-255 * 1 / 4) = 255 - 63 = 192.
      alpha += (toAlpha - alpha) * step / steps;
      red += (toRed - red) * step / steps;
      green += (toGreen - green) * step / steps;
      blue += (toBlue - blue) * step / steps;
      return (alpha << 24) + (red << 16) + (green << 8) + blue;
    }
  }

  /**
   * Entry i is blendColor(i, length, ...), so entry 0 equals fromColor and the last entry stops
   * one step short of toColor; for example length 4 from red 0 to red 255 gives 0, 63, 127, 191.
   */
  public static int[] gradientColors(int length, int fromColor, int toColor) {
    int[] gradientResult = new int[length];

    for(int i = 0; i < length; ++i) {
      gradientResult[i] = blendColor(i, length, fromColor, toColor);
    }

    return gradientResult;
  }

  /**
   * Returns the same cached array instance on every later call with equal arguments, so callers
   * must not modify it; the key is text such as "-16777216,-1,10false" for black to white, length
   * 10, not mirrored.
   */
  public static int[] cachedGradient(int length, int fromColor, int toColor, boolean mirrored) {
    StringBuffer gradientCacheKey = new StringBuffer();
    gradientCacheKey.append(fromColor).append(',');
    gradientCacheKey.append(toColor).append(',');
    gradientCacheKey.append(length);
    gradientCacheKey.append(mirrored);
    String gradientCacheKeyString = gradientCacheKey.toString();
    int[] cachedGradient;
    int i;
    if (gradientCache.containsKey(gradientCacheKeyString)) {
      return (int[])gradientCache.get(gradientCacheKeyString);
    } else if (mirrored) {
      cachedGradient = gradientColors(length / 2, fromColor, toColor);
      int halfLength = cachedGradient.length;
      int[] gradientResultArray = new int[length];

      for(i = 0; i < halfLength; ++i) {
        gradientResultArray[i] = cachedGradient[i];
        gradientResultArray[length - i - 1] = cachedGradient[i];
      }

      gradientResultArray[length / 2] = toColor;
      cachedGradient = gradientResultArray;
    } else {
      cachedGradient = gradientColors(length, fromColor, toColor);
    }

    gradientCache.put(gradientCacheKeyString, cachedGradient);
    return cachedGradient;
  }

  public static int[] getGradient(int length, int fromColor, int toColor) {
    return cachedGradient(length, fromColor, toColor, false);
  }

  public static void logError(String message) {
    logErrorWithCause(message, null);
  }

  /**
   * Blocks the calling thread in its own loop, redrawing the message and polling keys every 60 ms
   * until the key with mask 4096 is newly pressed. The message is split on '|' into lines no wider
   * than 230 pixels.
   */
  public static void logErrorWithCause(String message, Throwable cause) {
    String text = message;
    if (cause != null) {
      text = message + " " + cause.toString();
      cause.printStackTrace();
    }

    // The leading '|' puts the free-heap figure on its own line once the text is split below.
    text = text + "|mem:" + Runtime.getRuntime().freeMemory();
    String[] lines = splitByChar(text, '|', 230);
    boolean dismissed = false;
    Graphics graphics = GameMenu.graphics;

    while(!dismissed) {
      GameScreen.advanceKeyFrame();
      if (GameScreen.isKeyJustPressed(4096)) {
        dismissed = true;
      }

      GameScreen.clearReleasedKeys();
      drawErrorScreen(graphics, lines);
      GameScreen.instance.flush();
      Game.sleep(60L);
    }

  }

  private static void drawErrorScreen(Graphics graphics, String[] lines) {
    graphics.setColor(65535);

    for(int i = 0; i < lines.length; ++i) {
      graphics.drawString(lines[i], 5, 10 + i * 20, GameScreen.anchorTopLeft);
    }

    graphics.drawString("Quay trở lại lần", 5, 315, GameScreen.anchorBottomLeft);
  }

  /**
   * An id other than 1 or 2 still shifts cacheId into previousCacheId but leaves imageCache where
   * it was.
   */
  public static void selectCache(int id) {
    previousCacheId = cacheId;
    cacheId = id;
    switch (id) {
      case 1 -> imageCache = mainCache;
      case 2 -> imageCache = menuCache;
    }
  }

  /**
   * Empties the chosen cache, requests collection and waits 200 ms so the dropped images can be
   * reclaimed, then returns to the cache that was selected before the call.
   */
  public static void releaseCache(int id) {
    selectCache(id);
    imageCache.clear();
    sleepWithGc(200);
    restoreCache();
  }

  public static void restoreCache() {
    selectCache(previousCacheId);
  }

  /**
   * Leaves mainCache selected afterwards; like the other public loaders it does not restore the
   * previous cache.
   */
  public static Image loadUiImage(String path) {
    selectCache(1);
    return loadCachedImage(path);
  }

  public static Image loadImageVariant(String path, int type) {
    selectCache(1);
    return loadImageVariantCached(path, type);
  }

  public static Image loadRecoloredImage(String path, int mode, int amount, int[] fromColors, int[] toColors) {
    selectCache(1);
    return createRecoloredImage(path, mode, amount, fromColors, toColors);
  }

  /**
   * The key joins path, mode, amount and every from and to color, each followed by a comma, and
   * removeRecoloredImage rebuilds it the same way; a load exception is printed, and null is then
   * stored for the key.
   */
  private static Image createRecoloredImage(String path, int mode, int amount, int[] fromColors, int[] toColors) {
    StringBuffer keyBuffer = new StringBuffer();
    keyBuffer.append(path);
    keyBuffer.append(mode).append(',');
    keyBuffer.append(amount).append(',');

    int i;
    for(i = 0; i < fromColors.length; ++i) {
      keyBuffer.append(fromColors[i]).append(',');
    }

    for(i = 0; i < toColors.length; ++i) {
      keyBuffer.append(toColors[i]).append(',');
    }

    String key = keyBuffer.toString();
    if (imageCache.containsKey(key)) {
      return (Image)imageCache.get(key);
    } else {
      Image image = null;

      try {
        // A non-negative mode runs applyImageFilter with amount used as both filter amount and
        // target color and a divisor of 10; a negative mode swaps the palette entries listed in
        // fromColors for the matching toColors.
        if (mode >= 0) {
          image = loadFilteredImage(path, mode, amount, 10, amount);
        } else {
          image = loadRecoloredResource(path, fromColors, toColors);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      imageCache.put(key, image);
      return image;
    }
  }

  /**
   * Uses menuCache and leaves it selected, so images loaded here are kept apart from the ones
   * loaded through loadUiImage.
   */
  public static Image loadSpriteImage(String path) {
    selectCache(2);
    return loadCachedImage(path);
  }

  public static Image loadAlphaImage(int color, int width, int height) {
    selectCache(2);
    return createAlphaImage(color, width, height);
  }

  /**
   * A percent outside 0 to 99 returns the original image unchanged; otherwise every pixel whose
   * alpha byte is non-zero gets alpha 255 * percent / 100, and fully transparent pixels stay
   * transparent. For example, 50 gives alpha 127.
   */
  public static Image setImageAlpha(Image image, int percent) {
    if (percent >= 0 && percent < 100) {
      int alpha = 255 * percent / 100;
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      int alphaBits = alpha << 24;

      for(int i = 0; i < pixels.length; ++i) {
        if (pixels[i] >> 24 != 0) {
          // The 0x00FFFFFF mask keeps the RGB bits and drops the old alpha before the new alpha
          // bits are or-ed in.
          pixels[i] = pixels[i] & 16777215 | alphaBits;
        }
      }

      return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    } else {
      return image;
    }
  }

  /**
   * Returns null when loading fails. On an IOException the catch shows the blocking error screen
   * with the cause, and the finally block shows it again without one, since image is still null
   * there.
   */
  public static Image createImageSafe(String path) {
    Image image = null;

    try {
      image = Image.createImage(path);
      return image;
    } catch (IOException e) {
      logErrorWithCause("CreatImage error!|path = " + path, e);
    } finally {
      if (image == null) {
        logError("CreatImage error!|path = " + path);
      }

    }

    return image;
  }

  /**
   * Keyed by the bare path, so the same file loaded through loadUiImage and loadSpriteImage is
   * held separately in each cache.
   */
  private static Image loadCachedImage(String path) {
    if (imageCache.containsKey(path)) {
      return (Image)imageCache.get(path);
    } else {
      Image image = createImageSafe(path);
      imageCache.put(path, image);
      return image;
    }
  }

  /**
   * Negative types are treated as 0, and the key is the path followed by the type digits, such as
   * "/bg.png3"; removeImageVariant rebuilds that key from path and type.
   */
  private static Image loadImageVariantCached(String path, int type) {
    type = Math.max(0, type);
    String key = path + type;
    if (imageCache.containsKey(key)) {
      return (Image)imageCache.get(key);
    } else {
      Image image = null;

      try {
        image = loadImageByType(type, path);
      } catch (Exception e) {
        e.printStackTrace();
      }

      imageCache.put(key, image);
      return image;
    }
  }

  /**
   * Returns null without touching any cache when alpha is unsupported; otherwise the key is
   * "alpha" followed by color, width and height run together.
   */
  private static Image createAlphaImage(int color, int width, int height) {
    if (!GameScreen.alphaSupported) {
      return null;
    } else {
      String key = "alpha" + color + width + height;
      if (imageCache.containsKey(key)) {
        return (Image)imageCache.get(key);
      } else {
        Image image = null;

        try {
          image = createSolidImage(color, width, height);
        } catch (Exception e) {
          e.printStackTrace();
        }

        imageCache.put(key, image);
        return image;
      }
    }
  }

  /**
   * Paths starting with any listed prefix are only logged and kept. Other keys are removed from
   * mainCache alone, after which the previous cache is restored and collection requested, so
   * images held in menuCache need removeMenuImage instead.
   */
  public static void removeCachedImage(String key) {
    if (key != null) {
      String[] keptPrefixes = new String[]{"/a_role01", "/a_role02", "/a_role03", "/f_role", "/f_effect", "/u_31"};

      for(int i = 0; i < keptPrefixes.length; ++i) {
        if (key.startsWith(keptPrefixes[i])) {
          System.out.println("Không phải gỡ bỏ cài đặt" + key);
          return;
        }
      }

      selectCache(1);
      imageCache.remove(key);
      restoreCache();
      System.gc();
    }
  }

  /**
   * Leaves menuCache selected afterwards, unlike removeCachedImage, which restores the previous
   * selection.
   */
  public static void removeMenuImage(String key) {
    selectCache(2);
    imageCache.remove(key);
  }

  public static void removeImageVariant(String path, int type) {
    removeCachedImage(path + type);
  }

  /**
   * Builds the key exactly as createRecoloredImage does, so a change to one key format must be
   * made in both or the entry is never found.
   */
  public static void removeRecoloredImage(String path, int mode, int amount, int[] fromColors, int[] toColors) {
    StringBuffer keyBuffer = new StringBuffer();
    keyBuffer.append(path);
    keyBuffer.append(mode).append(',');
    keyBuffer.append(amount).append(',');

    int i;
    for(i = 0; i < fromColors.length; ++i) {
      keyBuffer.append(fromColors[i]).append(',');
    }

    for(i = 0; i < toColors.length; ++i) {
      keyBuffer.append(toColors[i]).append(',');
    }

    removeCachedImage(keyBuffer.toString());
  }

  /**
   * Adds offset to every pixel that is not exactly 0, so fully transparent black is left as it is;
   * if getRGB throws, the zero-filled buffer is used and the result is a fully transparent image.
   */
  public static Image brightenImage(int offset, Image image) {
    if (!GameScreen.alphaSupported) {
      return null;
    } else {
      int width = image.getWidth();
      int height = image.getHeight();
      int size = width * height;
      int[] pixels = new int[size];
      int[] result = new int[size];

      try {
        image.getRGB(pixels, 0, width, 0, 0, width, height);
      } catch (Exception e) {
        e.printStackTrace();
      }

      for(int i = 0; i < size; ++i) {
        result[i] = pixels[i] + (pixels[i] == 0 ? 0 : offset);
      }

      return Image.createRGBImage(result, width, height, true);
    }
  }

  /**
   * Fills the mutable image with the low 24 bits of color, then passes the high byte as the offset
   * to brightenImage, which supplies the alpha and returns null when alpha is unsupported.
   */
  public static Image createSolidImage(int color, int width, int height) {
    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    int rgb = color & 16777215;
    int alpha = color & -16777216;
    graphics.setColor(rgb);
    graphics.fillRect(0, 0, width, height);
    return brightenImage(alpha, image);
  }

  // Finds the PNG PLTE chunk, stores its length in paletteLength and returns the offset of its data.
  private static int findPaletteChunk(byte[] data) {
    // Starts at 33, just past the 8-byte PNG signature and the 25-byte header chunk, and then
    // steps by each chunk's data length plus 12 for its length, type and CRC fields.
    for(int pos = 33; pos < data.length; pos = (int)((long)pos + readUInt32(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]) + 12L)) {
      long chunkType = readUInt32(data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7]);
      if ((chunkType & -1L) == 1347179589L) {
        paletteLength = (int)readUInt32(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
        // Skipping the 4-byte length and 4-byte type makes callers index RGB triples from 0; the
        // type field at start - 4 is still needed because the CRC covers it.
        return pos + 8;
      }
    }

    return 0;
  }

  /**
   * Reads big-endian, as PNG stores its lengths; the sum is built in int before widening to long,
   * which is enough for PNG chunk lengths.
   */
  public static long readUInt32(byte b1, byte b2, byte b3, byte b4) {
    int first = b1 & 255;
    int second = b2 & 255;
    int third = b3 & 255;
    int fourth = b4 & 255;
    return (first << 24) + (second << 16) + (third << 8) + fourth;
  }

  /**
   * Packs three palette bytes as 0xRRGGBB so they compare directly with plain RGB ints; for
   * example bytes 0x12, 0x34, 0x56 give 0x123456.
   */
  public static long readRgb24(byte b1, byte b2, byte b3) {
    int red = b1 & 255;
    int green = b2 & 255;
    int blue = b3 & 255;
    return ((long)red << 16) + ((long)green << 8) + (long)blue;
  }

  /**
   * Copies the whole resource into memory one byte at a time; path.getClass() is String, so a
   * leading '/' makes the path absolute in the application jar, and an IOException is printed and
   * null returned.
   */
  public static byte[] readResourceBytes(String path) {
    byte[] bytes = null;

    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      InputStream input = path.getClass().getResourceAsStream(path);

      int value;
      while((value = input.read()) > -1) {
        output.write(value);
      }

      bytes = output.toByteArray();
      input.close();
      input = null;
      output.close();
      output = null;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return bytes;
  }

  /**
   * The order matters: findPaletteChunk must set paletteLength before the palette edit and the CRC
   * step, and without a fresh CRC the decoder may reject the changed chunk.
   */
  public static Image loadRecoloredResource(String path, int[] fromColors, int[] toColors) {
    byte[] data = readResourceBytes(path);
    int start = findPaletteChunk(data);
    replaceColors(data, start, fromColors, toColors);
    // The CRC runs from the type field at start - 4 over the type plus the palette data, and the
    // result is written straight after the data, where the chunk stores it.
    long crc = computeCrc(data, start - 4, paletteLength + 4);
    writeUInt32(data, start + paletteLength, crc);
    return Image.createImage(data, 0, data.length);
  }

  private static Image loadFilteredImage(String path, int mode, int amount, int divisor, int color) {
    byte[] data = readResourceBytes(path);
    int start = findPaletteChunk(data);
    applyImageFilter(data, start, mode, amount, divisor, color);
    long crc = computeCrc(data, start - 4, paletteLength + 4);
    writeUInt32(data, start + paletteLength, crc);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Builds the 256-entry table for table-driven CRC-32 with the reflected polynomial; computeCrc
   * rebuilds it on every call.
   */
  private static long[] buildCrcTable() {
    long[] table = new long[256];

    int value;
    for(int n = 0; n < 256; ++n) {
      value = n;

      for(int bit = 0; bit < 8; ++bit) {
        if ((value & 1) == 1) {
          value = -306674912 ^ value >>> 1;
        } else {
          value >>>= 1;
        }
      }

      // The mask keeps the unsigned 32-bit value in a long, so later XORs and shifts do not pick
      // up sign bits.
      table[n] = (long)value & 4294967295L;
    }

    return table;
  }

  // CRC-32 over the given range, as used by PNG chunks.
  private static long computeCrc(byte[] data, int start, int length) {
    // Starts from all ones and XORs the result with all ones; data[i] is sign-extended, but only
    // its low 8 bits survive the & 255 used as the table index.
    long crc = 4294967295L;
    long[] table = buildCrcTable();

    for(int i = start; i < start + length; ++i) {
      crc = table[(int)((crc ^ (long)data[i]) & 255L)] ^ crc >> 8;
    }

    return crc ^ 4294967295L;
  }

  /**
   * Compares each 3-byte palette entry with every fromColors value, so an entry matching several
   * takes the last matching toColor. fromColors must hold plain 0xRRGGBB values without alpha, and
   * toColors must be at least as long.
   */
  private static void replaceColors(byte[] data, int start, int[] fromColors, int[] toColors) {
    for(int pos = 0; pos < paletteLength; pos += 3) {
      int rgb = (int)readRgb24(data[start + pos], data[start + pos + 1], data[start + pos + 2]);

      for(int i = 0; i < fromColors.length; ++i) {
        if (rgb == fromColors[i]) {
          data[start + pos] = (byte)(toColors[i] >> 16 & 255);
          data[start + pos + 1] = (byte)(toColors[i] >> 8 & 255);
          data[start + pos + 2] = (byte)(toColors[i] & 255);
        }
      }
    }

  }

  /**
   * Maps preset numbers to filters: 0 loads the image as is, 1 grays it, 2 to 4 move it a third,
   * two thirds or all the way toward white, 5 to 7 do the same toward black, 8 inverts it and 9
   * applies the weighted mix of mode 12. Any other type returns null.
   */
  public static Image loadImageByType(int type, String path) {
    switch (type) {
      case 0 -> {
        return createImageSafe(path);
      }
      case 1 -> {
        return loadFilteredImage(path, 4, 0, 0, 0);
      }
      case 2 -> {
        return loadFilteredImage(path, 1, 1, 3, 16777215);
      }
      case 3 -> {
        return loadFilteredImage(path, 1, 2, 3, 16777215);
      }
      case 4 -> {
        return loadFilteredImage(path, 1, 3, 3, 16777215);
      }
      case 5 -> {
        return loadFilteredImage(path, 1, 1, 3, 0);
      }
      case 6 -> {
        return loadFilteredImage(path, 1, 2, 3, 0);
      }
      case 7 -> {
        return loadFilteredImage(path, 1, 3, 3, 0);
      }
      case 8 -> {
        return loadFilteredImage(path, 3, 0, 0, 0);
      }
      case 9 -> {
        return loadFilteredImage(path, 12, 0, 0, 0);
      }
      default -> {
        return null;
      }
    }
  }

  // Applies a color filter to the palette entries of a PNG.
  private static void applyImageFilter(byte[] data, int start, int mode, int amount, int divisor, int color) {
    switch (mode) {
      // Grays each entry and then tints it with amount read as 0xRRGGBB, so gray 0 maps to the
      // tint and gray 255 to 255. For example, tint red 0x80 with gray 100 gives 127 * 100 / 255 +
      // 128 = 177.
      case 0:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int gray = ((data[start + pos] & 255) + (data[start + pos + 1] & 255) + (data[start + pos + 2] & 255)) / 3;
          int tintRed = amount >> 16 & 255;
          int tintGreen = amount >> 8 & 255;
          int tintBlue = amount & 255;
          data[start + pos] = (byte)((255 - tintRed) * gray / 255 + tintRed);
          data[start + pos + 1] = (byte)((255 - tintGreen) * gray / 255 + tintGreen);
          data[start + pos + 2] = (byte)((255 - tintBlue) * gray / 255 + tintBlue);
        }

        return;
      // Moves each channel amount/divisor of the way toward color, so divisor must not be 0; for
      // example red 90, target 255, amount 1, divisor 3 gives 165 * 1 / 3 + 90 = 145.
      case 1: {
        int targetRed = color >> 16 & 255;
        int targetGreen = color >> 8 & 255;
        int targetBlue = color & 255;

        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          data[start + pos] = (byte)((targetRed - red) * amount / divisor + red);
          data[start + pos + 1] = (byte)((targetGreen - green) * amount / divisor + green);
          data[start + pos + 2] = (byte)((targetBlue - blue) * amount / divisor + blue);
        }

        return;
      }
      // Scales distance from mid-gray 128 by (256 + amount)^2 / 65536, so amount 0 leaves entries
      // unchanged; with amount 64 the factor is 102400 and red 200 becomes 128 + (102400 * 72 >>
      // 16) = 240.
      case 2:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          int factor = (256 + amount) * (256 + amount);
          int newRed = 128 + (factor * (red - 128) >> 16);
          int newGreen = 128 + (factor * (green - 128) >> 16);
          int newBlue = 128 + (factor * (blue - 128) >> 16);
          data[start + pos] = (byte)clamp(newRed, 0, 255);
          data[start + pos + 1] = (byte)clamp(newGreen, 0, 255);
          data[start + pos + 2] = (byte)clamp(newBlue, 0, 255);
        }

        return;
      // XOR with 255 inverts each channel, and the low byte comes out the same whether or not the
      // byte was sign-extended.
      case 3:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] ^ 255;
          int green = data[start + pos + 1] ^ 255;
          int blue = data[start + pos + 2] ^ 255;
          data[start + pos] = (byte)red;
          data[start + pos + 1] = (byte)green;
          data[start + pos + 2] = (byte)blue;
        }

        return;
      case 4:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int gray = ((data[start + pos] & 255) + (data[start + pos + 1] & 255) + (data[start + pos + 2] & 255)) / 3;
          data[start + pos] = (byte)gray;
          data[start + pos + 1] = (byte)gray;
          data[start + pos + 2] = (byte)gray;
        }

        return;
      // Turns each entry black if its channel sum is at most amount and white otherwise; the byte
      // -1 stores 255.
      case 5:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          if ((data[start + pos] & 255) + (data[start + pos + 1] & 255) + (data[start + pos + 2] & 255) <= amount) {
            data[start + pos] = 0;
            data[start + pos + 1] = 0;
            data[start + pos + 2] = 0;
          } else {
            data[start + pos] = -1;
            data[start + pos + 1] = -1;
            data[start + pos + 2] = -1;
          }
        }

        return;
      // Only entries whose channel sum exceeds amount are grayed, so darker entries keep their
      // color.
      case 6:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          if (red + green + blue > amount) {
            int gray = (red + green + blue) / 3;
            data[start + pos] = (byte)gray;
            data[start + pos + 1] = (byte)gray;
            data[start + pos + 2] = (byte)gray;
          }
        }

        return;
      case 7:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          int addRed = amount >> 16 & 255;
          int addGreen = amount >> 8 & 255;
          int addBlue = amount & 255;
          data[start + pos] = (byte)clamp(red + addRed, 0, 255);
          data[start + pos + 1] = (byte)clamp(green + addGreen, 0, 255);
          data[start + pos + 2] = (byte)clamp(blue + addBlue, 0, 255);
        }

        return;
      // amount is read as 0xRRGGBB: the one entry equal to it is kept, and every other entry
      // becomes color.
      case 8:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          if (readRgb24(data[start + pos], data[start + pos + 1], data[start + pos + 2]) != (long)amount) {
            data[start + pos] = (byte)(color >> 16 & 255);
            data[start + pos + 1] = (byte)(color >> 8 & 255);
            data[start + pos + 2] = (byte)(color & 255);
          }
        }

        return;
      case 9:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          if (readRgb24(data[start + pos], data[start + pos + 1], data[start + pos + 2]) != (long)amount) {
            int gray = ((data[start + pos] & 255) + (data[start + pos + 1] & 255) + (data[start + pos + 2] & 255)) / 3;
            data[start + pos] = (byte)gray;
            data[start + pos + 1] = (byte)gray;
            data[start + pos + 2] = (byte)gray;
          }
        }

        return;
      // amount is both the kept 0xRRGGBB entry and the shift count; other entries lose their low
      // amount bits, so with amount 4 a channel of 0x9F becomes 0x90.
      case 10:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          if (readRgb24(data[start + pos], data[start + pos + 1], data[start + pos + 2]) != (long)amount) {
            int red = data[start + pos] & 255;
            int green = data[start + pos + 1] & 255;
            int blue = data[start + pos + 2] & 255;
            data[start + pos] = (byte)(red >> amount << amount);
            data[start + pos + 1] = (byte)(green >> amount << amount);
            data[start + pos + 2] = (byte)(blue >> amount << amount);
          }
        }

        return;
      // Subtracts the 0xRRGGBB in amount from each channel, stopping at 0.
      case 11:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          int subRed = amount >> 16 & 255;
          int subGreen = amount >> 8 & 255;
          int subBlue = amount & 255;
          data[start + pos] = (byte)clamp(red - subRed, 0, 255);
          data[start + pos + 1] = (byte)clamp(green - subGreen, 0, 255);
          data[start + pos + 2] = (byte)clamp(blue - subBlue, 0, 255);
        }

        return;
      // Each output is a weighted sum with weights scaled by 65536 and shifted back; pure white
      // gives 344, 306 and 238 before clamping, so it ends up as 255, 255, 238.
      case 12:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          data[start + pos] = (byte)clamp((25756 * red + 50397 * green + 12386 * blue) >> 16, 0, 255);
          data[start + pos + 1] = (byte)clamp((22872 * red + 44958 * green + 11010 * blue) >> 16, 0, 255);
          data[start + pos + 2] = (byte)clamp((17826 * red + 34996 * green + 8585 * blue) >> 16, 0, 255);
        }

        return;
      // Squares each channel over 256, which darkens mid-tones, so 128 becomes 64 while 255
      // becomes 254.
      case 13:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          data[start + pos] = (byte)(red * red / 256);
          data[start + pos + 1] = (byte)(green * green / 256);
          data[start + pos + 2] = (byte)(blue * blue / 256);
        }

        return;
      // Red and green take the gray average and blue is fixed at 255, giving a blue-tinted
      // grayscale.
      case 14:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int gray = ((data[start + pos] & 255) + (data[start + pos + 1] & 255) + (data[start + pos + 2] & 255)) / 3;
          data[start + pos] = (byte)clamp(0 + 255 * gray / 255, 0, 255);
          data[start + pos + 1] = (byte)clamp(0 + 255 * gray / 255, 0, 255);
          data[start + pos + 2] = (byte)clamp(255 + 0 * gray / 255, 0, 255);
        }

        return;
      // Each channel becomes the product of the other two over 256; for example white stays 254 in
      // all three channels.
      case 15:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          data[start + pos] = (byte)clamp(green * blue / 256, 0, 255);
          data[start + pos + 1] = (byte)clamp(red * blue / 256, 0, 255);
          data[start + pos + 2] = (byte)clamp(red * green / 256, 0, 255);
        }

        return;
      // Each channel becomes the signed square of the difference between the other two, over 128,
      // and negative results clamp to 0; for example green 200 and blue 100 give a red of 78. A
      // mode without a case leaves the palette unchanged.
      case 16:
        for(int pos = 0; pos < paletteLength; pos += 3) {
          int red = data[start + pos] & 255;
          int green = data[start + pos + 1] & 255;
          int blue = data[start + pos + 2] & 255;
          data[start + pos] = (byte)clamp(Math.abs(green - blue) * (green - blue) / 128, 0, 255);
          data[start + pos + 1] = (byte)clamp(Math.abs(red - blue) * (red - blue) / 128, 0, 255);
          data[start + pos + 2] = (byte)clamp(Math.abs(red - green) * (red - green) / 128, 0, 255);
        }
      default:
    }
  }

  /**
   * Writes the low 32 bits big-endian; for example 0x12345678 becomes the bytes 12 34 56 78.
   */
  private static void writeUInt32(byte[] data, int offset, long value) {
    for(int i = 0; i < 4; ++i) {
      data[offset + i] = (byte)((int)(value >> 24 - 8 * i & 255L));
    }

  }

  /**
   * Angles count 72 steps per turn, each 5 degrees, and results are scaled so 256 equals 1. For
   * example, angle 24 gives sineTable[12] = 221 and angle 60 gives -sineTable[12] = -221. The
   * angle must be non-negative, since % keeps the sign.
   */
  public static int sineValue(int angle) {
    int index = angle % 72;
    if (index <= 18) {
      return sineTable[index];
    } else if (index <= 36) {
      return sineTable[36 - index];
    } else {
      return index <= 54 ? -sineTable[index - 36] : -sineTable[72 - index];
    }
  }

  /**
   * Adding a quarter turn of 18 steps turns the sine lookup into a cosine.
   */
  public static int cosineValue(int angle) {
    return sineValue(angle + 18);
  }

  /**
   * Both bounds are inclusive, and reversed bounds are swapped, so isInRange(5, 9, 0) is true.
   */
  public static boolean isInRange(int value, int min, int max) {
    if (min > max) {
      int swap = max;
      max = min;
      min = swap;
    }

    return value >= min && value <= max;
  }

  public static int clamp(int value, int min, int max) {
    if (min > max) {
      int swap = max;
      max = min;
      min = swap;
    }

    if (value > max) {
      value = max;
    } else if (value < min) {
      value = min;
    }

    return value;
  }

  public static int clampNonNegative(int value, int max) {
    return clamp(value, 0, max);
  }

  /**
   * Wraps by a single span only: with min 0 and max 9, 10 becomes 0 and -1 becomes 9, but 25
   * becomes 15, so the input must lie within one span of the range.
   */
  public static int wrapIndex(int value, int min, int max) {
    if (min > max) {
      int swap = min;
      min = max;
      max = swap;
    }

    if (value > max) {
      value -= max - min + 1;
    } else if (value < min) {
      value += max - min + 1;
    }

    return value;
  }

  /**
   * Returns 0 to max inclusive, so max must be at least 0; randomElement relies on this to index
   * an array.
   */
  public static int randomUpTo(int max) {
    return Math.abs(random.nextInt()) % (max + 1);
  }

  public static int randomBetween(int min, int max) {
    if (max < min) {
      int swap = max;
      max = min;
      min = swap;
    }

    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  /**
   * The first parts - 1 entries get base plus a random 0 to randomShare, and the last takes the
   * remainder, so the sum always equals total. For example, total 100, 4 parts and 20% give base
   * 20 and share 5: three entries of 20 to 25 and a last entry of 25 to 40.
   */
  public static int[] splitAmount(int total, int parts, int randomPercent) {
    int[] amounts = new int[parts];
    int randomTotal = total * randomPercent / 100;
    int base = (total - randomTotal) / parts;
    int randomShare = randomTotal / parts;
    int assigned = 0;

    for(int i = 0; i < parts - 1; ++i) {
      amounts[i] = base + randomBetween(randomShare, 0);
      assigned += amounts[i];
    }

    amounts[parts - 1] = total - assigned;
    return amounts;
  }

  /**
   * Edges are inclusive, so a point on the right or bottom edge counts as inside.
   */
  public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
    return x <= right && x >= left && y <= bottom && y >= top;
  }

  /**
   * Edges are inclusive, so rectangles that only touch along a line count as overlapping.
   */
  public static boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
    return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
  }

  // '|' breaks a line, '#' starts a 7-character color code and '@' is a markup marker.
  public static int countWrappedLines(String text, int maxWidth) {
    int lineWidth = 0;
    int lines = 1;
    Font font = GameScreen.smallFont;

    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      if (ch == '|') {
        if (lineWidth > 0) {
          lineWidth = 0;
          ++lines;
        }
      } else if (ch == '#') {
        index += 6;
      } else if (ch != '@') {
        if (lineWidth > 0 && lineWidth + font.charWidth(ch) > maxWidth) {
          lineWidth = 0;
          ++lines;
          --index;
        } else {
          lineWidth += font.charWidth(ch);
        }
      }
    }

    if (text.length() > 0 && text.charAt(text.length() - 1) == '|') {
      --lines;
    }

    return lines;
  }

  public static int maxTextWidth(String[] lines) {
    int maxWidth = 0;

    for(int i = 0; i < lines.length; ++i) {
      int width = textWidth(lines[i]);
      if (width > maxWidth) {
        maxWidth = width;
      }
    }

    return maxWidth;
  }

  /**
   * Measures only up to the first '|' and skips '#' codes, but unlike countWrappedLines it counts
   * '@' as a character.
   */
  public static int textWidth(String text) {
    int width = 0;
    Font font = GameScreen.smallFont;

    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      if (ch == '|') {
        break;
      }

      if (ch == '#') {
        index += 6;
      } else {
        width += font.charWidth(ch);
      }
    }

    return width;
  }

  /**
   * Wraps by character count, and a maxChars of 0 or less turns wrapping off. Adjacent separators
   * yield empty strings. For example, "abcde" with maxChars 2 gives "ab", "cd", "e", with the
   * index decrement replaying the character that forced each break.
   */
  public static String[] splitText(String text, char separator, int maxChars) {
    splitBuffer.removeAllElements();
    int count = 0;
    StringBuffer line = new StringBuffer();

    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      if (ch == separator || ch == '\n') {
        splitBuffer.addElement(line.toString());
        line.delete(0, line.length());
        count = 0;
      } else if (maxChars > 0 && count >= maxChars) {
        splitBuffer.addElement(line.toString());
        line.delete(0, line.length());
        count = 0;
        --index;
      } else {
        ++count;
        line.append(ch);
      }
    }

    if (line.length() > 0) {
      splitBuffer.addElement(line.toString());
    }

    String[] lines = new String[splitBuffer.size()];
    splitBuffer.copyInto(lines);
    return lines;
  }

  /**
   * Wraps by pixel width of the small font. '#' consumes itself and the six characters after it,
   * so a '#' must be followed by six characters when keepMarkup is set. '@' never adds width. Null
   * text returns null.
   */
  public static String[] splitTextKeepMarkup(String text, char separator, int maxWidth, boolean keepMarkup) {
    if (text == null) {
      return null;
    } else {
      splitBuffer.removeAllElements();
      Font font = GameScreen.smallFont;
      int lineWidth = 0;
      StringBuffer line = new StringBuffer();

      for(int index = 0; index < text.length(); ++index) {
        char ch = text.charAt(index);
        if (ch == separator || ch == '\n') {
          splitBuffer.addElement(line.toString());
          line.delete(0, line.length());
          lineWidth = 0;
        } else if (ch == '#') {
          if (keepMarkup) {
            line.append(text.substring(index, index + 7));
          }

          index += 6;
        } else if (ch == '@') {
          if (keepMarkup) {
            line.append(ch);
          }
        } else if (maxWidth > 0 && lineWidth + font.charWidth(ch) > maxWidth) {
          splitBuffer.addElement(line.toString());
          line.delete(0, line.length());
          lineWidth = 0;
          --index;
        } else {
          lineWidth += font.charWidth(ch);
          line.append(ch);
        }
      }

      if (line.length() > 0) {
        splitBuffer.addElement(line.toString());
      }

      String[] lines = new String[splitBuffer.size()];
      splitBuffer.copyInto(lines);
      return lines;
    }
  }

  /**
   * A width of 0 means lines break only at '|' or newline.
   */
  public static String[] splitLines(String text) {
    return splitByPipe(text, 0);
  }

  public static String[] splitByPipe(String text, int maxWidth) {
    return splitByChar(text, '|', maxWidth);
  }

  public static String[] splitByChar(String text, char separator, int maxWidth) {
    return splitTextKeepMarkup(text, separator, maxWidth, false);
  }

  /**
   * An interrupt just ends the sleep early; the request to collect garbage is always made first.
   */
  public static void sleepWithGc(int millis) {
    try {
      System.gc();
      Thread.sleep((long)millis);
    } catch (InterruptedException e) {
    }

  }

  public static void copyArray(Object source, int sourceOffset, Object target, int targetOffset, int length) {
    System.arraycopy(source, sourceOffset, target, targetOffset, length);
  }

  /**
   * Null gives an empty array rather than null, so callers can read length without a check;
   * cloneInts follows the same rule.
   */
  public static short[] cloneShorts(short[] values) {
    if (values == null) {
      return new short[0];
    } else {
      short[] copy = new short[values.length];
      copyArray(values, 0, copy, 0, values.length);
      return copy;
    }
  }

  public static int[] cloneInts(int[] values) {
    if (values == null) {
      return new int[0];
    } else {
      int[] copy = new int[values.length];
      copyArray(values, 0, copy, 0, values.length);
      return copy;
    }
  }

  public static void clearArray(Object[] values) {
    if (values != null) {
      for(int i = 0; i < values.length; ++i) {
        values[i] = null;
      }
    }

  }

  /**
   * Falls back only when index is past the end; a negative index still throws.
   */
  public static int getShortOr(int fallback, short[] values, int index) {
    int result = fallback;
    if (index < values.length) {
      result = values[index];
    }

    return result;
  }

  /**
   * Copies the source rectangle, sourceWidth wide, into the target at x and y, clipping at the
   * target's right and bottom edges. Row counts round a partial last row up, and with
   * skipTransparent, zero source pixels leave the target unchanged.
   */
  public static void copyTileRegion(int[] target, int targetWidth, int[] source, int sourceWidth, int x, int y, boolean skipTransparent) {
    int targetRows = target.length / targetWidth + (target.length % targetWidth == 0 ? 0 : 1);
    int sourceRows = source.length / sourceWidth + (source.length % sourceWidth == 0 ? 0 : 1);

    for(int row = y; row < Math.min(targetRows, y + sourceRows); ++row) {
      for(int column = x; column < Math.min(targetWidth, x + sourceWidth); ++column) {
        int targetIndex = column + row * targetWidth;
        int sourceIndex = column - x + (row - y) * sourceWidth;
        if (!skipTransparent || source[sourceIndex] != 0) {
          target[targetIndex] = source[sourceIndex];
        }
      }
    }

  }

  public static int indexOfInt(int value, int[] values) {
    for(int i = 0; i < values.length; ++i) {
      if (value == values[i]) {
        return i;
      }
    }

    return -1;
  }

  public static int indexOfShort(int value, short[] values) {
    for(int i = 0; i < values.length; ++i) {
      if (value == values[i]) {
        return i;
      }
    }

    return -1;
  }

  public static boolean containsShort(int value, short[] values) {
    return indexOfShort(value, values) >= 0;
  }

  public static boolean containsInt(int value, int[] values) {
    return indexOfInt(value, values) >= 0;
  }

  /**
   * Sorts a copy in ascending order with an O(n²) exchange sort, leaving the input untouched;
   * unique then keeps the first of each value, so {3, 1, 3} becomes {1, 3}.
   */
  public static short[] sortShorts(short[] values, boolean unique) {
    if (values == null) {
      return new short[0];
    } else {
      short[] sorted = new short[values.length];
      System.arraycopy(values, 0, sorted, 0, values.length);

      int i;
      int j;
      for(i = 0; i < sorted.length; ++i) {
        for(j = i + 1; j < sorted.length; ++j) {
          if (sorted[i] > sorted[j]) {
            short swap = sorted[i];
            sorted[i] = sorted[j];
            sorted[j] = swap;
          }
        }
      }

      if (unique) {
        short[] distinct = new short[values.length];
        int distinctCount = 0;

        for(i = 0; i < sorted.length; ++i) {
          j = 1;

          for(int k = 0; k < distinctCount; ++k) {
            if (sorted[i] == distinct[k]) {
              j = 0;
              break;
            }
          }

          if (j != 0) {
            distinct[distinctCount++] = sorted[i];
          }
        }

        sorted = new short[distinctCount];
        System.arraycopy(distinct, 0, sorted, 0, distinctCount);
      }

      return sorted;
    }
  }

  /**
   * Formats as M/DD HH:MM with the month unpadded, for example 3/07 09:05; Calendar months start
   * at 0, hence the + 1.
   */
  public static String currentDateTimeText() {
    Date now = new Date();
    StringBuffer text = new StringBuffer();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(now);
    text.append(calendar.get(Calendar.MONTH) + 1);
    text.append("/");
    if (calendar.get(Calendar.DAY_OF_MONTH) <= 9) {
      text.append("0");
    }

    text.append(calendar.get(Calendar.DAY_OF_MONTH));
    text.append(" ");
    if (calendar.get(Calendar.HOUR_OF_DAY) <= 9) {
      text.append("0");
    }

    text.append(calendar.get(Calendar.HOUR_OF_DAY));
    text.append(":");
    if (calendar.get(Calendar.MINUTE) <= 9) {
      text.append("0");
    }

    text.append(calendar.get(Calendar.MINUTE));
    return text.toString();
  }

  /**
   * Vibrates only when menu option 1 is non-zero.
   */
  public static void vibrate(int duration) {
    if (GameMenu.getOption(1) != 0) {
      Display.getDisplay(GameMIDlet.instance).vibrate(duration);
    }
  }

  /**
   * Type 0 plays the stage's own track; types 1 to 3 pick a random track from that row of
   * Game.musicTracks; both loop, and other types do nothing.
   */
  public static void playTrack(int type) {
    switch (type) {
      case 0:
        playMusic(Game.stageMusic, true);
        return;
      case 1:
      case 2:
      case 3:
        playMusic(randomElement(Game.musicTracks[type]), true);
      default:
    }
  }

  /**
   * The array must not be empty, because randomUpTo(-1) would take a remainder by zero.
   */
  public static int randomElement(int[] values) {
    return values[randomUpTo(values.length - 1)];
  }

  /**
   * Stores the level even with no player, so the next playback uses it; if several controls match,
   * the last VolumeControl found is used.
   */
  public static void setVolume(int volume) {
    musicVolume = volume;
    if (musicPlayer != null) {
      VolumeControl volumeControl = null;
      Control[] controls = musicPlayer.getControls();

      for(int i = 0; controls != null && i < controls.length; ++i) {
        if (controls[i] instanceof VolumeControl) {
          volumeControl = (VolumeControl)controls[i];
        }
      }

      if (volumeControl != null) {
        volumeControl.setLevel(volume);
      }
    }

  }

  /**
   * Starts the last requested track again with its saved loop flag and the current volume,
   * including a request that was only recorded while volume was 0.
   */
  public static void replayMusic() {
    playMusicWithVolume(currentTrackId, loopMusic, musicVolume);
  }

  public static void playMusic(int track, boolean loop) {
    playMusicWithVolume(track, loop, musicVolume);
  }

  /**
   * A negative track or volume of 0 or less only records the request. While the screen is hidden
   * nothing happens. If the same track is already started, only the volume is updated. Otherwise a
   * different track first stops and closes the old player, and the new one is loaded from the
   * music pack when none exists.
   */
  private static void playMusicWithVolume(int track, boolean loop, int volume) {
    if (track >= 0 && volume > 0) {
      if (GameScreen.hidden) {
        return;
      }

      if (currentTrackId != track || musicPlayer == null || musicPlayer.getState() != Player.STARTED) {
        try {
          if (currentTrackId != track) {
            stopMusic();
          }

          currentTrackId = track;
          loopMusic = loop;
          if (musicPlayer == null) {
            loadMusicTrack(currentTrackId);
          }

          if (musicPlayer == null) {
            return;
          }

          setVolume(volume);
          // Player.setLoopCount throws when the player is started, so it is stopped before the
          // loop count is changed.
          if (musicPlayer.getState() == Player.STARTED) {
            musicPlayer.stop();
          }

          // A loop count of -1 repeats the track until it is stopped, and 1 plays it once.
          if (loop) {
            musicPlayer.setLoopCount(-1);
          } else {
            musicPlayer.setLoopCount(1);
          }

          musicPlayer.start();
          return;
        } catch (MediaException e) {
          return;
        }
      }

      setVolume(volume);
    } else {
      currentTrackId = track;
      loopMusic = loop;
    }

  }

  /**
   * Steps the player down in order: stop leaves it prefetched, deallocate frees its resources, and
   * close releases it for good before the reference is cleared.
   */
  public static void stopMusic() {
    if (musicPlayer != null) {
      if (musicPlayer.getState() == Player.STARTED) {
        try {
          musicPlayer.stop();
        } catch (MediaException e) {
        }
      }

      if (musicPlayer.getState() == Player.PREFETCHED) {
        musicPlayer.deallocate();
      }

      musicPlayer.close();
      musicPlayer = null;
    }
  }

  /**
   * The pack starts with a count and count int offsets; block i spans offsets[i] to offsets[i +
   * 1], so the last offset marks the end and count - 1 blocks exist. Wanted blocks are stored
   * packed from slot 0 in file order, so wanted {2, 5} puts block 2 at [0] and block 5 at [1], and
   * unused slots stay null.
   */
  public static byte[][] loadBlocks(String path, int[] wanted) {
    System.out.println("Tìm hiểu các gói tập tin" + path + " " + wanted);
    byte[][] blocks = null;

    try {
      DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
      int count = input.readInt();
      blocks = new byte[count][];
      int[] offsets = new int[count];

      for(int i = 0; i < count; ++i) {
        offsets[i] = input.readInt();
      }

      int loaded = 0;

      for(int i = 0; i < count - 1; ++i) {
        int size = offsets[i + 1] - offsets[i];
        if (wanted != null && !containsInt(i, wanted)) {
          input.skipBytes(size);
        } else {
          byte[] block = new byte[size];
          input.readFully(block);
          blocks[loaded] = block;
          ++loaded;
        }
      }

      input.close();
    } catch (IOException e) {
      logError("loadblock " + e);
    }

    return blocks;
  }

  /**
   * Uses the same pack layout as loadBlocks, skipping the blocks before track. The chosen block is
   * wrapped in a MIDI player, then realized and prefetched so start does not wait on loading.
   * track must be below count - 1, and media and IO errors are swallowed, so callers check
   * musicPlayer for null.
   */
  private static void loadMusicTrack(int track) {
    try {
      DataInputStream input = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
      int count = input.readInt();
      int[] offsets = new int[count];

      for(int i = 0; i < count; ++i) {
        offsets[i] = input.readInt();
      }

      int index = 0;

      while(index < count) {
        int size = offsets[index + 1] - offsets[index];
        if (index < track) {
          input.skipBytes(size);
          ++index;
        } else {
          byte[] trackData = new byte[size];
          input.readFully(trackData);
          InputStream trackStream = new ByteArrayInputStream(trackData);
          musicPlayer = Manager.createPlayer(trackStream, "audio/midi");
          trackStream.close();
          musicPlayer.realize();
          musicPlayer.prefetch();
          input.close();
          break;
        }
      }
    } catch (MediaException e) {
    } catch (IOException e) {
    }

  }

  public static void initServiceCode() {
    serviceCode = "108";
  }

  /**
   * The switch value is the constant 50, so the case 50 branch is the path purchases take; it
   * returns false when the player declines a prompt or a send fails.
   */
  public static boolean purchaseItem(int itemIndex) {
    int tid = Game.itemTids[itemIndex];
    boolean success = true;
    StringBuffer text;
    switch (50) {
      case 20 -> {
        if (useAltChannel) {
          success = SmsSender.sendViaMidlet(GameMIDlet.instance, Game.itemSmsCodes[itemIndex]);
        } else {
          success = SmsSender.sendCharge(GameMIDlet.instance, 2, 1, 32, shortCode, Game.itemChargeCodes[itemIndex]);
        }
      }
      case 31 -> success = SmsSender.sendChannel(smsChannel, shortCode, smsAmount, smsFee, tid);
      case 33 -> success = SmsSender.sendChannelAlt(smsChannel, shortCode, smsAmount, smsFee, tid);
      case 34 -> success = SmsSender.sendOrder("X875 ", "10661098", 44, shortCode, smsAmount, 100, Game.itemTids[itemIndex], (String)null);
      case 40 -> success = SmsSender.send(serviceCode, keyword);
      // Shows the item, its reward and the fee text. If a free message is configured, two
      // confirmations and a send of row 0 come first. A further confirmation then sends each paid
      // row in order, and a second paid row is sent only when messageCount is 2.
      case 50 -> {
        text = new StringBuffer();
        text.append(Game.itemNames[itemIndex]);
        text.append("Nhấp vào nhu cầu\"\", bạn sẽ nhận được:");
        // Must run before the notice and prompts below, because buildPurchaseSteps sets payMode,
        // messageCount and hasFreeMessage, which they read; retryCount 1 asks for the single
        // remaining message.
        purchaseSteps = buildPurchaseSteps(retryCount > 0 ? 1 : 2, itemIndex);
        text.append(Game.itemDescriptions[itemIndex]);
        if (itemIndex == 0) {
          text.append("Thường trực mở" + (Game.expBoost + 1) + "Thời báo kinh nghiệm, hiện tại là" + Game.expBoost + "Thời báo kinh nghiệm.");
        }

        text.append(getHelpText((byte)2));
        text.append("|" + (payMode == 1 ? firstNotice : secondNotice));
        // Counts messages already sent in this purchase and doubles as the next row of
        // purchaseSteps to send, so rows are always used in order.
        int sent = 0;
        if (hasFreeMessage) {
          // The second confirmation appears only if the first was accepted, because || stops at
          // the first declined page.
          if (!GameMenu.showTextPage(text.toString() + "|" + buildPaymentPrompt(sent), true) || !GameMenu.showTextPage("Cho phép ứng dụng để \"Bèo hoa dâu 4 Beauty Queen\" vào" + purchaseSteps[0][1] + "Gửi tin nhắn văn bản?", true)) {
            GameMenu.showMessage("Cho đến gửi, bấm phím bất kỳ để tiếp tục trò chơi");
            success = false;
            break;
          }

          if (!sendSms(0)) {
            GameMenu.showMessage("Gửi không thành công, nhấn phím bất kỳ để tiếp tục trò chơi");
            success = false;
            break;
          }

          ++sent;
        }

        if (GameMenu.showTextPage(text.toString() + "|" + buildPaymentPrompt(sent), true)) {
          if (!sendSms(sent)) {
            GameMenu.showMessage("Gửi không thành công, nhấn phím bất kỳ để tiếp tục trò chơi");
            success = false;
            break;
          }

          ++sent;
          if (messageCount == 2) {
            if (!GameMenu.showTextPage(text.toString() + "|" + buildPaymentPrompt(sent), true)) {
              GameMenu.showMessage("Gửi tin nhắn thứ hai bỏ trả tiền, tích lũy để chi trả tiếp theo");
              GameMenu.showMessage("Cho đến gửi, bấm phím bất kỳ để tiếp tục trò chơi");
              // Declining or failing only the second paid message keeps the first payment:
              // retryCount 1 is saved, so the next purchase builds a one-message mode 1 flow.
              retryCount = 1;
              Game.save(2);
              success = false;
              break;
            }

            if (!sendSms(sent)) {
              GameMenu.showMessage("Thông điệp gửi thanh toán thứ hai thất bại, tổng số thanh toán kế tiếp");
              GameMenu.showMessage("Gửi không thành công, nhấn phím bất kỳ để tiếp tục trò chơi");
              retryCount = 1;
              Game.save(2);
              success = false;
              break;
            }

            ++sent;
          }

          // Reached after every required send succeeded, so any pending second message is cleared.
          retryCount = 0;
          success = true;
          break;
        }

        // Reached when the first paid confirmation is declined; nothing paid has been sent on this
        // path.
        GameMenu.showMessage("Cho đến gửi, bấm phím bất kỳ để tiếp tục trò chơi");
        success = false;
      }
      case 70 -> {
        text = new StringBuffer();
        text.append(serviceCode);
        text.append(",TID:");
        text.append(tid);
        success = SmsSender.sendAlt(text.toString(), keyword);
      }
      case 80 -> success = SmsSender.send("17201011720080100", "106633554644550001");
      case 90 -> {
        if (2 == 2) {
          success = SmsSender.send(gatewayAddress, gatewayToken);
        } else {
          int attempt;
          for(attempt = retryCount; attempt < 2; ++attempt) {
            success = SmsSender.send(gatewayAddress, gatewayToken);
            if (success) {
              if (attempt == 0) {
                retryCount = 1;
                success = false;
              } else if (attempt == 1) {
                retryCount = 0;
                success = true;
              }

              Game.save(2);
            } else {
              if (attempt == 0) {
                success = false;
                break;
              }

              if (attempt == 1) {
                GameMenu.showMessage("Các tin nhắn SMS thanh toán thứ hai thất bại, tích lũy cho đến khi trả tiền tiếp theo");
                retryCount = 1;
                success = false;
              }
            }
          }
        }
      }
    }

    return success;
  }

  /**
   * purchaseSteps must already be built and step must be within its rows; the 200 ms pause runs
   * after each send, whatever its result.
   */
  public static boolean sendSms(int step) {
    System.out.println("BRAND= 0");
    boolean sent = SmsSender.send(purchaseSteps[step][0], purchaseSteps[step][1]);
    Game.sleep(200L);
    return sent;
  }

  /**
   * Returns fixed text by id, and any unmatched id gives "ERROR". Ids 5, 10 and 20 read
   * application properties, which may be null when a property is absent.
   */
  public static String getHelpText(byte id) {
    String text = "ERROR";
    switch (id) {
      case 0 -> text = "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011||\u65b9\u5411\u952e\uff08\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\uff09\u6216\u6570\u5b57\u952e\uff082\u30014\u30016\u30018\uff09\uff1a\u63a7\u5236\u83dc\u5355\u6307\u4ee4\u6216\u89d2\u8272\u79fb\u52a8||\u65b9\u5411\u952e\uff08\u4e2d\uff09\u6216\u6570\u5b57\uff085\uff09\u952e\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1||7\u952e\uff1a\u5267\u60c5\u63d0\u793a|9\u952e\uff1a\u9a7e\u9a6d\u817e\u96fe||\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355";
      case 1 -> text = "\"de nhat thien ha  viet hoa by translator01| Điện thoại: | 01200000000";
      case 2 -> {
        // The selector is the constant 50, so the fee text comes from the case 50 branch, chosen
        // by retryCount and payMode.
        switch (50) {
          case 34 -> {
            if (retryCount == 0) {
              text = "\u4fe1\u606f\u8d391\u5143/\u6761(\u51712\u6761\uff0c\u5408\u8ba12\u5143)";
            } else {
              text = "\u4fe1\u606f\u8d391\u5143/\u6761(\u51711\u6761\uff0c\u5408\u8ba11\u5143\uff0c\u60a8\u5df2\u7ecf\u53d1\u9001\u8fc71\u6761\u4e86)";
            }
          }
          case 50 -> {
            if (retryCount == 1 && payMode == 1) {
              text = "Đi một tin nhắn thoại, 1 nhân dân tệ/Điều 1 cho mỗi tổng số (không bao gồm thông tin liên lạc)";
            } else {
              String fee;
              if (payMode == 1) {
                fee = "2 thông điệp cần phải phí 1 nhân dân tệ/Điều, tổng số 2 nhân dân tệ (không bao gồm thông tin liên lạc)";
              } else {
                fee = "Đi một tin nhắn thoại, 2 nhân dân tệ/Điều, tổng số 2 nhân dân tệ (không bao gồm thông tin liên lạc)";
              }

              text = fee + "Điện thoại: 01200000000";
            }
          }
          case 90 -> {
            if (2 == 2) {
              text = "Thông tin chi phí phải trả 2 nhân dân tệ, cần phải gửi một tin nhắn.Bạn có chắc chắn?";
            } else if (retryCount == 0) {
              text = "Thông tin chi phí phải trả 2 nhân dân tệ, cần phải gửi hai tin nhắn,Bạn có chắc chắn?";
            } else {
              text = "lệ phí 1 cho mỗi tin nhắn phải trả, cần phải gửi một tin nhắn,Bạn có chắc chắn?";
            }
          }
          default -> text = "Thông tin chi phí phải trả 2 nhân dân tệ, cần phải gửi một tin nhắn, nhân dân tệ 2/bài báo (không bao gồm thông tin liên lạc)";
        }
      }
      case 3 -> text = "Nokia";
      case 4 -> text = "N73";
      case 5 -> text = ((MIDlet)GameMIDlet.instance).getAppProperty("Channel-ID");
      case 6 -> text = "(N\u01a1i \u0111\u1ec3 mua s\u1ebd \u0111\u01b0\u1ee3c m\u1edf t\u1ea5t c\u1ea3 c\u00e1c l\u00f4). Th\u00f4ng tin chi ph\u00ed ph\u1ea3i tr\u1ea3 4 nh\u00e2n d\u00e2n t\u1ec7, c\u1ea7n ph\u1ea3i g\u1eedi 2 tin nh\u1eafn, 2 nh\u00e2n d\u00e2n t\u1ec7 / b\u00e0i (kh\u00f4ng bao g\u1ed3m th\u00f4ng tin li\u00ean l\u1ea1c)";
      case 7 -> text = "8.000 Silver mất.";
      case 10 -> text = ((MIDlet)GameMIDlet.instance).getAppProperty("MIDlet-Version");
      case 20 -> text = ((MIDlet)GameMIDlet.instance).getAppProperty("QQGameUrl");
      case 21 -> {
        if (GameMenu.selectedIndex == 190) {
          text = "http://g2.ucweb.com/ucgame/wap/provider?id=xz&ch=xzkj";
        } else if (GameMenu.selectedIndex == 130) {
          text = "http://155.cn/com.php?id=17";
        } else if (GameMenu.selectedIndex == 144) {
          text = "http://wap.sjxyx.com/changshang/studio.asp";
        } else {
          text = "http://wap.x6game.cn";
        }
      }
      case 22 -> text = "http://yx.d.cn/wml/pdcs.jw?act=index&id=50";
      case 23 -> text = "http://yicha.cn/";
      case 31 -> text = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
      case 32 -> text = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
    }

    return text;
  }

  /**
   * Mode 1 uses one standard item code, or a free message plus a premium item code. Mode 2 takes
   * the first available of a standard extra code, two standard item messages, a free message plus
   * a premium extra code, or a free message plus two premium item messages. Any other combination
   * returns null, and any free-message row is always placed first.
   */
  public static String[][] buildPurchaseSteps(int mode, int itemIndex) {
    String[][] steps = (String[][])null;
    loadConfig(itemIndex);
    if (mode == 1) {
      if (standardItemCount > 0) {
        payMode = 1;
        messageCount = 1;
        hasFreeMessage = false;
        steps = new String[1][3];
        steps[0] = buildPurchaseStep(1, false);
      } else {
        payMode = 1;
        messageCount = 1;
        hasFreeMessage = true;
        steps = new String[2][3];
        steps[0] = buildPurchaseStep(0, false);
        steps[1] = buildPurchaseStep(1, true);
      }
    } else if (mode == 2) {
      if (standardExtraCount > 0) {
        payMode = 2;
        messageCount = 1;
        hasFreeMessage = false;
        steps = new String[1][3];
        steps[0] = buildPurchaseStep(2, false);
      } else if (standardItemCount > 0) {
        payMode = 1;
        messageCount = 2;
        hasFreeMessage = false;
        steps = new String[2][3];
        steps[0] = buildPurchaseStep(1, false);
        steps[1] = buildPurchaseStep(1, false);
      } else if (premiumExtraCount > 0) {
        payMode = 2;
        messageCount = 1;
        hasFreeMessage = true;
        steps = new String[2][3];
        steps[0] = buildPurchaseStep(0, false);
        steps[1] = buildPurchaseStep(2, true);
      } else if (premiumItemCount > 0) {
        payMode = 1;
        messageCount = 2;
        hasFreeMessage = true;
        steps = new String[3][3];
        steps[0] = buildPurchaseStep(0, false);
        steps[1] = buildPurchaseStep(1, true);
        steps[2] = buildPurchaseStep(1, true);
      } else {
        steps = (String[][])null;
      }
    } else {
      steps = (String[][])null;
    }

    return steps;
  }

  /**
   * Kind 0 inserts activeChannelCode between the two halves of a message format and appends "-2",
   * so format "AB|CD" with channel code K gives "ABKCD-2". Standard item and extra rows insert the
   * code into the title the same way. Premium rows use only the title's first part and drop the
   * code's leading "X".
   */
  private static String[] buildPurchaseStep(int kind, boolean premium) {
    String[] step = new String[4];
    int slot;
    if (kind == 0) {
      slot = msgIndex % messageCodes.length;
      String[] formatParts = splitOnSeparator(messageFormats[slot], '|');
      step[0] = formatParts[0] + activeChannelCode + formatParts[1] + "-2";
      step[1] = messageCodes[slot];
      step[2] = "0";
    } else if (kind == 1) {
      int itemSlot;
      if (premium) {
        slot = msgIndex % premiumItemCount;
        itemSlot = findNthItem(itemCodes, slot, true);
        step[0] = splitOnSeparator(itemTitles[itemSlot], '|')[0];
        int codeLength = itemCodes[itemSlot].length();
        step[1] = itemCodes[itemSlot].substring(1, codeLength);
        step[2] = "1";
      } else {
        slot = msgIndex % standardItemCount;
        itemSlot = findNthItem(itemCodes, slot, false);
        String[] titleParts = splitOnSeparator(itemTitles[itemSlot], '|');
        step[0] = titleParts[0] + activeChannelCode + titleParts[1];
        step[1] = itemCodes[itemSlot];
        step[2] = "1";
      }
    } else if (kind == 2) {
      int extraSlot;
      if (premium) {
        slot = msgIndex % premiumExtraCount;
        extraSlot = findNthItem(extraCodes, slot, true);
        step[0] = splitOnSeparator(extraTitles[extraSlot], '|')[0];
        int codeLength = extraCodes[extraSlot].length();
        step[1] = extraCodes[extraSlot].substring(1, codeLength);
        step[2] = "2";
      } else {
        slot = msgIndex % standardExtraCount;
        extraSlot = findNthItem(extraCodes, slot, false);
        String[] titleParts = splitOnSeparator(extraTitles[extraSlot], '|');
        step[0] = titleParts[0] + activeChannelCode + titleParts[1];
        step[1] = extraCodes[extraSlot];
        step[2] = "2";
      }
    }

    return step;
  }

  // Returns the index of the n-th code that is (or is not) marked with a leading "X".
  private static int findNthItem(String[] codes, int n, boolean premium) {
    ++n;
    int found = 0;

    for(int i = 0; i < codes.length; ++i) {
      if (codes[i].startsWith("X") && premium || !codes[i].startsWith("X") && !premium) {
        ++found;
        if (found == n) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Rebuilds all purchase state from the configuration resource for the chosen item; the counts
   * and activeChannelCode it leaves behind are what buildPurchaseSteps and buildPurchaseStep read.
   */
  private static void loadConfig(int itemIndex) {
    // The item's channel id is padded to two digits, so id 7 gives "07", and is placed between the
    // fixed prefix and serviceCode.
    primaryChannelCode = "402065" + (Game.itemChannelIds[itemIndex] < 10 ? "0" + Game.itemChannelIds[itemIndex] : "" + Game.itemChannelIds[itemIndex]) + serviceCode;
    secondaryChannelCode = "402065" + (Game.itemChannelIds[itemIndex] < 10 ? "0" + Game.itemChannelIds[itemIndex] : "" + Game.itemChannelIds[itemIndex]) + serviceCode;
    loadConfigResource();
    configLines = splitOnSeparator(configText, '\n');
    itemTitles = parseConfigSection(0);
    itemCodes = parseConfigSection(1);
    // The notice is the text between the first and second ':' on its line; a trailing carriage
    // return from CRLF line endings is trimmed.
    firstNotice = splitOnSeparator(configLines[2], ':')[1];
    if (firstNotice.endsWith("\r")) {
      firstNotice = firstNotice.substring(0, firstNotice.length() - 1);
    }

    extraTitles = parseConfigSection(3);
    extraCodes = parseConfigSection(4);
    secondNotice = splitOnSeparator(configLines[5], ':')[1];
    if (secondNotice.endsWith("\r")) {
      secondNotice = secondNotice.substring(0, secondNotice.length() - 1);
    }

    messageFormats = parseConfigSection(6);
    messageCodes = parseConfigSection(7);
    premiumItemCount = 0;
    standardItemCount = 0;
    premiumExtraCount = 0;
    standardExtraCount = 0;
    int i;
    // Null or empty codes are counted in neither group, so a blank entry does not shift the
    // premium or standard counts.
    if (itemCodes != null) {
      for(i = 0; i < itemCodes.length; ++i) {
        if (itemCodes[i] != null && itemCodes[i].length() > 0 && itemCodes[i].startsWith("X")) {
          ++premiumItemCount;
        } else if (itemCodes[i] != null && itemCodes[i].length() > 0 && !itemCodes[i].startsWith("X")) {
          ++standardItemCount;
        }
      }
    }

    if (extraCodes != null) {
      for(i = 0; i < extraCodes.length; ++i) {
        if (extraCodes[i] != null && extraCodes[i].length() > 0 && extraCodes[i].startsWith("X")) {
          ++premiumExtraCount;
        } else if (extraCodes[i] != null && extraCodes[i].length() > 0 && !extraCodes[i].startsWith("X")) {
          ++standardExtraCount;
        }
      }
    }

    // Chooses the channel code with the same priority buildPurchaseSteps uses in mode 2: standard
    // extras, standard items, premium extras, then premium items.
    if (standardExtraCount > 0) {
      activeChannelCode = secondaryChannelCode;
    } else if (standardItemCount > 0) {
      activeChannelCode = primaryChannelCode;
    } else if (premiumExtraCount > 0) {
      activeChannelCode = secondaryChannelCode;
    } else {
      activeChannelCode = primaryChannelCode;
    }

  }

  /**
   * A line of 12 characters or fewer counts as an empty section and returns null. Otherwise the
   * text between the first and second ':' is transformed, one more trailing character is dropped,
   * and the rest is split on ';'.
   */
  private static String[] parseConfigSection(int line) {
    if (configLines[line].length() <= 12) {
      return null;
    } else {
      String[] parts = splitOnSeparator(configLines[line], ':');
      parts[1] = transformConfigText(parts[1]);
      parts[1] = parts[1].substring(0, parts[1].length() - 1);
      String[] entries = splitOnSeparator(parts[1], ';');

      for(int i = 0; i < entries.length; ++i) {
      }

      return entries;
    }
  }

  // Drops the last character and shifts digits and upper-case letters back to their stored values.
  private static String transformConfigText(String text) {
    byte[] source = text.substring(0, text.length() - 1).getBytes();
    byte[] result = new byte[source.length];

    for(int i = 0; i < source.length; ++i) {
      byte value = source[i];
      if (value >= 48 && value <= 57) {
        value = (byte)(value + (value <= 50 ? 7 : -3));
      } else if (value >= 65 && value <= 90) {
        value = (byte)(value + (value <= 67 ? 23 : -3));
      }

      result[i] = value;
    }

    return new String(result);
  }

  /**
   * Reads the whole resource as UTF-8 into configText; if the resource is missing, configText and
   * configLines keep whatever an earlier load left.
   */
  private static void loadConfigResource() {
    InputStream input = "/dcn.bin".getClass().getResourceAsStream("/dcn.bin");
    if (input != null) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();

      try {
        int value;
        while((value = input.read()) != -1) {
          output.write(value);
        }

        byte[] bytes = output.toByteArray();
        configText = new String(bytes, "UTF-8");
        configLines = splitOnSeparator(configText, '\n');
        input.close();
        output.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Splits on the given separator and also on newline, keeping empty pieces in between. A trailing
   * separator leaves a null last slot that the trim loop removes, so "a:b:" gives "a", "b" and an
   * empty string gives one empty piece. GameScreen.smallFont must be set, because widths are
   * measured on the way.
   */
  private static String[] splitOnSeparator(String text, char separator) {
    if (text == null) {
      return null;
    } else {
      int start = 0;
      int width = 0;
      String source = text;

      int count = 1;
      for(int pos = 0; pos < source.length(); ++pos) {
        if (source.charAt(pos) == separator || source.charAt(pos) == '\n') {
          ++count;
          width = 0;
        }

        width += GameScreen.smallFont.charWidth(source.charAt(pos));
      }

      String[] parts = new String[count];
      parts[0] = "";
      int index = 0;
      int pos = 0;
      width = 0;

      while(pos < source.length()) {
        for(; pos < source.length() && source.charAt(pos) != separator && source.charAt(pos) != '\n'; ++pos) {
          width += GameScreen.smallFont.charWidth(source.charAt(pos));
        }

        parts[index] = source.substring(start, pos);
        ++index;
        width = 0;
        if (pos < source.length() && (source.charAt(pos) == separator || source.charAt(pos) == '\n')) {
          ++pos;
        }

        start = pos;
      }

      while(parts[parts.length - 1] == null) {
        String[] trimmed = new String[parts.length - 1];
        copyArray(parts, 0, trimmed, 0, trimmed.length);
        parts = trimmed;
      }

      return parts;
    }
  }

  /**
   * The total is 1 while a second message is pending, 2 for payMode 1 and 1 otherwise, plus one
   * when a free message is configured. For example, payMode 1 with a free message and one sent
   * reports 1 sent and 2 still to send.
   */
  public static String buildPaymentPrompt(int sent) {
    int total = 0;
    if (retryCount == 1) {
      total = 1;
    } else if (payMode == 1) {
      total = 2;
    } else {
      total = 1;
    }

    if (hasFreeMessage) {
      ++total;
    }

    return "Bạn phải gửi" + sent + "Thông điệp, cần phải gửi" + (total - sent) + "SMS" + (hasFreeMessage ? "Việc đầu tiên miễn phí tin nhắn văn bản được sử dụng để nhận được thông tin trò chơi miễn phí." : ".");
  }

  static {
    // Runs at class load, so random is seeded from the clock and splitBuffer exists before any
    // split or random helper is called.
    random = new Random(System.currentTimeMillis());
    splitBuffer = new Vector();
  }
}
