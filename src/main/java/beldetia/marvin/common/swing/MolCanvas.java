package beldetia.marvin.common.swing;

import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportData;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataHandler;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataObject;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataProportionalHandler;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialog;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialogFactory;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.Environment;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ImageExportUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base canvas for mouse-driven navigation (zoom, Z rotation, 3D rotation) and image export.
 * Subclasses supply the painter, the transform center, the export settings and the molecule.
 */
public abstract class MolCanvas extends JComponent {
    
    private static final long serialVersionUID = -5462802359996287421L;
  
    // cached transformation data
    protected int draggedPointerX;
    protected int draggedPointerY;
    protected double dragPhi;
    protected double dragPhiX;
    protected double dragPhiY;
    private long dragWhen;
    
    public abstract MolPainter getPainter();
    
    public abstract DPoint3 calcTransformCenter();
    
    /**
     * Records the press position and time that later drag deltas are measured from, and clears the
     * rotation totals rot3D adds to. Call it at the start of each drag, or deltas are taken from
     * an old point.
     */
    protected void initDrag(MouseEvent ev) {
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
        dragWhen = ev.getWhen();
        dragPhi = dragPhiX = dragPhiY = 0.0;
    }

    protected int getNavMode() {
        // navigation mode bits of the display options
        return getPainter().getCommon().getDispopts() & MolPanel.NAV_MASK;
    }

    /**
     * Milliseconds elapsed since initDrag, since MouseEvent.getWhen is in milliseconds.
     */
    protected long getDragTime(MouseEvent ev) {
        return ev.getWhen() - dragWhen;
    }
    
    /**
     * A mainly vertical drag, or any drag when rotation is off, zooms. A tie counts as vertical.
     * Otherwise it rotates about Z by 0.5*dx/scale. Deltas are taken from the point stored by
     * initDrag, which this method does not move.
     */
    protected void zoomRotate(MouseEvent ev, CTransform3D u, boolean enablerot) {
        Dimension d = getSize();
        
        double dx = ev.getX() - draggedPointerX;
        double dy = ev.getY() - draggedPointerY;

        if (Math.abs(dx) <= Math.abs(dy) || !enablerot) {
            double c = dy / d.height;

            // Keeps the zoom factor within 0.9..1.1 per call. For example, dy=50 on a 400 px high
            // canvas gives c=0.125, clamped to 0.1, so the scale is 1.1.
            if (c > 0.1) c = 0.1;
            if (c < -0.1) c = -0.1;

            u.setScale(1. + c);
        } else {
            double mag = getPainter().getScale();

            // rotation around Z axis
            double phi = 0.5 * dx / mag;

            u.setRotation(0., 0., 1., phi);
        }
    }

    /**
     * The angle is the cross product of the unit vector from the canvas center to the pointer and
     * half the drag vector. Y is flipped so up is positive. Motion around the center rotates the
     * view; motion straight toward or away from it adds nothing. For example, with the pointer
     * right of center (rx=1, ry=0), a 20 px upward drag gives phi=10/scale.
     */
    protected void rotZ(MouseEvent ev, CTransform3D u) {
        Dimension d = getSize();
        double mag = getPainter().getScale();

        // rotation around Z axis
        double rx = ev.getX() - d.width / 2;
        double ry = d.height / 2 - ev.getY();
        double r = Math.sqrt(rx * rx + ry * ry);

        // normalize only if the point is at least one screen pixel from origin
        if (r >= 1.0) {
            // Below one pixel the vector is left as is, which avoids dividing by a zero length at
            // the exact center.
            rx /= r;
            ry /= r;
        }

        double dx = 0.5 * (ev.getX() - draggedPointerX);
        double dy = 0.5 * (draggedPointerY - ev.getY());
        double phi = (rx * dy - ry * dx) / mag;

        u.setRotation(0., 0., 1., phi);
    }

    /**
     * Vertical drag turns about X and horizontal drag about Y. The axis is (xphi, yphi, 0) and the
     * angle is its length. The totals since initDrag build up in the dragPhi fields. For example,
     * dy=20 with scale 10 gives xphi=1, yphi=0, phi=1.
     */
    protected void rot3D(MouseEvent ev, CTransform3D u) {
        double mag = getPainter().getScale();

        // rotation around X axis
        double xphi = 0.5 * (ev.getY() - draggedPointerY) / mag;

        // rotation around Y axis
        double yphi = 0.5 * (ev.getX() - draggedPointerX) / mag;

        // normalize to really get the rotation axis
        double phi = Math.sqrt(xphi * xphi + yphi * yphi);

        dragPhi += phi;
        dragPhiX += xphi;
        dragPhiY += yphi;

        u.setRotation(xphi, yphi, 0., phi);
    }

