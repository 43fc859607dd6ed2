/*
 * Runs the real Preferences dialog of a freshly built sketcher panel against a per-test home
 * folder, so every test starts from default settings and saved values can be checked by building a
 * new panel. Each test opens the dialog with open(), changes controls on the event thread, and
 * ends with close() or Escape; both wait on the closed latch that open() resets. Widgets are found
 * by tab component name, by button text from the resource bundle, or as the field after a label.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static beldetia.marvin.common.swing.PanelTestSupport.find;
import static beldetia.marvin.common.swing.PanelTestSupport.onEdt;
import static beldetia.marvin.common.swing.PanelTestSupport.waitFor;
import static beldetia.marvin.common.swing.PanelTestSupport.window;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanel;
import beldetia.marvin.services.ServiceDescriptorTools;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the modal Preferences dialog of a sketcher panel: OK, Cancel, Escape, Restore
 * Defaults per tab, the refused numeric value and the read-only service configuration.
 */
public class PreferencesTest {
    private static final ResourceBundle RC = ResourceBundle.getBundle("beldetia.marvin.common.swing.modules.Preferences");
    /**
     * Setting this system property makes the service list come from a fixed file and read-only;
     * cleanUp clears it again.
     */
    private static final String PATH_PROPERTY = "beldetia.marvin.services.ServiceConfigurationPath";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MolPanel panel;
    /**
     * Counted down once showPreferences returns, which for the modal dialog happens only after it
     * closes; open() replaces it each time.
     */
    private CountDownLatch closed;

    @Before
    public void newUser() throws Exception {
        // Points user.home at the per-test temporary folder before the panel is built, so settings
        // saved by an earlier test are not read and new ones land here.
        System.setProperty("user.home", tmp.getRoot().getPath());
        panel = restart();
    }

    @After
    public void cleanUp() throws Exception {
        // Clears the service path and disposes every window on the event thread, so a dialog left
        // open by a failed assertion cannot block the next test.
        System.clearProperty(PATH_PROPERTY);
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    public void okAppliesAndSavesSettings() throws Exception {
        JDialog d = open();
        // No OLE Server tab off Windows.
        assertEquals(Arrays.asList("display", "bonds", "structure", "checkers", "services", "save"),
                onEdt(() -> {
                    JTabbedPane tabs = find(d, JTabbedPane.class, t -> true);
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        names.add(tabs.getComponentAt(i).getName());
                    }
                    return names;
                }));
        onEdt(() -> {
            select(d, "structure");
            button(d, RC.getString("carbonNever")).doClick();
            Container display = select(d, "display");
            button(d, RC.getString("Display.LonePairsAsLine")).doClick();
            // The first spinner of the display tab; the assertions below expect 15 here to give an
            // atom size of 0.5.
            find(display, JSpinner.class, x -> true).setValue(15);
            select(d, "checkers");
            button(d, "Valence errors").doClick();
        });
        close(d, MolPanel.GRESOURCES.getString("ok"));

        // The panel itself carries the new values right after OK, before any restart.
        assertEquals("off", panel.getCarbonVisibility());
        UserSettings settings = panel.getUserSettings();
        assertTrue(settings.isDisplayLonePairsAsLine());
        assertEquals(0.5, settings.getAtomSize(), 1e-9);
        assertTrue(settings.getProperty(CheckerConfigurationPanel.CHECKERS_KEY).contains("valence=off"));
        // Saving also writes the service configuration file, although no service was edited.
        assertTrue(ServiceDescriptorTools.getConfigurationFile().isFile());
        // A new start of the program reads the saved file.
        MolPanel restarted = restart();
        assertEquals("off", restarted.getCarbonVisibility());
        assertTrue(restarted.getUserSettings().isDisplayLonePairsAsLine());
        assertTrue(restarted.getUserSettings().getProperty(CheckerConfigurationPanel.CHECKERS_KEY).contains("valence=off"));
    }

