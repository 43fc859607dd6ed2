/*
 * Tests the Molecule wrapper around a CDK atom container built from SMILES. It covers fragment
 * counting and splitting, cloning with the document, fusing, dimension from coordinates, reaction
 * wrapping and data fields. It also checks composition and inversion of CTransform3D, page
 * rectangles of PageSettings, and that a single-page document is not multipage.
 */
package beldetia.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class MoleculeTest {
    /**
     * One parser on the silent builder, shared by the tests that build molecules.
     */
    private static final SmilesParser SP = new SmilesParser(SilentChemObjectBuilder.getInstance());


    @Test
    public void fragmentsAndClone() throws Exception {
        Molecule m = new RgMolecule();
        // Three disconnected parts with heavy atoms only, so implicit hydrogens are not counted:
        // ethanol has 3, sodium 1 and benzene 6, 10 in all.
        m.setAtomContainer(SP.parseSmiles("CCO.[Na+].c1ccccc1"));
        m.setName("salt");
        m.setProperty("ID", "7");
        assertEquals(3, m.getFragCount(1));
        // Passing the runtime class makes the array an RgMolecule[]. Fragments keep input order
        // and each copies the name and the data fields.
        Molecule[] frags = m.findFrags(m.getClass(), 1);
        assertEquals(RgMolecule[].class, frags.getClass());
        assertEquals(3, frags[0].getAtomCount());
        assertEquals(1, frags[1].getAtomCount());
        assertEquals(6, frags[2].getAtomCount());
        assertEquals("salt", frags[2].getName());
        assertEquals("7", frags[1].getProperty("ID"));
        // An empty molecule has zero fragments.
        assertEquals(0, new Molecule().getFragCount(1));

        m.getDocument().setPageSettings(new PageSettings(2, 3));
        // The clone gets its own document, whose main graph is the clone, and a copy of the 2x3
        // page settings rather than the same object.
        Molecule c = m.cloneMoleculeWithDocument();
        assertSame(c, c.getDocument().getMainMoleculeGraph());
        assertNotSame(m.getDocument().getPageSettings(), c.getDocument().getPageSettings());
        assertTrue(c.getDocument().isMultipage());
        // Fusing ethanol's 3 atoms gives 10 + 3 = 13 atoms in the clone, leaves the original at 10
        // and adds a fourth fragment.
        c.fuse(frags[0]);
        assertEquals(13, c.getAtomCount());
        assertEquals(10, m.getAtomCount());
        assertEquals(4, c.getFragCount(1));
    }

    @Test
    public void dimensionFromCoordinates() throws Exception {
        Molecule m = new Molecule(SP.parseSmiles("CO"));
        // Without coordinates the dimension is 0.
        assertEquals(0, m.getDim());
        IAtomContainer ac = m.getAtomContainer();
        ac.getAtom(0).setPoint2d(new Point2d(0, 0));
        ac.getAtom(1).setPoint2d(new Point2d(1.5, 0));
        assertEquals(2, m.getDim());
        ac.getAtom(0).setPoint3d(new Point3d(0, 0, 0));
        ac.getAtom(1).setPoint3d(new Point3d(1.5, 0, 0));
        // 3D points that all have z = 0 still count as 2D; only the nonzero z set next makes it 3.
        assertEquals(2, m.getDim());
        ac.getAtom(1).setPoint3d(new Point3d(1, 0, 1));
        assertEquals(3, m.getDim());
    }

    @Test
    public void reactionAndDataFields() throws Exception {
        Molecule plain = new Molecule(SP.parseSmiles("CC"));
        assertFalse(plain.isReaction());
        // A plain molecule is no reaction, so toReaction gives null.
        assertNull(plain.toReaction());
        IReaction r = SP.parseReactionSmiles("CC=O.O>>CC(O)O");
        Molecule m = Molecule.fromReaction(r);
        assertTrue(m.isReaction());
        // "CC=O.O" holds two reactants and "CC(O)O" one product.
        assertEquals(2, m.toReaction().getReactantCount());
        assertEquals(1, m.toReaction().getProductCount());

        plain.setName("ethane");
        plain.setProperty("ZZ", "1");
        plain.setProperty("AA", "2");
        // Keys come back in insertion order, not sorted, and the name is not among them.
        assertArrayEquals(new String[] {"ZZ", "AA"}, plain.getPropertyKeys());
        // Setting a field to null removes it, which leaves one field.
        plain.setProperty("ZZ", null);
        assertEquals(1, plain.getPropertyCount());
        assertEquals("ethane", plain.getName());
    }

    @Test
    public void transformInvertRotateScale() {
        CTransform3D t = new CTransform3D();
        // A quarter turn about z maps (1, 0, 0) to (0, 1, 0).
        t.setRotation(0, 0, 1, Math.PI / 2);
        DPoint3 p = new DPoint3(1, 0, 0);
        t.transform(p);
        assertEquals(0, p.x, 1e-9);
        assertEquals(1, p.y, 1e-9);

        CTransform3D s = new CTransform3D();
        s.setScale(3);
        s.setTranslation(5, 6, 7);
        // The product applies s before t: (1, 0, 0) scaled by 3 and moved gives (8, 6, 7), and the
        // quarter turn maps (x, y) to (-y, x), giving (-6, 8, 7).
        t.mul(s); // scale and move first, then rotate
        assertEquals(3, t.getScale(), 1e-9);
        p = new DPoint3(1, 0, 0);
        t.transform(p);
        assertEquals(-6, p.x, 1e-9);
        assertEquals(8, p.y, 1e-9);
        assertEquals(7, p.z, 1e-9);

        // The copy constructor keeps t unchanged while the copy is inverted. The inverse maps (-6,
        // 8, 7) back to (1, 0, 0) and has scale 1/3.
        CTransform3D inv = new CTransform3D(t);
        inv.invert();
        inv.transform(p);
        assertEquals(1, p.x, 1e-9);
        assertEquals(0, p.y, 1e-9);
        assertEquals(0, p.z, 1e-9);
        assertEquals(1 / 3.0, inv.getScale(), 1e-9);
    }

    @Test(expected = ArithmeticException.class)
    public void singularTransformCannotBeInverted() {
        CTransform3D t = new CTransform3D();
        // A zero scale makes the matrix singular, so inversion throws.
        t.setScale(0);
        t.invert();
    }

    @Test
    public void pageRects() {
        PageSettings ps = new PageSettings(2, 2);
        // A delta of 0 demands the exact values.
        assertArrayEquals(new double[] {20, -40, 20, 20}, ps.getPageRect(3), 0);
        assertFalse(new MDocument(new Molecule()).isMultipage());
    }
}
