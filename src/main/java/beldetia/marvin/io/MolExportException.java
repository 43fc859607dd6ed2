package beldetia.marvin.io;

/**
 * A molecule could not be written in the requested format. It is unchecked, so callers that
 * handle only I/O errors still compile; export callers catch it where they report errors.
 */
public class MolExportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MolExportException(String msg) {
        super(msg);
    }

    public MolExportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
