/*
 * Exports a charged test molecule, a reaction and multi-document MRV text, then reads each back
 * and compares a signature of sorted atom symbols with charges plus the bond count. Import is
 * mostly called without a format, so detection is tested too and the detected format name is
 * checked. Image formats are read back through the structure source they embed, and yield nothing
 * when written with nosource.
 */
package beldetia.marvin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IReaction;

/**
 * Round trips through every importable and exportable format, and the embedded image source.
 */
public class FormatRoundTripTest {

    /**
     * The text after the space becomes the molecule's name, which every round trip must keep.
     */
    static Molecule betaine() throws Exception {
        return MolImporter.importMol("C[N+](C)(C)CC([O-])=O betaine", "smiles");
    }

    /** Sorted "symbol charge" of every atom, and the bond count. */
    static String signature(Molecule m) {
        // Sorting makes the signature independent of atom order; each entry is symbol plus formal
        // charge, so a charged oxygen "O-1" sorts before a neutral "O0".
        List<String> atoms = new ArrayList<>();
        for (IAtom a : m.getAtomContainer().atoms()) {
            atoms.add(a.getSymbol() + a.getFormalCharge());
        }
        Collections.sort(atoms);
        return atoms + " bonds=" + m.getAtomContainer().getBondCount();
    }

    @Test
    public void chargedMoleculeRoundTripsAndIsDetected() throws Exception {
        Molecule mol = betaine();
        for (String fmt : new String[] {"mrv", "mol", "sdf", "smiles", "cxsmiles"}) {
            String text = MolExporter.exportToFormat(mol, fmt);
            // No format is given, so the importer must recognize the exported text itself.
            Molecule back = MolImporter.importMol(text);
            assertEquals(fmt, signature(mol), signature(back));
            assertEquals(fmt, fmt, back.getInputFormat());
            assertEquals(fmt, "betaine", back.getName());
        }
        // xyz keeps elements and coordinates; bonds come back from the distances
        Molecule xyz = MolImporter.importMol(MolExporter.exportToFormat(mol, "xyz"));
        assertEquals("xyz", xyz.getInputFormat());
        // Removing every optional minus and digit drops the charges and the bond count, which xyz
        // does not store, leaving only the sorted symbols.
        assertEquals(signature(mol).replaceAll("-?\\d", "").replace("bonds=", ""),
                signature(xyz).replaceAll("-?\\d", "").replace("bonds=", ""));
        assertEquals(mol.getAtomContainer().getBondCount(), xyz.getAtomContainer().getBondCount());
        // Atom 4 keeps its x coordinate: the 2D value comes back as the 3D x within 1e-5.
        assertEquals(mol.getAtomContainer().getAtom(4).getPoint2d().x,
                xyz.getAtomContainer().getAtom(4).getPoint3d().x, 1e-5);
        // export-only and no-engine formats
        assertTrue(MolExporter.exportToFormat(mol, "smarts").contains("[#7+]"));
        // No export module exists for this name; the option after the colon does not change that.
        assertNull(MFileFormatUtil.createExportModule("name:ignoreErrors"));
    }

    @Test
    public void reactionRoundTrips() throws Exception {
        // Two reactants and one product, so each round trip must keep that split as well as every
        // atom's charge.
        Molecule rxn = MolImporter.importMol("CC=O.[OH-]>>CC([O-])O", "smiles");
        assertTrue(rxn.isReaction());
        for (String fmt : new String[] {"mrv", "rxn", "smiles"}) {
            Molecule back = MolImporter.importMol(MolExporter.exportToFormat(rxn, fmt));
            assertTrue(fmt, back.isReaction());
            IReaction r = back.toReaction();
            assertEquals(fmt, 2, r.getReactantCount());
            assertEquals(fmt, 1, r.getProductCount());
            assertEquals(fmt, signature(rxn), signature(back));
        }
    }

