package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * One cell of the viewer: shows one molecule. A click makes it the current cell; dragging zooms
 * or rotates it by the panel's drag mode.
 */
public class ViewCanvas extends MolCanvas {

    private static final long serialVersionUID = 1L;

    private final ViewPanel panel;
    private final MolPainter painter = new MolPainter();
    private final int index;
    private Dimension fittedSize;

    /**
     * @param panel the viewer panel
     * @param index the 0-based index of the molecule
     * @param m     the molecule
     */
    public ViewCanvas(ViewPanel panel, int index, Molecule m) {
        this.panel = panel;
        this.index = index;
        painter.setMol(m);
        panel.applyDisplaySettings(painter);
        MouseAdapter ma = new MouseAdapter() {
            public void mousePressed(MouseEvent ev) {
                ViewCanvas.this.panel.setCurrentIndex(ViewCanvas.this.index);
                initDrag(ev);
            }

            public void mouseDragged(MouseEvent ev) {
                navigate(ev);
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    /** The 0-based index of the molecule in the panel. */
    public int getIndex() {
        return index;
    }

    public Molecule getMol() {
        return (Molecule) painter.getMol();
    }

    /**
     * Zooms, rotates in plane or rotates in 3D by the drag mode, about the transform center of
     * the mode, then takes the pointer as the start of the next step.
     */
    protected void navigate(MouseEvent ev) {
        int nav = getNavMode();
        CTransform3D u = new CTransform3D();
        if (nav == MolPanel.NAV_ROTZ) {
            rotZ(ev, u);
        } else if (nav == MolPanel.NAV_ROT3D) {
            rot3D(ev, u);
        } else {
            zoomRotate(ev, u, true);
        }
        painter.applyTransform(u, calcTransformCenter(nav));
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
        repaint();
    }

    /** Moves the view to the middle of the selected page of ps, keeping scale and rotation. */
    public void centralize(PageSettings ps) {
        double[] r = ps.getPageRect(ps.getSelectedPage());
        painter.centerOn(r[0] + r[2] / 2, r[1] + r[3] / 2, getWidth(), getHeight());
        fittedSize = getSize();
        panel.repaint();
    }

    /** True when the cell is shown in a viewer window (MViewFrame). */
    public boolean isInWin() {
        return SwingUtilities.getWindowAncestor(this) instanceof MViewFrame;
    }

    /** Fits the molecule when the cell size changed, then paints it; the current cell is framed. */
    protected void paintComponent(Graphics g) {
        Dimension d = getSize();
        if (d.width <= 0 || d.height <= 0) {
            return;
        }
        if (!d.equals(fittedSize)) {
            painter.fitToSize(d.width, d.height);
            fittedSize = d;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        painter.paint(g2, d.width, d.height);
        if (panel.getCurrentIndex() == index && getParent() == panel && !isPaintingForPrint()) {
            g2.setColor(Color.BLUE);
            g2.drawRect(0, 0, d.width - 1, d.height - 1);
        }
        g2.dispose();
    }

    public MolPainter getPainter() {
        return painter;
    }

    /** The molecule center, the rotation center of 3D rotation. */
    public DPoint3 calcTransformCenter() {
        return MolPanel.moleculeCenter(painter.getMol());
    }

    protected Properties getMergedProperties() {
        return ImageExportUtil.mergeProperties(panel.getUserSettings(),
                panel.getGlobalGUIProperties(), getBounds());
    }

    protected SaveImageTool getSaveImageTool() {
        return panel.getSaveImageTool();
    }

    protected MoleculeGraph getMolForImage() {
        return painter.getMol();
    }

    protected void setSaveCwdToUserSettings(File file) {
        if (file.getParent() != null) {
            panel.getUserSettings().setProperty("imageSaveDir", file.getParent());
        }
    }
}
