/*
 * Turns one text record into a Molecule, with read choosing the reader by format name. MDL text
 * goes straight to the CDK V2000, V3000 or RXN reader. SMILES goes to readSmiles, which lays out
 * structures that lack coordinates and uses layoutReaction to place reaction parts side by side.
 * XYZ is parsed by hand in readXyz, which infers single bonds from distances and covalent radii.
 * Every reader builds its objects through one shared silent builder.
 */
package beldetia.marvin.io.formats.cdk;

import beldetia.struc.Molecule;

import java.io.StringReader;
import java.util.Locale;

import javax.vecmath.Point3d;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads one record of mol (V2000 or V3000), sdf (with data fields), rxn, smiles, cxsmiles or
 * xyz through CDK.
 * SMILES without coordinates get a 2D layout; XYZ atoms are bonded by distance.
 */
public final class CdkImport {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CdkImport() {
    }

    /** Parses the record text in format fmt; returns null for a blank record. */
    public static Molecule read(String fmt, String text) throws CDKException {
        // A record of only whitespace gives null rather than an error.
        if (text.trim().isEmpty()) {
            return null;
        }
        switch (fmt) {
        case "mol":
        case "sdf":
            // The V3000 reader is chosen when that word appears anywhere in the text; any other
            // text goes to the V2000 reader.
            if (text.contains("V3000")) {
                return new Molecule(new MDLV3000Reader(new StringReader(text))
                        .read(BUILDER.newAtomContainer()));
            }
            return new Molecule(new MDLV2000Reader(new StringReader(text))
                    .read(BUILDER.newAtomContainer()));
        case "rxn":
            return Molecule.fromReaction(new MDLRXNV2000Reader(new StringReader(text))
                    .read(BUILDER.newReaction()));
        case "smiles":
        case "cxsmiles":
            return readSmiles(text.trim());
        case "xyz":
            return readXyz(text);
        default:
            throw new CDKException("Cannot import the " + fmt + " format");
        }
    }

    private static Molecule readSmiles(String line) throws CDKException {
        SmilesParser sp = new SmilesParser(BUILDER);
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        // Only the first whitespace-separated token is checked for '>', so a '>' in the name does
        // not make a reaction. The parser is still given the whole line.
        String smi = line.split("\\s", 2)[0];
        if (smi.contains(">")) {
            IReaction r = sp.parseReactionSmiles(line);
            if (!has2D(r)) {
                layoutReaction(sdg, r);
            }
            return Molecule.fromReaction(r);
        }
        IAtomContainer ac = sp.parseSmiles(line);
        // Coordinates count as present only when every atom has a 2D or 3D point. An empty
        // container starts as false and is laid out too.
        boolean coords = ac.getAtomCount() > 0;
        for (IAtom a : ac.atoms()) {
            coords &= a.getPoint2d() != null || a.getPoint3d() != null;
        }
        if (!coords) {
            sdg.generateCoordinates(ac);
        }
        return new Molecule(ac);
    }

    /**
     * Lays out each reactant, agent and product and places them in a row from left to right,
     * with a wider gap between the reactants and the products.
     */
    private static void layoutReaction(StructureDiagramGenerator sdg, IReaction r)
            throws CDKException {
        // x is the left edge of the next component. A first component spanning x from -1 to 2
        // moves right by 1 and is centred vertically on y = 0, and x becomes 4.5. After the
        // reactants 3 more is added, so the gap after the last reactant is 4.5 and every other gap
        // is 1.5.
        double x = 0;
        IAtomContainerSet[] parts = {r.getReactants(), r.getAgents(), r.getProducts()};
        for (int i = 0; i < parts.length; i++) {
            for (IAtomContainer c : parts[i].atomContainers()) {
                sdg.generateCoordinates(c);
                double[] mm = GeometryUtil.getMinMax(c);
                GeometryUtil.translate2D(c, x - mm[0], -(mm[1] + mm[3]) / 2);
                x += mm[2] - mm[0] + 1.5;
            }
            x += i == 0 ? 3 : 0;
        }
    }

    private static boolean has2D(IReaction r) {
        for (IAtomContainer c : org.openscience.cdk.tools.manipulator.ReactionManipulator
                .getAllAtomContainers(r)) {
            for (IAtom a : c.atoms()) {
                // A single atom without a 2D point causes the whole reaction to be laid out. A
                // reaction with no atoms counts as already laid out.
                if (a.getPoint2d() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * XYZ: atom count, title line, then "symbol x y z" lines. Atoms closer than 1.15 times the
     * sum of their covalent radii are bonded (single bonds).
     */
    private static Molecule readXyz(String text) throws CDKException {
        // Carriage returns are removed so that CRLF line ends split the same way as LF.
        String[] lines = text.replace("\r", "").split("\n");
        int n;
        try {
            n = Integer.parseInt(lines[0].trim());
        } catch (NumberFormatException e) {
            throw new CDKException("Bad XYZ atom count: " + lines[0]);
        }
        // The count line, the title line and n atom lines must all be present: n = 3 needs at
        // least 5 lines. Lines after them are ignored.
        if (lines.length < n + 2) {
            throw new CDKException("XYZ file has fewer than " + n + " atoms");
        }
        IAtomContainer ac = BUILDER.newAtomContainer();
        for (int i = 0; i < n; i++) {
            String[] f = lines[i + 2].trim().split("\\s+");
            if (f.length < 4) {
                throw new CDKException("Bad XYZ atom line: " + lines[i + 2]);
            }
            IAtom a = BUILDER.newInstance(IAtom.class, f[0]);
            a.setPoint3d(new Point3d(Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Double.parseDouble(f[3])));
            // Hydrogens in XYZ are explicit atoms, so each atom's implicit count is fixed at 0.
            a.setImplicitHydrogenCount(0);
            ac.addAtom(a);
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                IAtom a = ac.getAtom(i);
                IAtom b = ac.getAtom(j);
                // For radii 0.7 and 0.8 the limit is 1.15 × 1.5 = 1.725, so atoms 1.6 apart get a
                // bond. Each pair is tested once, which takes n(n-1)/2 checks.
                double max = 1.15 * (radius(a) + radius(b));
                if (a.getPoint3d().distance(b.getPoint3d()) < max) {
                    ac.addBond(i, j, org.openscience.cdk.interfaces.IBond.Order.SINGLE);
                }
            }
        }
        String title = lines[1].trim();
        if (!title.isEmpty()) {
            ac.setTitle(title);
        }
        return new Molecule(ac);
    }

    private static double radius(IAtom a) {
        // The symbol is lowercased before the lookup. An element with no covalent radius gets
        // 0.75.
        Double r = Elements.ofString(a.getSymbol().toLowerCase(Locale.ROOT)).covalentRadius();
        return r != null ? r : 0.75;
    }
}
