package beldetia.marvin.io;

import java.io.IOException;

/**
 * A record of the input could not be parsed as a molecule.
 */
public class MRecordParseException extends IOException {
    private static final long serialVersionUID = 1L;

    public MRecordParseException(String msg) {
        super(msg);
    }

    public MRecordParseException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
