package beldetia.struc;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

/**
 * Replacement of the core library's molecule, which cannot be had. It holds a CDK
 * {@link IAtomContainer} with 2D or 3D coordinates. A reaction is a molecule whose atoms carry
 * {@link CDKConstants#REACTION_ROLE} (see {@link ReactionManipulator#toMolecule(IReaction)}).
 * The name is the container's {@link CDKConstants#TITLE}; the SDF data fields are the other
 * container properties with string keys outside the "cdk:" namespace, in insertion order.
 */
public class Molecule extends MoleculeGraph {
    private IAtomContainer ac;
    private String inputFormat;

    /** An empty molecule. */
    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    public Molecule(IAtomContainer ac) {
        this.ac = ac;
    }

    public IAtomContainer getAtomContainer() {
        return ac;
    }

    public void setAtomContainer(IAtomContainer ac) {
        this.ac = ac;
    }

    /** A molecule holding the reaction's components, each atom tagged with its reaction role. */
    public static Molecule fromReaction(IReaction r) {
        return new Molecule(ReactionManipulator.toMolecule(r));
    }

    /** True if any atom carries a reaction role. */
    public boolean isReaction() {
        for (IAtom a : ac.atoms()) {
            if (a.getProperty(CDKConstants.REACTION_ROLE) != null) {
                return true;
            }
        }
        return false;
    }

    /** The reaction built from the atoms' roles, or null if this is not a reaction. */
    public IReaction toReaction() {
        return isReaction() ? ReactionManipulator.toReaction(ac) : null;
    }

    /** The format the molecule was read from, or null. */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    /**
     * Returns 0 if no atom has coordinates, 3 if the atoms' 3D coordinates differ in z, else 2.
     */
    public int getDim() {
        boolean any = false;
        double zmin = Double.POSITIVE_INFINITY;
        double zmax = Double.NEGATIVE_INFINITY;
        for (IAtom a : ac.atoms()) {
            if (a.getPoint3d() != null) {
                any = true;
                zmin = Math.min(zmin, a.getPoint3d().z);
                zmax = Math.max(zmax, a.getPoint3d().z);
            } else if (a.getPoint2d() != null) {
                any = true;
            }
        }
        if (!any) {
            return 0;
        }
        return zmax - zmin > 1e-6 ? 3 : 2;
    }

    /**
     * Number of connected components (fragments); the option is ignored.
     */
    public int getFragCount(int opt) {
        if (ac.getAtomCount() == 0) {
            return 0;
        }
        return ConnectivityChecker.partitionIntoMolecules(ac).getAtomContainerCount();
    }

    /**
     * Returns the connected components, in the order of their first atoms, as new molecules of
     * class cls (which needs a public no-arg constructor) in an array of that class. Each
     * fragment gets this molecule's name, data fields and input format.
     */
    public Molecule[] findFrags(Class<?> cls, int opt) {
        List<IAtomContainer> parts = new ArrayList<>();
        if (ac.getAtomCount() > 0) {
            IAtomContainerSet set = ConnectivityChecker.partitionIntoMolecules(ac);
            for (IAtomContainer part : set.atomContainers()) {
                parts.add(part);
            }
        }
        Molecule[] frags = (Molecule[]) Array.newInstance(cls, parts.size());
        for (int i = 0; i < frags.length; i++) {
            try {
                frags[i] = (Molecule) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
            }
            frags[i].setAtomContainer(parts.get(i));
            frags[i].setName(getName());
            for (String key : getPropertyKeys()) {
                frags[i].setProperty(key, getProperty(key));
            }
            frags[i].setInputFormat(inputFormat);
        }
        return frags;
    }

    /**
     * Clones the molecule and its document (page settings included); the clone is the main
     * graph of the cloned document.
     */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = clone();
        MDocument d = new MDocument(m);
        d.setPageSettings((PageSettings) getDocument().getPageSettings().clone());
        return m;
    }

    /** Deep copy of the atoms, bonds and properties, without the document. */
    @Override
    public Molecule clone() {
        Molecule m = (Molecule) super.clone();
        try {
            m.ac = ac.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** The title line, or null. */
    public String getName() {
        Object t = ac.getProperty(CDKConstants.TITLE);
        return t != null ? t.toString() : null;
    }

    public void setName(String name) {
        if (name == null) {
            ac.removeProperty(CDKConstants.TITLE);
        } else {
            ac.setProperty(CDKConstants.TITLE, name);
        }
    }

    /** The value of an SDF data field, or null. */
    public String getProperty(String key) {
        Object v = ac.getProperty(key);
        return v != null ? v.toString() : null;
    }

    /** Sets an SDF data field; a null value removes it. */
    public void setProperty(String key, String value) {
        if (value == null) {
            ac.removeProperty(key);
        } else {
            ac.setProperty(key, value);
        }
    }

    /** The SDF data field names in insertion order, without CDK's own "cdk:" keys. */
    public String[] getPropertyKeys() {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            if (e.getKey() instanceof String && e.getValue() != null
                    && !((String) e.getKey()).startsWith("cdk:")) {
                keys.add((String) e.getKey());
            }
        }
        return keys.toArray(new String[0]);
    }

    public int getPropertyCount() {
        return getPropertyKeys().length;
    }

    /**
     * Adds copies of all atoms and bonds of m to this molecule, as extra fragments.
     */
    public void fuse(Molecule m) {
        try {
            ac.add(m.getAtomContainer().clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getAtomCount() {
        return ac.getAtomCount();
    }
}
