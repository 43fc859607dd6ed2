package beldetia.marvin.common.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Small preview of one record of a structure file, scaled to fit the component.
 */
public class MoleculeViewer extends JComponent {

    private static final long serialVersionUID = 1L;

    private final MolPainter painter = new MolPainter();
    private Molecule mol;
    private String message;

    /** Creates an empty viewer; the accessory sets its molecule later. */
    MoleculeViewer() {
        setPreferredSize(new Dimension(180, 180));
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    /** Shows the first record of the file. */
    public MoleculeViewer(String path) {
        this(path, 0);
    }

    /**
     * Shows a record of the file.
     *
     * @param path  the file path
     * @param index the 0-based record index
     */
    public MoleculeViewer(String path, int index) {
        this();
        try {
            MolImporter imp = new MolImporter(path);
            try {
                Molecule m = null;
                for (int i = 0; i <= index; i++) {
                    m = imp.read();
                    if (m == null) {
                        break;
                    }
                }
                if (m != null) {
                    setMolecule(m);
                } else {
                    setMessage("No record " + (index + 1));
                }
            } finally {
                imp.close();
            }
        } catch (Exception ex) {
            setMessage("Cannot read the file");
        }
    }

    /** Shows the molecule, or nothing for null. */
    void setMolecule(Molecule m) {
        mol = m;
        message = null;
        if (m != null) {
            painter.setMol(m);
        }
        repaint();
    }

    /** Shows a short text instead of a molecule. */
    void setMessage(String text) {
        mol = null;
        message = text;
        repaint();
    }

    /** Empties the viewer. */
    public void clear() {
        setMolecule(null);
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);
        if (mol != null && w > 0 && h > 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            painter.fitToSize(w, h);
            painter.paint(g2, w, h);
            g2.dispose();
        } else if (message != null) {
            g.setColor(Color.GRAY);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(message, Math.max(2, (w - fm.stringWidth(message)) / 2), h / 2);
        }
    }
}
