package beldetia.marvin.util;

/**
 * Controls a print operation: the content to print is set first, then the settings are
 * initialized for a print type, and finally the print (or print preview) is started.
 */
public interface PrintControl {

    /**
     * Sets the object whose content is printed.
     *
     * @param content the content, for example a view panel
     */
    void setContent(Object content);

    /**
     * Initializes the page settings for the given print type. It must be called before
     * {@link #doPrint()}.
     *
     * @param printType the print type
     * @throws CancelPrintException if the user cancelled the settings
     */
    void initSettings(int printType) throws CancelPrintException;

    /**
     * Starts printing with the current settings.
     */
    void doPrint();
}
