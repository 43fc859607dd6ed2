package beldetia.marvin.services;

import beldetia.marvin.common.UserSettings;
import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the service configuration: the descriptor type and the lookup of the
 * configuration that the preferences dialog shows.
 * <p>
 * The configuration is an XML file:
 * <pre>
 * &lt;services&gt;
 *     &lt;service name="..." url="..." kind="..."/&gt;
 * &lt;/services&gt;
 * </pre>
 */
public class ServiceDescriptorTools {
    /** System property naming a fixed configuration (file path or URL); it makes the panel read-only. */
    public static final String CONFIGURATION_PATH_PROPERTY = "beldetia.marvin.services.ServiceConfigurationPath";
    /** UserSettings key of the configuration URL used while no configuration file exists. */
    public static final String SERVICES_CONFIG_URL_KEY = "servicesConfigURL";
    /** Name of the configuration file in the dot folder. */
    public static final String CONFIGURATION_FILE_NAME = "services.xml";

    private static final String EMPTY_CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<services/>\n";

    private ServiceDescriptorTools() {
    }

    /**
     * One configured service: a name, the URL it is reached at and its kind (protocol).
     */
    public static final class Descriptor {
        private final String name;
        private final String url;
        private final String kind;

        /**
         * @param name the name shown to the user
         * @param url the address of the service
         * @param kind the kind of service, e.g. "http" or "soap"
         */
        public Descriptor(String name, String url, String kind) {
            this.name = name;
            this.url = url;
            this.kind = kind;
        }

        public String getName() {
            return name;
        }

        public String getURL() {
            return url;
        }

        public String getKind() {
            return kind;
        }

        @Override
        public String toString() {
            return name + " (" + kind + ") " + url;
        }
    }

    /**
     * @return the configuration file in the dot folder
     */
    public static File getConfigurationFile() {
        return new File(DotfileUtil.getDotDir(), CONFIGURATION_FILE_NAME);
    }

    /**
     * Opens the service configuration to show: the one named by the system property
     * {@value #CONFIGURATION_PATH_PROPERTY} when set, else the configuration file of the dot
     * folder when it exists, else the URL stored under {@value #SERVICES_CONFIG_URL_KEY} in the
     * settings, else an empty configuration. A source that cannot be opened is reported on
     * the error stream and the empty configuration is returned.
     * @param settings the user settings, or null
     * @return the configuration stream, never null
     */
    public static InputStream getServiceDescriptorConfigurationAsStream(UserSettings settings) {
        String location = System.getProperty(CONFIGURATION_PATH_PROPERTY);
        if (location == null) {
            File file = getConfigurationFile();
            if (file.isFile()) {
                location = file.getPath();
            } else if (settings != null) {
                location = settings.getProperty(SERVICES_CONFIG_URL_KEY);
            }
        }
        if (location != null && !location.isEmpty()) {
            try {
                return openLocation(location);
            } catch (IOException ex) {
                System.err.println("Cannot read service configuration " + location + ": " + ex.getMessage());
            }
        }
        return emptyConfiguration();
    }

    /**
     * @return a stream holding a configuration without services
     */
    public static InputStream emptyConfiguration() {
        return new ByteArrayInputStream(EMPTY_CONFIGURATION.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens a location given either as a URL or as a file path.
     * @param location the URL or path
     * @return the opened stream
     * @throws IOException if it cannot be opened
     */
    public static InputStream openLocation(String location) throws IOException {
        try {
            return new URL(location).openStream();
        } catch (MalformedURLException ex) {
            return new FileInputStream(location);
        }
    }
}
