package beldetia.marvin.modules.win;

import beldetia.marvin.modules.win.registry.RegistryUtil;

import com.jacob.com.LibraryLoader;

/**
 * Access point of the Windows COM integration through the Jacob bridge. COM is supported
 * only on Windows, and only when the Jacob native library could be loaded.
 */
public final class Jacob {
    private static Jacob instance = null;

    private final boolean supported;
    private RegistryUtil registryUtil = null;
    private OLEDocument oleDocument = null;

    private Jacob() {
        supported = isWindows(System.getProperty("os.name")) && loadLibrary();
    }

    /**
     * @return the single instance; the native library is loaded on the first call
     */
    public static synchronized Jacob getInstance() {
        if (instance == null) {
            instance = new Jacob();
        }
        return instance;
    }

    static boolean isWindows(String osName) {
        return osName != null && osName.startsWith("Windows");
    }

    private static boolean loadLibrary() {
        try {
            LibraryLoader.loadJacobLibrary();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return true on Windows with the Jacob native library loaded
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * @return the OLE document server descriptor
     */
    public synchronized OLEDocument getOLEDocument() {
        if (oleDocument == null) {
            oleDocument = new OLEDocument(this);
        }
        return oleDocument;
    }

    /**
     * @return the registry access; its methods need {@link #isSupported()}
     */
    public synchronized RegistryUtil getRegistryUtil() {
        if (registryUtil == null) {
            registryUtil = new RegistryUtil();
        }
        return registryUtil;
    }
}
