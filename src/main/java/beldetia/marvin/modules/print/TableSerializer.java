package beldetia.marvin.modules.print;

import beldetia.formats.MolExporter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Writes the molecules of a view panel to a temporary MRV file on a background thread. When
 * the file is complete, a "fileSaveEnd" property change event is fired on the event dispatch
 * thread with this serializer as the new value. Listeners may add or remove listeners while
 * the event is fired. If writing fails, the error goes to the panel's error display and no
 * event is fired.
 */
public class TableSerializer {
    /** Name of the event fired when the file is written. */
    public static final String FILE_SAVE_END = "fileSaveEnd";

    private final ViewPanel viewPanel;
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
    private volatile File file = null;
    private volatile int molCount = 0;

    public TableSerializer(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    public void addListener(PropertyChangeListener l) {
        listeners.add(l);
    }

    public void removeListener(PropertyChangeListener l) {
        listeners.remove(l);
    }

    /**
     * @return the written file, null before the save has ended
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the number of molecules written
     */
    public int getMolCount() {
        return molCount;
    }

    /**
     * Takes the panel's molecules and writes them in a background thread. Returns at once.
     */
    public void saveViewPanelInBackground() {
        final List<Molecule> mols = new ArrayList<Molecule>();
        int n = viewPanel.getMolCount();
        for (int i = 0; i < n; i++) {
            Molecule m = viewPanel.getMol(i);
            if (m != null) {
                mols.add(m);
            }
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    write(mols);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fireSaveEnd();
                        }
                    });
                } catch (final IOException ex) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            viewPanel.getErrorDisplay().error("Cannot save the table for printing: " + ex.getMessage(), ex);
                        }
                    });
                }
            }
        }, "TableSerializer");
        t.setDaemon(true);
        t.start();
    }

    private void write(List<Molecule> mols) throws IOException {
        File f = File.createTempFile("mview-print", ".mrv");
        f.deleteOnExit();
        MolExporter exporter = new MolExporter(new BufferedOutputStream(new FileOutputStream(f)), "mrv");
        int count = 0;
        try {
            for (Molecule m : mols) {
                if (!exporter.write(m)) {
                    throw new IOException("Molecule " + (count + 1) + " could not be written");
                }
                count++;
            }
        } finally {
            exporter.close();
        }
        molCount = count;
        file = f;
    }

    private void fireSaveEnd() {
        PropertyChangeEvent evt = new PropertyChangeEvent(this, FILE_SAVE_END, null, this);
        for (PropertyChangeListener l : listeners) {
            l.propertyChange(evt);
        }
    }
}