    @Test
    public void mrvKeepsPagesAndGuiProperties() throws Exception {
        Molecule mol = betaine();
        // Two columns and one row, as read back below; the selected page and page width must also
        // survive the MRV text.
        PageSettings ps = new PageSettings(2, 1);
        ps.setSelectedPage(1);
        ps.setPageWidth(15);
        mol.getDocument().setPageSettings(ps);
        MPropertyContainer gui = new MPropertyContainer();
        gui.setString("implicitH", "hetero");
        // Quotes, angle brackets and a line break check that the property value is escaped and
        // restored exactly.
        gui.setString("note", "a \"quoted\" <value>\nline 2");
        MrvExport mrv = new MrvExport();
        mrv.setGlobalGUIProperties(gui);
        // Two documents in one MRV file, written through open, convert and close; only the first
        // carries page settings, so the second must read back as not multipage.
        String text = mrv.open("mrv") + (String) mrv.convert(mol) + mrv.convert(betaine())
                + mrv.close();
        MRecordImporter imp = MolLoader.createImporter(new MolInputStream(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null, null), null);
        MPropertyContainer back = imp.getGlobalProperties();
        // Exactly the two GUI properties set above come back as global properties.
        assertEquals(2, back.size());
        assertEquals(gui.getString("note"), back.getString("note"));
        Molecule m1 = (Molecule) imp.readMol(null);
        PageSettings ps1 = m1.getDocument().getPageSettings();
        assertEquals(2, ps1.getColumnCount());
        assertEquals(1, ps1.getRowCount());
        assertEquals(1, ps1.getSelectedPage());
        assertEquals(15, ps1.getPageWidth(), 0);
        Molecule m2 = (Molecule) imp.readMol(null);
        assertFalse(m2.getDocument().isMultipage());
        // After the second document the importer returns null.
        assertNull(imp.readMol(null));
        // Atoms without hydrogenCount get the hydrogens of their usual valence.
        Molecule methanol = MolImporter.importMol("<cml><MDocument><MChemicalStruct><molecule>"
                + "<atomArray><atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
                + "<atom id=\"a2\" elementType=\"O\" x2=\"1.5\" y2=\"0\"/></atomArray><bondArray>"
                + "<bond id=\"b1\" atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>"
                + "</MChemicalStruct></MDocument></cml>", "mrv");
        assertEquals(Integer.valueOf(3), methanol.getAtomContainer().getAtom(0).getImplicitHydrogenCount());
        assertEquals(Integer.valueOf(1), methanol.getAtomContainer().getAtom(1).getImplicitHydrogenCount());
    }

    @Test
    public void imagesCarryTheSourceUnlessNosource() throws Exception {
        Molecule mol = betaine();
        for (String fmt : new String[] {"png", "jpeg", "svg"}) {
            // The options set the image size and a transparent background; by default the
            // structure source is embedded, and importMol reads it back.
            byte[] img = MolExporter.exportToBinFormat(mol, fmt + ":w=300,h=200,transbg");
            Molecule back = MolImporter.importMol(img);
            assertNotNull(fmt, back);
            assertEquals(fmt, signature(mol), signature(back));
            assertEquals(fmt, fmt, back.getInputFormat());
            assertNull(fmt, MolImporter.importMol(
                    MolExporter.exportToBinFormat(mol, fmt + ":scale=20,nosource")));
        }
        // svg with compress is gzip-compressed, as svgz, and reads back
        byte[] svgz = MolExporter.exportToBinFormat(mol, "svg:compress=90");
        // The first two bytes, 0x1f and 0x8b, form the gzip magic number.
        assertEquals(0x1f8b, (svgz[0] & 0xff) << 8 | svgz[1] & 0xff);
        assertEquals(signature(mol), signature(MolImporter.importMol(svgz)));
        // These formats are only checked to produce more than 30 bytes.
        for (String fmt : new String[] {"bmp", "ppm", "svgz", "emf", "pdf"}) {
            assertTrue(fmt, MolExporter.exportToBinFormat(mol, fmt).length > 30);
        }
    }
}
