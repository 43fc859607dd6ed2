package beldetia.marvin.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Record reader of XML formats (mrv): one record per {@code MDocument} element, from its
 * {@code <} to the {@code >} that ends it. It also tells the XML declaration exactly as found
 * in the file and the name of the root element.
 */
public class MHeaderReader extends MRecordReader {
    private static final String OPEN = "<MDocument";
    private static final String CLOSE = "</MDocument>";

    MHeaderReader(InputStream in, String fmt, Charset charset) {
        super(in, fmt, charset);
    }

    /** The "<?xml ...?>" declaration text at the start of the file, or null. */
    public String getXmlDeclarationHeader() throws IOException {
        String s = text();
        if (!s.startsWith("<?xml")) {
            return null;
        }
        int e = s.indexOf("?>");
        return e < 0 ? null : s.substring(0, e + 2);
    }

    /**
     * The name of the root element, or null when there is none (the records stand at the top
     * level, or the file holds no element).
     */
    public String getRootElement() throws IOException {
        String s = text();
        int i = 0;
        while (true) {
            i = s.indexOf('<', i);
            if (i < 0 || i + 1 >= s.length()) {
                return null;
            }
            char c = s.charAt(i + 1);
            if (c == '?' || c == '!') {
                String end = s.startsWith("<!--", i) ? "-->" : ">";
                int e = s.indexOf(end, i);
                if (e < 0) {
                    return null;
                }
                i = e + end.length();
                continue;
            }
            int j = i + 1;
            while (j < s.length() && !Character.isWhitespace(s.charAt(j))
                    && s.charAt(j) != '>' && s.charAt(j) != '/') {
                j++;
            }
            String name = s.substring(i + 1, j);
            return name.equals("MDocument") ? null : name;
        }
    }

    /** The data after a byte order mark, as text (ASCII markup keeps byte offsets). */
    private String text() throws IOException {
        byte[] d = getData();
        int b = bomLength();
        return new String(d, b, d.length - b, getCharset());
    }

    /** One record per MDocument element; a file without one is a single record. */
    @Override
    protected void split() {
        byte[] d;
        try {
            d = getData();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String s = new String(d, java.nio.charset.StandardCharsets.ISO_8859_1);
        int from = bomLength();
        int i = s.indexOf(OPEN, from);
        if (i < 0) {
            if (!isBlank(from, d.length)) {
                addRecord(from, d.length, 0);
            }
            return;
        }
        while (i >= 0) {
            int gt = s.indexOf('>', i);
            int end;
            if (gt > 0 && s.charAt(gt - 1) == '/') {
                end = gt + 1;
            } else {
                int c = s.indexOf(CLOSE, i);
                end = c < 0 ? d.length : c + CLOSE.length();
            }
            addRecord(i, end, lineAt(i));
            i = s.indexOf(OPEN, end);
        }
    }
}
