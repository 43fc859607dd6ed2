/*
 * Checks that the checker list shown by the panel is saved into UserSettings and read back. A
 * default panel from the factory has two boxes toggled, is saved under CHECKERS_KEY, and is then
 * loaded into a second default panel. A second test points URL_KEY at an XML file in the temporary
 * folder, so loading replaces the default list with that file's checkers. A third feeds XML with
 * another root element and expects it to be refused.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.common.UserSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The checker list comes from default.xml (or a saved configuration URL) and its state is
 * stored into and read back from the user settings.
 */
public class CheckerConfigurationPanelTest {
    /**
     * JUnit creates a fresh temporary directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void defaultListIsSavedIntoSettingsAndLoadedBack() throws Exception {
        // Set before the panel and the settings are created, so anything they resolve under
        // user.home lands in the temporary folder; the property stays set for later tests in the
        // same JVM.
        System.setProperty("user.home", tmp.getRoot().getPath());
        CheckerConfigurationPanel panel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel(null);
        // The defaults are valence on and bondLength off, so flipping both proves that the saved
        // string reflects the boxes and not the defaults.
        assertTrue(panel.findBox("valence").isSelected());
        assertFalse(panel.findBox("bondLength").isSelected());
        panel.findBox("valence").setSelected(false);
        panel.findBox("bondLength").setSelected(true);

        UserSettings settings = new UserSettings("checkertest.properties");
        panel.saveCheckerConfiguration(settings);
        String saved = settings.getProperty(CheckerConfigurationPanel.CHECKERS_KEY);
        // The saved string is also the failure message, so a failing run shows what was actually
        // written.
        assertTrue(saved, saved.contains("valence=off") && saved.contains("bondLength=on"));
        // With the built-in list, the URL entry is stored as an empty string rather than left out.
        assertEquals("", settings.getProperty(CheckerConfigurationPanel.URL_KEY));

        CheckerConfigurationPanel other = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel(null);
        other.loadCheckerConfiguration(settings);
        assertFalse(other.findBox("valence").isSelected());
        assertTrue(other.findBox("bondLength").isSelected());
        // overlappingAtoms was never touched, so it must still come out selected after the load.
        assertTrue(other.findBox("overlappingAtoms").isSelected());
    }

    @Test
    public void savedConfigurationURLIsReadOnLoad() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        File conf = tmp.newFile("mine.xml");
        // ring is disabled in the file and has a label, while charge has neither an enabled nor a
        // label attribute.
        Files.write(conf.toPath(), ("<checkers><checker name='ring' label='Rings' enabled='false'/>"
                + "<checker name='charge'/></checkers>").getBytes(StandardCharsets.UTF_8));
        UserSettings settings = new UserSettings("checkertest.properties");
        settings.setProperty(CheckerConfigurationPanel.URL_KEY, conf.toURI().toString());
        // The stored state turns ring on against the file's enabled='false'. The entry for unknown
        // matches no checker and must not break loading.
        settings.setProperty(CheckerConfigurationPanel.CHECKERS_KEY, "ring=on;unknown=off");

        CheckerConfigurationPanel panel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel(null);
        panel.loadCheckerConfiguration(settings);
        // findBox returns null for valence, so the list from the URL fully replaces the default
        // list.
        assertNull(panel.findBox("valence"));
        assertTrue(panel.findBox("ring").isSelected());
        // A checker with no enabled attribute comes out selected.
        assertTrue(panel.findBox("charge").isSelected());
        assertEquals("Rings", panel.findBox("ring").getText());

        // Disabling the panel greys out the boxes, and saving afterwards must still keep the
        // configured URL.
        panel.setPanelEnabled(false);
        assertFalse(panel.findBox("ring").isEnabled());
        panel.saveCheckerConfiguration(settings);
        assertEquals(conf.toURI().toString(), settings.getProperty(CheckerConfigurationPanel.URL_KEY));
    }

    @Test
    public void otherXmlIsRefused() {
        CheckerConfigurationPanel panel = new CheckerConfigurationPanel();
        try {
            // The root element must be checkers; any other root gives an IllegalArgumentException
            // whose message names it.
            panel.readCheckers(new ByteArrayInputStream("<services/>".getBytes(StandardCharsets.UTF_8)));
            fail("root element not checked");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("services"));
        }
    }
}
