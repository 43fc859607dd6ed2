/*
 * Adds configuration sources one at a time, each taking precedence over the last, and reads back
 * the first service name after each step. write makes small XML files whose one service carries a
 * marker name. firstName opens the configuration stream for the settings and parses it with
 * ServiceDescriptorReader.
 */
package beldetia.marvin.services;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.common.UserSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration shown comes from the system property, else the dot folder file, else the
 * URL in the settings, else it is empty.
 */
public class ServiceDescriptorToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearProperty() {
        // The system property is JVM-wide; clearing it after each test keeps a path set here from
        // reaching other tests.
        System.clearProperty(ServiceDescriptorTools.CONFIGURATION_PATH_PROPERTY);
    }

    @Test
    public void configurationSourcesInOrder() throws Exception {
        // Pointing user.home at the empty temporary folder makes the first read find no
        // configuration and yield the empty string.
        System.setProperty("user.home", tmp.getRoot().getPath());
        UserSettings settings = new UserSettings("toolstest.properties");
        assertEquals("", firstName(settings));

        settings.setProperty(ServiceDescriptorTools.SERVICES_CONFIG_URL_KEY, write("url.xml", "fromUrl").toURI().toString());
        assertEquals("fromUrl", firstName(settings));

        // The dot-folder file now wins over the URL still stored in the settings.
        Files.copy(write("dot.xml", "fromDotFolder").toPath(), ServiceDescriptorTools.getConfigurationFile().toPath());
        assertEquals("fromDotFolder", firstName(settings));

        System.setProperty(ServiceDescriptorTools.CONFIGURATION_PATH_PROPERTY, write("fixed.xml", "fixed").getPath());
        assertEquals("fixed", firstName(settings));

        // A property that names an absent file gives an empty result, even though the dot-folder
        // file and the URL are still there.
        System.setProperty(ServiceDescriptorTools.CONFIGURATION_PATH_PROPERTY, new File(tmp.getRoot(), "missing.xml").getPath());
        assertEquals("", firstName(settings));
    }

    private File write(String file, String serviceName) throws IOException {
        File f = tmp.newFile(file);
        Files.write(f.toPath(), ("<services><service name='" + serviceName + "' url='http://x' kind='http'/></services>")
                .getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String firstName(UserSettings settings) throws IOException {
        try (InputStream in = ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(settings)) {
            java.util.List<ServiceDescriptorTools.Descriptor> list = new ServiceDescriptorReader().read(in);
            // When no service is parsed the result is "", the value the assertions use for an
            // empty configuration.
            return list.isEmpty() ? "" : list.get(0).getName();
        }
    }
}