    @Test
    public void cancelAndEscapeApplyNothing() throws Exception {
        // The value before editing; neither Cancel nor Escape may change it, in memory or on disk.
        String carbon = panel.getCarbonVisibility();
        JDialog d = open();
        onEdt(() -> {
            select(d, "structure");
            button(d, RC.getString("carbonAlways")).doClick();
        });
        close(d, MolPanel.GRESOURCES.getString("cancel"));
        assertEquals(carbon, panel.getCarbonVisibility());

        JDialog d2 = open();
        onEdt(() -> {
            select(d2, "display");
            button(d2, RC.getString("Display.LonePairsAsLine")).doClick();
            select(d2, "structure");
            button(d2, RC.getString("carbonAlways")).doClick();
            // Escape is triggered by running the action the root pane binds to the ESCAPE key
            // stroke, so no real key event or focus is needed.
            Object key = d2.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(KeyStroke.getKeyStroke("ESCAPE"));
            d2.getRootPane().getActionMap().get(key).actionPerformed(new ActionEvent(d2, 0, "escape"));
        });
        // close() is not used here, so the latch is awaited directly to confirm Escape closed the
        // dialog.
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        assertEquals(carbon, panel.getCarbonVisibility());
        assertFalse(panel.getUserSettings().isDisplayLonePairsAsLine());
        // Each restart builds a new panel from the saved settings, showing nothing was written.
        assertEquals(carbon, restart().getCarbonVisibility());
        assertFalse(restart().getUserSettings().isDisplayLonePairsAsLine());
    }

    @Test
    public void restoreDefaultsResetsTheShownTab() throws Exception {
        JDialog d = open();
        String restore = MolPanel.GRESOURCES.getString("restoreDefaults");
        onEdt(() -> {
            select(d, "display");
            JCheckBox lonePairs = (JCheckBox) button(d, RC.getString("Display.LonePairsAsLine"));
            lonePairs.doClick();
            select(d, "bonds");
            button(d, RC.getString("downWedgeDaylight")).doClick();
            select(d, "structure");
            button(d, RC.getString("carbonNever")).doClick();
            // The spinner on the save tab; its restored default is 15.
            JSpinner recent = find(select(d, "save"), JSpinner.class, x -> true);
            recent.setValue(30);
            select(d, "checkers");
            button(d, "Valence errors").doClick();

            // Only the shown tab is reset.
            button(d, restore).doClick();
            // Restoring the checkers tab turned the valence checker back on, while the save tab
            // kept its 30.
            assertTrue(button(d, "Valence errors").isSelected());
            assertEquals(30, recent.getValue());
            select(d, "save");
            button(d, restore).doClick();
            assertEquals(15, recent.getValue());
            // Restoring the save tab left the structure tab's choice in place.
            assertTrue(button(d, RC.getString("carbonNever")).isSelected());
            select(d, "structure");
            button(d, restore).doClick();
            assertTrue(button(d, RC.getString("carbonVisible")).isSelected());
            select(d, "bonds");
            button(d, restore).doClick();
            assertTrue(button(d, RC.getString("downWedgeMDL")).isSelected());
            // The display tab's checkbox keeps its change until its own tab is restored.
            assertTrue(lonePairs.isSelected());
            select(d, "display");
            button(d, restore).doClick();
            assertFalse(lonePairs.isSelected());
        });
        close(d, MolPanel.GRESOURCES.getString("cancel"));
    }

