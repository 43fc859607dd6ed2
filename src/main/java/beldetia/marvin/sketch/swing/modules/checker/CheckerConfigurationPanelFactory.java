package beldetia.marvin.sketch.swing.modules.checker;

import java.io.IOException;
import java.io.InputStream;

import beldetia.marvin.services.ServiceDescriptorTools;

/**
 * Creates checker configuration panels.
 */
public class CheckerConfigurationPanelFactory {
    /** Resource path of the bundled checker configuration. */
    public static final String DEFAULT_CONFIGURATION = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";

    private CheckerConfigurationPanelFactory() {
    }

    /**
     * Creates a panel listing the checkers of a configuration.
     * @param configurationURL URL or file path of the configuration; null or "" means the
     *        bundled default configuration
     * @return the panel
     * @throws IllegalArgumentException if the configuration cannot be read
     */
    public static CheckerConfigurationPanel createDefaultCheckerConfigPanel(String configurationURL) {
        CheckerConfigurationPanel panel = new CheckerConfigurationPanel();
        boolean custom = configurationURL != null && !configurationURL.isEmpty();
        try (InputStream in = custom ? ServiceDescriptorTools.openLocation(configurationURL)
                : CheckerConfigurationPanelFactory.class.getResourceAsStream(DEFAULT_CONFIGURATION)) {
            panel.readCheckers(in);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot read checker configuration " + configurationURL, ex);
        }
        if (custom) {
            panel.setCheckerConfigurationURL(configurationURL);
        }
        return panel;
    }
}
