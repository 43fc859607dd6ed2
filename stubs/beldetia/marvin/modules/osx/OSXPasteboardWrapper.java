package beldetia.marvin.modules.osx;

/**
 * Plain stand-in for the macOS native pasteboard bridge, which this build does not ship: it finds
 * no native bridge (as there is none outside macOS), so ClipboardHandler uses the system
 * clipboard directly on every platform.
 */
public class OSXPasteboardWrapper {

    private OSXPasteboardWrapper() {
    }

    /**
     * Whether a native pasteboard bridge is loaded.
     * @return false: no native bridge is shipped
     */
    public static boolean isAvailable() {
        return false;
    }
}
