package beldetia.marvin.io;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Splits an input into records and tells their byte offsets {@code [start, end)} and first
 * line numbers (0-based). SDF records end after their "$$$$" line, SMILES-like formats have one
 * record per non-blank line, other formats are a single record; {@link MHeaderReader} splits
 * XML formats. A gzip input is read through an encapsulated reader of the inner format, whose
 * offsets count the uncompressed bytes. A UTF-8 byte order mark belongs to no record.
 */
public class MRecordReader {
    private final InputStream in;
    private final String format;
    private final Charset charset;
    private MRecordReader encapsulated;
    private byte[] data;
    private final List<long[]> records = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();
    private int next;

    /**
     * A reader of in, in format fmt (a plain format name, "gzip" or "gzip:inner").
     */
    protected MRecordReader(InputStream in, String fmt, Charset charset) {
        this.in = in;
        this.format = fmt;
        this.charset = charset != null ? charset : StandardCharsets.UTF_8;
    }

    /**
     * Creates the reader for the format: an {@link MHeaderReader} for mrv, a wrapper with an
     * encapsulated reader for "gzip[:inner]", a plain reader otherwise.
     */
    public static MRecordReader create(InputStream in, String fmt, Charset charset) {
        if ("mrv".equals(fmt)) {
            return new MHeaderReader(in, fmt, charset);
        }
        return new MRecordReader(in, fmt, charset);
    }

    /** The format this reader recognized ("gzip" for the wrapper of a compressed input). */
    public String getRecognizedFormat() {
        return format.startsWith("gzip") ? "gzip" : format;
    }

    /** The reader of the uncompressed contents, or null if the input is not compressed. */
    public MRecordReader getEncapsulatedReader() throws IOException {
        load();
        return encapsulated;
    }

    /** The charset of the text records. */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Returns a start and an end offset per record, and adds each record's first line
     * number to linenums when it is not null.
     */
    public LongVector detectRecordPositions(IntVector linenums) throws IOException {
        load();
        if (encapsulated != null) {
            return encapsulated.detectRecordPositions(linenums);
        }
        LongVector v = new LongVector();
        for (int i = 0; i < records.size(); i++) {
            v.add(records.get(i)[0]);
            v.add(records.get(i)[1]);
            if (linenums != null) {
                linenums.add(lines.get(i));
            }
        }
        return v;
    }

    /**
     * Makes the record that starts at byte pos the next one to read. The line number and the
     * record index are used when no record starts at pos. Returns false if neither fits.
     */
    public boolean seek(long pos, int line, int index) throws IOException {
        load();
        if (encapsulated != null) {
            return encapsulated.seek(pos, line, index);
        }
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i)[0] == pos || (lines.get(i) == line && line > 0)) {
                next = i;
                return true;
            }
        }
        if (index >= 0 && index < records.size()) {
            next = index;
            return true;
        }
        return false;
    }

    /** The bytes of the next record, or null at the end. */
    public byte[] nextRecord() throws IOException {
        load();
        if (encapsulated != null) {
            return encapsulated.nextRecord();
        }
        if (next >= records.size()) {
            return null;
        }
        return getRecord(next++);
    }

    /** Closes the input stream. */
    public void close() throws IOException {
        in.close();
    }

    /** The number of records. */
    public int getRecordCount() throws IOException {
        load();
        return encapsulated != null ? encapsulated.getRecordCount() : records.size();
    }

    /** The index of the record that the next {@link #nextRecord()} returns. */
    public int getNextIndex() {
        return encapsulated != null ? encapsulated.getNextIndex() : next;
    }

    /** The bytes of record i. */
    protected byte[] getRecord(int i) {
        long[] r = records.get(i);
        byte[] b = new byte[(int) (r[1] - r[0])];
        System.arraycopy(data, (int) r[0], b, 0, b.length);
        return b;
    }

    /** The whole input, read on first use. */
    protected byte[] getData() throws IOException {
        load();
        return data;
    }

    /** The offset after a UTF-8 byte order mark at the start of the data, else 0. */
    protected int bomLength() {
        return data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb
                && (data[2] & 0xff) == 0xbf ? 3 : 0;
    }

    /** Adds a record [start, end) beginning on the given line. */
    protected void addRecord(long start, long end, int line) {
        records.add(new long[] {start, end});
        lines.add(line);
    }

    /** Reads all input and splits it into records. */
    private void load() throws IOException {
        if (data != null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
        }
        data = out.toByteArray();
        if (format.startsWith("gzip")) {
            byte[] plain;
            try (InputStream z = new GZIPInputStream(new ByteArrayInputStream(data))) {
                plain = z.readAllBytes();
            }
            int c = format.indexOf(':');
            String inner = c >= 0 ? format.substring(c + 1)
                    : beldetia.formats.MFileFormatUtil.splitFormatAndOptions(
                        new beldetia.formats.MolInputStream(new ByteArrayInputStream(plain),
                            null, charset.name()).getFormat())[0];
            encapsulated = create(new ByteArrayInputStream(plain), inner, charset);
            encapsulated.load();
            return;
        }
        split();
    }

    /** Splits the data into records by the format's rule. */
    protected void split() {
        int start = bomLength();
        if (format.equals("sdf")) {
            splitLines(start, true);
        } else if (format.equals("smiles") || format.equals("cxsmiles")
                || format.equals("smarts") || format.equals("cxsmarts")) {
            splitLines(start, false);
        } else if (!isBlank(start, data.length)) {
            addRecord(start, data.length, 0);
        }
    }

    /**
     * Splits at line ends: SDF records end after a "$$$$" line (trailing blank text is no
     * record); otherwise each non-blank line is a record.
     */
    private void splitLines(int from, boolean sdf) {
        int line = 0;
        int recStart = from;
        int recLine = 0;
        int pos = from;
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            int lineEnd = end < data.length ? end + 1 : end;
            String text = new String(data, pos, end - pos, charset).trim();
            if (sdf) {
                if (text.equals("$$$$")) {
                    addRecord(recStart, lineEnd, recLine);
                    recStart = lineEnd;
                    recLine = line + 1;
                }
            } else if (!text.isEmpty()) {
                addRecord(pos, lineEnd, line);
            }
            pos = lineEnd;
            line++;
        }
        if (sdf && !isBlank(recStart, data.length)) {
            addRecord(recStart, data.length, recLine);
        }
    }

    /** True if data[from, to) holds only white space. */
    protected boolean isBlank(int from, int to) {
        for (int i = from; i < to; i++) {
            if (!Character.isWhitespace(data[i])) {
                return false;
            }
        }
        return true;
    }

    /** The number of line ends in data[0, pos). */
    protected int lineAt(int pos) {
        int n = 0;
        for (int i = 0; i < pos; i++) {
            if (data[i] == '\n') {
                n++;
            }
        }
        return n;
    }
}
