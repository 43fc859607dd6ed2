package beldetia.formats;

import java.io.IOException;

/**
 * Replacement of the core library's format error, which cannot be had: the input could not be
 * read as a molecule in the expected format.
 */
public class MolFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public MolFormatException(String msg) {
        super(msg);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }

    public MolFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
