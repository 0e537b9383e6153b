/*
 * Writes every resource the game's loaders read into one folder, from the readable tables beside
 * this file. Run: java -Djava.awt.headless=true src/data/MakeData.java src/data <outdir>
 * (Java 17 source launcher, JDK only). See README.md, "Game data".
 *
 * Input (all UTF-8 text, '#' starts a comment line):
 *   strings/<t>.txt, strings/<t>-game.txt  string tables t = 0..4 (ID<TAB>text, \n = new line)
 *   text/<m>-<t>.txt                        text screens m = 0..3 of table t
 *   menus.txt                               menu table (resource 12)
 *   layout.txt                              colour table and scenes (resource 11)
 *   sounds.txt                              the tunes 1.mid .. 29.mid
 * Output: the files named as the loaders open them: 3 4 5 (fonts), 6..10 (string tables),
 *   11 (layout), 12 (menus), 13..32 (text screens), 200 217 300..305 500 700 (sprite sets),
 *   1 2 anykey.png icon.png (PNG images), 1.mid .. 29.mid.
 * The byte formats follow GameState.openResource / loadHeader / getString / loadTables /
 * loadMenus / loadMenu / runScript / loadImageSheet / readPalette, TextRenderer.load,
 * SpriteSet.load and Sprite.load.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {

    static final int TABLES = 5;
    static Path src;
    static Path out;
    /** strings[t]: id -> text of string table t. */
    static List<TreeMap<Integer, String>> strings = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java src/data/MakeData.java <data dir> <output dir>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);

        readStrings();
        writeStringTables();
        writeTextScreens();
        writeFonts();
        writeLayout();
        writeMenus();
        writeSpriteSets();
        writeImages();
        writeSounds();
        System.out.println("MakeData: resources written to " + out);
    }

    static void fail(String msg) {
        System.err.println("MakeData: " + msg);
        System.exit(1);
    }

    /** Lines of a text file, without blank lines and '#' comment lines. */
    static List<String> lines(Path p) throws IOException {
        List<String> res = new ArrayList<>();
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            if (l.isBlank() || l.stripLeading().startsWith("#")) {
                continue;
            }
            res.add(l);
        }
        return res;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    /** Checks that a text can be drawn: Latin-1 only, and '~' only as the ~403~ key name. */
    static void checkText(String where, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 255 || (c < 32 && c != '\n')) {
                fail(where + ": character U+" + Integer.toHexString(c) + " is not printable Latin-1");
            }
        }
        if (s.replace("~403~", "").indexOf('~') >= 0) {
            fail(where + ": '~' is only allowed as ~403~");
        }
    }

    // ---------------------------------------------------------------- strings (resources 6-10)

    static void readStrings() throws IOException {
        for (int t = 0; t < TABLES; t++) {
            TreeMap<Integer, String> map = new TreeMap<>();
            for (String f : new String[] {t + ".txt", t + "-game.txt"}) {
                Path p = src.resolve("strings").resolve(f);
                if (!Files.exists(p)) {
                    if (f.endsWith("-game.txt")) {
                        continue;
                    }
                    fail("missing " + p);
                }
                for (String l : lines(p)) {
                    int tab = l.indexOf('\t');
                    if (tab < 0) {
                        fail(p + ": no TAB in line: " + l);
                    }
                    int id = Integer.parseInt(l.substring(0, tab).trim());
                    String text = l.substring(tab + 1).replace("\\n", "\n");
                    checkText(p + " id " + id, text);
                    if (map.put(id, text) != null) {
                        fail(p + ": id " + id + " given twice");
                    }
                }
            }
            strings.add(map);
        }
        for (int t = 1; t < TABLES; t++) {
            if (!strings.get(t).keySet().equals(strings.get(0).keySet())) {
                TreeSet<Integer> a = new TreeSet<>(strings.get(0).keySet());
                TreeSet<Integer> b = new TreeSet<>(strings.get(t).keySet());
                TreeSet<Integer> onlyA = new TreeSet<>(a);
                onlyA.removeAll(b);
                b.removeAll(a);
                fail("string table " + t + " differs from table 0: missing " + onlyA + ", extra " + b);
            }
        }
    }

    static void needString(String where, int id) {
        if (id >= 0 && !strings.get(0).containsKey(id)) {
            fail(where + ": string " + id + " is not in the string tables");
        }
    }

    /**
     * Header: int, boolean, short, then at byte 7 a positive short (the "registered" value), then
     * from byte 9 one 16-bit offset per string id, then the zero-ended Latin-1 strings.
     */
    static void writeStringTables() throws IOException {
        for (int t = 0; t < TABLES; t++) {
            TreeMap<Integer, String> map = strings.get(t);
            int count = map.lastKey() + 1;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int base = 9 + count * 2;
            int[] offs = new int[count];
            body.write(0); // the shared empty string for ids without text
            Map<String, Integer> seen = new HashMap<>();
            for (int id = 0; id < count; id++) {
                String s = map.get(id);
                if (s == null || s.isEmpty()) {
                    offs[id] = base;
                    continue;
                }
                Integer at = seen.get(s);
                if (at == null) {
                    at = base + body.size();
                    body.write(s.getBytes(StandardCharsets.ISO_8859_1));
                    body.write(0);
                    seen.put(s, at);
                }
                offs[id] = at;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeInt(0);
            o.writeBoolean(false);
            o.writeShort(0);
            o.writeShort(1);
            for (int off : offs) {
                if (off > 0xFFFF) {
                    fail("string table " + t + " is larger than 64 KB");
                }
                o.writeShort(off);
            }
            o.write(body.toByteArray());
            write(String.valueOf(6 + t), bo.toByteArray());
        }
    }

    // ---------------------------------------------------------------- text screens (13-32)

    static void writeTextScreens() throws IOException {
        for (int t = 0; t < TABLES; t++) {
            for (int m = 0; m < 4; m++) {
                Path p = src.resolve("text").resolve(m + "-" + t + ".txt");
                if (!Files.exists(p)) {
                    fail("missing " + p);
                }
                String s = Files.readString(p, StandardCharsets.UTF_8).replace("\r", "").strip();
                checkText(p.toString(), s);
                write(String.valueOf(13 + m + 4 * t), s.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    // ---------------------------------------------------------------- indexed images

    /** An 8-bit indexed image; index 0 is transparent wherever the loaders decode it. */
    static class Img {
        int w;
        int h;
        byte[] px;

        Img(int w, int h) {
            if (w < 1 || h < 1 || w > 255 || h > 255 || (w + 1) * h > 65535) {
                fail("image size " + w + "x" + h + " does not fit makePngImage");
            }
            this.w = w;
            this.h = h;
            px = new byte[w * h];
        }
    }

    interface Painter {
        void paint(Graphics2D g);
    }

    /**
     * Paints with AWT (no antialiasing) and maps each pixel to the nearest palette colour;
     * pixels left transparent become index 0.
     */
    static Img draw(int w, int h, int[] pal, Painter p) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        p.paint(g);
        g.dispose();
        Img img = new Img(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = bi.getRGB(x, y);
                if ((argb >>> 24) < 128) {
                    continue;
                }
                int best = 1;
                long bestD = Long.MAX_VALUE;
                for (int i = 1; i < pal.length; i++) {
                    long d = 0;
                    for (int s = 0; s < 24; s += 8) {
                        int e = ((argb >> s) & 255) - ((pal[i] >> s) & 255);
                        d += e * e;
                    }
                    if (d < bestD) {
                        bestD = d;
                        best = i;
                    }
                }
                img.px[y * w + x] = (byte) best;
            }
        }
        return img;
    }

    static void writeImages(DataOutputStream o, List<Img> imgs) throws IOException {
        o.writeShort(imgs.size());
        for (Img i : imgs) {
            o.writeByte(i.w);
            o.writeByte(i.h);
            o.write(i.px);
        }
    }

    static void writeRgb(DataOutputStream o, int rgb) throws IOException {
        o.writeByte(rgb >> 16);
        o.writeByte(rgb >> 8);
        o.writeByte(rgb);
    }

    static Color col(int rgb) {
        return new Color(rgb);
    }

    // ---------------------------------------------------------------- fonts (3, 4, 5)

    /**
     * TextRenderer.load: default width, line gap, char spacing, glyph count (short), line
     * height, one char code per glyph, then the glyphs in GameState.loadImages format (inline
     * palette, then the images; one glyph = one image as wide as the character's advance).
     */
    static void writeFonts() throws IOException {
        // UI text and titles are dark on the light panels; greys are blended toward the panel.
        writeFont("3", new Font("DejaVu Sans", Font.PLAIN, 12), 1, 0x10202C);
        writeFont("4", new Font("DejaVu Sans", Font.BOLD, 14), 1, 0x1C2A5A);
        writeFont("5", new Font("DejaVu Sans Condensed", Font.BOLD, 12), 1, 0x202020);
    }

    static int mix(int a, int b, int num, int den) {
        int r = 0;
        for (int s = 0; s < 24; s += 8) {
            int ca = (a >> s) & 255;
            int cb = (b >> s) & 255;
            r |= ((ca * num + cb * (den - num)) / den) << s;
        }
        return r;
    }

    static void writeFont(String name, Font font, int lineGap, int ink) throws IOException {
        if (!font.getFamily().startsWith("DejaVu")) {
            System.err.println("MakeData: warning: font " + font.getName() + " not found, using "
                    + font.getFamily());
        }
        int paper = 0xF4EFD8;
        int[] pal = {0xFF00FF, ink, mix(ink, paper, 2, 3), mix(ink, paper, 1, 3)};
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int lineHeight = fm.getAscent() + fm.getDescent();
        List<Integer> codes = new ArrayList<>();
        List<Img> glyphs = new ArrayList<>();
        for (int c = 32; c < 256; c++) {
            if (c > 126 && c < 160) {
                continue;
            }
            int w = Math.max(1, fm.charWidth((char) c));
            BufferedImage bi = new BufferedImage(w, lineHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 0, fm.getAscent());
            g.dispose();
            Img img = new Img(w, lineHeight);
            for (int y = 0; y < lineHeight; y++) {
                for (int x = 0; x < w; x++) {
                    int a = bi.getRGB(x, y) >>> 24;
                    img.px[y * w + x] = (byte) (a >= 200 ? 1 : a >= 130 ? 2 : a >= 70 ? 3 : 0);
                }
            }
            codes.add(c);
            glyphs.add(img);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeByte(fm.charWidth(' '));
        o.writeByte(lineGap);
        o.writeByte(0);
        o.writeShort(codes.size());
        o.writeByte(lineHeight);
        for (int c : codes) {
            o.writeByte(c);
        }
        o.writeShort(pal.length);
        for (int c : pal) {
            writeRgb(o, c);
        }
        writeImages(o, glyphs);
        write(name, bo.toByteArray());
    }

    // ---------------------------------------------------------------- layout (resource 11)

    /**
     * loadTables: sprite-set slot count, a skipped byte, font slot count, colour count and the
     * colours (ints), scene count (short), then each scene as Sprite.load reads it: base width
     * and height, part count, and per part four rect shorts (left, top, right, bottom), four
     * scale shorts (4096 = the edge follows the whole growth of the scene), a kind byte (low
     * nibble kind, 0x20 = shown) and the kind's payload.
     */
    static void writeLayout() throws IOException {
        Path p = src.resolve("layout.txt");
        int slots = 0;
        int fonts = 0;
        List<Integer> colors = new ArrayList<>();
        Map<String, Integer> colorIds = new HashMap<>();
        TreeMap<Integer, int[]> sceneSize = new TreeMap<>();
        TreeMap<Integer, TreeMap<Integer, String[]>> sceneParts = new TreeMap<>();
        int cur = -1;
        for (String l : lines(p)) {
            String[] w = l.replaceAll("#.*", "").trim().split("\\s+");
            switch (w[0]) {
            case "slots":
                slots = Integer.parseInt(w[1]);
                break;
            case "fonts":
                fonts = Integer.parseInt(w[1]);
                break;
            case "color":
                colorIds.put(w[1], colors.size());
                colors.add(Integer.decode(w[2]));
                break;
            case "scene":
                cur = Integer.parseInt(w[1]);
                sceneSize.put(cur, new int[] {Integer.parseInt(w[2]), Integer.parseInt(w[3])});
                sceneParts.put(cur, new TreeMap<>());
                break;
            default:
                if (cur < 0) {
                    fail(p + ": part outside a scene: " + l);
                }
                int n = Integer.parseInt(w[0]);
                if (n < 1 || sceneParts.get(cur).put(n, w) != null) {
                    fail(p + ": scene " + cur + ": bad or repeated part number " + n);
                }
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeByte(slots);
        o.writeByte(0);
        o.writeByte(fonts);
        o.writeByte(colors.size());
        for (int c : colors) {
            o.writeInt(c);
        }
        int sceneCount = sceneSize.lastKey() + 1;
        o.writeShort(sceneCount);
        for (int s = 0; s < sceneCount; s++) {
            int[] size = sceneSize.getOrDefault(s, new int[2]);
            TreeMap<Integer, String[]> parts = sceneParts.getOrDefault(s, new TreeMap<>());
            int count = parts.isEmpty() ? 0 : parts.lastKey();
            o.writeShort(size[0]);
            o.writeShort(size[1]);
            o.writeShort(count);
            // Parts are numbered from 1 in order (no nested scenes are used, so the numbers are
            // the plain part positions); numbers not listed become empty areas.
            for (int n = 1; n <= count; n++) {
                String[] w = parts.getOrDefault(n, new String[] {"" + n, "area", "0", "0", "0", "0"});
                String where = "layout scene " + s + " part " + n;
                String kind = w[1];
                int i = 2;
                int arg1 = 0;
                int arg2 = 0;
                int k;
                switch (kind) {
                case "fill":
                case "rect":
                    k = kind.equals("fill") ? 2 : 5;
                    Integer c = colorIds.get(w[i++]);
                    if (c == null) {
                        fail(where + ": unknown colour " + w[i - 1]);
                    }
                    arg1 = c;
                    break;
                case "tile":
                    k = 1;
                    arg1 = Integer.parseInt(w[i++]);
                    arg2 = Integer.parseInt(w[i++]);
                    break;
                case "area":
                    k = 6;
                    break;
                default:
                    fail(where + ": unknown part kind " + kind);
                    return;
                }
                for (int j = 0; j < 4; j++) {
                    o.writeShort(Integer.parseInt(w[i++]));
                }
                String grow = "0000";
                boolean shown = true;
                for (; i < w.length; i++) {
                    if (w[i].startsWith("grow=")) {
                        grow = w[i].substring(5);
                    } else if (w[i].equals("hidden")) {
                        shown = false;
                    } else {
                        fail(where + ": unknown word " + w[i]);
                    }
                }
                for (int j = 0; j < 4; j++) {
                    o.writeShort(grow.charAt(j) == '1' ? 4096 : 0);
                }
                o.writeByte(k | (shown ? 0x20 : 0));
                if (k == 1) {
                    o.writeShort(arg1);
                    o.writeShort(arg2);
                } else if (k != 6) {
                    o.writeByte(arg1);
                }
            }
        }
        write("11", bo.toByteArray());
    }

    // ---------------------------------------------------------------- menus (resource 12)

    static final String[] OPS = {null, "back", "popto", "push", "state", "exit", "soundon",
        "soundoff", "text", "clear", null, null, "ctext", null, "relayout", "action"};

    /**
     * loadMenus: menu count, a skipped byte, the item-table offset and the data length, then the
     * data. The data starts with one 16-bit header offset per menu id; a header is title, text,
     * initial item, back command, left and right soft-key scene (shorts), the item count (byte)
     * and the item ids (shorts). The item table has one 16-bit record offset per item id; a
     * record is label (short), condition (byte), op count (byte) and per op a code (byte) and a
     * value (short).
     */
    static void writeMenus() throws IOException {
        Path p = src.resolve("menus.txt");
        TreeMap<Integer, int[]> menus = new TreeMap<>();
        TreeMap<Integer, int[]> items = new TreeMap<>();
        for (String l : lines(p)) {
            String[] w = l.replaceAll("#.*", "").trim().split("\\s+");
            String where = p + ": " + l.trim();
            if (w[0].equals("menu")) {
                // menu ID title text init back left right : items...
                if (w.length < 9 || !w[8].equals(":")) {
                    fail(where + ": expected 'menu ID title text init back left right : items'");
                }
                int[] m = new int[6 + w.length - 9];
                for (int i = 0; i < 6; i++) {
                    m[i] = Integer.parseInt(w[2 + i]);
                }
                for (int i = 9; i < w.length; i++) {
                    m[6 + i - 9] = Integer.parseInt(w[i]);
                }
                needString(where, m[0]);
                needString(where, m[1]);
                if (menus.put(Integer.parseInt(w[1]), m) != null) {
                    fail(where + ": menu given twice");
                }
            } else if (w[0].equals("item")) {
                // item ID label cond [op [value]]...
                List<Integer> rec = new ArrayList<>();
                rec.add(Integer.parseInt(w[2]));
                rec.add(Integer.parseInt(w[3]));
                needString(where, rec.get(0));
                for (int i = 4; i < w.length; i++) {
                    int op = Arrays.asList(OPS).indexOf(w[i]);
                    if (op < 0) {
                        fail(where + ": unknown op " + w[i]);
                    }
                    int val = 0;
                    if (i + 1 < w.length && w[i + 1].matches("-?\\d+")) {
                        val = Integer.parseInt(w[++i]);
                    }
                    rec.add(op);
                    rec.add(val);
                }
                int[] r = rec.stream().mapToInt(Integer::intValue).toArray();
                if (items.put(Integer.parseInt(w[1]), r) != null) {
                    fail(where + ": item given twice");
                }
            } else {
                fail(where + ": expected 'menu' or 'item'");
            }
        }
        for (Map.Entry<Integer, int[]> e : menus.entrySet()) {
            int[] m = e.getValue();
            for (int i = 2; i < m.length; i++) {
                if (i != 4 && i != 5 && m[i] >= 0 && !items.containsKey(m[i])) {
                    fail("menu " + e.getKey() + " names item " + m[i] + ", which has no record");
                }
            }
        }
        // Every id that runScript may read (its built-in scripts go up to 101) gets a record.
        int menuCount = menus.lastKey() + 1;
        int itemCount = Math.max(102, items.lastKey() + 1);
        if (menuCount > 127) {
            fail("menu ids must stay below 127");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        int headersAt = 2 * menuCount;
        d.write(new byte[headersAt]);
        int emptyMenu = data.size();
        for (int i = 0; i < 6; i++) {
            d.writeShort(-1);
        }
        d.writeByte(0);
        int[] menuOff = new int[menuCount];
        for (int id = 0; id < menuCount; id++) {
            int[] m = menus.get(id);
            if (m == null) {
                menuOff[id] = emptyMenu;
                continue;
            }
            menuOff[id] = data.size();
            for (int i = 0; i < 6; i++) {
                d.writeShort(m[i]);
            }
            d.writeByte(m.length - 6);
            for (int i = 6; i < m.length; i++) {
                d.writeShort(m[i]);
            }
        }
        int emptyItem = data.size();
        d.writeShort(-1);
        d.writeByte(-1);
        d.writeByte(0);
        int[] itemOff = new int[itemCount];
        for (int id = 0; id < itemCount; id++) {
            int[] r = items.get(id);
            if (r == null) {
                itemOff[id] = emptyItem;
                continue;
            }
            itemOff[id] = data.size();
            d.writeShort(r[0]);
            d.writeByte(r[1]);
            d.writeByte((r.length - 2) / 2);
            for (int i = 2; i < r.length; i += 2) {
                d.writeByte(r[i]);
                d.writeShort(r[i + 1]);
            }
        }
        int tableOffset = data.size();
        for (int off : itemOff) {
            d.writeShort(off);
        }
        byte[] bytes = data.toByteArray();
        for (int id = 0; id < menuCount; id++) {
            bytes[2 * id] = (byte) (menuOff[id] >> 8);
            bytes[2 * id + 1] = (byte) menuOff[id];
        }
        if (bytes.length > 32767) {
            fail("menu table too large");
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeByte(menuCount);
        o.writeByte(0);
        o.writeShort(tableOffset);
        o.writeShort(bytes.length);
        o.write(bytes);
        write("12", bo.toByteArray());
    }

    // ---------------------------------------------------------------- sprite sets

    /**
     * SpriteSet.load: flags (0x08 = palette given by type, here type 2: inline multi-palette),
     * a skipped short, sequence count (0), composite count and total part count (shorts), the
     * composites (part count byte, then frame, x, y as bytes per part; a negative frame names
     * another composite), then the frames as GameState.loadImageSheet reads them.
     *
     * @param variants palette variants 1.. as {index, rgb, index, rgb, ...}; null for an inline
     *                 single palette
     */
    static void spriteSet(String name, int[] pal, int[][] variants, List<Img> frames,
                          int[][] composites) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeByte(variants != null ? 0x08 : 0);
        o.writeShort(0);
        o.writeByte(0);
        int parts = 0;
        for (int[] c : composites) {
            parts += c.length / 3;
        }
        o.writeShort(composites.length);
        o.writeShort(parts);
        for (int[] c : composites) {
            o.writeByte(c.length / 3);
            for (int v : c) {
                o.writeByte(v);
            }
        }
        if (variants != null) {
            o.writeByte(2);
            o.writeByte(1 + variants.length);
            o.writeByte(pal.length);
            o.writeByte(0);
            for (int c : pal) {
                writeRgb(o, c);
            }
            for (int[] v : variants) {
                o.writeByte(v.length / 2);
                for (int i = 0; i < v.length; i += 2) {
                    o.writeByte(v[i]);
                    writeRgb(o, v[i + 1]);
                }
            }
        } else {
            o.writeShort(pal.length);
            for (int c : pal) {
                writeRgb(o, c);
            }
        }
        writeImages(o, frames);
        write(name, bo.toByteArray());
    }

    /** A framed rounded label, as used by the soft-key icons. */
    static Img label(int[] pal, String text, int w, int h) {
        return draw(w, h, pal, g -> {
            g.setColor(col(pal[1]));
            g.fillRoundRect(0, 0, w, h, 6, 6);
            g.setColor(col(pal[2]));
            g.fillRoundRect(1, 1, w - 2, h - 2, 6, 6);
            g.setColor(col(pal[3]));
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 11));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        });
    }

    static Img box(int[] pal, int w, int h, int fill, int edge) {
        return draw(w, h, pal, g -> {
            g.setColor(col(pal[fill]));
            g.fillRect(0, 0, w, h);
            g.setColor(col(pal[edge]));
            g.drawRect(0, 0, w - 1, h - 1);
        });
    }

    static void writeSpriteSets() throws IOException {
        // 200: soft-key icons. drawSoftkeys draws composite k (left corner) and k - 1 (right
        // corner) for k = -11 (scene 172), -13 (52, 55: delete), -15 (17, 18: menu), -17 (11, 49,
        // 53: OK), -19 (1: next) and -23 (50: back); composites -1 .. -24 all exist.
        int[] kpal = {0xFF00FF, 0x1B2A3A, 0xFFD25A, 0x1B2A3A};
        String[] icons = {"OK", "Menu", "\u2190", "Del", "\u25ba", "\u00bb"};
        List<Img> kf = new ArrayList<>();
        for (String s : icons) {
            kf.add(label(kpal, s, s.length() > 2 ? 36 : 30, 18));
        }
        int[] compIcon = new int[24];
        int[][] iconOf = {{11, 5}, {13, 3}, {15, 1}, {17, 0}, {19, 4}, {21, 0}, {23, 2}};
        for (int[] io : iconOf) {
            compIcon[io[0] - 1] = io[1];
            compIcon[io[0]] = io[1];
        }
        int[][] comps = new int[24][];
        for (int i = 0; i < 24; i++) {
            comps[i] = new int[] {compIcon[i], 0, 0};
        }
        spriteSet("200", kpal, null, kf, comps);

        // 217: the emblem. Frame 0 is the game's name: drawn in full colour on the main menu
        // (palette 0) and as a faint watermark behind the other menus (variant 1).
        int[] epal = {0xFF00FF, 0x1B3A5C, 0xFFD25A, 0xE39A34, 0xFFFFFF};
        int[] faint = {1, 0xEDE7CE, 2, 0xF1ECD5, 3, 0xEFE9D1, 4, 0xF1ECD5};
        int[] dusk = {1, 0x3A1B5C, 2, 0xB0E0FF, 3, 0x5AA0E3, 4, 0xFFFFFF};
        Img emblem = draw(160, 100, epal, g -> {
            g.setColor(col(epal[1]));
            g.fillRoundRect(0, 0, 160, 100, 24, 24);
            g.setColor(col(epal[3]));
            g.fillRoundRect(4, 4, 152, 92, 20, 20);
            g.setColor(col(epal[1]));
            g.fillRoundRect(8, 8, 144, 84, 16, 16);
            g.setColor(col(epal[2]));
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 28));
            FontMetrics fm = g.getFontMetrics();
            g.drawString("ZONE", (160 - fm.stringWidth("ZONE")) / 2, 44);
            g.setColor(col(epal[4]));
            g.drawString("RUSH", (160 - fm.stringWidth("RUSH")) / 2, 78);
        });
        spriteSet("217", epal, new int[][] {faint, dusk}, List.of(emblem), new int[0][]);

        // 300-302: small tiles in three tints (loaded with palette variant 2).
        int[] tpal = {0xFF00FF, 0x2B2B2B, 0x4A90D0, 0xFFFFFF};
        int[][] tvars = {{2, 0x50C060}, {2, 0xD05050}};
        for (int n = 300; n <= 302; n++) {
            spriteSet(String.valueOf(n), tpal, tvars, List.of(box(tpal, 16, 16, 2, 1)), new int[0][]);
        }
        // 303: frame 0 the up arrow, frame 1 the down arrow (scene parts "tile 1 0/1").
        int[] apal = {0xFF00FF, 0x1B3A5C};
        Img up = draw(12, 7, apal, g -> {
            g.setColor(col(apal[1]));
            g.fillPolygon(new int[] {0, 6, 12}, new int[] {7, 0, 7}, 3);
        });
        Img down = draw(12, 7, apal, g -> {
            g.setColor(col(apal[1]));
            g.fillPolygon(new int[] {0, 6, 12}, new int[] {0, 7, 0}, 3);
        });
        spriteSet("303", apal, null, List.of(up, down), new int[0][]);
        // 304: the 8x8 tile of the strip drawn under the title bar.
        int[] spal = {0xFF00FF, 0xE39A34, 0x1B3A5C};
        Img strip = draw(8, 8, spal, g -> {
            g.setColor(col(spal[1]));
            g.fillRect(0, 0, 8, 3);
            g.setColor(col(spal[2]));
            g.fillRect(0, 3, 8, 1);
        });
        spriteSet("304", spal, null, List.of(strip), new int[0][]);
        // 305 and 700: plain 8x8 and 16x16 tiles (no screen of GameState draws them).
        spriteSet("305", tpal, null, List.of(box(tpal, 8, 8, 2, 1)), new int[0][]);
        spriteSet("700", tpal, null, List.of(box(tpal, 16, 16, 3, 1)), new int[0][]);

        // 500: BattleGame's set: 0 empty board cell 36x36, 1 target/coin 28x28, 2 cursor 36x36.
        int[] bpal = {0xFF00FF, 0x30506C, 0x3E6A8E, 0xFFD25A, 0xB07A10, 0xFFFFFF};
        Img cell = draw(36, 36, bpal, g -> {
            g.setColor(col(bpal[2]));
            g.fillRect(0, 0, 36, 36);
            g.setColor(col(bpal[1]));
            g.drawRect(0, 0, 35, 35);
        });
        Img coin = draw(28, 28, bpal, g -> {
            g.setColor(col(bpal[4]));
            g.fillOval(0, 0, 28, 28);
            g.setColor(col(bpal[3]));
            g.fillOval(2, 2, 23, 23);
            g.setColor(col(bpal[4]));
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 15));
            g.drawString("$", 9, 19);
        });
        Img cursor = draw(36, 36, bpal, g -> {
            g.setColor(col(bpal[5]));
            g.setStroke(new BasicStroke(3));
            g.drawRect(1, 1, 33, 33);
        });
        spriteSet("500", bpal, null, List.of(cell, coin, cursor), new int[0][]);
    }

    // ---------------------------------------------------------------- PNG images

    static void png(String name, int w, int h, Painter p) throws IOException {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        p.paint(g);
        g.dispose();
        ImageIO.write(bi, "png", new File(out.toFile(), name));
    }

    static void centred(Graphics2D g, String s, int w, int y) {
        g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, y);
    }

    static void writeImages() throws IOException {
        // "/1": splash on the loading screen (white background).
        png("1", 200, 100, g -> {
            g.setColor(col(0x1B3A5C));
            g.fillRoundRect(0, 0, 200, 100, 20, 20);
            g.setColor(Color.WHITE);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 22));
            centred(g, "Northwind", 200, 45);
            g.setFont(new Font("DejaVu Sans", Font.PLAIN, 16));
            centred(g, "Studio", 200, 72);
        });
        // "/2": the title screen picture.
        png("2", 220, 200, g -> {
            g.setColor(col(0x1B3A5C));
            g.fillRoundRect(0, 0, 220, 200, 30, 30);
            g.setColor(col(0xE39A34));
            g.setStroke(new BasicStroke(4));
            g.drawRoundRect(6, 6, 208, 188, 24, 24);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 40));
            g.setColor(col(0xFFD25A));
            centred(g, "ZONE", 220, 90);
            g.setColor(Color.WHITE);
            centred(g, "RUSH", 220, 140);
            g.setFont(new Font("DejaVu Sans", Font.PLAIN, 12));
            centred(g, "Northwind Studio", 220, 176);
        });
        // "/anykey.png": the paused screen before any string table is loaded.
        png("anykey.png", 200, 60, g -> {
            g.setColor(col(0x1B3A5C));
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 18));
            centred(g, "PAUSED", 200, 24);
            g.setFont(new Font("DejaVu Sans", Font.PLAIN, 14));
            centred(g, "Press 5", 200, 48);
        });
        // The descriptor's icon (MIDlet-1: Zone Rush,/icon.png,...).
        png("icon.png", 24, 24, g -> {
            g.setColor(col(0x1B3A5C));
            g.fillRoundRect(0, 0, 24, 24, 8, 8);
            g.setColor(col(0xFFD25A));
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
            centred(g, "ZR", 24, 17);
        });
    }

    // ---------------------------------------------------------------- sounds (1.mid .. 29.mid)

    /**
     * sounds.txt: "N program step-ms notes..." where a note is a name and octave (C4, F#5, Bb3)
     * or '-' for a rest, optionally followed by '*k' to last k steps. Every N from 1 to 29 must be
     * listed. Writes a format-0 Standard MIDI File per line.
     */
    static void writeSounds() throws IOException {
        boolean[] done = new boolean[30];
        for (String l : lines(src.resolve("sounds.txt"))) {
            String[] w = l.replaceAll("#.*", "").trim().split("\\s+");
            int n = Integer.parseInt(w[0]);
            int program = Integer.parseInt(w[1]);
            int stepMs = Integer.parseInt(w[2]);
            ByteArrayOutputStream tr = new ByteArrayOutputStream();
            // 96 ticks per quarter note at 500000 us per quarter: one tick = 5.2 ms.
            tr.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
            tr.write(new byte[] {0, (byte) 0xC0, (byte) program});
            int wait = 0;
            for (int i = 3; i < w.length; i++) {
                String tok = w[i];
                int len = 1;
                int star = tok.indexOf('*');
                if (star > 0) {
                    len = Integer.parseInt(tok.substring(star + 1));
                    tok = tok.substring(0, star);
                }
                int ticks = stepMs * len * 96 / 500;
                if (tok.equals("-")) {
                    wait += ticks;
                    continue;
                }
                int key = noteNumber(tok);
                vlq(tr, wait);
                tr.write(new byte[] {(byte) 0x90, (byte) key, 100});
                vlq(tr, ticks);
                tr.write(new byte[] {(byte) 0x80, (byte) key, 0});
                wait = 0;
            }
            vlq(tr, wait);
            tr.write(new byte[] {(byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeBytes("MThd");
            o.writeInt(6);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            o.writeInt(tr.size());
            o.write(tr.toByteArray());
            write(n + ".mid", bo.toByteArray());
            done[n] = true;
        }
        for (int n = 1; n <= 29; n++) {
            if (!done[n]) {
                fail("sounds.txt has no line for " + n + ".mid");
            }
        }
    }

    static int noteNumber(String s) {
        int base = "C D EF G A B".indexOf(s.charAt(0));
        int i = 1;
        if (s.charAt(i) == '#') {
            base++;
            i++;
        } else if (s.charAt(i) == 'b') {
            base--;
            i++;
        }
        return 12 * (Integer.parseInt(s.substring(i)) + 1) + base;
    }

    static void vlq(ByteArrayOutputStream o, int v) {
        int buf = v & 0x7F;
        while ((v >>= 7) > 0) {
            buf = (buf << 8) | 0x80 | (v & 0x7F);
        }
        while (true) {
            o.write(buf & 0xFF);
            if ((buf & 0x80) == 0) {
                break;
            }
            buf >>= 8;
        }
    }
}
