/*
 * Walks the source tree recursively, mirroring each subdirectory under the output directory, and
 * turns each X.txt whose X has a known extension into the bytes of X. Other files are skipped.
 * Pack and single-entry sources share one spec language. specs joins continuation lines, tokens
 * splits a spec and keeps quoted strings whole, and entry dispatches on the first token. It hands
 * off to the png builder, a raw file read relative to the source root, midi or data. The language
 * builder reads the text lines directly, and so does the top-level png builder.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: makes the jar's resources from the plain sources under src/res.
 * Each file X.txt builds X: *.dat a language file (a line a string, int count then UTF strings),
 * *.png a one-colour placeholder ("W H RRGGBB"), *.pak a pack of numbered entries (the layout
 * app.display.ResourceLoader reads), *.res one entry after a 4-byte header.
 * Usage: java src/build/ResBuild.java SRC_DIR OUT_DIR
 */
public class ResBuild {

    /**
     * The source directory is passed both as root, against which "file" paths resolve, and as the
     * first directory to walk.
     */
    public static void main(String[] args) throws Exception {
        build(new File(args[0]), new File(args[0]), new File(args[1]));
    }

    /**
     * Recurses into each subdirectory with out extended by the same name, so the output tree
     * mirrors the source tree while root stays fixed. A dir for which listFiles returns null is
     * skipped.
     */
    static void build(File root, File dir, File out) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                build(root, f, new File(out, f.getName()));
            } else if (f.getName().endsWith(".txt")) {
                // Drops the ".txt" suffix, e.g. "en.dat.txt" becomes "en.dat", whose own extension
                // then picks the builder.
                String name = f.getName().substring(0, f.getName().length() - 4);
                List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                byte[] data;
                if (name.endsWith(".dat")) data = language(lines);
                else if (name.endsWith(".png")) data = png(lines.get(0).trim().split("\\s+"), 0);
                else if (name.endsWith(".pak")) data = pak(root, lines, f);
                else if (name.endsWith(".res")) data = res(root, lines, f);
                else continue;
                // Reached only when a builder ran, so a directory holding no buildable source gets
                // no output directory.
                out.mkdirs();
                Files.write(new File(out, name).toPath(), data);
            }
        }
    }

    static byte[] language(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is the number of lines read, blank ones included, since each line is one
        // string index.
        out.writeInt(lines.size());
        for (String line : lines) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // A backslash followed by n gives a newline and followed by any other character
                // gives that character, so a doubled backslash yields one; a backslash at the end
                // of a line is kept as it is.
                if (c == '\\' && i + 1 < line.length()) {
                    char n = line.charAt(++i);
                    s.append(n == 'n' ? '\n' : n);
                } else {
                    s.append(c);
                }
            }
            out.writeUTF(s.toString());
        }
        return bytes.toByteArray();
    }

    /** "W H RRGGBB...": with N colours, N frames side by side, each one flat colour. */
    static byte[] png(String[] t, int from) throws IOException {
        // The tokens from index from on are W, H and the colours; entry passes from as 1 so that
        // its leading "png" kind word is skipped.
        int w = Integer.parseInt(t[from]), h = Integer.parseInt(t[from + 1]);
        int frames = t.length - from - 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            // Column x takes colour number x * frames / w, which cuts the width into equal bands:
            // with w 4 and two colours, columns 0 and 1 take the first and columns 2 and 3 the
            // second.
            int rgb = Integer.parseInt(t[from + 2 + x * frames / w], 16);
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** Joins continuation lines (those starting with white space) and drops comments and blanks. */
    static List<String> specs(List<String> lines) {
        List<String> specs = new ArrayList<>();
        for (String line : lines) {
            // Blank lines and lines whose first non-space character is # are dropped before the
            // continuation test, so charAt(0) below always has a character.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            // An indented line is appended to the previous spec with one space; an indented first
            // line, having nothing to join, starts a spec of its own.
            if (Character.isWhitespace(line.charAt(0)) && !specs.isEmpty())
                specs.set(specs.size() - 1, specs.get(specs.size() - 1) + " " + line.trim());
            else
                specs.add(line.trim());
        }
        return specs;
    }

    static byte[] pak(File root, List<String> lines, File source) throws Exception {
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (String spec : specs(lines)) {
            List<String> t = tokens(spec);
            // Integer.decode accepts decimal, 0x or # hex and leading-zero octal; the mask keeps
            // the low 16 bits, so -1 becomes 65535.
            int entry = Integer.decode(t.get(0)) & 0xFFFF;
            if (entries.containsKey(entry))
                throw new IllegalArgumentException(source + ": entry " + entry + " twice");
            entries.put(entry, entry(root, t.subList(1, t.size()), source));
        }
        // The table covers every number from 0 to the highest entry, and numbers with no spec get
        // a slot of size 0: entries 0, 2 and 5 give a count of 6.
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        // Data starts after the 2-byte count and 12 bytes per slot, so with count 6 the first
        // entry lies at 74; each later offset adds the previous slot's size, so an empty slot
        // shares the next entry's offset.
        int offset = 2 + 12 * count;
        for (int i = 0; i < count; i++) {
            int size = entries.containsKey(i) ? entries.get(i).length : 0;
            // Each slot is an int 0 followed by the offset and the size.
            out.writeInt(0);
            out.writeInt(offset);
            out.writeInt(size);
            offset += size;
        }
        // TreeMap yields the entries in ascending number, the same order in which the offsets were
        // summed, so each block lands at its slot's offset.
        for (byte[] data : entries.values())
            out.write(data);
        return bytes.toByteArray();
    }

    /**
     * Only the first spec is used; the result is that entry's bytes after 4 zero bytes, which the
     * new array holds by default.
     */
    static byte[] res(File root, List<String> lines, File source) throws Exception {
        byte[] data = entry(root, tokens(specs(lines).get(0)), source);
        byte[] withHeader = new byte[data.length + 4];
        System.arraycopy(data, 0, withHeader, 4, data.length);
        return withHeader;
    }

    /** Splits on white space; a "double quoted string" is one token, kept with its quotes. */
    static List<String> tokens(String spec) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < spec.length()) {
            char c = spec.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                // A quoted token runs to the next quote with no escaping, so a string cannot
                // contain a quote; white space inside it is kept.
                int end = spec.indexOf('"', i + 1);
                if (end < 0) throw new IllegalArgumentException("open quote: " + spec);
                t.add(spec.substring(i, end + 1));
                i = end + 1;
            } else {
                int end = i;
                while (end < spec.length() && !Character.isWhitespace(spec.charAt(end))) end++;
                t.add(spec.substring(i, end));
                i = end;
            }
        }
        return t;
    }

    /**
     * Removes the first and last character of a token that starts with a quote; tokens always
     * leaves the closing quote on such tokens.
     */
    static String unquote(String s) {
        return s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * The first token picks the kind and the rest are its arguments; a "file" path resolves
     * against the source root, not against the spec file's directory.
     */
    static byte[] entry(File root, List<String> t, File source) throws Exception {
        String kind = t.get(0);
        switch (kind) {
            case "png":
                return png(t.toArray(new String[0]), 1);
            case "file":
                return Files.readAllBytes(new File(root, t.get(1)).toPath());
            case "midi":
                return midi(t.subList(1, t.size()));
            case "data":
                return data(t.subList(1, t.size()));
            default:
                throw new IllegalArgumentException(source + ": unknown kind " + kind);
        }
    }

    /**
     * Type words switch how the following values are written, starting from "b"; e.g. s 3 utf "Hi"
     * writes 00 03, then the two-byte length 00 02 and the bytes of Hi. A type word is never
     * itself written.
     */
    static byte[] data(List<String> t) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String type = "b";
        for (String token : t) {
            switch (token) {
                case "b": case "s": case "i": case "l": case "hex": case "utf": case "raw":
                    type = token;
                    continue;
                default:
                    break;
            }
            switch (type) {
                case "b": out.writeByte(Integer.decode(token)); break;
                case "s": out.writeShort(Integer.decode(token)); break;
                // Decoded as a long and cast, so unsigned values up to 0xFFFFFFFF still fit the
                // int.
                case "i": out.writeInt((int) Long.decode(token).longValue()); break;
                case "l": out.writeLong(Long.decode(token)); break;
                case "hex":
                    // Each pair of hex digits is one byte, e.g. "0aFF" gives 0A FF.
                    for (int i = 0; i < token.length(); i += 2)
                        out.writeByte(Integer.parseInt(token.substring(i, i + 2), 16));
                    break;
                case "utf": out.writeUTF(unquote(token)); break;
                // raw writes the UTF-8 bytes with no length, unlike utf's modified UTF-8 with its
                // two-byte length.
                default: out.write(unquote(token).getBytes(StandardCharsets.UTF_8)); break;
            }
        }
        return bytes.toByteArray();
    }

    /** A format 0 standard MIDI file: each note a quarter note at 120 bpm on channel 0. */
    static byte[] midi(List<String> notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (String n : notes) {
            int note = Integer.parseInt(n);
            // Note-on on channel 0 with zero delta time and velocity 100.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
            // Delta 0x83 0x60 is the variable-length value 3 * 128 + 96 = 480 ticks, one quarter
            // note at the division set below, followed by note-off with velocity 0.
            track.write(new byte[] { (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0 });
        }
        // End-of-track meta event, which closes the track chunk.
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // MThd with length 6: format 0, one track, 480 ticks per quarter note; with no tempo event
        // the standard default of 120 bpm applies.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        // The chunk length must precede the events, which is why the track is buffered first.
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }
}
