package beldetia.struc;

/**
 * Replacement of the core library's R-group molecule, which cannot be had. No R-group
 * definitions are kept; it is a {@link Molecule} that the loader creates before reading.
 */
public class RgMolecule extends Molecule {
    public RgMolecule() {
    }
}
