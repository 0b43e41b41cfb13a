import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes every resource the game reads into the folder given as the first argument:
 *   java tools/DataGen.java src/main/resources
 * All content is in the tables below; the README describes the ids. Each layout is the one its reader in src/main/java reads.
 * Sections: 1 font, 2 game data (/d.bin), 3 stages and maps, 4 sprites, 5 UI images, 6 music and billing.
 * Text in images and the bitmap font is drawn with the "DejaVu Sans" font (Java falls back to "Dialog" if it is missing).
 * Every PNG is written palette-based (PLTE chunk): GameUtils recolours sprite groups 1..9 by editing the palette.
 * Art is a blank placeholder of the size the code slices: a frame, tile or picture is one flat colour (frames with a 1-px darker
 * outline); only images that carry words, digits or symbols the code shows as text or state are drawn.
 */
public class DataGen {
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // The sections write separate files and share nothing but dir, so their order does not
        // matter.
        font();
        gameData();
        stages();
        sprites();
        images();
        music();
        billing();
        System.out.println("resources written to " + dir);
    }

    // ------------------------------------------------------------------ output helpers

    /** A DataOutputStream into memory (big-endian, writeUTF = modified UTF-8 as DataInputStream.readUTF expects). */
    static class Bin extends DataOutputStream {
        Bin() { super(new ByteArrayOutputStream()); }
        /**
         * out is the ByteArrayOutputStream passed in the constructor.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /**
         * writeShort and writeByte keep only the low 16 and 8 bits, so an out-of-range value is
         * written wrapped, with no error.
         */
        void shorts(int... v) throws IOException { for (int x : v) writeShort(x); }
        void bytesOf(int... v) throws IOException { for (int x : v) writeByte(x); }
    }

    static void save(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    /** int count = parts + 1, int offsets[count] (offset i = start of part i, the last = end), then the parts (GameUtils.loadBlocks / loadMusicTrack). */
    static byte[] pack(List<byte[]> parts) throws IOException {
        Bin b = new Bin();
        // Parts of 3 and 5 bytes give: count 3, offsets 0, 3 and 8, then the 8 bytes. Offsets
        // count from the end of this header.
        b.writeInt(parts.size() + 1);
        int offset = 0;
        for (byte[] p : parts) { b.writeInt(offset); offset += p.length; }
        b.writeInt(offset);
        for (byte[] p : parts) b.write(p);
        return b.bytes();
    }

    static BufferedImage image(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static Graphics2D g2(BufferedImage img) { return img.createGraphics(); }

    static Color rgb(int c) { return new Color(c); }

    static Font dejavu(int size, boolean bold) { return new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, size); }

    /** Text centred in the box (x, y, w, h). */
    static void text(Graphics2D g, String s, int x, int y, int w, int h, int size, boolean bold, int color) {
        g.setFont(dejavu(size, bold));
        g.setColor(rgb(color));
        java.awt.FontMetrics fm = g.getFontMetrics();
        g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
    }

    /** Writes a palette PNG: alpha is cut at 50 %, colours are reduced when more than 255 remain. */
    static void png(String name, BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        // Each mask drops more low colour bits, and the first one that leaves at most 256 palette
        // entries is used. The last keeps one bit per channel, at most 8 colours plus the
        // transparent entry, so a file is always written.
        for (int mask : new int[] {0xFFFFFF, 0xE0E0C0, 0xC0C0C0, 0x808080}) {
            Map<Integer, Integer> pal = new LinkedHashMap<>();
            // Index 0 is the transparent entry (key 0, alpha 0). Opaque keys carry 0xFF in the top
            // byte, so none can land on it.
            pal.put(0, 0);
            // Pixels with alpha under 128 get no entry and are written as index 0 below.
            for (int p : px) if ((p >>> 24) >= 128) pal.putIfAbsent(0xFF000000 | (p & mask), pal.size());
            if (pal.size() > 256) continue;
            int n = pal.size();
            byte[] r = new byte[n], gr = new byte[n], bl = new byte[n], a = new byte[n];
            for (Map.Entry<Integer, Integer> e : pal.entrySet()) {
                int c = e.getKey(), i = e.getValue();
                // a[i] is 255 for every opaque entry and 0 only for index 0.
                r[i] = (byte) (c >> 16); gr[i] = (byte) (c >> 8); bl[i] = (byte) c; a[i] = (byte) (c >>> 24);
            }
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, gr, bl, a));
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int p = px[y * w + x];
                    out.getRaster().setSample(x, y, 0, (p >>> 24) >= 128 ? pal.get(0xFF000000 | (p & mask)) : 0);
                }
            ImageIO.write(out, "png", new File(dir, name));
            return;
        }
    }

    // ------------------------------------------------------------------ 1. bitmap font /ui.x6f
    // Layout (GameScreen.loadFontFile): UTF header, int fontCount, per font: UTF chars, int width, int height, int byteCount,
    // bitmaps (glyph i at i*bytesPerRow*height, rows of bytesPerRow bytes, pixel x = bit x%8 of byte x/8, least significant first).
    // Font 0: 7x12, the text of item cards, lists and labels (drawTextAligned, drawStringWithBorder).
    // Font 1: 14x19, the scrolling text of script op 57 (GameMenu.scrollText: 20x25 cells, glyph + 3 px outline each side).

    static String fontChars() {
        StringBuilder s = new StringBuilder();
        // ASCII 32 to 126: 95 characters.
        for (char c = 32; c < 127; c++) s.append(c);
        // Each vowel without a tone and with the five tone marks, composed by NFC. Forms that do
        // not compose to one character, and those already present, are skipped.
        for (char base : "aăâeêioôơuưyAĂÂEÊIOÔƠUƯY".toCharArray())
            for (String tone : new String[] {"", "\u0300", "\u0301", "\u0309", "\u0303", "\u0323"}) {
                String ch = Normalizer.normalize(base + tone, Normalizer.Form.NFC);
                if (ch.length() == 1 && s.indexOf(ch) < 0) s.append(ch);
            }
        // Glyph i is the character at position i, so new characters go at the end, or every later
        // glyph moves.
        return s.append("đĐ…“”").toString();
    }

    static byte[] glyphBits(String chars, int w, int h, int size, int baseline) {
        // A 7 px row takes 1 byte and a 14 px row takes 2, so a glyph of font 1 is 2 × 19 = 38
        // bytes.
        int rowBytes = (w + 7) / 8;
        byte[] bits = new byte[chars.length() * rowBytes * h];
        for (int i = 0; i < chars.length(); i++) {
            BufferedImage img = image(w, h);
            Graphics2D g = g2(img);
            g.setFont(dejavu(size, false));
            String c = chars.substring(i, i + 1);
            g.setColor(Color.WHITE);
            // The glyph is centred horizontally; the baseline is the fixed y passed in.
            g.drawString(c, (w - g.getFontMetrics().stringWidth(c)) / 2, baseline);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((img.getRGB(x, y) >>> 24) >= 128) bits[(i * h + y) * rowBytes + x / 8] |= 1 << (x % 8);
        }
        return bits;
    }

    static void font() throws IOException {
        String chars = fontChars();
        int[][] fonts = {{7, 12, 10, 9}, {14, 19, 17, 15}}; // width, height, point size, baseline
        Bin b = new Bin();
        b.writeUTF("x6f");
        b.writeInt(fonts.length);
        for (int[] f : fonts) {
            byte[] bits = glyphBits(chars, f[0], f[1], f[2], f[3]);
            b.writeUTF(chars);
            b.writeInt(f[0]);
            b.writeInt(f[1]);
            // byteCount = characters × rowBytes × height.
            b.writeInt(bits.length);
            b.write(bits);
        }
        save("ui.x6f", b.bytes());
    }

    // ------------------------------------------------------------------ 2. game data /d.bin
    // Blocks (GameUtils.loadBlocks): 0,1,2 item tables (ItemDataLoader.readSection), 3 formations (loadFormations),
    // 4 heroes (Fighter.readFrom + PlayerCharacter.readFrom, x3), 5 encounters and monsters (EnemyArmy.loadUnits, Monster.readFrom).

    /** One table entry (ItemDataLoader.readEntry); ItemDataLoader.buildItem says which position is which Item field. */
    static void entry(Bin o, int type, String name, String desc, int id, int[] b, int[] s, int[] i, boolean[] z,
                      String[] t, int[][] rows, int[] x, int[] anim) throws IOException {
        o.writeByte(type); o.writeUTF(name); o.writeUTF(desc); o.writeShort(id);
        // Every array goes with a one-byte count, so none may hold more than 255 values.
        o.writeByte(b.length); o.bytesOf(b);
        o.writeByte(s.length); o.shorts(s);
        o.writeByte(i.length); for (int v : i) o.writeInt(v);
        o.writeByte(z.length); for (boolean v : z) o.writeBoolean(v);
        o.writeByte(t.length); for (String v : t) o.writeUTF(v);
        o.writeByte(0); // byte rows: no reader
        o.writeByte(rows.length);
        for (int[] r : rows) { o.writeByte(r.length); o.shorts(r); }
        o.writeByte(x.length); o.bytesOf(x);
        // anim is written bare, with no count; only skill entries pass one, of two bytes.
        if (anim != null) o.bytesOf(anim);
    }

    static final int[] NONE = {};
    static final boolean[] NO = {};
    static final String[] NOTEXT = {};
    static final int[][] NOROWS = {};

    // Table 0, equipment. type: 0 helmet, 1 armor, 2 badge, 3 shoes, 4 jewelry, 5 pendant. crit/dodge in 1/100 %.
    //  type  name              description                          buy sell lv reqLv quality icon atkMin atkMax def dodge crit  hp  mp
    static final Object[][] EQUIPMENT = {
        {0, "Mũ da",            "Mũ làm bằng da thú, nhẹ và bền.",    60, 30, 1, 1, 0, 0,    0, 0,  3,   0,   0,  0,  0},
        {1, "Áo da",            "Áo giáp da của thợ săn.",           100, 50, 1, 1, 0, 0,    0, 0,  6,   0,   0,  0,  0},
        {3, "Giày da",          "Giày da đi rừng, bước nhẹ hơn.",     80, 40, 1, 1, 0, 0,    0, 0,  2, 300,   0,  0,  0},
        {2, "Huy hiệu đồng",    "Huy hiệu của đội tuần làng.",        90, 45, 1, 1, 1, 0,    0, 0,  0,   0, 200, 20, 10},
        {4, "Nhẫn bạc",         "Nhẫn bạc khắc chữ Phúc.",           120, 60, 1, 2, 1, 0,    2, 3,  0,   0, 300,  0,  0},
        {5, "Bùa hộ mệnh",      "Bùa của ẩn sĩ, giữ mạng người đeo.", 110, 55, 1, 2, 1, 1,   0, 0,  0,   0,   0, 30, 10},
        {1, "Áo sắt",           "Rèn từ áo da, quặng sắt và da thú.", 300,150, 2, 3, 2, 1,    0, 0, 14,   0,   0,  0,  0},
        {0, "Bộ da: 2 món",     "Thưởng bộ da khi mặc 2 món.",         0,  0, 1, 0, 3, 1,    0, 0,  2, 200,   0,  0,  0},
        {0, "Bộ da: 3 món",     "Thưởng bộ da khi mặc đủ 3 món.",      0,  0, 1, 0, 3, 2,    2, 2,  5, 300, 300,  0,  0},
    };

    static byte[] equipmentTable() throws IOException {
        Bin o = new Bin();
        o.writeShort(EQUIPMENT.length);
        // The id is the row index. Drops, quest rewards and achievements below name equipment by
        // it (Áo da 1, Áo sắt 6), so rows must not be reordered.
        for (int id = 0; id < EQUIPMENT.length; id++) {
            Object[] e = EQUIPMENT[id];
            int type = (Integer) e[0], buy = (Integer) e[3], sell = (Integer) e[4], lv = (Integer) e[5], req = (Integer) e[6];
            int quality = (Integer) e[7], icon = (Integer) e[8], atkMin = (Integer) e[9], atkMax = (Integer) e[10];
            int def = (Integer) e[11], dodge = (Integer) e[12], crit = (Integer) e[13], hp = (Integer) e[14], mp = (Integer) e[15];
            int[] b, s, x;
            // A badge writes only hp, mp and crit of its stats; the attack, defence and dodge
            // columns of its row are dropped.
            if (type == 2) {        // b level, element, power; s reqLv, sell, maxHp, maxMp, crit; x category, target, quality, slot, class, icon
                b = new int[] {lv, 0, 0};
                s = new int[] {req, sell, hp, mp, crit};
                x = new int[] {0, 0, quality, 0, 0, icon};
            } else if (type >= 4) { // s ..., crit, hpRegen, speed, maxHp, maxMp
                b = new int[] {lv};
                s = new int[] {req, sell, atkMin, atkMax, def, dodge, crit, 0, 0, hp, mp};
                x = new int[] {0, quality, 0, 0, icon};
            } else {                // s ..., crit, blockRate, magicDefense, speed
                b = new int[] {lv};
                s = new int[] {req, sell, atkMin, atkMax, def, dodge, crit, 0, 0, 0};
                x = new int[] {0, quality, 0, 0, icon};
            }
            // The buy price is the only int.
            entry(o, type, (String) e[1], (String) e[2], id, b, s, new int[] {buy}, NO, NOTEXT, NOROWS, x, null);
        }
        return o.bytes();
    }

    static byte[] itemTable() throws IOException {
        Bin o = new Bin();
        // This must equal the number of entry calls below: ids 0 to 11.
        o.writeShort(12);
        // 0, 1 medicine: b effectType, effectTarget, duration, range; s reqLv, sell, hp, mp, effectTime; z consumable, stackable; x category, useLimit, icon
        entry(o, 0, "Thuốc HP", "Hồi 60 HP cho một người.", 0, new int[] {0, 0, 0, 0}, new int[] {1, 10, 60, 0, 0},
              new int[] {20}, new boolean[] {true, true}, NOTEXT, NOROWS, new int[] {0, 0, 0}, null);
        entry(o, 0, "Thuốc MP", "Hồi 30 MP cho một người.", 1, new int[] {0, 0, 0, 0}, new int[] {1, 15, 0, 30, 0},
              new int[] {30}, new boolean[] {true, true}, NOTEXT, NOROWS, new int[] {0, 0, 1}, null);
        // 2 manual: b level; s reqLv, sell, skillId; x category, class, slot, icon
        entry(o, 1, "Bí kíp Hỏa Cầu II", "Dạy Hỏa Cầu II (cần biết Hỏa Cầu I).", 2, new int[] {2}, new int[] {1, 75, 1},
              new int[] {150}, NO, NOTEXT, NOROWS, new int[] {0, 0, 0, 0}, null);
        // 3, 4 forge materials (types 4 and 5): s reqLv, sell; x category, icon, quality
        entry(o, 4, "Quặng sắt", "Nguyên liệu rèn đồ.", 3, NONE, new int[] {1, 20}, new int[] {40}, NO, NOTEXT, NOROWS,
              new int[] {0, 0, 0}, null);
        entry(o, 5, "Da thú", "Da sói, nguyên liệu rèn đồ.", 4, NONE, new int[] {1, 15}, new int[] {30}, NO, NOTEXT, NOROWS,
              new int[] {0, 1, 0}, null);
        // 5 task item (type 3): s reqLv, sell; x category, icon
        entry(o, 3, "Thư của trưởng làng", "Thư nhờ diệt bầy sói phía nam.", 5, NONE, new int[] {1, 0}, new int[] {0}, NO,
              NOTEXT, NOROWS, new int[] {0, 1}, null);
        // 6 quest: z repeatable; rows money, reputation, exp, table-1 rewards, table-0 rewards (one value per stage); x faction
        entry(o, 6, "Diệt sói", "Trưởng làng nhờ diệt bầy sói ở phía nam làng.$Đã diệt bầy sói. Làng đã yên.", 6, NONE, NONE,
              NONE, new boolean[] {false}, NOTEXT,
              new int[][] {{0, 150}, {0, 100}, {0, 60}, {-1, 0}, {-1, 4}}, new int[] {0}, null);
        // 7 achievement type 8: s gold, exp, linkId, points, threshold; rows monster ids; x linkType
        entry(o, 8, "Thợ săn sói", "Hạ 3 con Sói xám.", 7, NONE, new int[] {50, 0, 0, 10, 3}, NONE, NO, NOTEXT,
              new int[][] {{0}}, new int[] {2}, null);
        // 8, 9 achievement type 9: s gold, exp, points, linkId, threshold; rows items obtained, (countsA), table-0 ids owned; x linkType
        entry(o, 9, "Nhà thảo dược", "Có được 5 bình thuốc.", 8, NONE, new int[] {30, 0, 10, 0, 5}, NONE, NO, NOTEXT,
              new int[][] {{0, 1}, {}, {}}, new int[] {2}, null);
        // Ids 0, 1 and 2 of table 0 are Mũ da, Áo da and Giày da; a threshold of 3 means all
        // three.
        entry(o, 9, "Bộ sưu tập da", "Có đủ Mũ da, Áo da và Giày da.", 9, NONE, new int[] {0, 50, 20, 0, 3}, NONE, NO, NOTEXT,
              new int[][] {{}, {}, {0, 1, 2}}, new int[] {2}, null);
        // 10 achievement type 10: s gold, exp, points, linkId; x linkType (given by script op 89)
        entry(o, 10, "Anh hùng làng", "Giúp Làng Đào diệt bầy sói.", 10, NONE, new int[] {0, 0, 30, 0}, NONE, NO, NOTEXT,
              NOROWS, new int[] {2}, null);
        // 11 a second type-4 material that fits no recipe (the forge's "failed" answer), dropped by Sói xám
        entry(o, 4, "Quặng đồng", "Quặng đồng thô, không hợp công thức rèn nào.", 11, NONE, new int[] {1, 15}, new int[] {30}, NO,
              NOTEXT, NOROWS, new int[] {0, 0, 1}, null);
        return o.bytes();
    }

    // Table 2, skills: three lines of five levels (ids 5k..5k+4).
    static byte[] skillTable() throws IOException {
        Bin o = new Bin();
        o.writeShort(15);
        String[] roman = {"I", "II", "III", "IV", "V"};
        for (int lv = 0; lv < 5; lv++) { // attack, one enemy, fire: b class, level, max, castType, range, area, effectType, element, power, hits
            entry(o, 0, "Hỏa Cầu " + roman[lv], "Quả cầu lửa đánh một kẻ địch, gây bỏng.", lv, new int[] {0, lv + 1, 5, 0, 0, 1, 2, 1, 0, 1},
                  new int[] {5 + 3 * lv, 0, 20 + 12 * lv, 0, 1}, NONE, new boolean[] {false, false, true, false, false},
                  new String[] {"Lửa", "Sát thương lửa"}, new int[][] {{20, 32, 44, 56, 68}}, new int[] {0, 0, 0, 1, 0, 1, 0, 0, 0},
                  new int[] {0, 0});
        }
        for (int lv = 0; lv < 5; lv++) { // support, one ally: b class, level, max, castType, range, area, target, duration, effect, buff, stat
            entry(o, 1, "Hồi Phục " + roman[lv], "Hồi HP cho một đồng đội, tăng phòng thủ.", 5 + lv, new int[] {0, lv + 1, 5, 0, 0, 1, 1, 2, 0, 1, 1},
                  new int[] {6 + 3 * lv, 0, 0, 40 + 20 * lv, 0, 20}, NONE, new boolean[] {false, false, false, false, false, false},
                  new String[] {"Hồi máu", "Hồi phục HP"}, NOROWS, new int[] {1, 0, 0, 2, 0, 2, 0, 0, 0}, new int[] {0, 0});
        }
        for (int lv = 0; lv < 5; lv++) { // attack, all enemies
            entry(o, 0, "Trảm Phong " + roman[lv], "Nhát chém gió trúng mọi kẻ địch.", 10 + lv, new int[] {0, lv + 1, 5, 0, 0, 1, 0, 0, 0, 1},
                  new int[] {4 + 2 * lv, 0, 15 + 9 * lv, 0, 1}, NONE, new boolean[] {true, false, true, false, false},
                  new String[] {"Gió", "Chém mọi kẻ địch"}, new int[][] {{15, 24, 33, 42, 51}}, new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0},
                  new int[] {0, 0});
        }
        return o.bytes();
    }

    /** Formations (ItemDataLoader.loadFormations): cell bonuses, then formations (3-character code, 3 levels each). */
    static byte[] formations() throws IOException {
        Bin o = new Bin();
        String[][] bonus = {{"Công", "Tấn công +"}, {"Thủ", "Phòng thủ +"}}; // kind 0 attack, 1 defense (battle stat codes)
        String[] roman = {"I", "II", "III"};
        // Six bonuses follow: two kinds of three levels each, at 5, 10 and 15 %.
        o.shorts(6, 1);
        for (int k = 0; k < 2; k++)
            for (int lv = 0; lv < 3; lv++) {
                o.writeUTF(bonus[k][0] + " " + roman[lv]);
                o.writeUTF(bonus[k][1] + (5 * lv + 5) + "%");
                o.shorts(k, 5 * lv + 5);
            }
        Object[][] families = { // code, label, upgrade prices, layout of level 1 (a = attack cell, d = defense cell)
            {"Rắn", "Trường xà trận: ba người đứng một hàng.", new int[] {100, 200, 0}, "ada..."},
            {"Hạc", "Hạc dực trận: đội hình chữ V.", new int[] {120, 240, 0}, ".d.a.a"},
        };
        // Six formations follow: two families of three levels each.
        o.shorts(6, 6);
        for (Object[] f : families)
            for (int lv = 0; lv < 3; lv++) {
                o.writeUTF((String) f[0]);
                o.writeUTF((String) f[1]);
                o.shorts(lv, ((int[]) f[2])[lv]);
                // A cell holds the index + 1 of a bonus of its level. At level II (lv 1), 'a' is 2
                // (Công II), 'd' is 5 (Thủ II) and '.' is 0, no bonus.
                for (char c : ((String) f[3]).toCharArray()) o.writeShort(c == 'a' ? 1 + lv : c == 'd' ? 4 + lv : 0);
                o.writeShort(0);
            }
        return o.bytes();
    }

    // Heroes (block 4): Fighter prefix + PlayerCharacter part. Stats: atkMin/atkMax = baseMinAttack/baseMaxAttack,
    // def = baseDefense, crit and dodge x100.
    //   name         sprite      hp  atkMin atkMax def crit dodge skill  mp energy  growth: mp atk(energy) atkMin atkMax def crit dodge hp
    static final Object[][] HEROES = {
        {"Lý Phong",  "a_hero01", 120, 12, 16, 6, 500, 500, 0,   30, 50, new int[] {3, 0, 2, 2, 1, 20, 10, 12}},
        {"Lam Nhi",   "a_hero02",  90,  8, 11, 4, 300, 800, 5,   60, 50, new int[] {6, 0, 1, 1, 1, 10, 20,  8}},
        {"Thạch Hổ",  "a_hero03", 160, 14, 18, 9, 600, 300, 10,  20, 50, new int[] {2, 0, 2, 2, 2, 20, 10, 16}},
    };

    static void fighterPrefix(Bin o, int tier, String name, String sprite, int group, int level, int hp, int atkMin, int atkMax,
                              int def, int crit, int dodge, int[] skills) throws IOException {
        o.writeShort(tier); o.writeUTF(name); o.writeUTF(sprite); o.shorts(group, level);
        o.writeInt(0);
        o.shorts(hp, atkMin, atkMax, def, crit, dodge, skills.length);
        o.shorts(skills);
    }

    static byte[] heroes() throws IOException {
        Bin o = new Bin();
        // Tier is the row index.
        for (int t = 0; t < HEROES.length; t++) {
            Object[] h = HEROES[t];
            // Every hero starts in group 0 at level 1, with one skill.
            fighterPrefix(o, t, (String) h[0], (String) h[1], 0, 1, (Integer) h[2], (Integer) h[3], (Integer) h[4], (Integer) h[5],
                          (Integer) h[6], (Integer) h[7], new int[] {(Integer) h[8]});
            o.shorts((Integer) h[9], (Integer) h[10], 0, 0); // baseMp, baseEnergy, equipSlot, ignored
            o.shorts((int[]) h[11]);
            o.shorts(0, 0);
            o.writeUTF("");
        }
        return o.bytes();
    }

    //   name            sprite   group lv  hp atkMin atkMax def crit dodge  mp speed gold exp  item drops {id, %}   equipment drops
    static final Object[][] MONSTERS = {
        {"Sói xám",      "a_mon01", 0, 1,  45,  6,  9,  2, 300, 300,  5, 6,  8, 40, new int[] {0, 30, 4, 40, 11, 30}, new int[] {2, 10}},
        {"Sói đầu đàn",  "a_mon01", 1, 6, 420, 38, 46, 14, 800, 500,  5, 9, 60, 150, new int[] {4, 100},      NONE},
        {"Nhện độc",     "a_mon02", 0, 2,  60,  8, 11,  3, 300, 500, 10, 7, 12, 50, new int[] {3, 50},       NONE},
    };
    // Encounters (battle id of op 78): faction, then monster id / cell (0-2 front column, 3-5 back column).
    static final int[][] ENCOUNTERS = {{5, 0, 0, 0, 2}, {5, 1, 1, 0, 3, 0, 5}, {5, 2, 0, 2, 2}};

    static byte[] monsters() throws IOException {
        Bin o = new Bin();
        // An encounter's battle id is its index here. {5, 0, 0, 0, 2} is faction 5 with two Sói
        // xám in cells 0 and 2; (length - 1) / 2 gives the 2 pairs.
        o.writeShort(ENCOUNTERS.length);
        for (int[] e : ENCOUNTERS) {
            o.shorts(e[0], (e.length - 1) / 2);
            o.shorts(Arrays.copyOfRange(e, 1, e.length));
        }
        o.writeShort(MONSTERS.length);
        // The monster id is the row index, as encounters and achievement rows name it.
        for (int id = 0; id < MONSTERS.length; id++) {
            Object[] m = MONSTERS[id];
            fighterPrefix(o, id, (String) m[0], (String) m[1], (Integer) m[2], (Integer) m[3], (Integer) m[4], (Integer) m[5],
                          (Integer) m[6], (Integer) m[7], (Integer) m[8], (Integer) m[9], NONE);
            o.shorts((Integer) m[10], (Integer) m[11], (Integer) m[12], (Integer) m[13], 0, 0);
            int[] items = (int[]) m[14], cards = (int[]) m[15];
            // Drops are {id, %} pairs and the count written is of pairs, so each list must have
            // even length.
            o.writeShort(items.length / 2); o.shorts(items);
            o.writeShort(cards.length / 2); o.shorts(cards);
        }
        return o.bytes();
    }

    static void gameData() throws IOException {
        // List order gives the block numbers 0 to 5 of the section comment.
        save("d.bin", pack(List.of(equipmentTable(), itemTable(), skillTable(), formations(), heroes(), monsters())));
    }

    // ------------------------------------------------------------------ 3. stages /s0, maps /m<id>.bin, tileset /t0.png
    // Readers: Stage.loadLevel / readFrom (record), Panel.readFrom (entity), TileMap.load (map); script words: Stage.runCodeBlock,
    // evalCondition, executeOp (statement = byte length of what follows, op, operands; operand = {type, value}).

    /** One level being assembled: sprite keys, label pool, entities, cut-scenes and events. */
    static class Level {
        final String title;
        final int map;
        final List<String> keys = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<int[]> entities = new ArrayList<>();   // key, action, x, y, layer, flags, state, speed, side
        final List<int[][]> sceneTracks = new ArrayList<>();
        final List<int[]> sceneCode = new ArrayList<>();
        final List<int[]> eventTriggers = new ArrayList<>();
        final List<int[]> eventCode = new ArrayList<>();

        Level(String title, int map) { this.title = title; this.map = map; }

        /**
         * A repeated name gets the index of its first use.
         */
        int key(String name) { if (!keys.contains(name)) keys.add(name); return keys.indexOf(name); }

        int label(String s) { if (!labels.contains(s)) labels.add(s); return labels.indexOf(s); }

        /**
         * Returns the entity's index, which scripts use as its id, so creation order fixes the
         * ids. The layer is always 1.
         */
        int entity(String sprite, int action, int x, int y, int flags, int state, int speed, int side) {
            entities.add(new int[] {key(sprite), action, x, y, 1, flags, state, speed, side});
            return entities.size() - 1;
        }

        byte[] bytes() throws IOException {
            Bin o = new Bin();
            o.writeUTF(title);
            o.writeShort(map);
            // One byte: at most 255 keys.
            o.writeByte(keys.size());
            for (String k : keys) {
                long v = 0;
                // Up to 8 characters, one byte each, first in the high byte and zero-padded:
                // "n_lang" fills 6 bytes and two zeros. Characters past the 8th are dropped, and
                // only characters below 256 fit in a byte.
                for (int i = 0; i < 8; i++) v = v << 8 | (i < k.length() ? k.charAt(i) : 0);
                o.writeLong(v);
            }
            o.bytesOf(2, 0, 0);                    // two entity layers, both drawn above tile layer 0
            o.writeShort(labels.size());
            for (String s : labels) o.writeUTF(s);
            o.writeShort(entities.size());
            for (int[] e : entities) {
                o.shorts(e[0], e[1], e[2], e[3]);
                o.writeByte(e[4]); o.writeInt(e[5]); o.bytesOf(e[6], e[7], 1, e[8]);
            }
            o.writeShort(sceneTracks.size());
            for (int[][] tracks : sceneTracks) {
                o.writeByte(tracks.length);
                // Track lengths are in bytes: words × 2.
                for (int[] t : tracks) { o.writeShort(t.length * 2); o.shorts(t); }
            }
            // sceneCode has no count of its own, so it must hold exactly one entry per sceneTracks
            // entry.
            for (int[] c : sceneCode) { o.writeShort(c.length * 2); o.shorts(c); }
            o.writeShort(eventCode.size());
            // eventTriggers and eventCode are parallel lists, and on() always adds to both.
            for (int i = 0; i < eventCode.size(); i++) {
                o.writeByte(eventTriggers.get(i).length);
                o.bytesOf(eventTriggers.get(i));
                o.writeShort(eventCode.get(i).length * 2);
                o.shorts(eventCode.get(i));
            }
            return o.bytes();
        }
    }

    /**
     * Each level builder sets this before building its scripts, since L() interns labels into it.
     */
    static Level lv; // the level whose labels the script helpers below intern

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) { System.arraycopy(p, 0, r, n, p.length); n += p.length; }
        return r;
    }

    // operands: V literal, VAR script variable, SYS system variable (Stage.readVariable), L text label, B boolean
    static int[] V(int n) { return new int[] {0, n}; }
    static int[] VAR(int i) { return new int[] {2, i}; }
    static int[] SYS(int i) { return new int[] {1, i}; }
    static int[] L(String s) { return V(lv.label(s)); }
    static int[] B(boolean b) { return V(b ? 1 : 0); }

    /** Statement: byte length of what follows, op, operands. */
    static int[] op(int op, int[]... operands) {
        int[] words = cat(new int[] {op}, cat(operands));
        // set(3, 1) gives the words {1, 2, 3, 0, 1} (op 1, VAR 3, literal 1), so the statement is
        // {10, 1, 2, 3, 0, 1}. The length counts the bytes after itself.
        return cat(new int[] {words.length * 2}, words);
    }

    // conditions
    static int[] always() { return new int[] {1, 0}; }
    /**
     * Comparison codes as the helpers below use them: 0 =, 1 ≠, 2 <, 3 >, 4 ≤, 5 ≥.
     */
    static int[] cmp(int[] a, int c, int[] b) { return cat(new int[] {0}, a, new int[] {c}, b); }
    static int[] eq(int var, int v) { return cmp(VAR(var), 0, V(v)); }
    static int[] ne(int var, int v) { return cmp(VAR(var), 1, V(v)); }
    static int[] lt(int var, int v) { return cmp(VAR(var), 2, V(v)); }
    static int[] gt(int var, int v) { return cmp(VAR(var), 3, V(v)); }
    static int[] le(int var, int v) { return cmp(VAR(var), 4, V(v)); }
    static int[] ge(int var, int v) { return cmp(VAR(var), 5, V(v)); }
    static int[] and(int[]... c) { return cat(new int[] {1, c.length}, cat(c)); }
    static int[] or(int[]... c) { return cat(new int[] {2, c.length}, cat(c)); }
    static int[] okKey() { return cmp(SYS(18), 0, V(1)); } // key bit 256 (fire / 5) just pressed

    static int[][] blk(int[]... s) { return s; }

    /** Op 4: if COND then ... else ... (block headers are ignored by Stage; 0 is written). */
    static int[] iff(int[] cond, int[][] then, int[][] otherwise) {
        // Each branch is led by 0 and its statement count, not by a byte length.
        int[] words = cat(new int[] {4, 0}, cond, new int[] {0, then.length}, cat(then), new int[] {0, otherwise.length}, cat(otherwise));
        return cat(new int[] {words.length * 2}, words);
    }
    static int[] iff(int[] cond, int[]... then) { return iff(cond, then, blk()); }

    // the ops the stages use, by name (op number = the case in Stage.executeOp / executeExtendedOp)
    static int[] delay(int ms) { return op(0, V(ms)); }
    static int[] set(int var, int v) { return op(1, VAR(var), V(v)); }
    static int[] sub(int var, int[] a, int[] b) { return op(3, VAR(var), a, V(1), b); }
    static int[] posOf(int varX, int varY, int e) { return op(11, VAR(varX), VAR(varY), V(e)); }
    static int[] act(int e, int action) { return op(8, V(e), V(action)); }
    static int[] place(int e, int action, int x, int y) { return op(7, V(e), V(action), V(x), V(y)); }
    static int[] jump(int e, int x, int y) { return op(10, V(e), V(x), V(y)); }
    static int[] walkTo(int e, int x, int y) { return op(14, V(e), V(x), V(y)); }
    static int[] glide(int e, int x, int y, int speed) { return op(16, V(e), V(x), V(y), V(speed)); }
    static int[] glideWait(int e, int x, int y, int speed) { return op(17, V(e), V(x), V(y), V(speed)); }
    static int[] actWait(int e, int action) { return op(18, V(e), V(action)); }
    static int[] spawn(int e, int action, int x, int y) { return op(19, V(e), V(action), V(x), V(y)); }
    static int[] idleOf(int var, int e) { return op(22, VAR(var), V(e)); } // index of a not-updating entity of e's sheet, or -1
    static int[] push(int e, int vx, int vy) { return op(90, V(e), V(vx), V(vy)); }
    static int[] cutScene(int scene) { return op(24, B(true), V(scene)); }
    static int[] gotoLevel(int level, int x, int y) { return op(25, V(level), V(x), V(y), V(0)); }
    /**
     * A negative entity gets portrait -1.
     */
    static int[] talk(int e, String speaker, String text) { return op(26, V(e), L(text), L(speaker), V(e < 0 ? -1 : PORTRAIT)); }
    static int[] say(String text) { return op(27, V(0), L(text)); }
    static int[] sayBrief(String text) { return op(27, V(15), L(text)); }
    static int[] textGrid(String text, String border, String inner) { return op(28, B(false), L(text), L(border), L(inner)); }
    static int[] swipe(int e, int action) { return op(29, V(e), V(action), V(80), V(4), V(2), V(24), V(50), V(1), B(false)); }
    static int[] fullScreen(int e, int color) { return op(30, V(e), V(color)); }
    static int[] fadeIn(int style) { return op(31, V(style)); }
    static int[] fadeOut(int style) { return op(32, V(style)); }
    static int[] shake(int ticks) { return op(33, V(ticks)); }
    static int[] overlayOn(int bit) { return op(34, V(bit)); }
    static int[] overlayOff(int bit) { return op(35, V(bit)); }
    static int[] choose(int var, String title, String options) { return op(37, VAR(var), L(title), L(options), V(0), V(0)); }
    static int[] yesNo(int var, String question) { return op(38, VAR(var), L(question)); }
    /**
     * The flag is inverted: 0 loops, 1 plays once.
     */
    static int[] music(int track, boolean loop) { return op(40, V(track), V(loop ? 0 : 1)); }
    static int[] ending(String text) { return op(50, L(text)); }
    static int[] shop(int id) { return op(53, V(id)); }
    /** Op 57, horizontal, 90 % x 60 % of the screen: 20 px cells, so lines (split by '|') of at most 10 characters. */
    static int[] scrollText(String text) { return op(57, V(0), L(text), V(90), V(60), V(2), L("000000"), L("FFFFFF")); }
    static int[] readMoney(int var) { return op(60, VAR(var)); }
    static int[] addMoney(int n) { return op(61, V(n)); }
    static int[] give(int table, int id, int n) { return op(64, V(table == 0 ? 0 : 1), V(id), V(n)); } // Stage: kind 0 = table 0, 1 = table 1
    static int[] addMember(int tier) { return op(66, V(tier)); }
    /** Battle (op 78): result into var; bools: 3 enemy may not flee, 6 restore the party after it, 11 a loss returns to the script. */
    static int[] battle(int var, int id, int background) {
        return op(78, VAR(var), V(id), L("/b_" + background + ".png"), L(""), V(0), V(0), V(0),
                  B(false), B(false), B(true), B(false), B(false), B(true), B(false), B(false), B(false), B(false), B(true));
    }
    static int[] reputation(int faction, int n) { return op(81, V(faction), V(n)); }
    static int[] quest(int id, int stage) { return op(83, V(id), V(stage)); }
    static int[] achievement(int id) { return op(89, V(id), V(0)); }
    /** Op 91 = Game.startDuel(level, result var, enemy switch chance %, lives, board centre y, enemy's choice, player's choice). */
    static int[] duel(int level, int slotVar) { return op(91, V(level), V(slotVar), V(2), V(3), V(160), V(1), V(0)); }
    static int[] clashRule(int choice, int beats) { return op(92, V(choice), V(beats), V(beats), V(beats)); }
    static int[] enemyPick(int a, int b, int c, int d) { return op(93, V(a), V(b), V(c), V(d)); }
    static int[] forge() { return op(94, V(0)); }
    static int[] reputationCapped(int faction, int n) { return op(97, V(faction), V(n)); }

    static void on(int[] triggers, int[] cond, int[]... stmts) {
        lv.eventTriggers.add(triggers);
        // Event code is the condition, the statement count, then the statements.
        lv.eventCode.add(cat(cond, new int[] {stmts.length}, cat(stmts)));
    }
    static void on(int trigger, int[] cond, int[]... stmts) { on(new int[] {trigger}, cond, stmts); }

    /** Talking: the OK key pressed while the hero's feet are within 26 px of the entity's (positions read at that moment). */
    static void onTalk(int e, int[]... stmts) {
        // Positions are re-read on every key press. At the merchant (60, 300) with the hero at
        // (60, 322), DX = 0 and DY = -22, inside the box.
        on(8, okKey(), posOf(HX, HY, 0), posOf(NX, NY, e), sub(DX, VAR(NX), VAR(HX)), sub(DY, VAR(NY), VAR(HY)),
           iff(and(ge(DX, -26), le(DX, 26), ge(DY, -26), le(DY, 26)), stmts));
    }

    // triggers (Stage.triggerEvent) and script variables (Game.variables)
    static final int ENTER = 0, INTRO = 1, TICK = 3, KEY = 8, AFTER_BATTLE = 12, CLASH = 14, ENEMY_SWITCH = 15, ENEMY_SWITCHED = 16;
    /**
     * One set of variables serves every level. WHICH tells each level's AFTER_BATTLE handler
     * whether a result is its own, and every handler resets it to 0.
     */
    static final int HX = 0, HY = 1, ANSWER = 2, YES = 3, RESULT = 4, WHICH = 5, FIRST = 6, DUEL = 7, QUEST = 8, MONEY = 9,
                     VISITED2 = 10, NX = 11, NY = 12, DX = 13, DY = 14, IDLE = 15;
    /**
     * PORTRAIT is 12 because walker sheets have 12 frames and the portrait comes after them.
     */
    static final int HERO = 0, STATE_NPC = 7, STATE_HERO = 6, PORTRAIT = 12; // portrait = frame 12 of every n_* sheet

    static void heroSlots(int x, int y) {
        // Heroes are created first in every level, so tier 1's entity is 0: the HERO that posOf
        // reads.
        for (int t = 1; t <= 3; t++) lv.entity("a_role0" + t, 0, x, y, 0x100, STATE_HERO, 4, 0);
    }

    static int npc(String sprite, int x, int y) { return lv.entity(sprite, 0, x, y, 0, STATE_NPC, 0, 0); }

    static Level village() {
        // gotoLevel numbers the stages from 1 in the order of stages(): 1 village, 2 forest, 3
        // arena, as duel(3, ...) uses. The map id is separate and counts from 0.
        lv = new Level("Làng Đào", 0);
        heroSlots(160, 400);
        int elder = npc("n_lang", 100, 200), merchant = npc("n_buon", 60, 300), smith = npc("n_ren", 260, 300);
        int master = npc("n_vo", 260, 140), sage = npc("n_hien", 160, 260), wolves = npc("n_soi", 250, 430);
        // Unlike npc(), the twin is created with state 0; the page's script brings it out with op
        // 19.
        int page = npc("n_dan", 40, 160), twin = lv.entity("n_dan", 0, 40, 120, 0, 0, 4, 0); // the twin starts hidden (state 0)
        // cut-scene 0: the sage walks right, speaks, walks back. Track = entity, then keyframes {time, x, y, action, op}.
        lv.sceneTracks.add(new int[][] {{sage, 0, 160, 260, 7, -1, 10, 210, 260, 6, 0, 20, 160, 260, 0, -1}});
        // The leading 1 is the statement count of the scene's code.
        lv.sceneCode.add(cat(new int[] {1}, say("Ta đã đi khắp thiên hạ, mà không đâu yên bình như Làng Đào.")));

        on(ENTER, always(), posOf(HX, HY, HERO));
        on(TICK, always(), posOf(HX, HY, HERO));
        // HY and HX come from the posOf handler above.
        on(TICK, and(le(HY, 30), ge(HX, 120), le(HX, 200)), gotoLevel(2, 120, 280));
        // FIRST makes the party, the 500 gold and the greeting happen only on the first entry.
        on(INTRO, always(), music(1, true),
           iff(eq(FIRST, 0), set(FIRST, 1),
               talk(elder, "Trưởng làng", "Chào mừng đến Làng Đào! Lam Nhi và Thạch Hổ sẽ đi cùng cháu."),
               addMember(1), addMember(2), addMoney(500), say("Lam Nhi và Thạch Hổ vào đội. Nhận 500 lạng bạc.")));
        onTalk(elder,
               talk(elder, "Trưởng làng", "Cháu à, bầy sói ở phía nam làng đang quấy phá dân làng."),
               choose(ANSWER, "Trưởng làng", "Nhận việc diệt sói|Hỏi về làng|Xin lộ phí|Thôi"),
               iff(eq(ANSWER, 0), blk(iff(eq(QUEST, 0), blk(quest(6, 1), give(1, 5, 1), set(QUEST, 1),
                                                            say("Nhận được Thư của trưởng làng.")),
                                          blk(say("Việc diệt sói đã giao cho cháu rồi.")))),
                   blk(iff(eq(ANSWER, 1), blk(say("Làng Đào nằm ven Rừng Trúc. Đường phía bắc dẫn vào rừng.")),
                           blk(iff(eq(ANSWER, 2), yesNo(YES, "Cháu cần ít lộ phí sao?"),
                               iff(eq(YES, 1), readMoney(MONEY),
                                   iff(lt(MONEY, 1000), addMoney(100), say("Cầm lấy 100 lạng bạc.")),
                                   iff(ge(MONEY, 1000), say("Cháu còn nhiều bạc lắm mà!")))))))));
        onTalk(merchant, talk(merchant, "Lái buôn", "Thuốc men, nguyên liệu đây! Mua đi, mua đi!"), shop(0));
        onTalk(smith, choose(ANSWER, "Thợ rèn", "Rèn đồ|Mua trang bị|Thôi"),
               iff(eq(ANSWER, 0), blk(forge()), blk(iff(eq(ANSWER, 1), shop(1)))));
        onTalk(master, talk(master, "Võ sư", "Ngươi biết bày trận không? Đấu với ta một trận!"),
               yesNo(YES, "Đấu trận pháp với võ sư?"),
               iff(eq(YES, 1), duel(3, DUEL)));
        onTalk(sage, choose(ANSWER, "Ẩn sĩ", "Thời tiết|Chuyển cảnh|Võ công|Chữ viết|Danh vọng|Kể chuyện|Thôi"),
               iff(eq(ANSWER, 0), choose(YES, "Thời tiết", "Mưa|Tuyết rơi|Lửa|Trời tối|Chạng vạng|Tạnh ráo|Thôi"),
                   iff(eq(YES, 0), overlayOn(1)), iff(eq(YES, 1), overlayOn(2)), iff(eq(YES, 2), overlayOn(4)),
                   iff(eq(YES, 3), overlayOn(5)), iff(eq(YES, 4), overlayOn(6)),
                   iff(eq(YES, 5), overlayOff(1), overlayOff(2), overlayOff(4), overlayOff(5), overlayOff(6))),
               iff(eq(ANSWER, 1), fadeOut(0), fadeIn(0), fadeOut(1), fadeIn(1), shake(10)),
               iff(eq(ANSWER, 2), swipe(sage, 7), act(sage, 7), fullScreen(sage, 1), act(sage, 0)),
               iff(eq(ANSWER, 3), choose(YES, "Chữ viết", "Bảng chữ|Chữ chạy|Kết thúc|Thôi"),
                   iff(eq(YES, 0), textGrid("Trăng treo đầu núi, gió thổi rừng trúc, người đi muôn dặm.", "FFFFFF", "305080")),
                   iff(eq(YES, 1), scrollText("Ngày xưa,|bên rừng|trúc có|một làng|nhỏ. Dân|làng sống|yên vui,|cho đến|khi bầy|sói về.")),
                   iff(eq(YES, 2), yesNo(MONEY, "Xem đoạn kết và về màn hình chính?"),
                       iff(eq(MONEY, 1), ending("Từ đó Làng Đào|sống yên vui.|HẾT")))),
               iff(eq(ANSWER, 4), reputation(0, 100), reputationCapped(1, 50), achievement(10)),
               iff(eq(ANSWER, 5), music(3, false), cutScene(0), music(1, true)));
        // scripted moves: the page boy walks and waits (17), plays a pose to its end (18), is placed (7) and walks home after
        // the script (16); his twin comes out of hiding (22, 19), jumps to its mark (10) and walks right (14) at 2 px a tick (90)
        onTalk(page, talk(page, "Tiểu đồng", "Xem anh em ta luyện bước!"),
               idleOf(IDLE, twin), iff(ge(IDLE, 0), spawn(twin, 0, 40, 120)),
               jump(twin, 40, 120), walkTo(twin, 80, 120), push(twin, 2, 0),
               glideWait(page, 80, 160, 4), actWait(page, 4), place(page, 0, 80, 160), glide(page, 40, 160, 4));
        onTalk(wolves, say("Gừ... gừ... Bầy sói đang rình rập."),
               choose(ANSWER, "Bầy sói", "Đánh 2 con sói|Đánh sói đầu đàn|Bỏ đi"),
               iff(eq(ANSWER, 0), set(WHICH, 1), battle(RESULT, 0, 0)),
               iff(eq(ANSWER, 1), set(WHICH, 2), battle(RESULT, 1, 0)));
        on(AFTER_BATTLE, or(eq(WHICH, 1), eq(WHICH, 2)),
           iff(or(eq(RESULT, 1), eq(RESULT, 4)),
               blk(say("Đã đánh đuổi bầy sói!"),
                   iff(and(eq(QUEST, 1), eq(WHICH, 1)), quest(6, 100), give(1, 5, -1), set(QUEST, 2), achievement(10))),
               blk(iff(eq(RESULT, 2), say("Thua rồi... Hãy mua thuốc, mặc giáp rồi thử lại.")),
                   iff(eq(RESULT, 3), say("Cả đội đã chạy thoát.")))),
           set(WHICH, 0));
        return lv;
    }

    static Level forest() {
        lv = new Level("Rừng Trúc", 1);
        heroSlots(120, 280);
        int spider = npc("n_nhen", 120, 110);
        int villager = lv.entity("n_dan", 4, 60, 180, 0x800, STATE_NPC, 1, 0); // 0x800: wanders around its place
        on(TICK, always(), posOf(HX, HY, HERO));
        // The south exit is at HY > 305, near the bottom of the 16-row forest map (320 px).
        on(TICK, gt(HY, 305), gotoLevel(1, 160, 50));
        on(INTRO, always(), music(4, true),
           iff(eq(VISITED2, 0), set(VISITED2, 1), say("Rừng Trúc. Nghe nói có nhện độc ẩn trong rừng.")));
        onTalk(spider, yesNo(YES, "Một con nhện độc chắn đường. Đánh nó?"), iff(eq(YES, 1), set(WHICH, 3), battle(RESULT, 2, 1)));
        onTalk(villager, talk(villager, "Tiều phu", "Đường về làng ở phía nam. Cẩn thận nhện độc!"));
        on(AFTER_BATTLE, eq(WHICH, 3),
           iff(or(eq(RESULT, 1), eq(RESULT, 4)), blk(say("Đã diệt nhện độc!")), blk(say("Phải rút lui thôi."))), set(WHICH, 0));
        return lv;
    }

    static Level arena() {
        lv = new Level("Đấu trường", 2);
        heroSlots(80, 120);
        for (int side = 0; side < 2; side++)       // 12 units a side: 4 per cell x 3 cells of a layoutTable entry
            for (int i = 0; i < 12; i++) lv.entity(side == 0 ? "a_linh1" : "a_linh2", 0, 0, -40, 0x400, 7, 0, side);
        on(INTRO, always(), music(1, true),
           say("Đấu trận pháp: Rắn thắng Hổ, Hạc thắng Rắn, Hổ thắng Hạc. Bên nào mất hết 3 mạng là thua."));
        on(CLASH, always(), clashRule(0, 2), clashRule(1, 0), clashRule(2, 1));
        on(ENEMY_SWITCH, always(), enemyPick(0, 1, 2, 1));
        on(ENEMY_SWITCHED, always(), sayBrief("Cẩn thận!"));
        // DUEL is set to -2 once the result is handled, so this runs once per result.
        on(TICK, ge(DUEL, 0),
           iff(eq(DUEL, 0), blk(say("Ngươi thắng! Võ quán nể phục ngươi."), reputation(2, 50)), blk(say("Ngươi thua rồi. Luyện thêm đi!"))),
           set(DUEL, -2), gotoLevel(1, 240, 170));
        return lv;
    }

    static void stages() throws IOException {
        // Each level's bytes() runs before the next builder replaces lv.
        List<byte[]> entries = List.of(village().bytes(), forest().bytes(), arena().bytes());
        Bin o = new Bin();
        // Unlike pack(), this writes a short count and start offsets only, with no closing offset.
        o.writeShort(entries.size());
        int offset = 0;
        for (byte[] e : entries) { o.writeInt(offset); offset += e.length; }
        for (byte[] e : entries) o.write(e);
        save("s0", o.bytes());
        map(0, VILLAGE_MAP);
        map(1, FOREST_MAP);
        map(2, ARENA_MAP);
        tileset();
    }

    // Tiles of /t0.png (20 x 20): the map character -> tile number (cell value = number + 1).
    static final String TILE_CHARS = ".,~T#^DfbX=:";
    /**
     * One colour per character of TILE_CHARS, in order. tileset() reads one for each character, so
     * a shorter list throws.
     */
    static final int[] TILE_COLORS = {0x5DA130, 0xC8A96A, 0x3A78C8, 0x2E6B1E, 0x9C8C78, 0xA83A2A, 0x6B3F1F, 0x5DA130,
                                      0x7FB83A, 0x6E6E6E, 0xB89C6C, 0x4A8A28};

    /**
     * 16 × 24 tiles of 20 px is 320 × 480 px, the range of the positions used in village().
     */
    static final String[] VILLAGE_MAP = {
        "TTTTTTT,,TTTTTTT",
        "T......,,......T",
        "T.^^^..,,..^^^.T",
        "T.###..,,..#D#.T",
        "T.#D#..,,......T",
        "T......,,......T",
        "T..f...,,...f..T",
        "T,,,,,,,,,,,,,,T",
        "T......,,......T",
        "T.f....,,...f..T",
        "T......,,......T",
        "T..^^^.,,.^^^..T",
        "T..#D#.,,.#D#..T",
        "T......,,......T",
        "T,,,,,,,,,,,,,,T",
        "T......,,......T",
        "T.ff...,,...ff.T",
        "T......,,......T",
        "T.~~~~.,,......T",
        "T.~~~~.,,...:..T",
        "T......,,..:::.T",
        "T......,,...:..T",
        "T.f....,,....f.T",
        "TTTTTTTTTTTTTTTT",
    };
    static final String[] FOREST_MAP = {
        "bbbbbbbbbbbb",
        "b::::::::::b",
        "b:bb::::bb:b",
        "b::::::::::b",
        "b::::,,::::b",
        "b:b::,,::b:b",
        "b::::,,::::b",
        "b::::,,::b:b",
        "b:bb:,,::::b",
        "b::::,,:bb:b",
        "b::::,,::::b",
        "b:b::,,::b:b",
        "b::::,,::::b",
        "b::::,,::::b",
        "bbbbb,,bbbbb",
        "bbbbb,,bbbbb",
    };
    static final String[] ARENA_MAP = {
        "XXXXXXXXXXXXXXXXXXXXXXXX",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "X======================X",
        "XXXXXXXXXXXXXXXXXXXXXXXX",
    };

    static void map(int id, String[] rows) throws IOException {
        Bin o = new Bin();
        // The width comes from the first row, so all rows must be the same length. Tiles are 20 ×
        // 20 px.
        o.shorts(rows[0].length(), rows.length, 20, 20);
        o.writeUTF("/t0.png");
        o.writeByte(1);
        o.writeByte(0);
        // A character not in TILE_CHARS gives indexOf -1, so cell 0.
        for (String r : rows) for (char c : r.toCharArray()) o.writeShort(TILE_CHARS.indexOf(c) + 1);
        save("m" + id + ".bin", o.bytes());
    }

    /** Each tile is one flat colour of TILE_COLORS. */
    static void tileset() throws IOException {
        BufferedImage img = image(20 * TILE_CHARS.length(), 20);
        Graphics2D g = g2(img);
        for (int i = 0; i < TILE_CHARS.length(); i++) {
            g.setColor(rgb(TILE_COLORS[i]));
            g.fillRect(i * 20, 0, 20, 20);
        }
        png("t0.png", img);
    }

    // ------------------------------------------------------------------ 4. sprites /<name>.bin + /<name>.png
    // Layout (Sprite): i16 frameCount, frames {sx, sy, w, h, ox, oy}, i16 actionCount, actions {i16 steps, frame ids}.
    // Frames are packed left to right in the PNG; (ox, oy) = top-left relative to the anchor (feet: -w/2, -h).

    interface Painter { void paint(Graphics2D g, int frame); }

    static void sheet(String name, int w, int h, int ox, int oy, int frames, Painter p, int[][] actions) throws IOException {
        sheet(name, w, h, ox, oy, frames, p, actions, null);
    }

    /** A sheet of equal frames, plus an optional 48x48 portrait as the last frame (painted with frame index = frames). */
    static void sheet(String name, int w, int h, int ox, int oy, int frames, Painter p, int[][] actions, Painter portrait)
            throws IOException {
        int total = frames + (portrait != null ? 1 : 0);
        // The height covers the taller of the frame and the portrait.
        BufferedImage img = image(w * frames + (portrait != null ? 48 : 0), Math.max(h, portrait != null ? 48 : 0));
        Bin o = new Bin();
        o.writeShort(total);
        for (int f = 0; f < frames; f++) {
            // A new Graphics per frame, moved and clipped to the frame's cell, so a painter draws
            // at (0, 0) and cannot spill into the next frame.
            Graphics2D g = g2(img);
            g.translate(f * w, 0);
            g.clipRect(0, 0, w, h);
            p.paint(g, f);
            o.shorts(f * w, 0, w, h, ox, oy);
        }
        if (portrait != null) {
            Graphics2D g = g2(img);
            g.translate(frames * w, 0);
            portrait.paint(g, frames);
            // The portrait's anchor is its bottom centre.
            o.shorts(frames * w, 0, 48, 48, -24, -48);
        }
        o.writeShort(actions.length);
        for (int[] a : actions) { o.writeShort(a.length); o.shorts(a); }
        save(name + ".bin", o.bytes());
        png(name + ".png", img);
    }

    /** Every action k is the frame list {k*n .. k*n+n-1}. */
    static int[][] runs(int actions, int n) {
        int[][] r = new int[actions][n];
        // runs(4, 3) gives {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}.
        for (int a = 0; a < actions; a++) for (int i = 0; i < n; i++) r[a][i] = a * n + i;
        return r;
    }

    /** A blank frame: the rectangle (x, y, w, h) in one flat colour with a 1-px darker outline. */
    static void box(Graphics2D g, int x, int y, int w, int h, int color) {
        g.setColor(rgb(color));
        g.fillRect(x, y, w, h);
        g.setColor(rgb(color).darker());
        // drawRect covers w + 1 pixels, hence w - 1 to stay inside.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Walkers (heroes and NPCs on stages): frames dir*3 + {stand, stride, stride}; actions 0..3 stand, 4..7 walk (down, up, left, right). */
    static void walker(String name, int w, int h, int body, boolean portrait) throws IOException {
        int[][] actions = new int[8][];
        for (int d = 0; d < 4; d++) {
            actions[d] = new int[] {d * 3};
            // Walk cycle: stride, stand, the other stride, stand.
            actions[4 + d] = new int[] {d * 3 + 1, d * 3, d * 3 + 2, d * 3};
        }
        sheet(name, w, h, -w / 2, -h, 12, (g, f) -> box(g, 0, 0, w, h, body), actions,
              portrait ? (g, f) -> box(g, 0, 0, 48, 48, body) : null);
    }

    /** Battle fighter frames: 0 stance, 1 breathe, 2 wind-up, 3 strike, 4 hurt, 5 cast, 6 weak, 7 dead, 8 formation pose. */
    static void fighterSheet(String name, int body, boolean pose) throws IOException {
        int[][] actions = {{0}, {0, 0, 1, 1}, {2, 2, 3, 3, 3}, {4, 4}, {5, 5, 5}, {6}, {7}, {8}};
        // Without the pose the last action is cut, but all 9 frames are still drawn.
        sheet(name, 32, 40, -16, -40, 9, (g, f) -> box(g, 0, 0, 32, 40, body), pose ? actions : Arrays.copyOf(actions, 7));
    }

    static void sprites() throws IOException {
        // stage walkers (keys of /s0): heroes, NPCs with a dialog portrait (frame 12), duel soldiers of both sides
        int[] heroColors = {0x3060C0, 0xC04080, 0x8C5A20};
        for (int t = 0; t < 3; t++) walker("a_role0" + (t + 1), 20, 30, heroColors[t], false);
        String[] npcs = {"n_lang", "n_buon", "n_ren", "n_vo", "n_hien", "n_soi", "n_nhen", "n_dan"};
        int[] npcColors = {0x806040, 0x40A060, 0x505050, 0xB03030, 0xE0E0E0, 0x707070, 0x502060, 0x90A040};
        for (int i = 0; i < npcs.length; i++) walker(npcs[i], 20, 30, npcColors[i], true);
        walker("a_linh1", 16, 20, 0x3060C0, false);
        walker("a_linh2", 16, 20, 0xC03030, false);
        // battle: heroes (last action = formation pose), monsters
        for (int t = 0; t < 3; t++) fighterSheet("a_hero0" + (t + 1), heroColors[t], true);
        fighterSheet("a_mon01", 0x9A6A3A, false); // group 1 (grey filter) = the pack leader
        fighterSheet("a_mon02", 0x603080, false);
        // UI role sprites (formation board, equipment panel): 0 idle, 1 formation pose (the last action)
        for (int t = 0; t < 3; t++) {
            int body = heroColors[t];
            sheet("f_role0" + (t + 1), 24, 36, -12, -36, 2, (g, f) -> box(g, 0, 0, 24, 36, body), new int[][] {{0}, {1}});
        }
        // f_effect: hit effects 0 slash, 1 fire, 2 heal, 3 spark (3 frames each, one-shot)
        int[] fx = {0xFFFFFF, 0xFF6020, 0x40FF80, 0xFFFF40};
        sheet("f_effect", 32, 32, -16, -32, 12, (g, f) -> box(g, 0, 0, 32, 32, fx[f / 3]), runs(4, 3));
        // f_tip: 0 hit, 1 critical, 2 miss, 3 heal (2 frames each)
        int[] tips = {0xFFFFFF, 0xFF4040, 0xA0A0A0, 0x40FF80};
        String[] tipText = {"!", "!!", "?", "+"};
        // f % 2 lowers the second frame by one pixel.
        sheet("f_tip", 24, 16, -12, -16, 8, (g, f) -> text(g, tipText[f / 2], 0, f % 2, 24, 15, 12, true, tips[f / 2]), runs(4, 2));
        // f_debuff: 0 stunned, 1 poisoned, 2 sealed (looped over the head)
        int[] debuff = {0xFFFF40, 0x60E040, 0xA060FF};
        sheet("f_debuff", 16, 12, -8, -12, 6, (g, f) -> box(g, 0, 0, 16, 12, debuff[f / 2]), runs(3, 2));
        // f_anniu: the battle action cross (GameMenu.selectDirection plays action direction-1 once and holds its last step):
        // action a highlights square a: 0 centre (attack), 1 left (item), 2 down (skill), 3 right, 4 up, 5 above up (escape)
        sheet("f_anniu", 60, 80, -30, -50, 12, (g, f) -> {
            int[][] at = {{22, 42}, {0, 42}, {22, 64}, {44, 42}, {22, 20}, {22, 0}};
            String[] mark = {"Đ", "V", "K", "", "", "C"}; // đánh, vật phẩm, kỹ năng, chạy
            for (int k = 0; k < 6; k++) {
                // Frame 2k lights no square and frame 2k + 1 lights square k, so an action held on
                // its last step stays lit.
                boolean on = k == f / 2 && f % 2 == 1;
                g.setColor(rgb(on ? 0xFFE040 : 0x406080));
                g.fillRoundRect(at[k][0], at[k][1], 16, 16, 6, 6);
                g.setColor(rgb(0xFFFFFF));
                g.drawRoundRect(at[k][0], at[k][1], 15, 15, 6, 6);
                text(g, mark[k], at[k][0], at[k][1], 16, 16, 10, true, on ? 0x403000 : 0xFFFFFF);
            }
        }, runs(6, 2));
        // f_mon08: grass tufts along the battle ground; f_helm: the marker over the chosen fighter
        sheet("f_mon08", 16, 10, -8, -10, 2, (g, f) -> box(g, 0, 0, 16, 10, 0x3C7A20), new int[][] {{0, 0, 1, 1}});
        sheet("f_helm", 12, 10, -6, -10, 2, (g, f) -> box(g, 0, 0, 12, 10, 0xFFE040), new int[][] {{0, 1}});
        // f_fb: title logo sparkle (action 1 plays once and holds its last step)
        sheet("f_fb", 40, 40, -20, -20, 4, (g, f) -> box(g, 0, 0, 40, 40, 0xFFF0A0), new int[][] {{0, 1, 2, 3}, {0, 1, 2, 3, 2}});
        // f_zhenfa: formation cell marks, action = (cell value - 1) / 3 + 1: 1 attack (red), 2 defense (blue)
        int[] tier = {0x989898, 0xD23F3F, 0x3F70FF, 0x8A1FF3, 0xFF2514, 0xFFBA14, 0x23EF8D};
        // 7 colours × 2 frames. Cell value 5 gives (5 - 1) / 3 + 1 = action 2, defence.
        sheet("f_zhenfa", 44, 22, -22, -11, 14, (g, f) -> box(g, 0, 0, 44, 22, tier[f / 2]), runs(7, 2));
        // a_shanguang: flash (actions 0 and 1, one-shot); f_bird: the loading-screen bird
        sheet("a_shanguang", 64, 64, -32, -32, 4, (g, f) -> box(g, 0, 0, 64, 64, 0xFFFFFF), new int[][] {{0, 1, 2, 3}, {3, 2, 1, 0}});
        sheet("f_bird", 20, 14, -10, -14, 2, (g, f) -> box(g, 0, 0, 20, 14, 0xFFFFFF), new int[][] {{0, 1}});
        // a_wenzi: title words of result boxes (anchor top-left): 0 Thành tựu, 1 Uy tín, 2 Chiến thắng
        String[] words = {"Thành tựu", "Uy tín", "Chiến thắng"};
        sheet("a_wenzi", 70, 18, 0, 0, 3, (g, f) -> {
            text(g, words[f], 1, 1, 70, 18, 12, true, 0x000000);
            text(g, words[f], 0, 0, 70, 18, 12, true, 0xFFE080);
        }, new int[][] {{0}, {1}, {2}});
        // f_shenmo: dialog-corner sparkles; actions 7 and 8 have 6 steps
        int[][] shenmo = new int[9][];
        // Actions 0 to 6 all show frame 0.
        for (int a = 0; a < 9; a++) shenmo[a] = a < 7 ? new int[] {0} : new int[] {0, 1, 2, 3, 2, 1};
        sheet("f_shenmo", 12, 12, -6, -6, 4, (g, f) -> box(g, 0, 0, 12, 12, 0xFFF0A0), shenmo);
    }

    // ------------------------------------------------------------------ 5. UI images (/u_*, /c_*, /b_bat*), sized as the drawing code slices them

    // Glyphs of the digit rows (UiRenderer.drawNumberRowBytes, index = GameMenu.encodeText code), 5 x 7 pixels each:
    // 0 space, 1..10 digits 0..9, 11 '/', 12 '+', 13 '-', 14 '%' and ':', 15 dodge, 16 crit, 17 block.
    static final String[] DIGIT_GLYPHS = {
        ".....|.....|.....|.....|.....|.....|.....",
        ".###.|#...#|#..##|#.#.#|##..#|#...#|.###.", "..#..|.##..|..#..|..#..|..#..|..#..|.###.",
        ".###.|#...#|....#|...#.|..#..|.#...|#####", "####.|....#|....#|.###.|....#|....#|####.",
        "...#.|..##.|.#.#.|#..#.|#####|...#.|...#.", "#####|#....|####.|....#|....#|#...#|.###.",
        ".###.|#....|#....|####.|#...#|#...#|.###.", "#####|....#|...#.|..#..|..#..|..#..|..#..",
        ".###.|#...#|#...#|.###.|#...#|#...#|.###.", ".###.|#...#|#...#|.####|....#|....#|.###.",
        "....#|...#.|...#.|..#..|.#...|.#...|#....", ".....|..#..|..#..|#####|..#..|..#..|.....",
        ".....|.....|.....|#####|.....|.....|.....", "##..#|##.#.|...#.|..#..|.#...|.#.##|#..##",
        "#####|#....|#....|####.|#....|#....|#####", ".####|#....|#....|#....|#....|#....|.####",
        "#####|#...#|#.#.#|#.#.#|#.#.#|#...#|#####",
    };

    static void digits(String name, int cw, int ch, int color) throws IOException {
        // One cell per glyph, so glyph i starts at x = i × cw.
        BufferedImage img = image(cw * DIGIT_GLYPHS.length, ch);
        // Glyphs scale up by whole steps to fit, at least 1. An 18 × 33 cell gives min(17 / 5, 33
        // / 7) = 3: a 15 × 21 glyph offset by (1, 6). A 5 × 7 cell gives scale 1 and no margin.
        int scale = Math.max(1, Math.min((cw - 1) / 5, ch / 7));
        int dx = (cw - 5 * scale) / 2, dy = (ch - 7 * scale) / 2;
        for (int i = 0; i < DIGIT_GLYPHS.length; i++) {
            String[] rows = DIGIT_GLYPHS[i].split("\\|");
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 5; x++)
                    if (rows[y].charAt(x) == '#')
                        for (int k = 0; k < scale * scale; k++)
                            img.setRGB(i * cw + dx + x * scale + k % scale, dy + y * scale + k / scale, 0xFF000000 | color);
        }
        png(name, img);
    }

    /** A vertical strip of square icons: icon i = a rounded square of colours[i % n] with letters[i] on it. */
    static void icons(String name, int size, int count, String letters, int[] colors) throws IOException {
        BufferedImage img = image(size, size * count);
        Graphics2D g = g2(img);
        for (int i = 0; i < count; i++) {
            // A space, or a position past the letters, leaves the icon transparent.
            String l = i < letters.length() ? letters.substring(i, i + 1) : " ";
            if (l.equals(" ")) continue;
            g.setColor(rgb(colors[i % colors.length]));
            g.fillRoundRect(0, i * size, size - 1, size - 1, 4, 4);
            g.setColor(rgb(0x202020));
            g.drawRoundRect(0, i * size, size - 1, size - 1, 4, 4);
            text(g, l, 0, i * size, size, size, size - 3, true, 0xFFFFFF);
        }
        png(name, img);
    }

    static void flat(String name, int w, int h, int color, int border) throws IOException {
        BufferedImage img = image(w, h);
        Graphics2D g = g2(img);
        g.setColor(rgb(color));
        g.fillRect(0, 0, w, h);
        if (border >= 0) { g.setColor(rgb(border)); g.drawRect(0, 0, w - 1, h - 1); }
        png(name, img);
    }

    /** Rows of words (one row per index) in a strip: the title menu entries, the menu tab captions, the heroes' name plates. */
    static void words(String name, int w, int rowH, String[] rows, int size, int color, int back) throws IOException {
        BufferedImage img = image(w, rowH * rows.length);
        Graphics2D g = g2(img);
        for (int i = 0; i < rows.length; i++) {
            // back 0 means no background, so pure black cannot be used as one.
            if (back != 0) { g.setColor(rgb(back)); g.fillRoundRect(0, i * rowH, w - 1, rowH - 1, 6, 6); }
            text(g, rows[i], 1, i * rowH + 1, w, rowH, size, true, 0x000000);
            text(g, rows[i], 0, i * rowH, w, rowH, size, true, color);
        }
        png(name, img);
    }

    static void images() throws IOException {
        // digit rows: fonts 0..8 of UiRenderer.digitFontSizes / digitFontPaths
        digits("u_6.png", 5, 7, 0xFFFFFF);
        digits("u_8.png", 6, 7, 0xFFFFFF);
        digits("u_19.png", 6, 7, 0xFF4040);
        digits("u_50.png", 14, 19, 0xFFE040);
        digits("u_51.png", 18, 33, 0xFFE040);
        digits("u_39.png", 6, 8, 0xFBD8A6);
        digits("u_41.png", 6, 8, 0xFFFFFF);
        digits("u_42.png", 6, 8, 0xFF00FF);
        digits("u_40.png", 6, 8, 0x00FF00);
        // icon sheets (UiRenderer.drawIconAt): u_37 items 100+ (12 px), u_38 50+ (12 px), u_17 30+ (16 px), u_18 20+ (16 px)
        int[] itemColors = {0x8C6A3C, 0x8C6A3C, 0x8C6A3C, 0x6E7C8C, 0x6E7C8C, 0, 0xC08A20, 0, 0, 0, 0, 0, 0, 0, 0, 0x7A5A3A};
        // 64 icons, blank unless at puts a letter there.
        StringBuilder items = new StringBuilder(" ".repeat(64));
        String[][] at = {{"0", "M"}, {"1", "B"}, {"2", "B"}, {"3", "A"}, {"4", "A"}, {"6", "H"}, {"15", "G"}, {"18", "N"},
                         {"19", "Ù"}, {"25", "S"}, {"26", "T"}, {"36", "+"}, {"37", "+"}, {"43", "Q"}, {"44", "D"},
                         {"52", "H"}, {"53", "P"}, {"54", "T"}};
        for (String[] a : at) items.setCharAt(Integer.parseInt(a[0]), a[1].charAt(0));
        int[] itemPalette = new int[64];
        // Colours by index: 0 to 15 from itemColors (0 falls back to brown); 16 to 24, 25 to 35,
        // 36, 37, 38 to 51 and 52 to 63 each share one colour.
        for (int i = 0; i < 64; i++)
            itemPalette[i] = i < 16 ? (itemColors[i] != 0 ? itemColors[i] : 0x8C6A3C) : i < 25 ? 0xB0B0C0 : i < 36 ? 0x6060B0
                             : i == 36 ? 0xD03030 : i == 37 ? 0x3050D0 : i < 52 ? 0x707070 : 0xC07020;
        icons("u_37.png", 12, 64, items.toString(), itemPalette);
        icons("u_38.png", 12, 50, "   ACDMS" + "+".repeat(42), new int[] {0x3C8C3C});
        icons("u_17.png", 16, 11, "$ ✓✓!►  ★ ✗", new int[] {0xD0A020, 0x606060, 0x505050, 0x30A030, 0xC03030, 0x3060C0,
                                                              0x606060, 0x606060, 0x3060C0, 0x606060, 0xC03030});
        icons("u_18.png", 16, 10, "MAHGNÙ", new int[] {0x505868});
        flat("u_0.png", 16, 16, 0x1E2D50, -1);
        flat("u_2.png", 8, 20, 0xC8A050, 0x6B4A20);
        flat("u_3.png", 80, 19, 0x8A6A34, 0x5A3A14);
        flat("u_43.png", 8, 19, 0x8A6A34, -1);
        flat("u_10.png", 8, 8, 0xC8A050, 0x6B4A20);
        flat("u_44.png", 40, 12, 0xC8A050, 0x6B4A20);
        flat("u_45.png", 16, 32, 0xFFE080, 0x6B4A20);
        icons("u_46.png", 16, 1, "✓", new int[] {0x30A030});
        icons("u_36.png", 18, 6, "TBHTNT", new int[] {0x3060C0, 0x8C6A3C, 0x30A060, 0xC03030, 0xC0A020, 0xA040C0});
        words("u_15.png", 56, 14, new String[] {"Trạng thái", "Trang bị", "Hành lý", "Trận pháp", "Nhiệm vụ", "Thành tựu",
                                                "Cửa hàng", "Rèn đồ", "Hệ thống"}, 9, 0xFFF0C0, 0);
        words("u_4.png", 42, 16, new String[] {"Lý Phong", "Lam Nhi", "Thạch Hổ"}, 8, 0xFFFFFF, 0x3A4A7A);
        words("u_28.png", 24, 10, new String[] {"I", "II", "III", "IV", "V"}, 9, 0xFFE040, 0);
        words("u_52.png", 60, 16, new String[] {"=", "▲", "▼"}, 12, 0xFFE040, 0);
        BufferedImage img = image(20, 10);                 // u_7: (10,4,10,6) up arrow, (2,0,6,10) left arrow
        Graphics2D g = g2(img);
        g.setColor(rgb(0xFFE040));
        g.fillPolygon(new int[] {10, 20, 15}, new int[] {10, 10, 4}, 3);
        g.fillPolygon(new int[] {8, 8, 2}, new int[] {0, 10, 5}, 3);
        png("u_7.png", img);
        img = image(14, 7);                                // u_16: scroll arrow (0,0,8,7), thumb (9,0,5,7)
        g = g2(img);
        g.setColor(rgb(0xC8A050));
        g.fillPolygon(new int[] {0, 8, 4}, new int[] {7, 7, 0}, 3);
        g.fillRect(9, 0, 5, 7);
        png("u_16.png", img);
        img = image(10, 7);                                // u_20: up (green) | down (red)
        g = g2(img);
        g.setColor(rgb(0x40E040));
        g.fillPolygon(new int[] {0, 5, 2}, new int[] {7, 7, 1}, 3);
        g.setColor(rgb(0xFF4040));
        g.fillPolygon(new int[] {5, 10, 7}, new int[] {0, 0, 6}, 3);
        png("u_20.png", img);
        img = image(12, 10);                               // u_35: forge arrow
        g = g2(img);
        g.setColor(rgb(0xFFE040));
        g.fillPolygon(new int[] {0, 7, 7, 12, 7, 7, 0}, new int[] {3, 3, 0, 5, 10, 7, 7}, 7);
        png("u_35.png", img);
        img = image(72, 12);                               // u_33: bars HP, MP, other (rows of 4)
        g = g2(img);
        int[] bars = {0xE03030, 0x3070E0, 0xE0C030};
        for (int i = 0; i < 3; i++) { g.setColor(rgb(bars[i])); g.fillRect(0, i * 4, 72, 4); }
        png("u_33.png", img);
        img = image(12, 3);                                // u_xing: 4 fire sparks, 3 px each
        g = g2(img);
        // Subtracting 0x3000 lowers only green: 0xFF, 0xCF, 0x9F, 0x6F.
        for (int i = 0; i < 4; i++) { g.setColor(rgb(0xFFFF40 - i * 0x3000)); g.fillRect(i * 3, 0, 3, 3); }
        png("u_xing.png", img);
        img = image(168, 60);                              // u_31: faces of heroes 0..2 and of monsters, 42 px each
        g = g2(img);
        int[] faces = {0x3060C0, 0xC04080, 0x8C5A20, 0x707070};
        for (int i = 0; i < 4; i++) box(g, i * 42, 0, 42, 60, faces[i]);
        png("u_31.png", img);
        // title screen (UiRenderer.drawMainMenu): background, person, frame halves, logo, menu words (rows of 20 px by action id)
        flat("c_beijing.png", 240, 320, 0x3A5A8C, -1);
        flat("c_renwu.png", 90, 140, 0x3060C0, 0x20407F);
        img = image(240, 60);
        g = g2(img);
        g.setColor(rgb(0x5A3A14));
        g.fillRect(0, 0, 240, 8);
        g.fillRect(0, 52, 240, 8);
        g.setColor(rgb(0xC8A050));
        g.drawLine(0, 8, 239, 8);
        g.drawLine(0, 51, 239, 51);
        png("c_shang.png", img);
        img = image(180, 56);
        g = g2(img);
        text(g, "Làng Đào", 2, 2, 180, 34, 24, true, 0x402000);
        text(g, "Làng Đào", 0, 0, 180, 34, 24, true, 0xFFD040);
        text(g, "Truyền Kỳ", 0, 32, 180, 22, 14, true, 0xFFFFFF);
        png("c_bt.png", img);
        // The empty row keeps "Câu lạc bộ" and "Thêm trò chơi" at ids 7 and 8.
        words("c_wenzi.png", 120, 20, new String[] {"Trò chơi mới", "Tiếp tục", "Giới thiệu", "Hướng dẫn", "Cài đặt", "Thoát",
                                                    "", "Câu lạc bộ", "Thêm trò chơi"}, 12, 0xFFFFFF, 0);
        // battle grounds /b_bat<theme>.png, theme 0..3 (BattleScreen themeColor table)
        int[] grounds = {0x303030, 0x582A17, 0x55758A, 0xE0D45E};
        for (int t = 0; t < 4; t++) flat("b_bat" + t + ".png", 240, 320, grounds[t], -1);
    }

    // ------------------------------------------------------------------ 6. music /s.bin and billing /dcn.bin

    // Track n of /s.bin: {General MIDI program, tempo (quarters per minute), notes (name+octave[:eighths], '-' = rest)}.
    static final Object[][] TRACKS = {
        {73, 90, "E5 D5 B4 A4 G4:2 A4 B4 D5 E5:4 D5 B4 A4 G4 E4:4 G4 A4:4"},   // 0 title
        {24, 110, "G4 A4 B4 D5 B4 A4 G4:2 E4 G4 A4 B4 A4:4 G4 E4 D4 E4 G4:4"},  // 1 village
        {81, 160, "A3 A3 C4 A3 D4 A3 E4 D4 A3 A3 C4 A3 G4:2 E4:2"},            // 2 battle
        {56, 120, "C5 E5 G5 C6:4"},                                          // 3 victory
        {75, 100, "D5 F5 A5 G5 F5 D5:2 C5 D5 F5 D5:4 - A4 C5 D5:4"},            // 4 forest
    };

    static byte[] midi(int program, int tempo, String notes) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 2);      // 2 ticks per quarter: one tick per eighth
        Track t = seq.createTrack();
        // Microseconds per quarter: 666666 at tempo 90.
        int us = 60000000 / tempo;
        // Tempo meta event 0x51 takes its value as three big-endian bytes.
        t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (us >> 16), (byte) (us >> 8), (byte) us}, 3), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        long tick = 0;
        for (String n : notes.split(" ")) {
            String[] p = n.split(":");
            int len = p.length > 1 ? Integer.parseInt(p[1]) : 1;
            if (!p[0].equals("-")) {
                // C4 = 12 × (4 + 1) + 0 = 60 and A4 = 69. The octave is the last character and
                // must be one digit; '#' raises the note by one.
                int key = 12 * (p[0].charAt(p[0].length() - 1) - '0' + 1) + new int[] {9, 11, 0, 2, 4, 5, 7}[p[0].charAt(0) - 'A']
                          + (p[0].contains("#") ? 1 : 0);
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 90), tick));
                // The note ends len eighths later; a rest only moves tick.
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + len));
            }
            tick += len;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Type 0 file: one track.
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }

    static void music() throws Exception {
        List<byte[]> tracks = new ArrayList<>();
        for (Object[] t : TRACKS) tracks.add(midi((Integer) t[0], (Integer) t[1], (String) t[2]));
        save("s.bin", pack(tracks));
    }

    /** Billing configuration (GameUtils.loadConfig): 8 CRLF lines, sections "name:e1;e2;" (codes stored digit-shifted), one item. */
    static void billing() throws IOException {
        String text = "itemTitles:pay|x;\r\nitemCodes:4399333;\r\nnotice1:Gửi một tin nhắn để mua\r\n"
                    + "extraTitles:pay|x;\r\nextraCodes:4399333;\r\nnotice2:Gửi một tin nhắn để mua\r\nformats:\r\ncodes:\r\n";
        save("dcn.bin", text.getBytes(StandardCharsets.UTF_8));
    }
}
