package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Replacement of the core library's molecule input stream, which cannot be had. It wraps a
 * stream and tells its format: the hint given, or one detected from the first bytes (a UTF-8
 * byte order mark is skipped for detection). The detected bytes stay in the stream, which
 * delivers every byte of the input, so offsets counted on it are file offsets.
 */
public class MolInputStream extends InputStream {
    /** Number of bytes looked at for detection. */
    static final int HEAD = 1 << 16;

    private final InputStream in;
    private final String format;
    private final Charset charset;
    private final String path;

    /**
     * Wraps in. fmt ("fmt" or "fmt:options") is the format hint, null to detect it; encoding is
     * the text encoding (null for UTF-8); path (may be null) helps telling SMILES-like formats
     * apart by the file extension.
     */
    public MolInputStream(InputStream in, String fmt, String encoding, String path)
            throws IOException {
        this.in = in.markSupported() ? in : new BufferedInputStream(in, HEAD);
        this.charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        this.path = path;
        this.format = fmt != null ? fmt : detect(peek(this.in, HEAD), path);
    }

    public MolInputStream(InputStream in, String fmt, String encoding) throws IOException {
        this(in, fmt, encoding, null);
    }

    /** The format hint or the detected format, never null; may be "fmt:options". */
    public String getFormat() {
        return format;
    }

    /** The text encoding of the stream. */
    public Charset getCharset() {
        return charset;
    }

    /** The file path given at creation, or null. */
    public String getPath() {
        return path;
    }

    /** Reads up to n bytes ahead and resets the stream to where it was. */
    static byte[] peek(InputStream in, int n) throws IOException {
        in.mark(n + 1);
        byte[] b = new byte[n];
        int len = 0;
        int r;
        while (len < n && (r = in.read(b, len, n - len)) > 0) {
            len += r;
        }
        in.reset();
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, 0, len);
        return out;
    }

    /**
     * Detects the format of the data starting with head: gzip (as "gzip:inner" when the inner
     * format is known), images by their magic numbers, XML (svg or mrv), rxn, sdf, mol, xyz,
     * and otherwise SMILES (cxsmiles when the line has a "|...|" part, or the extension's
     * SMILES-like format).
     */
    static String detect(byte[] head, String path) {
        int n = head.length;
        if (n >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            String inner = detect(gunzipHead(head), stripGz(path));
            return inner.equals("smiles") ? "gzip" : "gzip:" + inner;
        }
        if (n >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N'
                && head[3] == 'G') {
            return "png";
        }
        if (n >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8
                && (head[2] & 0xff) == 0xff) {
            return "jpeg";
        }
        if (n >= 2 && head[0] == 'B' && head[1] == 'M') {
            return "bmp";
        }
        int off = n >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb
                && (head[2] & 0xff) == 0xbf ? 3 : 0;
        String s = new String(head, off, n - off, StandardCharsets.UTF_8).replace("\r", "");
        String t = s.trim();
        if (t.startsWith("<")) {
            int svg = t.indexOf("<svg");
            int cml = t.indexOf("<cml");
            int mdoc = t.indexOf("<MDocument");
            if (svg >= 0 && (cml < 0 || svg < cml) && (mdoc < 0 || svg < mdoc)) {
                return "svg";
            }
            return "mrv";
        }
        if (t.startsWith("$RXN")) {
            return "rxn";
        }
        if (s.startsWith("$$$$\n") || s.contains("\n$$$$\n") || s.endsWith("\n$$$$")) {
            return "sdf";
        }
        if (s.contains("M  END")) {
            return "mol";
        }
        String[] lines = s.split("\n", 4);
        if (lines.length >= 3 && lines[0].trim().matches("\\d+")
                && lines[2].trim().matches("[A-Z][a-z]?(\\s+[-+0-9.eE]+){3}\\s*")) {
            return "xyz";
        }
        String byExt = MFileFormatUtil.getMostLikelyMolFormat(
                "." + MFileFormatUtil.getFileExtensionLC(stripGz(path)));
        if (byExt != null && (byExt.equals("smiles") || byExt.equals("cxsmiles"))) {
            return byExt;
        }
        String first = t.split("\n", 2)[0];
        return first.matches("\\S+\\s+\\|.*\\|.*") ? "cxsmiles" : "smiles";
    }

    private static String stripGz(String path) {
        if (path != null && path.toLowerCase().endsWith(".gz")) {
            return path.substring(0, path.length() - 3);
        }
        return path;
    }

    /** Decompresses as much of a gzip head as it holds. */
    private static byte[] gunzipHead(byte[] head) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (InputStream z = new GZIPInputStream(new ByteArrayInputStream(head))) {
            byte[] b = new byte[4096];
            int r;
            while (out.size() < HEAD && (r = z.read(b)) > 0) {
                out.write(b, 0, r);
            }
        } catch (IOException e) {
            // a truncated head still gives what was decompressed so far
        }
        return out.toByteArray();
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int limit) {
        in.mark(limit);
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
