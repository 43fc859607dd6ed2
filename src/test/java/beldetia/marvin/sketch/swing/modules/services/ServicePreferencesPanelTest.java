/*
 * Drives the services preferences panel through Swing. It starts from an in-memory configuration
 * of two services, removes the first with the list and the Remove button, and adds a third through
 * the "Add service" dialog. It then saves to the panel's configuration file and reads that file
 * back through ServiceDescriptorTools. Component work runs on the event dispatch thread through
 * onEdt. The Add click is posted with invokeLater, while the test thread polls for the dialog,
 * fills it and presses OK.
 */
package beldetia.marvin.sketch.swing.modules.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static beldetia.marvin.common.swing.PanelTestSupport.find;
import static beldetia.marvin.common.swing.PanelTestSupport.onEdt;
import static beldetia.marvin.common.swing.PanelTestSupport.waitFor;
import static beldetia.marvin.common.swing.PanelTestSupport.window;

import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceDescriptorWriter;

import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Services are added through the editor dialog, removed, and saved into the configuration file
 * of the dot folder, from which the configuration is then read.
 */
public class ServicePreferencesPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addRemoveSaveAndReadBack() throws Exception {
        // The panel's configuration file and the stream that ServiceDescriptorTools returns for
        // null must be the same file under this home, or the read-back would not see the saved
        // list.
        System.setProperty("user.home", tmp.getRoot().getPath());
        InputStream config = new ByteArrayInputStream(("<services><service name='a' url='http://a' kind='http'/>"
                + "<service name='b' url='http://b' kind='soap'/></services>").getBytes(StandardCharsets.UTF_8));
        ServiceDescriptorReader reader = new ServiceDescriptorReader();
        ServiceDescriptorWriter writer = new ServiceDescriptorWriter();
        ServicePreferencesPanel panel = new ServicePreferencesPanel(reader, writer, config);
        // Both service elements of the stream are parsed into descriptors.
        assertEquals(2, panel.getDescriptors().size());

        onEdt(() -> {
            // Selecting index 0 makes Remove drop service a, which leaves b first.
            find(panel, JList.class, x -> true).setSelectedIndex(0);
            button(panel, "Remove").doClick();
        });
        // Counted down only after the Add click returns, which happens once the dialog has been
        // closed.
        CountDownLatch added = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            button(panel, "Add...").doClick();
            added.countDown();
        });
        // waitFor polls until a JDialog with this exact title is open.
        Window editor = waitFor("editor", () -> window(w -> w instanceof JDialog && "Add service".equals(((JDialog) w).getTitle())));
        onEdt(() -> {
            find(editor, JTextField.class, f -> f.getText().isEmpty()).setText("names");
            find(editor, JTextField.class, f -> f.getText().equals("http://")).setText("http://localhost:1/names");
            button(editor, "OK").doClick();
        });
        // Confirms that the Add click finished within ten seconds after OK.
        assertTrue(added.await(10, TimeUnit.SECONDS));

        panel.saveConfiguration(writer, new FileOutputStream(panel.getConfigurationFile()));
        List<ServiceDescriptorTools.Descriptor> back;
        // The null argument reads the default configuration, which must be the file just written.
        try (InputStream in = ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(null)) {
            back = reader.read(in);
        }
        // Expected order is the kept entry b with kind soap, then the new entry. Its kind http was
        // never typed, so the dialog supplied it.
        assertEquals(2, back.size());
        assertEquals("b", back.get(0).getName());
        assertEquals("soap", back.get(0).getKind());
        assertEquals("names", back.get(1).getName());
        assertEquals("http://localhost:1/names", back.get(1).getURL());
        assertEquals("http", back.get(1).getKind());

        // Read-only mode disables the Add button.
        panel.setEditable(false);
        assertFalse(button(panel, "Add...").isEnabled());
        // An empty configuration URL leaves the panel with no descriptors.
        panel.setServiceConfigurationURL("");
        assertEquals(0, panel.getDescriptors().size());
    }

    private static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }
}
