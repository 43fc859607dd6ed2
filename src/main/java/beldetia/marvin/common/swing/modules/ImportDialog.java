package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal dialog listing the importable formats. OK (or a double click) hands the chosen format to
 * the handler on a separate importer thread; closing or cancelling imports nothing.
 */
public class ImportDialog extends JDialog {

    private final ImporterIface handler;
    private final JList<MFileFormat> list;
    private Thread importerThread;

    /**
     * @param parent the component the dialog belongs to, or null
     * @param handler receives the chosen format
     * @param chooser a file chooser whose selected file's extension preselects the likely format,
     * or null
     * @param title the title, or null for "Import"
     */
    public ImportDialog(Component parent, ImporterIface handler, JFileChooser chooser, String title) {
        super(ownerOf(parent), title != null ? title : "Import", ModalityType.APPLICATION_MODAL);
        this.handler = handler;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        list = new JList<>(MFileFormatUtil.findFormats(null, 2L, 2L | 0x80L | 0x100L));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean selected, boolean focus) {
                MFileFormat f = (MFileFormat) value;
                return super.getListCellRendererComponent(l,
                        f.getDescription() + " (" + f.getName() + ")", index, selected, focus);
            }
        });
        preselect(chooser);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    ok();
                }
            }
        });
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> ok());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    private static Window ownerOf(Component parent) {
        if (parent == null || parent instanceof Window) {
            return (Window) parent;
        }
        return SwingUtilities.getWindowAncestor(parent);
    }

    /** Selects the format most likely for the extension of the chooser's selected file. */
    private void preselect(JFileChooser chooser) {
        File f = chooser != null ? chooser.getSelectedFile() : null;
        String ext = f != null ? MFileFormatUtil.getFileExtensionLC(f) : null;
        String name = ext != null ? MFileFormatUtil.getMostLikelyMolFormat("." + ext) : null;
        for (int i = 0; name != null && i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i).getName().equals(name)) {
                list.setSelectedIndex(i);
            }
        }
    }

    /** Starts the import of the selected format, if any, and closes the dialog. */
    private void ok() {
        final MFileFormat format = list.getSelectedValue();
        if (format == null) {
            return;
        }
        importerThread = new Thread(() -> handler.doImport(format), "ImportDialog importer");
        importerThread.start();
        dispose();
    }

    /**
     * Shows the dialog; returns when it is closed.
     */
    public void open() {
        setVisible(true);
    }

    /**
     * Blocks until the importer thread ends; returns at once if no format was chosen.
     */
    public void joinImporterThread() {
        Thread t = importerThread;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
