package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.services.ServiceDescriptorTools;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Preferences tab listing the structure checkers as checkboxes. The checkers come from an XML
 * configuration ({@code <checkers><checker name=".." label=".." enabled="true|false"/></checkers>});
 * the user's choice is kept in the user settings under {@value #CHECKERS_KEY} as
 * {@code name=on;name=off;...}, and the configuration URL, if any, under {@value #URL_KEY}.
 */
public class CheckerConfigurationPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** UserSettings key of the enabled state of each checker. */
    public static final String CHECKERS_KEY = "checkers";
    /** UserSettings key of the checker configuration URL ("" for the bundled one). */
    public static final String URL_KEY = "checkerConfigURL";

    private final JPanel listPanel = new JPanel();
    private final List<JCheckBox> boxes = new ArrayList<JCheckBox>();
    private String configurationURL = "";
    private boolean panelEnabled = true;

    /**
     * Creates an empty panel; {@link #readCheckers} fills it.
     */
    public CheckerConfigurationPanel() {
        super(new BorderLayout());
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(new JScrollPane(listPanel), BorderLayout.CENTER);
    }

    /**
     * Replaces the listed checkers with those of an XML configuration. The stream is not closed.
     * @param in the configuration
     * @throws IllegalArgumentException if the stream is null or holds no checker configuration
     */
    public void readCheckers(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("No checker configuration");
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            throw new IllegalArgumentException("Invalid checker configuration: " + ex.getMessage(), ex);
        }
        if (!"checkers".equals(root.getTagName())) {
            throw new IllegalArgumentException("Invalid checker configuration: root element is " + root.getTagName());
        }
        boxes.clear();
        listPanel.removeAll();
        NodeList nodes = root.getElementsByTagName("checker");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            String name = e.getAttribute("name");
            String label = e.getAttribute("label");
            JCheckBox box = new JCheckBox(label.isEmpty() ? name : label,
                    !"false".equalsIgnoreCase(e.getAttribute("enabled")));
            box.setName(name);
            box.setEnabled(panelEnabled);
            boxes.add(box);
            listPanel.add(box);
        }
        listPanel.revalidate();
        listPanel.repaint();
    }

    /**
     * Applies the configuration saved in the settings: reads the checkers from the saved URL
     * when there is one, then sets the saved on/off state of every checker it names.
     * @param settings the user settings, or null to keep the current state
     */
    public void loadCheckerConfiguration(UserSettings settings) {
        if (settings == null) {
            return;
        }
        String url = settings.getProperty(URL_KEY);
        if (url != null && !url.isEmpty()) {
            try (InputStream in = ServiceDescriptorTools.openLocation(url)) {
                readCheckers(in);
                configurationURL = url;
            } catch (IOException | IllegalArgumentException ex) {
                System.err.println("Cannot read checker configuration " + url + ": " + ex.getMessage());
            }
        }
        String saved = settings.getProperty(CHECKERS_KEY);
        if (saved == null) {
            return;
        }
        for (String entry : saved.split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                JCheckBox box = findBox(entry.substring(0, eq).trim());
                if (box != null) {
                    box.setSelected("on".equals(entry.substring(eq + 1).trim()));
                }
            }
        }
    }

    /**
     * Stores the on/off state of every listed checker and the configuration URL into the
     * settings.
     * @param settings the user settings
     */
    public void saveCheckerConfiguration(UserSettings settings) {
        StringBuilder sb = new StringBuilder();
        for (JCheckBox box : boxes) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(box.getName()).append('=').append(box.isSelected() ? "on" : "off");
        }
        settings.setProperty(CHECKERS_KEY, sb.toString());
        settings.setProperty(URL_KEY, configurationURL);
    }

    /**
     * Makes Enter inside this panel perform the action (the dialog's OK).
     * @param action the action to perform
     */
    public void setAcceptAction(Action action) {
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "accept");
        getActionMap().put("accept", action);
    }

    /**
     * Enables or disables the checkboxes.
     * @param enabled false makes the list read-only
     */
    public void setPanelEnabled(boolean enabled) {
        panelEnabled = enabled;
        for (JCheckBox box : boxes) {
            box.setEnabled(enabled);
        }
    }

    /**
     * Sets where the listed configuration came from; saved with the configuration.
     * @param url URL or file path, or "" for the bundled configuration
     */
    public void setCheckerConfigurationURL(String url) {
        configurationURL = url == null ? "" : url;
    }

    /**
     * @return the checkbox of the named checker, or null
     */
    JCheckBox findBox(String name) {
        for (JCheckBox box : boxes) {
            if (name.equals(box.getName())) {
                return box;
            }
        }
        return null;
    }
}
