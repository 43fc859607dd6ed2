/*
 * Turns one Molecule into one text record in a format chosen by name when the module is built.
 * convert dispatches on that name, and each branch writes through a CDK MDL writer, the SMILES
 * generator or the SMARTS generator, or builds XYZ lines by hand. Checked CDK and I/O errors from
 * any branch become MolExportException, with the cause kept. The SMILES branches first fill in
 * missing implicit hydrogen counts with ensureImplicitH, which MrvImport also calls after it reads
 * atoms. header and footer stay null, so each record stands alone.
 */
package beldetia.marvin.io.formats.cdk;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3d;

import org.openscience.cdk.atomtype.CDKAtomTypeMatcher;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomTypeManipulator;

/**
 * Export module of the text formats written through CDK: mol, sdf (with data fields), rxn,
 * smiles, cxsmiles (with coordinates), smarts (element, charge and bond order queries),
 * cxsmarts (the CXSMILES, which reads as a SMARTS with coordinates) and xyz. Each convert call
 * gives one record; there is no header or footer.
 */
public class CdkExport extends MolExportModule {
    /**
     * convert matches this name exactly against its case labels, so case and spacing must agree
     * with them.
     */
    private final String format;

    /** A module for the format name (one of those listed above). */
    public CdkExport(String format) {
        this.format = format;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // The MolExportException thrown for an unknown name or by rxnfile is not one of the caught
        // types, so it passes through without being wrapped again.
        try {
            switch (format) {
            case "mol":
                return molfile(mol.getAtomContainer());
            case "sdf":
                return sdfRecord(mol);
            case "rxn":
                return rxnfile(mol);
            case "smiles":
                return smiles(mol, SmiFlavor.Isomeric, false);
            case "cxsmiles":
                return smiles(mol, SmiFlavor.Isomeric | SmiFlavor.CxSmilesWithCoords, false);
            case "smarts":
                // SMARTS ignores the flavor; the true flag sends smiles down the query-container
                // path instead of the SmilesGenerator.
                return smiles(mol, 0, true);
            case "cxsmarts":
                // Uses the same flavor and flag as cxsmiles, so both names give the same text.
                return smiles(mol, SmiFlavor.Isomeric | SmiFlavor.CxSmilesWithCoords, false);
            case "xyz":
                return xyz(mol);
            default:
                throw new MolExportException("Cannot export the " + format + " format");
            }
        } catch (CDKException | java.io.IOException e) {
            // The cause is kept, and its message is appended after the format name.
            throw new MolExportException("Cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    /**
     * The try-with-resources block closes the writer before the buffer is read, so any output it
     * buffered is flushed into the returned text.
     */
    private static String molfile(IAtomContainer ac) throws CDKException, java.io.IOException {
        StringWriter sw = new StringWriter();
        try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
            w.write(ac);
        }
        return sw.toString();
    }

    /** A molfile, its data fields ("> &lt;key&gt;", value, blank line) and "$$$$". */
    private static String sdfRecord(Molecule mol) throws CDKException, java.io.IOException {
        // Data fields follow in the order getPropertyKeys gives. A key MW with value 180 adds the
        // lines "> <MW>", "180" and a blank line.
        StringBuilder sb = new StringBuilder(molfile(mol.getAtomContainer()));
        for (String key : mol.getPropertyKeys()) {
            sb.append("> <").append(key).append(">\n").append(mol.getProperty(key))
                    .append("\n\n");
        }
        return sb.append("$$$$\n").toString();
    }

    private static String rxnfile(Molecule mol) throws CDKException, java.io.IOException,
            MolExportException {
        // toReaction answers null for a plain structure, which an rxn file cannot hold, so that
        // case fails here instead of writing an empty reaction.
        IReaction r = mol.toReaction();
        if (r == null) {
            throw new MolExportException("The structure is not a reaction");
        }
        StringWriter sw = new StringWriter();
        try (MDLRXNWriter w = new MDLRXNWriter(sw)) {
            w.write(r);
        }
        return sw.toString();
    }

    /**
     * One SMILES (or SMARTS) line with the name after a space. Reactions are written as
     * "reactants>agents>products".
     */
    private static String smiles(Molecule mol, int flavor, boolean smarts) throws CDKException {
        String s;
        IReaction r = mol.toReaction();
        if (r != null) {
            if (smarts) {
                s = smartsOf(r.getReactants()) + ">" + smartsOf(r.getAgents()) + ">"
                        + smartsOf(r.getProducts());
            } else {
                // Every reactant, agent and product gets hydrogen counts before the generator
                // runs; they are set on the containers that toReaction returns.
                for (IAtomContainer c : r.getReactants().atomContainers()) {
                    ensureImplicitH(c);
                }
                for (IAtomContainer c : r.getAgents().atomContainers()) {
                    ensureImplicitH(c);
                }
                for (IAtomContainer c : r.getProducts().atomContainers()) {
                    ensureImplicitH(c);
                }
                s = new SmilesGenerator(flavor).create(r);
            }
        } else {
            IAtomContainer ac;
            try {
                // The hydrogen counts from ensureImplicitH go onto the clone, so the counts in the
                // Molecule's own container stay as they were.
                ac = mol.getAtomContainer().clone();
            } catch (CloneNotSupportedException e) {
                throw new CDKException("Cannot copy the molecule", e);
            }
            if (smarts) {
                // The query keeps only element, formal charge and aliphatic bond order, so other
                // atom and bond details are left out of the SMARTS.
                s = Smarts.generate(QueryAtomContainer.create(ac, Expr.Type.ELEMENT,
                        Expr.Type.FORMAL_CHARGE, Expr.Type.ALIPHATIC_ORDER));
            } else {
                ensureImplicitH(ac);
                s = new SmilesGenerator(flavor).create(ac);
            }
        }
        String name = mol.getName();
        // For the name Benzene and the SMILES c1ccccc1 the result is "c1ccccc1 Benzene" plus a
        // newline; a null or empty name drops the space.
        return name != null && !name.isEmpty() ? s + " " + name + "\n" : s + "\n";
    }

    private static String smartsOf(org.openscience.cdk.interfaces.IAtomContainerSet set) {
        List<String> parts = new ArrayList<>();
        for (IAtomContainer c : set.atomContainers()) {
            parts.add(Smarts.generate(QueryAtomContainer.create(c, Expr.Type.ELEMENT,
                    Expr.Type.FORMAL_CHARGE, Expr.Type.ALIPHATIC_ORDER)));
        }
        // Components on one side are joined by '.', so two reactants give "A.B" before the first
        // '>'.
        return String.join(".", parts);
    }

    /**
     * Sets the implicit hydrogen count of atoms that have none, from CDK atom types (0 when
     * no type fits), as SMILES generation needs it.
     */
    public static void ensureImplicitH(IAtomContainer ac) throws CDKException {
        CDKAtomTypeMatcher matcher = CDKAtomTypeMatcher.getInstance(ac.getBuilder());
        CDKHydrogenAdder adder = CDKHydrogenAdder.getInstance(ac.getBuilder());
        for (IAtom a : ac.atoms()) {
            // A count that is already set is kept, so counts read from a file are not recomputed.
            if (a.getImplicitHydrogenCount() != null) {
                continue;
            }
            IAtomType t = matcher.findMatchingAtomType(ac, a);
            // A type named X counts as no match, so such atoms skip configuration and get 0 below.
            if (t != null && !"X".equals(t.getAtomTypeName())) {
                AtomTypeManipulator.configure(a, t);
                adder.addImplicitHydrogens(ac, a);
            }
            // Each atom leaves with a count, even when no type fits or the adder sets none.
            if (a.getImplicitHydrogenCount() == null) {
                a.setImplicitHydrogenCount(0);
            }
        }
    }

    /** XYZ: atom count, name line, "symbol x y z" (2D atoms at z = 0). */
    private static String xyz(Molecule mol) {
        IAtomContainer ac = mol.getAtomContainer();
        StringBuilder sb = new StringBuilder();
        sb.append(ac.getAtomCount()).append('\n');
        // The title line is always written, empty when there is no name, so the atom lines start
        // on line three as readXyz expects.
        sb.append(mol.getName() != null ? mol.getName() : "").append('\n');
        for (IAtom a : ac.atoms()) {
            Point3d p = a.getPoint3d();
            if (p == null) {
                // An atom with only the 2D point (1.5, -0.5) is written at (1.5, -0.5, 0); an atom
                // with no coordinates at all is written at the origin.
                p = a.getPoint2d() != null ? new Point3d(a.getPoint2d().x, a.getPoint2d().y, 0)
                        : new Point3d();
            }
            // Locale.ROOT keeps '.' as the decimal separator. Each coordinate takes 12 columns
            // with 6 decimals, so 1.5 becomes "    1.500000".
            sb.append(String.format(Locale.ROOT, "%-2s %12.6f %12.6f %12.6f\n",
                    a.getSymbol(), p.x, p.y, p.z));
        }
        return sb.toString();
    }
}