    /**
     * With NAV_ROT3D the subclass center is returned unchanged. Otherwise x and y become the canvas
     * middle in screen pixels and z is rescaled. The point is then mapped back through the inverse
     * view matrix and then the R transform. The point from calcTransformCenter() is modified in
     * place.
     */
    protected DPoint3 calcTransformCenter(int nav) {
        DPoint3 o = calcTransformCenter();
        final MolPainter painter = getPainter();

        if (nav != MolPanel.NAV_ROT3D) {
            // assume centering in current view
            o.x = getSize().width / 2;
            o.y = getSize().height / 2;
            o.z *= (painter.getScale() / 1.54);

            // transform from rotated orthonormal coordinate system
            // to local molecule coordinate system
            CTransform3D t = painter.getTransformMatrix();
            CTransform3D tinv = new CTransform3D(t);

            // Inverting tinv rather than t keeps invert() off the matrix object the painter
            // returned.
            tinv.invert();
            tinv.transform(o);
            painter.getRTransformRef().transform(o);
        }

        return o;
    }
    
    /**
     * Opens the export dialog, seeded with the merged properties and the tool's transparency. The
     * file is written only if the user confirms. The dialog is disposed in the finally block even
     * when building it or writing throws.
     */
    public void saveImage() {
        ImageExportDialog imageExportDialog = null;
        try {
            final MoleculeGraph molToSave = this.getMolForImage();
            final SaveImageTool sit = getSaveImageTool();
            final ImageExportData imageExportData = new ImageExportDataObject(this.getMergedProperties());
            
            // set the default transparency attribute base on the 
            // SaveImageTool settings
            imageExportData.setTransparent(sit.isTransparent());
            
            // create dialog
            imageExportDialog = this.getProportionalDialog(sit.getFormat(), 
                            imageExportData,
                            (Frame) SwingUtilities.getWindowAncestor(sit.getParentContainer()));
            
            // open dialog
            imageExportDialog.setVisible(true);
            
            if (imageExportDialog.getConfirmed()) {
                this.writeImageToFile(
                        molToSave,
                        sit.getImageFile(), 
                        sit.getFormat(), 
                        imageExportData);
            }
        } finally {
            if (null != imageExportDialog) {
                imageExportDialog.dispose();
            }
        }
    }
    
    protected abstract Properties getMergedProperties();

    protected abstract SaveImageTool getSaveImageTool();

    /**
     * Returns the molecule to be saved as an image.
     */
    protected abstract MoleculeGraph getMolForImage();

    /**
     * Wires both directions. Data changes notify the dialog, and dialog changes reach the data
     * through ImageExportDataProportionalHandler.
     */
    private ImageExportDialog getProportionalDialog(final String format,
            final ImageExportData imageExportData, final Frame parent) {
        final ImageExportDialog imageExportDialog = ImageExportDialogFactory
                .getImageExportDialogByExtension(format, parent);

        imageExportData.addPropertyChangeListener(imageExportDialog);
        final ImageExportDataHandler imageExportDataHandler = new ImageExportDataProportionalHandler(
                imageExportData);
        imageExportDialog.addPropertyChangeListener(imageExportDataHandler);
        return imageExportDialog;
    }
    
    /**
     * I/O errors are shown to the user in an error dialog. The stream is closed in every case.
     */
    private void writeImageToFile(MoleculeGraph m, File dest, String format,
            ImageExportData imageExportData) {
        FileOutputStream fos = null;
        try {
            // creates the export parameter for MoleculeExporter
            final String params = ImageExportUtil.createImageExporterParameter(
                    imageExportData.getProperties(), format, m.getDocument());
            // generates an emf or any other image
            final byte[] data = generateImageBytes(m, format, params);
            fos = new FileOutputStream(dest);
            fos.write(data);
            // Reached only after the whole byte array was written, so the directory is remembered
            // only for a successful save.
            setSaveCwdToUserSettings(dest);
        } catch (IOException ioe) {
            new ErrorDisplay(this).error("Cannot write file " + dest.getPath(), ioe);
        } finally {
            try {
                if (null != fos)
                    fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    protected abstract void setSaveCwdToUserSettings(File file);

    /**
     * On Windows an "emf" request (any letter case) is built from MRV text via createEMF. When
     * that yields null, or for any other format or platform, MolExporter's binary export runs with
     * the same parameters.
     */
    private byte[] generateImageBytes(MoleculeGraph m, String format, String params)
            throws IOException {
        byte[] data = null;

        if (format.equalsIgnoreCase("emf") && Environment.MSWINDOWS) {
            data = ImageExportUtil.createEMF(getMrvSourceString(m), params);
        }
        if (null == data) {
            data = MolExporter.exportToBinFormat(m.getDocument(), params);
        }

        return data;
    }

    /**
     * Returns an empty string when the MRV export throws.
     */
    private String getMrvSourceString(MoleculeGraph m) {
        String mrvSource = "";

        try {
            mrvSource = MolExporter.exportToFormat(m.getDocument(), "mrv");
        } catch (IOException exception) {
        }

        return mrvSource;
    }
    
    
}
