package beldetia.marvin.common.swing;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Preview accessory of the open dialog. It reads the records of the selected file in the
 * background (at most {@link #MAX_RECORDS}) and shows one of them; a spinner picks the record.
 * When the user picks a record it fires the property "molPosition" with the 0-based record
 * index; selecting another file resets the position to -1 (none chosen).
 */
public class MoleculeViewAccessory extends JComponent {

    private static final long serialVersionUID = 1L;

    /** Number of records read for the preview. */
    static final int MAX_RECORDS = 1000;

    private final MoleculeViewer viewer = new MoleculeViewer();
    private final SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 1, 1);
    private final JSpinner spinner = new JSpinner(model);
    private final JLabel countLabel = new JLabel(" ");
    private List<Molecule> records = new ArrayList<Molecule>();
    private SwingWorker<List<Molecule>, Void> loader;
    private int position = -1;
    private boolean updating;

    /**
     * Creates the accessory and follows the chooser's file selection.
     */
    public MoleculeViewAccessory(JFileChooser chooser) {
        setLayout(new BorderLayout(2, 2));
        setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        add(viewer, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(4, 0));
        south.add(new JLabel("Record:"), BorderLayout.WEST);
        south.add(spinner, BorderLayout.CENTER);
        south.add(countLabel, BorderLayout.EAST);
        add(south, BorderLayout.SOUTH);
        spinner.setEnabled(false);
        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!updating) {
                    showRecord(model.getNumber().intValue() - 1, true);
                }
            }
        });
        chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        load((File) evt.getNewValue());
                    }
                });
    }

    /** Starts reading the records of the file; a directory or null empties the preview. */
    private void load(final File f) {
        if (loader != null) {
            loader.cancel(true);
        }
        records = new ArrayList<Molecule>();
        setPosition(-1);
        updateSpinner(0);
        if (f == null || !f.isFile()) {
            viewer.clear();
            loader = null;
            return;
        }
        viewer.setMessage("Reading...");
        loader = new SwingWorker<List<Molecule>, Void>() {
            @Override
            protected List<Molecule> doInBackground() throws Exception {
                List<Molecule> list = new ArrayList<Molecule>();
                MolImporter imp = new MolImporter(f.getPath());
                try {
                    Molecule m;
                    while (list.size() < MAX_RECORDS && !isCancelled() && (m = imp.read()) != null) {
                        list.add(m);
                    }
                } finally {
                    imp.close();
                }
                return list;
            }

            @Override
            protected void done() {
                if (isCancelled() || loader != this) {
                    return;
                }
                try {
                    records = get();
                } catch (InterruptedException | ExecutionException ex) {
                    records = new ArrayList<Molecule>();
                }
                updateSpinner(records.size());
                if (records.isEmpty()) {
                    viewer.setMessage("No preview");
                } else {
                    showRecord(0, false);
                }
            }
        };
        loader.execute();
    }

    private void updateSpinner(int count) {
        updating = true;
        model.setMaximum(Math.max(1, count));
        model.setValue(1);
        updating = false;
        spinner.setEnabled(count > 1);
        countLabel.setText(count == 0 ? " " : "/ " + count + (count >= MAX_RECORDS ? "+" : ""));
    }

    /** Shows record i; a user's pick also becomes the chosen position. */
    private void showRecord(int i, boolean picked) {
        if (i < 0 || i >= records.size()) {
            return;
        }
        viewer.setMolecule(records.get(i));
        if (picked) {
            setPosition(i);
        }
    }

    private void setPosition(int p) {
        int old = position;
        position = p;
        firePropertyChange("molPosition", old, p);
    }
}
