/*
 * Generates small placeholder game data from text sources. main resolves the project root, wipes
 * the output tree and then runs the builders in a fixed order. images records each image's size in
 * imageSize, and battleTables reads those sizes at the end. scripts returns the music tracks that
 * the map sections name, and each builder assembles its bytes in a Bin before handing them to
 * write.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Remakes every file under src/main/resources from the readable sources beside it (images.txt, tables.txt,
 * maps.txt, scripts.txt) and the image name table in SpriteDrawer.java. Run from the project root:
 * {@code java tools/MakeResources.java}. The output is byte-for-byte the same on every run: PNGs use stored
 * (uncompressed) deflate blocks and carry no time stamp. Layouts follow the game's readers (GameWorld loaders,
 * Camera.loadMapFile, SpriteDrawer.loadImageBank, ScriptLoader.loadScript).
 */
public class MakeResources {
    /**
     * Both are set once at the start of main; every reader and writer below resolves its paths
     * against them.
     */
    static Path root, out;

    public static void main(String[] args) throws IOException {
        root = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        // A directory with no tools subdirectory is taken to be inside the project, so running
        // from tools/ still finds the root.
        if (!Files.isDirectory(root.resolve("tools"))) root = root.getParent();
        out = root.resolve("src/main/resources");
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                // Reverse order deletes each directory's contents before the directory itself, so
                // every delete finds it empty and no file from an earlier run survives.
                for (Path p : s.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) Files.delete(p);
            }
        }
        images();
        tables();
        maps();
        TreeSet<Integer> tracks = scripts();
        tracks.add(0); // sound prompt, game over, ending
        tracks.add(5); // monster battle
        // The TreeSet holds each track once, in ascending order.
        for (int t : tracks) write("mid/" + t + ".mid", midi(t));
        // This must run after images, because it looks up the sizes that images recorded.
        battleTables();
        System.out.println("resources written to " + out);
    }

    // ---------------------------------------------------------------- output helpers

    static class Bin {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        /**
         * DataOutputStream writes straight through to buf, so bytes from put and from writeShort
         * or writeInt land in call order; multi-byte values are big-endian.
         */
        DataOutputStream d = new DataOutputStream(buf);

        Bin u8(int v) { return put(v, 0, 255); }
        Bin s8(int v) { return put(v, -128, 127); }
        Bin put(int v, int lo, int hi) {
            if (v < lo || v > hi) throw new IllegalArgumentException("byte out of range: " + v);
            buf.write(v);
            return this;
        }
        Bin s16(int v) {
            // The range admits both signed and unsigned 16-bit values; writeShort keeps the low 16
            // bits, so -1 and 65535 both give FF FF.
            if (v < -32768 || v > 65535) throw new IllegalArgumentException("short out of range: " + v);
            try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); }
            return this;
        }
        Bin s32(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bin bytes(byte[] b) { buf.write(b, 0, b.length); return this; }
        /** short byte length + UTF-8 bytes (the loaders' new byte[readShort()] + new String(b, "UTF-8")). */
        Bin utf16(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); return s16(b.length).bytes(b); }
        byte[] get() { return buf.toByteArray(); }
    }

    static void write(String rel, byte[] data) throws IOException {
        Path p = out.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    static List<String> lines(String file) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(root.resolve("tools").resolve(file), StandardCharsets.UTF_8)) {
            String t = l.trim();
            // Blank lines, a lone # and lines starting with "# " are skipped; a line starting with
            // #x is kept. Trailing blanks are cut, but leading ones stay.
            if (!t.isEmpty() && !t.equals("#") && !t.startsWith("# ")) r.add(l.replaceAll("\\s+$", ""));
        }
        return r;
    }

    /** Splits on blanks, keeping "quoted text" and [bracketed, lists] whole; quotes are removed. */
    static List<String> words(String line) {
        List<String> r = new ArrayList<>();
        // Only the quoted form sets group 1. Such a word keeps a leading quote as a marker that
        // text strips, so later code can tell text from a bare word: say 1 "hi there" gives say, 1
        // and the marker followed by hi there.
        Matcher m = Pattern.compile("\"([^\"]*)\"|\\[[^\\]]*\\]|\\S+").matcher(line);
        while (m.find()) r.add(m.group(1) != null ? "\"" + m.group(1) : m.group());
        return r;
    }

    static String text(String w) { return w.startsWith("\"") ? w.substring(1) : w; }

    // ---------------------------------------------------------------- PNG (palette, stored deflate)

    static byte[] png(int w, int h, int[] rgb, int bits, int[][] index) {
        Bin raw = new Bin();
        for (int y = 0; y < h; y++) {
            raw.u8(0); // filter: none
            int acc = 0, n = 0;
            for (int x = 0; x < w; x++) {
                // Pixels are packed high bits first, and a byte is emitted only when exactly 8
                // bits have collected, so bits must divide 8, as the 1 and 4 used here do.
                acc = (acc << bits) | index[y][x];
                n += bits;
                if (n == 8) { raw.u8(acc); acc = 0; n = 0; }
            }
            // A partial last byte is padded with zero bits on the right: a 3-pixel row at 4 bits
            // holding indices 1, 2, 3 gives 0x12 then 0x30.
            if (n > 0) raw.u8(acc << (8 - n));
        }
        byte[] data = raw.get();
        Bin z = new Bin().u8(0x78).u8(0x01);
        // Each stored block holds at most 65535 bytes, and the off == 0 test yields one block even
        // for empty data; 70000 bytes become blocks of 65535 and 4465.
        for (int off = 0; off == 0 || off < data.length; off += 65535) {
            int len = Math.min(65535, data.length - off);
            // A first byte of 1 marks the final block, of type stored; the length follows low byte
            // first, then its one's complement.
            z.u8(off + len >= data.length ? 1 : 0).u8(len & 255).u8(len >> 8).u8(~len & 255).u8((~len >> 8) & 255);
            z.buf.write(data, off, len);
        }
        Adler32 ad = new Adler32();
        ad.update(data);
        // The Adler-32 of the uncompressed rows closes the zlib stream.
        z.s32((int) ad.getValue());
        Bin plte = new Bin();
        // Each palette entry is three bytes, red, green, blue; the palette's length bounds the
        // indices.
        for (int c : rgb) plte.u8(c >> 16 & 255).u8(c >> 8 & 255).u8(c & 255);
        Bin p = new Bin().bytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // Colour type 3 means palette indices; zeros follow for the compression, filter and
        // interlace methods.
        chunk(p, "IHDR", new Bin().s32(w).s32(h).u8(bits).u8(3).u8(0).u8(0).u8(0).get());
        chunk(p, "PLTE", plte.get());
        chunk(p, "IDAT", z.get());
        chunk(p, "IEND", new byte[0]);
        return p.get();
    }

    static void chunk(Bin p, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        p.s32(data.length).bytes(t).bytes(data).s32((int) crc.getValue());
    }

    /** One flat colour; with band > 0 every band-wide column (or row) takes the next of 8 shades. */
    static byte[] flatPng(int w, int h, int rgb, int band, boolean rows) {
        int shades = band > 0 ? 8 : 1;
        int[] pal = new int[shades];
        // The shades fall 8 percent per step, from 100 percent down to 44 percent for the eighth.
        for (int k = 0; k < shades; k++) pal[k] = shade(rgb, 100 - 8 * k);
        int[][] idx = new int[h][w];
        // With band 4 in columns, x 0..3 take shade 0, x 4..7 take shade 1, and x 32..35 wrap back
        // to shade 0.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) idx[y][x] = band > 0 ? ((rows ? y : x) / band) % shades : 0;
        return png(w, h, pal, band > 0 ? 4 : 1, idx);
    }

    static int shade(int rgb, int pct) {
        return ((rgb >> 16 & 255) * pct / 100) << 16 | ((rgb >> 8 & 255) * pct / 100) << 8 | (rgb & 255) * pct / 100;
    }

    // ---------------------------------------------------------------- images

    static Map<String, int[]> imageSize = new LinkedHashMap<>();

    static void images() throws IOException {
        String src = Files.readString(root.resolve("src/main/java/SpriteDrawer.java"), StandardCharsets.UTF_8);
        // The non-greedy match stops at the first closing brace, so the initializer must contain
        // no nested braces.
        Matcher m = Pattern.compile("IMAGE_NAMES\\s*=\\s*\\{(.*?)\\}", Pattern.DOTALL).matcher(src);
        if (!m.find()) throw new IllegalStateException("IMAGE_NAMES not found in SpriteDrawer.java");
        List<String> names = new ArrayList<>();
        Matcher q = Pattern.compile("\"([^\"]+)\"").matcher(m.group(1));
        while (q.find()) names.add(q.group(1));
        List<String[]> rules = new ArrayList<>();
        for (String l : lines("images.txt")) rules.add(l.trim().split("\\s+"));
        for (String name : names) {
            int w = 64, h = 64, band = 0;
            boolean rows = false;
            for (String[] r : rules) {
                // Each rule is a regular expression matched against the whole name; the first
                // match wins, and a name matching none stays 64x64 and flat.
                if (!name.matches(r[0])) continue;
                w = Integer.parseInt(r[1]);
                h = Integer.parseInt(r[2]);
                if (r.length > 3) {
                    // The fourth word is any five-character key followed by the band width; rows=
                    // bands by row, and any other key bands by column.
                    rows = r[3].startsWith("rows=");
                    band = Integer.parseInt(r[3].substring(5));
                }
                break;
            }
            CRC32 c = new CRC32();
            c.update(name.getBytes(StandardCharsets.UTF_8));
            // The hue comes from the name's CRC32, so each image keeps its colour on every run.
            int rgb = java.awt.Color.HSBtoRGB((c.getValue() % 360) / 360f, 0.45f, 0.85f) & 0xffffff;
            imageSize.put(name, new int[] {w, h});
            write("images/" + name + ".png", flatPng(w, h, rgb, band, rows));
        }
    }

    // ---------------------------------------------------------------- equip.dat, item.dat, fighter.dat, skill.dat

    static void tables() throws IOException {
        Map<String, List<String[]>> sec = new LinkedHashMap<>();
        List<String[]> cur = null;
        for (String l : lines("tables.txt")) {
            // A line starting with [ opens the section named between the brackets; every other
            // line is split on blanks into the current section.
            if (l.startsWith("[")) sec.put(l.substring(1, l.length() - 1), cur = new ArrayList<>());
            else cur.add(l.trim().split("\\s+"));
        }
        // table only checks column 0, the id, for equip, item and fighter and does not write it;
        // the later columns go out at fixed widths.
        write("equip.dat", table(sec.get("equip"), 10, (b, r) -> b.s16(i(r[1])).utf16(r[2]).s8(i(r[3])).s8(i(r[4]))
                .s16(i(r[5])).s16(i(r[6])).s8(i(r[7])).s8(i(r[8])).s16(i(r[9]))));
        write("item.dat", table(sec.get("item"), 21, (b, r) -> b.s8(i(r[1])).utf16(r[2]).utf16(r[3]).s8(i(r[4]))
                .s8(i(r[5])).s8(i(r[6])).s8(i(r[7])).s16(i(r[8])).s16(i(r[9])).s8(i(r[10])).s8(i(r[11]))
                .s8(i(r[12])).s16(i(r[13])).s8(i(r[14])).s8(i(r[15])).s16(i(r[16])).s8(i(r[17])).s8(i(r[18]))
                .s8(i(r[19])).s8(i(r[20]))));
        write("fighter.dat", table(sec.get("fighter"), 16, (b, r) -> b.s8(i(r[1])).utf16(r[2]).utf16(r[3])
                .s8(i(r[4])).s8(i(r[5])).s32(i(r[6])).s16(i(r[7])).s16(i(r[8])).s16(i(r[9])).s16(i(r[10]))
                .s8(i(r[11])).s8(i(r[12])).s8(i(r[13])).s16(i(r[14])).s8(i(r[15]))));
        // skill.dat: "count N", listed rows by id, "default" for the rest
        int count = 0;
        String[] def = null;
        Map<Integer, String[]> byId = new LinkedHashMap<>();
        for (String[] r : sec.get("skill")) {
            if (r[0].equals("count")) count = i(r[1]);
            else if (r[0].equals("default")) def = r;
            else byId.put(i(r[0]), r);
        }
        List<String[]> rows = new ArrayList<>();
        for (int id = 0; id < count; id++) {
            // Each id below count takes its listed row or a copy of the default; the clone stops
            // the id written next from changing the shared default, and listed ids at or above
            // count are dropped.
            String[] r = byId.getOrDefault(id, def).clone();
            r[0] = "" + id;
            rows.add(r);
        }
        // Skill rows do write the id, and they pad the fields that have no source column with
        // zeros.
        write("skill.dat", table(rows, 13, (b, r) -> b.s16(i(r[0])).utf16(r[1]).utf16(r[2]).s8(i(r[3])).s8(i(r[4]))
                .s8(i(r[5])).s8(i(r[6])).s8(0).s8(0).s8(i(r[7])).s16(0).s8(0).utf16(r[8]).utf16(r[9]).s8(0)
                .s16(i(r[10])).s16(i(r[11])).s16(i(r[12])).s8(0).s8(0)));
    }

    interface Row { void put(Bin b, String[] r); }

    static byte[] table(List<String[]> rows, int columns, Row row) {
        Bin b = new Bin().s16(rows.size());
        for (int k = 0; k < rows.size(); k++) {
            String[] r = rows.get(k);
            // Rows must come in id order from 0, with exactly the given number of words; a row
            // with id 2 in position 1 throws.
            if (r.length != columns || i(r[0]) != k) throw new IllegalArgumentException("bad row: " + String.join(" ", r));
            row.put(b, r);
        }
        return b.get();
    }

    static int i(String s) { return Integer.parseInt(s); }

    // ---------------------------------------------------------------- maps and tile images

    static void maps() throws IOException {
        List<String[]> tiles = new ArrayList<>();
        Map<String, List<String>> maps = new LinkedHashMap<>();
        List<String> cur = null;
        for (String l : lines("maps.txt")) {
            String[] w = l.trim().split("\\s+");
            // A tile line has five words: tile, a one-character map symbol, an image name, a hex
            // colour and a hex tile value; map NAME starts a map, and the lines after it are its
            // rows.
            if (w[0].equals("tile") && w.length == 5) tiles.add(w);
            else if (w[0].equals("map")) maps.put(w[1], cur = new ArrayList<>());
            else cur.add(l.trim());
        }
        // /imgMapPackage.dat: 'A' marker, count, names, (start, end) offsets after the table, PNG data
        Bin names = new Bin(), offs = new Bin(), data = new Bin();
        for (String[] t : tiles) {
            byte[] n = t[2].getBytes(StandardCharsets.US_ASCII);
            names.u8(n.length).bytes(n);
            byte[] img = flatPng(16, 16, Integer.parseInt(t[3], 16), 0, false);
            // Offsets count from the start of the PNG data: two tiles of L bytes get (0, L) and
            // (L, 2L).
            offs.s32(data.buf.size()).s32(data.buf.size() + img.length);
            data.bytes(img);
        }
        // The layout is marker, count, all names, all offset pairs, then the images.
        write("imgMapPackage.dat", new Bin().s16(0x41).s16(tiles.size()).bytes(names.get()).bytes(offs.get())
                .bytes(data.get()).get());
        for (Map.Entry<String, List<String>> e : maps.entrySet()) {
            List<String> rows = e.getValue();
            // The first row fixes the width, and each row is checked against it below.
            int h = rows.size(), w = rows.get(0).length();
            Bin b = new Bin().u8(2).u8(w).u8(h).s8(16).s8(16);
            // Cell (x, y) is byte x*h+y of the grid: in a 3-row map, cell (1, 0) is byte 3.
            for (int x = 0; x < w; x++) {          // column-major cells
                for (int y = 0; y < h; y++) {
                    String row = rows.get(y);
                    if (row.length() != w) throw new IllegalArgumentException(e.getKey() + ": ragged row " + y);
                    // The byte stored is the index of the first tile whose symbol matches, and a
                    // symbol that no tile declares throws.
                    int k = 0;
                    while (k < tiles.size() && tiles.get(k)[1].charAt(0) != row.charAt(x)) k++;
                    if (k == tiles.size()) throw new IllegalArgumentException("unknown tile " + row.charAt(x));
                    b.u8(k);
                }
            }
            b.s16(tiles.size());
            // The hex value is written as a short, so values up to FFFF fit.
            for (String[] t : tiles) b.s8(t[2].length()).bytes(t[2].getBytes(StandardCharsets.US_ASCII)).s16(Integer.parseInt(t[4], 16));
            b.u8(w).u8(h).s8(16).s8(16);             // layer 1: empty
            for (int k = 0; k < w * h; k++) b.u8(255);
            b.s16(0);
            write("map/" + e.getKey() + ".dat", b.get());
        }
    }

    // ---------------------------------------------------------------- SPackage.dat and monster tables

    static final List<String> FACING = Arrays.asList("up", "right", "down", "left");
    /** name -> op number and operands; $ takes the next argument of the script line, $s the same as text. */
    static final String[] OPS = {
        "flag 1 $", "move 2 $ $ $ $ T", "mat 3 add $ $", "say 4 $ $ $ $s", "var 6 $s $s", "wait 9 0 $",
        "choose 16 $ $ $", "end 18", "party 19 $", "enemy 20 $", "fight 21 $ $ -", "quest 23 $ $",
        "unquest 24 $ $", "skill 25 true $ $", "equip 26 add $ 1", "gold 31 add $", "story 37 $s", "shop 40 $",
        "goods 41 $", "sell 42", "save 45", "pay 48 $"};

    /**
     * Holds what is gathered between one rank line and the next: the map section, the npcs, the
     * per-frame scripts with their lines, and the string and array tables that operands index;
     * depth counts the if blocks still open.
     */
    static class Rank {
        int id;
        short[] section;
        List<short[]> npcs = new ArrayList<>();
        List<short[]> scripts = new ArrayList<>();   // {tokens..}
        List<List<short[]>> lines = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        List<short[]> arrays = new ArrayList<>();
        List<short[]> monsters = new ArrayList<>();
        int depth;

        int str(String s) {
            // Equal strings share one entry.
            int k = strings.indexOf(s);
            if (k < 0) { strings.add(s); k = strings.size() - 1; }
            return k;
        }

        int arr(short[] a) { arrays.add(a); return arrays.size() - 1; }

        /** Encodes one operand: numbers kind 5/6, T/F kind 7, [..] array, - absent, text a string entry. */
        short operand(String w) {
            // The top three bits tag the kind, and numbers keep their magnitude below the tag: 5
            // gives 0xA005 and -5 gives 0xC005, and magnitudes above 8190 throw.
            if (w.matches("-?\\d+")) {
                int v = i(w);
                if (Math.abs(v) > 8190) throw new IllegalArgumentException("literal too large: " + v);
                return (short) (v >= 0 ? 0xA000 | v : 0xC000 | -v);
            }
            if (w.equals("T")) return (short) 0xE000;
            if (w.equals("F")) return (short) 0xE001;
            if (w.equals("-")) return (short) 0x1FFF;
            if (w.startsWith("[")) return (short) (0x6000 | arr(list(w)));
            // Any other word, including a bare one such as add, becomes a string entry with its
            // text marker removed.
            return (short) (0x4000 | str(text(w)));
        }
    }

    static short[] list(String w) {
        // Turns [1, 2,3] into {1, 2, 3}, cutting each value to a short.
        String[] p = w.substring(1, w.length() - 1).split(",");
        short[] a = new short[p.length];
        for (int k = 0; k < p.length; k++) a[k] = (short) i(p[k].trim());
        return a;
    }

    static int[] cell(String w) {
        String[] p = w.split(",");
        return new int[] {i(p[0]), i(p[1])};
    }

    static TreeSet<Integer> scripts() throws IOException {
        List<Rank> ranks = new ArrayList<>();
        TreeSet<Integer> tracks = new TreeSet<>();
        Rank r = null;
        for (String l : lines("scripts.txt")) {
            List<String> w = words(l.trim());
            String k = w.get(0);
            if (k.equals("rank")) {
                if (r != null && r.depth != 0) throw new IllegalArgumentException("if without endif");
                ranks.add(r = new Rank());
                r.id = i(w.get(1));
            } else if (k.equals("map")) {
                // layoutId, title, mapName, effect, battle background, music track, monster pool
                r.section = new short[] {r.operand(w.get(1)), r.operand(w.get(2)), r.operand(w.get(3)),
                    r.operand(w.get(4)), r.operand(w.get(5)), r.operand(w.get(6)), r.operand(w.get(7))};
                // Word 6, the section's music track, is collected so that main writes its MIDI
                // file.
                tracks.add(i(w.get(6)));
            } else if (k.equals("npc")) {
                int[] c = cell(w.get(3));
                // Tiles become pixels at 16 each, and the facing is its index in FACING, from up 0
                // to left 3.
                short a = (short) (0x6000 | r.arr(new short[] {(short) i(w.get(2)), (short) (16 * c[0]),
                    (short) (16 * c[1]), 0, 0, (short) FACING.indexOf(w.get(4))}));
                // name, shadow (0 = drawn), visible, wanders, mirrored, {kind,x,y,-,height,facing}, speed, delay
                r.npcs.add(new short[] {r.operand(w.get(1)), r.operand("0"), r.operand("T"), r.operand("F"),
                    r.operand("F"), a, r.operand("2"), r.operand("4")});
            } else if (k.equals("monster")) {
                int[] c = cell(w.get(1));
                // Monsters stand at the tile's centre: cell 2,3 gives (40, 56), and still stores
                // facing -1.
                r.monsters.add(new short[] {0, (short) (16 * c[0] + 8), (short) (16 * c[1] + 8),
                    (short) (w.get(2).equals("still") ? -1 : FACING.indexOf(w.get(2)))});
            } else if (k.equals("on")) {
                if (r.depth != 0) throw new IllegalArgumentException("if without endif");
                String t = w.get(1);
                if (t.startsWith("area,")) {
                    int[] c = cell(t.substring(5));
                    // Area 2,3 becomes the 16x16 box area,32,64,16,16, whose y is the tile's
                    // bottom edge.
                    t = "area," + 16 * c[0] + "," + (16 * c[1] + 16) + ",16,16";
                }
                int flag = -1;
                boolean wait = false;
                for (String o : w.subList(2, w.size())) {
                    if (o.startsWith("flag=")) flag = i(o.substring(5));
                    else if (o.equals("wait")) wait = true;
                }
                // type 1 (per-frame), flag, target text, wait for the OK key
                r.scripts.add(new short[] {r.operand("1"), r.operand("" + flag), r.operand("\"on " + t),
                    r.operand(wait ? "T" : "F")});
                r.lines.add(new ArrayList<>());
            } else {
                r.lines.get(r.lines.size() - 1).add(line(r, w));
            }
        }
        // The header holds the marker a and the rank count, then an id and block length per rank;
        // the blocks follow in the same order, so a rank's offset is the sum of the lengths before
        // it.
        Bin head = new Bin().s16('a').s16(ranks.size()), body = new Bin();
        for (Rank x : ranks) {
            byte[] b = rankBlock(x);
            head.s16(x.id).s16(b.length);
            body.bytes(b);
            if (!x.monsters.isEmpty()) {
                Bin m = new Bin().s16(x.monsters.size());
                for (short[] row : x.monsters) { m.s8(row.length); for (short v : row) m.s16(v); }
                // The file is named by the layout id with its number tag masked off, so layout 3
                // gives data/b3.bin.
                write("data/b" + (x.section[0] & 8191) + ".bin", m.get());
            }
        }
        write("SPackage.dat", head.bytes(body.get()).get());
        return tracks;
    }

    static short[] line(Rank r, List<String> w) {
        String k = w.get(0);
        List<Short> s = new ArrayList<>();
        if (k.equals("if")) {
            r.depth++;
            s.add((short) 255);
            // The condition's words are joined with nothing between them, so if flag 3 stores
            // flag3.
            s.add((short) (0x2000 | r.str(String.join("", w.subList(1, w.size())))));
        } else if (k.equals("else")) {
            s.add((short) 237);
        } else if (k.equals("endif")) {
            r.depth--;
            s.add((short) 254);
        } else {
            List<String> args = new ArrayList<>(w.subList(1, w.size()));
            String[] op = null;
            // In an OPS template, $ takes the next argument, $s takes it as text, and any other
            // word is a fixed operand; the trailing space stops one name from matching a longer
            // name that begins with it.
            for (String o : OPS) if (o.startsWith(k + " ")) op = o.split(" ");
            if (k.equals("move")) {       // rank col row facing -> rank, pixel x, foot y, facing
                // move 1 2 3 left becomes arguments 1, 32, 64, 3.
                args.set(1, "" + 16 * i(args.get(1)));
                args.set(2, "" + (16 * i(args.get(2)) + 16));
                args.set(3, "" + FACING.indexOf(args.get(3)));
            }
            if (op == null) {              // a plain op number with its operands
                // A numeric first word is the op number itself; a word that is neither in OPS nor
                // a number makes i throw.
                s.add((short) i(k));
                for (String a : args) s.add(r.operand(a));
            } else {
                s.add((short) i(op[1]));
                int n = 0;
                for (int j = 2; j < op.length; j++) {
                    // Forcing the marker keeps a numeric argument as text: a $s argument of 5
                    // becomes string 5, not 0xA005.
                    if (!op[j].startsWith("$")) s.add(r.operand(op[j]));
                    else if (op[j].equals("$s")) s.add(r.operand("\"" + text(args.get(n++))));
                    else s.add(r.operand(args.get(n++)));
                }
                if (n != args.size()) throw new IllegalArgumentException("wrong argument count: " + w);
            }
        }
        short[] a = new short[s.size()];
        for (int j = 0; j < a.length; j++) a[j] = s.get(j);
        return a;
    }

    static byte[] rankBlock(Rank r) {
        // Every list, and every entry within one, is written after its count as a short.
        Bin b = new Bin().s16(r.section.length);
        for (short v : r.section) b.s16(v);
        b.s16(r.npcs.size());
        for (short[] n : r.npcs) { b.s16(n.length); for (short v : n) b.s16(v); }
        b.s16(r.scripts.size());
        for (int k = 0; k < r.scripts.size(); k++) {
            short[] t = r.scripts.get(k);
            b.s16(t.length);
            for (short v : t) b.s16(v);
            List<short[]> ls = r.lines.get(k);
            if (ls.isEmpty()) throw new IllegalArgumentException("empty script in rank " + r.id);
            b.s16(ls.size());
            for (short[] l : ls) { b.s16(l.length); for (short v : l) b.s16(v); }
        }
        b.s16(r.strings.size());
        for (String s : r.strings) b.utf16(s);
        b.s16(0); // int table
        b.s16(r.arrays.size());
        for (short[] a : r.arrays) { b.s16(a.length); for (short v : a) b.s16(v); }
        return b.get();
    }

    // ---------------------------------------------------------------- music

    /** A format-0 MIDI file: tempo, piano, eight quarter notes of a scale picked by the track number. */
    static byte[] midi(int track) {
        // At delta 0 comes a set-tempo meta event, then a program change to program 0.
        Bin t = new Bin().u8(0).u8(0xFF).u8(0x51).u8(3).u8(0x07).u8(0xA1).u8(0x20).u8(0).u8(0xC0).u8(0);
        int[] steps = {0, 2, 4, 5, 7, 5, 4, 2};
        for (int k = 0; k < 8; k++) {
            // track 0 plays 60 62 64 65 67 65 64 62, and track 5 starts at 60 + (25 mod 12 = 1) +
            // steps[5] = 66.
            int note = 60 + (track * 5) % 12 + steps[(k + track) % 8];
            // Each note ends 0x60 = 96 ticks after it starts, which is one quarter at the header's
            // division.
            t.u8(0).u8(0x90).u8(note).u8(0x50).u8(0x60).u8(0x80).u8(note).u8(0x40);
        }
        byte[] ev = t.u8(0).u8(0xFF).u8(0x2F).u8(0).get();
        // The header gives format 0, one track and 96 ticks per quarter.
        return new Bin().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).s32(6).s16(0).s16(1).s16(96)
                .bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).s32(ev.length).bytes(ev).get();
    }

    // ---------------------------------------------------------------- effect and fighter tables

    static void battleTables() throws IOException {
        // /data/e<n>_m.bin for every effect n (0..63) that has an eft<n> image and no built-in GameData table
        // (5, 15, 23, 35, 38, 47): animation 0, six frames of the whole image centred on the spawn point.
        // Frame bytes: frame, flip, hold, x offset, mirrored x offset, y offset, spare (offsets stored negated).
        for (int n = 0; n < 64; n++) {
            int[] sz = imageSize.get("eft" + n);
            // Effects with no eft image, or with a built-in table, get no file.
            if (sz == null || Arrays.asList(5, 15, 23, 35, 38, 47).contains(n)) continue;
            Bin b = new Bin().s8(1).s8(0).s8(6);
            // Halves of the image sides: a 40x30 image gives 20, 20 and -15, and s8 throws when a
            // half leaves -128..127.
            for (int f = 0; f < 6; f++) b.s8(0).s8(0).s8(1).s8(sz[0] / 2).s8(sz[0] / 2).s8(-sz[1] / 2).s8(0);
            write("data/e" + n + "_m.bin", b.get());
        }
        // /data/f<n>_c.bin: one clip, the whole f<n> image; /data/f<n>_f.bin: 16 frames of that clip, drawn
        // bottom-anchored and centred. Part bytes as SpriteDrawer.drawFrame reads them: clip, x, y, mirrored x, flip.
        for (int n = 0; n < 26; n++) {
            int[] sz = imageSize.getOrDefault("f" + n, new int[] {48, 48});
            // The sides are written as unsigned bytes, so sides above 255 throw; a name missing
            // from IMAGE_NAMES is sized 48x48.
            write("data/f" + n + "_c.bin", new Bin().s16(1).u8(0).u8(0).u8(sz[0]).u8(sz[1]).get());
            Bin f = new Bin().s8(16);
            // A 48-wide image puts its part at x -24.
            for (int k = 0; k < 16; k++) f.s8(1).u8(0).s8(-sz[0] / 2).s8(0).s8(-sz[0] / 2).s8(0);
            write("data/f" + n + "_f.bin", f.get());
        }
        // /data/adjust<j>.bin (hero class j; ShopItem.setPose): row p = {first frame, frame count, ticks per frame,
        // unused} for poses 0..12. Every pose shows frames 0 and 1 for 3 ticks each; pose 7 (dodge, escape) lasts
        // 12 ticks, as the escape needs 10.
        for (int j = 0; j < 3; j++) {
            Bin b = new Bin().s16(13);
            // Each pose plays 2 frames; pose 7 holds each for 6 ticks, so 2 x 6 = 12, where the
            // other poses take 2 x 3 = 6.
            for (int p = 0; p < 13; p++) b.s8(0).s8(2).s8(p == 7 ? 6 : 3).s8(0);
            write("data/adjust" + j + ".bin", b.get());
        }
    }
}
