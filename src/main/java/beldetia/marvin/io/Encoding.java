package beldetia.marvin.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character encoding of the text files the program writes.
 */
public final class Encoding {
    /** UTF-8; {@code DEFAULT.name()} is a real charset name. */
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    private Encoding() {
    }
}
