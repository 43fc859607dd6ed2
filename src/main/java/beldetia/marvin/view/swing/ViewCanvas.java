package beldetia.marvin.view.swing;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * One cell of the viewer: shows one molecule. A click makes it the current cell; dragging zooms
 * or rotates it by the panel's drag mode, as in the sketcher's canvas.
 */
public class ViewCanvas extends SketchCanvas {

    private static final long serialVersionUID = 1L;

    private final ViewPanel panel;
    private final int index;

    /**
     * @param panel the viewer panel
     * @param index the 0-based index of the molecule
     * @param m     the molecule
     */
    public ViewCanvas(ViewPanel panel, int index, Molecule m) {
        super(panel);
        this.panel = panel;
        this.index = index;
        setPreferredSize(null);
        setMol(m);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent ev) {
                ViewCanvas.this.panel.setCurrentIndex(ViewCanvas.this.index);
            }
        });
    }

    /** The 0-based index of the molecule in the panel. */
    public int getIndex() {
        return index;
    }

    public Molecule getMol() {
        return (Molecule) super.getMol();
    }

    /** Centres the cell as the sketcher's canvas does, then repaints the panel. */
    public void centralize(PageSettings ps) {
        super.centralize(ps);
        panel.repaint();
    }

    /** True when the cell is shown in a viewer window (MViewFrame). */
    public boolean isInWin() {
        return SwingUtilities.getWindowAncestor(this) instanceof MViewFrame;
    }

    /** Paints the molecule; the current cell is framed. */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (panel.getCurrentIndex() == index && getParent() == panel && !isPaintingForPrint()) {
            g.setColor(Color.BLUE);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
