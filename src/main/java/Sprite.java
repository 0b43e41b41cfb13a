import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames and actions of one sprite sheet: "/<name>.bin" (written by tools/DataGen.java) and the image "/<name>.png".
 */
public class Sprite {
    public String imagePath;
    public int group;
    public Image image;
    /** frames[f] = {sx, sy, w, h, ox, oy}: region of the image and its top-left relative to the anchor. */
    public short[][] frames;
    /** actions[a] = the frame ids of action a, one per step. */
    public short[][] actions;

    /** Reads "/<name>.bin"; the image "/<name>.png" goes through GameUtils.loadImageVariant(path, group) (group 0 plain, 1-9 colour filters). */
    public Sprite(String name, int group, boolean loadNow) throws IOException {
        // A relative name gets a leading slash, so "hero" reads "/hero.bin" and keeps "/hero.png"
        // as imagePath.
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        this.group = group;
        imagePath = name + ".png";
        InputStream input = getClass().getResourceAsStream(name + ".bin");
        if (input == null) {
            throw new IOException("no sprite " + name);
        }
        DataInputStream stream = new DataInputStream(input);
        try {
            // Layout: a frame count, then six shorts per frame in the order of the frames comment.
            frames = new short[stream.readShort()][6];
            for (int f = 0; f < frames.length; ++f) {
                for (int k = 0; k < 6; ++k) {
                    frames[f][k] = stream.readShort();
                }
            }
            // Next an action count; each action is a step count followed by that many frame ids.
            actions = new short[stream.readShort()][];
            for (int a = 0; a < actions.length; ++a) {
                actions[a] = new short[stream.readShort()];
                for (int s = 0; s < actions[a].length; ++s) {
                    actions[a][s] = stream.readShort();
                }
            }
        } finally {
            stream.close();
        }
        // With loadNow false the image stays null until drawFrame fetches it on first use.
        if (loadNow) {
            reload();
        }
    }

    /** One Sprite per stage key; a key holds up to 8 ASCII characters of the name, big-endian, zero-padded. A sheet that fails stays null. */
    public static Sprite[] loadSprites(long[] keys) {
        Sprite[] sprites = new Sprite[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            StringBuffer name = new StringBuffer();
            // High byte first, and every zero byte is skipped: a key holding 'b','a','t' in its
            // top three bytes and zeros below gives "bat".
            for (int shift = 56; shift >= 0; shift -= 8) {
                char c = (char) ((keys[i] >> shift) & 0xFF);
                if (c != 0) {
                    name.append(c);
                }
            }
            try {
                sprites[i] = new Sprite(name.toString(), 0, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sprites;
    }

    /** Fetches the image again (after the menus cleared the image caches). */
    public void reload() {
        image = GameUtils.loadImageVariant(imagePath, group);
    }

    /**
     * Draws a frame with its anchor at (x, y); an unknown frame id or a missing image draws
     * nothing.
     */
    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        if (image == null) {
            reload();
        }
        short[] f = frames[frame];
        // Empty frames and regions reaching past the image are skipped, since drawRegion throws
        // for a region outside its source.
        if (image == null || f[2] <= 0 || f[3] <= 0 || f[0] + f[2] > image.getWidth() || f[1] + f[3] > image.getHeight()) {
            return;
        }
        // A flip mirrors the offset around the anchor: ox 3, w 10, x 100 draws at 103 plain and at
        // 87 flipped, covering 87 to 97.
        int dx = flipX ? x - (f[4] + f[2]) : x + f[4];
        int dy = flipY ? y - (f[5] + f[3]) : y + f[5];
        g.drawRegion(image, f[0], f[1], f[2], f[3], GameScreen.getTransform(flipX, flipY), dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
