package beldetia.marvin.common.swing.modules;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads and converts single structures for LoadSave.
 */
public class FreeLoadSave {

    /**
     * Reads the next record of the importer.
     *
     * @return the document of the molecule read (with its page settings when the file has them),
     *         or null at the end of the input
     */
    public MDocument readDocument(MRecordImporter imp) throws MRecordParseException, IOException {
        Object o = imp.readMol(null);
        return o == null ? null : ((Molecule) o).getDocument();
    }

    /**
     * Converts the molecule with an opened export module.
     *
     * @return the body of the output, a String or a byte array
     */
    public Object convert(MolExportModule cv, Molecule mol) throws MolExportException {
        return cv.convert(mol);
    }
}
