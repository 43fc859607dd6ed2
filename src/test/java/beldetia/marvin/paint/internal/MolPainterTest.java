package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Point2d;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

public class MolPainterTest {

    /** CH3-CH=O (acetaldehyde) in a zigzag: C1 (0,0), C2 (1.3,0.75), O (2.6,0). */
    private static Molecule acetaldehyde() {
        IAtomContainer ac = SilentChemObjectBuilder.getInstance().newAtomContainer();
        double[][] xy = {{0, 0}, {1.3, 0.75}, {2.6, 0}};
        String[] sym = {"C", "C", "O"};
        int[] h = {3, 1, 0};
        for (int i = 0; i < 3; i++) {
            IAtom a = SilentChemObjectBuilder.getInstance().newAtom();
            a.setSymbol(sym[i]);
            a.setImplicitHydrogenCount(h[i]);
            ac.addAtom(a);
            a = ac.getAtom(i);
            a.setPoint2d(new Point2d(xy[i][0], xy[i][1]));
        }
        ac.addBond(0, 1, IBond.Order.SINGLE);
        ac.addBond(1, 2, IBond.Order.DOUBLE);
        return new Molecule(ac);
    }

    private static BufferedImage paint(MolPainter p) {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        p.paint(g, 200, 200);
        g.dispose();
        return img;
    }

    private static DPoint3 screen(MolPainter p, double x, double y) {
        DPoint3 q = new DPoint3(x, y, 0);
        CTransform3D r = new CTransform3D(p.getRTransformRef());
        r.invert();
        r.transform(q);
        p.getTransformMatrix().transform(q);
        return q;
    }

    private static boolean dark(BufferedImage img, double x, double y) {
        return (img.getRGB((int) Math.round(x), (int) Math.round(y)) & 0xff) < 128;
    }

    /** Dark pixels in the box from c + (dx0, -4) to c + (dx1, 4). */
    private static int darkAround(BufferedImage img, DPoint3 c, int dx0, int dx1) {
        int n = 0;
        for (int x = (int) c.x + dx0; x <= c.x + dx1; x++) {
            for (int y = (int) c.y - 4; y <= c.y + 4; y++) {
                n += (img.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void bondsAndLabelsAtScaleAndTransforms() {
        MolPainter p = new MolPainter();
        p.setMol(acetaldehyde());
        p.getCommon().setCarbonVisibility("off");
        p.getCommon().setImplicitH(0);
        p.centerWithScale(200, 200, 40);
        assertEquals(40, p.getScale(), 1e-9);
        BufferedImage img = paint(p);

        // single bond: its middle is dark, y is flipped (C2 above C1)
        DPoint3 m1 = screen(p, 0.65, 0.375);
        assertTrue(dark(img, m1.x, m1.y));
        assertTrue(screen(p, 1.3, 0.75).y < screen(p, 0, 0).y);
        // double bond: two lines 0.18 * 40 = 7.2 px apart, blank between them
        DPoint3 m2 = screen(p, 1.95, 0.375);
        double nx = 0.75 / 1.5 * 3.6; // screen normal of the C=O bond (y flipped)
        double ny = -1.3 / 1.5 * 3.6;
        assertTrue(!dark(img, m2.x, m2.y));
        assertTrue(dark(img, m2.x + nx, m2.y + ny) && dark(img, m2.x - nx, m2.y - ny));
        // the O label is drawn, the terminal carbon is not labelled
        // (left of C1 nothing but its label can be drawn; the bond leaves to the upper right)
        assertTrue(darkAround(img, screen(p, 2.6, 0), -7, 7) > 10);
        assertEquals(0, darkAround(img, screen(p, 0, 0), -7, -2));
        p.getCommon().setCarbonVisibility("on");
        assertTrue(darkAround(paint(p), screen(p, 0, 0), -7, -2) > 3);
        p.getCommon().setCarbonVisibility("off");
        p.getCommon().setImplicitH(2); // terminal CH3 gets a label
        assertTrue(darkAround(paint(p), screen(p, 0, 0), -7, -2) > 3);

        // doubling the scale keeps the box center in place
        DPoint3 before = screen(p, 0.65, 0.375);
        p.setScale(80);
        DPoint3 after = screen(p, 0.65, 0.375);
        assertEquals(100 + 2 * (before.x - 100), after.x, 1e-6);
        assertTrue(dark(paint(p), after.x, after.y));

        // the R transform turns the drawing: a quarter turn moves the bond
        p.centerWithScale(200, 200, 40);
        p.getRTransformRef().setRotation(0, 0, 1, Math.PI / 2);
        p.centerWithScale(200, 200, 40);
        img = paint(p);
        DPoint3 r1 = screen(p, 0.65, 0.375);
        assertTrue(dark(img, r1.x, r1.y));
        DPoint3 a = screen(p, 0, 0);
        DPoint3 b = screen(p, 2.6, 0);
        assertEquals(a.x, b.x, 1e-6); // C1-O now vertical on screen
    }

    @Test
    public void fitToSizeKeepsTheMoleculeInside() {
        MolPainter p = new MolPainter();
        p.setMol(acetaldehyde());
        p.fitToSize(60, 40);
        for (double[] xy : new double[][] {{0, 0}, {1.3, 0.75}, {2.6, 0}}) {
            DPoint3 s = screen(p, xy[0], xy[1]);
            assertTrue(s.x >= 0 && s.x <= 60 && s.y >= 0 && s.y <= 40);
        }
        assertEquals(60 / 4.6, p.getScale(), 1e-6);
        p.setMol(new Molecule());
        p.fitToSize(60, 40);
        assertEquals(28, p.getScale(), 1e-9);
    }
}
