package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * A clipboard transferable that works in both directions: filled with a molecule it offers that
 * molecule in its flavors (copy), and given a pasted Transferable it reads a molecule from it
 * (paste).
 */
public interface MTransferable extends Transferable {

    /**
     * Sets the molecule to export.
     * @param mol the molecule
     */
    void setMolecule(Molecule mol);

    /**
     * Sets the export or import properties (e.g. image parameters, "imageImportServiceURL").
     * @param props the properties, may be null
     */
    void setProperties(Properties props);

    /**
     * Sets the pasted Transferable to read from.
     * @param transfer the clipboard contents
     */
    void setTransfer(Transferable transfer);

    /**
     * Whether this transferable may be used for import.
     * @return true if it can read pasted data
     */
    boolean isInputAvailable();
}
