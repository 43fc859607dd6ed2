package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceDescriptorWriter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Preferences tab listing the configured services, with Add, Edit and Remove buttons. The
 * configuration is read with a {@link ServiceDescriptorReader} and written with a
 * {@link ServiceDescriptorWriter} into the configuration file of the dot folder.
 */
public class ServicePreferencesPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Kinds offered by the service editor. */
    static final String[] KINDS = {"http", "soap", "xmlrpc", "jsonrpc"};

    private final ServiceDescriptorReader reader;
    private final DefaultListModel<ServiceDescriptorTools.Descriptor> model =
            new DefaultListModel<ServiceDescriptorTools.Descriptor>();
    private final JList<ServiceDescriptorTools.Descriptor> list =
            new JList<ServiceDescriptorTools.Descriptor>(model);
    private final JPanel editorPanel = new JPanel(new BorderLayout(5, 5));
    private final JButton addButton = new JButton("Add...");
    private final JButton editButton = new JButton("Edit...");
    private final JButton removeButton = new JButton("Remove");
    private boolean editable = true;
    private String configurationURL;

    /**
     * Creates the panel and lists the services of the configuration.
     * @param reader reads configurations; null leaves the list empty
     * @param writer the writer the configuration will be saved with (passed again to
     *        {@link #saveConfiguration}); may be null
     * @param config the configuration to show, or null; it is closed here
     */
    public ServicePreferencesPanel(ServiceDescriptorReader reader, ServiceDescriptorWriter writer, InputStream config) {
        super(new BorderLayout());
        this.reader = reader;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
        buttons.add(addButton);
        buttons.add(editButton);
        buttons.add(removeButton);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        editorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        editorPanel.add(new JScrollPane(list), BorderLayout.CENTER);
        editorPanel.add(east, BorderLayout.EAST);
        add(editorPanel, BorderLayout.CENTER);
        addButton.addActionListener(e -> editService(-1));
        editButton.addActionListener(e -> editService(list.getSelectedIndex()));
        removeButton.addActionListener(e -> {
            int i = list.getSelectedIndex();
            if (i >= 0) {
                model.remove(i);
            }
        });
        list.addListSelectionListener(e -> updateButtons());
        if (config != null) {
            try {
                load(config);
            } finally {
                try {
                    config.close();
                } catch (IOException ex) {
                }
            }
        }
        updateButtons();
    }

    /**
     * @return the component holding the service list and its buttons
     */
    public JComponent getEditorPanel() {
        return editorPanel;
    }

    /**
     * Allows or forbids adding, editing and removing services.
     * @param editable false makes the list read-only
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        updateButtons();
    }

    /**
     * Shows the configuration at the given location (URL or file path); an empty or null
     * location shows the default configuration, which has no services.
     * @param url the location, or "" for the default
     */
    public void setServiceConfigurationURL(String url) {
        configurationURL = url;
        if (url == null || url.isEmpty()) {
            clear();
            return;
        }
        try (InputStream in = ServiceDescriptorTools.openLocation(url)) {
            load(in);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Cannot read service configuration",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * @return the location last given to {@link #setServiceConfigurationURL}, or null
     */
    public String getServiceConfigurationURL() {
        return configurationURL;
    }

    /**
     * Removes every service from the list.
     */
    public void clear() {
        model.clear();
        updateButtons();
    }

    /**
     * @return the configuration file in the dot folder that OK writes
     */
    public File getConfigurationFile() {
        return ServiceDescriptorTools.getConfigurationFile();
    }

    /**
     * Writes the listed services and closes the stream.
     * @param writer the writer to use
     * @param out the target, closed afterwards
     * @throws IOException if writing fails
     */
    public void saveConfiguration(ServiceDescriptorWriter writer, OutputStream out) throws IOException {
        try {
            writer.write(getDescriptors(), out);
        } finally {
            out.close();
        }
    }

    /**
     * @return the listed services in order
     */
    List<ServiceDescriptorTools.Descriptor> getDescriptors() {
        List<ServiceDescriptorTools.Descriptor> result = new ArrayList<ServiceDescriptorTools.Descriptor>();
        for (int i = 0; i < model.size(); i++) {
            result.add(model.get(i));
        }
        return result;
    }

    /**
     * Replaces the list with the services read from the stream. Without a reader the list
     * stays empty; an unreadable configuration is shown in a message box.
     */
    private void load(InputStream in) {
        model.clear();
        if (reader != null) {
            try {
                for (ServiceDescriptorTools.Descriptor d : reader.read(in)) {
                    model.addElement(d);
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Cannot read service configuration",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        updateButtons();
    }

    /**
     * Asks for the name, URL and kind of a service and adds it (index -1) or replaces the
     * service at the index. Name and URL are required.
     */
    private void editService(int index) {
        ServiceDescriptorTools.Descriptor old = index >= 0 ? model.get(index) : null;
        JTextField name = new JTextField(old != null ? old.getName() : "", 20);
        JTextField url = new JTextField(old != null ? old.getURL() : "http://", 20);
        JComboBox<String> kind = new JComboBox<String>(KINDS);
        if (old != null) {
            kind.setSelectedItem(old.getKind());
        }
        JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));
        p.add(new JLabel("Name:"));
        p.add(name);
        p.add(new JLabel("URL:"));
        p.add(url);
        p.add(new JLabel("Kind:"));
        p.add(kind);
        int answer = JOptionPane.showConfirmDialog(this, p, old != null ? "Edit service" : "Add service",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        if (name.getText().trim().isEmpty() || url.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Name and URL are required.", "Invalid service",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        ServiceDescriptorTools.Descriptor d = new ServiceDescriptorTools.Descriptor(
                name.getText().trim(), url.getText().trim(), (String) kind.getSelectedItem());
        if (index >= 0) {
            model.set(index, d);
        } else {
            model.addElement(d);
            list.setSelectedIndex(model.size() - 1);
        }
    }

    private void updateButtons() {
        boolean selected = list.getSelectedIndex() >= 0;
        addButton.setEnabled(editable);
        editButton.setEnabled(editable && selected);
        removeButton.setEnabled(editable && selected);
    }
}