    @Test
    public void nonPositiveNumberIsRefused() throws Exception {
        JDialog d = open();
        // One-element array so the lambda can hand the field to later steps.
        JTextField[] field = new JTextField[1];
        onEdt(() -> {
            select(d, "display");
            field[0] = fieldAfter(d, RC.getString("Display.bondSpacing") + ":");
            field[0].setText("-1");
        });
        // Focus loss is delivered by calling the field's listeners directly, queued with
        // invokeLater so the test thread stays free to poll for the message dialog it opens.
        SwingUtilities.invokeLater(() -> {
            for (FocusListener l : field[0].getFocusListeners()) {
                l.focusLost(new FocusEvent(field[0], FocusEvent.FOCUS_LOST));
            }
        });
        JDialog message = waitForDialog("Invalid value");
        onEdt(() -> {
            assertNotNull(find(message, JLabel.class, l -> "Positive number expected.".equals(l.getText())));
            button(message, "OK").doClick();
        });
        onEdt(() -> {
            // After the message the field shows the panel's current bond spacing again instead of
            // -1.
            assertEquals(String.valueOf(panel.getUserSettings().getBondSpacing()), field[0].getText());
            button(d, MolPanel.GRESOURCES.getString("ok")).doClick();
            assertTrue("OK must not close while a value is refused", d.isVisible());
        });
        close(d, MolPanel.GRESOURCES.getString("cancel"));
    }

    @Test
    public void servicesAreReadOnlyWithConfigurationPath() throws Exception {
        // A service file with one entry, named through the path property before the dialog is
        // built.
        File conf = tmp.newFile("fixed.xml");
        Files.write(conf.toPath(), "<services><service name='fixed' url='http://x' kind='http'/></services>"
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(PATH_PROPERTY, conf.getPath());
        JDialog d = open();
        onEdt(() -> {
            Container services = select(d, "services");
            assertFalse(button(services, "Add...").isEnabled());
            // Restore Defaults keeps the single fixed service rather than loading another list.
            button(d, MolPanel.GRESOURCES.getString("restoreDefaults")).doClick();
            assertEquals(1, find(services, JList.class, x -> true).getModel().getSize());
        });
        close(d, MolPanel.GRESOURCES.getString("ok"));
        // OK must not create the user's own configuration file while the path property is set.
        assertFalse(ServiceDescriptorTools.getConfigurationFile().exists());
    }

    /**
     * Shows the dialog with invokeLater, because the modal call does not return until the dialog
     * closes, and returns the dialog once a window with the Preferences title appears.
     */
    private JDialog open() throws Exception {
        closed = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            panel.showPreferences();
            closed.countDown();
        });
        return waitForDialog(RC.getString("Preferences"));
    }

    /**
     * The click is queued on the event thread; the method then waits up to 10 seconds for the
     * latch and fails the test if the dialog did not close.
     */
    private void close(JDialog d, String buttonText) throws Exception {
        SwingUtilities.invokeLater(() -> button(d, buttonText).doClick());
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }

    /**
     * Each call builds a new SketchPanel on the event thread, which reads whatever settings are
     * saved under user.home.
     */
    private static MolPanel restart() throws Exception {
        return onEdt(() -> new SketchPanel());
    }

    /**
     * Tabs are matched by component name, not by title; the match is selected and its content
     * returned, and an unknown name fails the test with an AssertionError.
     */
    private static Container select(JDialog d, String tabName) {
        JTabbedPane tabs = find(d, JTabbedPane.class, t -> true);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabName.equals(tabs.getComponentAt(i).getName())) {
                tabs.setSelectedIndex(i);
                return (Container) tabs.getComponentAt(i);
            }
        }
        throw new AssertionError("no tab " + tabName);
    }

    /**
     * Returns the component right after the label in its parent's order; if it is not a text field
     * the cast fails.
     */
    private static JTextField fieldAfter(Container c, String label) {
        JLabel l = find(c, JLabel.class, x -> label.equals(x.getText()));
        Container parent = l.getParent();
        return (JTextField) parent.getComponent(Arrays.asList(parent.getComponents()).indexOf(l) + 1);
    }

    /**
     * Polls, through waitFor, for an open dialog whose title equals the text exactly.
     */
    private static JDialog waitForDialog(String title) throws Exception {
        return (JDialog) waitFor(title, () -> window(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle())));
    }

    /**
     * Finds a button, checkbox or radio button whose text equals the given text exactly.
     */
    private static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }
}
