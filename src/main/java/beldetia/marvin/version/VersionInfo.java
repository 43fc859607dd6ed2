package beldetia.marvin.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build time of the program, read from version.properties, which the build fills in
 * (keys "version" and "buildTime", the latter as "yyyy-MM-dd HH:mm").
 */
public final class VersionInfo {

    private static final String RESOURCE = "version.properties";
    private static final String UNKNOWN = "unknown";

    private static final Properties PROPS = load();

    private VersionInfo() {
    }

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = VersionInfo.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException ex) {
            System.err.println("Cannot read " + RESOURCE + ": " + ex.getMessage());
        }
        return p;
    }

    /** Returns the version, e.g. "1.0.0", or "unknown". */
    public static String getVersion() {
        return PROPS.getProperty("version", UNKNOWN);
    }

    /** Returns the build time, e.g. "2026-12-17 22:55", or "unknown". */
    public static String buildDate() {
        return PROPS.getProperty("buildTime", UNKNOWN);
    }

    /**
     * Returns the version joined with the digits of the build time, e.g. "1.0.0-202612172255".
     */
    public static String getInternalVersionId() {
        String digits = buildDate().replaceAll("[^0-9]", "");
        return getVersion() + "-" + (digits.isEmpty() ? UNKNOWN : digits);
    }
}
