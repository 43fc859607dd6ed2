package beldetia.marvin.util.text;

import beldetia.marvin.io.Encoding;

import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers for text output.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /** True if text files are written in UTF-8, so they get a byte order mark. */
    public static boolean isUTF8() {
        return StandardCharsets.UTF_8.equals(Encoding.DEFAULT);
    }
}
