/*
 * Turns an object read from the clipboard into an InputStream. A stream is returned as it is, a
 * String is encoded as UTF-8 bytes with the platform charset as fallback, and a byte array is
 * wrapped. Any other type gives null.
 */
package beldetia.marvin.modules.datatransfer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class IOUtil {

    public static InputStream getInputStreamFromClipboardObject(Object data) {
        InputStream is = null;
        if (data instanceof java.io.InputStream) {
            is = (java.io.InputStream) data;
        }
        if (data instanceof java.lang.String) {
            try {
                is = new ByteArrayInputStream(((String) data).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // system does not support UTF-8
                is = new ByteArrayInputStream(((String) data).getBytes());
            }
        }
        if (data instanceof byte[]) {
            is = new ByteArrayInputStream((byte[]) data);
        }
        // a StringReader holds a URL whose content is read
        if (data instanceof java.io.StringReader) {
            Reader reader = (StringReader) data;
            try {
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }
                // The collected text must be a URL. A malformed one throws MalformedURLException,
                // which is an IOException, so it and any failure to open the connection leave the
                // result null.
                URL url = new URL(sb.toString());
                URLConnection conn = url.openConnection();
                is = conn.getInputStream();
            } catch (IOException ex) {
            }
        }
        return is;
    }

}
