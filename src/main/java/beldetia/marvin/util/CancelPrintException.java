package beldetia.marvin.util;

/**
 * Thrown when the user cancels the print settings, so that no printing takes place.
 */
public class CancelPrintException extends Exception {
    private static final long serialVersionUID = 1L;
}
