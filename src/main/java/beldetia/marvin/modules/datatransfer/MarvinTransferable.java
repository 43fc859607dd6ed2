package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Base of the transferables: holds the flavors, the format, the molecule to copy and the pasted
 * Transferable to read. getTransferData exports the molecule when one is set, otherwise it reads
 * the pasted data.
 */
public abstract class MarvinTransferable implements MTransferable {

    /** The primary flavor. */
    protected DataFlavor flavor;
    /** A second flavor (a format specific MIME type), or null. */
    protected DataFlavor extraFlavor;
    /** The export/import format name. */
    protected String format;
    /** Export or import properties, may be null. */
    protected Properties properties;
    /** The molecule to copy, or null when reading. */
    protected Molecule molecule;
    /** The pasted contents to read, or null when copying. */
    protected Transferable transfer;

    /** False for export-only transferables (set by the registry). */
    private boolean inputAvailable = true;
    /** The flavor being read by the current getTransferData call. */
    private DataFlavor readFlavor;

    protected MarvinTransferable() {
    }

    @Override
    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    @Override
    public void setProperties(Properties props) {
        properties = props;
    }

    @Override
    public void setTransfer(Transferable t) {
        transfer = t;
    }

    @Override
    public boolean isInputAvailable() {
        return inputAvailable;
    }

    /** Marks this transferable as usable (or not) for import; used by Transferables. */
    void setInputAvailable(boolean b) {
        inputAvailable = b;
    }

    /**
     * The primary flavor, then extraFlavor when set.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> l = new ArrayList<>(2);
        if (flavor != null) {
            l.add(flavor);
        }
        if (extraFlavor != null) {
            l.add(extraFlavor);
        }
        return l.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flv) {
        if (flv == null) {
            return false;
        }
        for (DataFlavor f : getTransferDataFlavors()) {
            if (flv.equals(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exports the molecule in the given flavor when a molecule is set; otherwise reads the pasted
     * transfer in that flavor (null means nothing could be read).
     * @throws UnsupportedFlavorException if the flavor is not offered
     * @throws IOException on read or export errors, or when neither a molecule nor a pasted
     * transfer is set
     */
    @Override
    public Object getTransferData(DataFlavor flv) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flv)) {
            throw new UnsupportedFlavorException(flv);
        }
        if (molecule != null) {
            return getDataToClipboard(flv);
        }
        if (transfer != null) {
            readFlavor = flv;
            try {
                return getDataFromClipboard(flv);
            } finally {
                readFlavor = null;
            }
        }
        throw new IOException("Neither a molecule nor pasted data is set");
    }

    /**
     * Converts the molecule to the data of the given flavor (copy direction).
     * @param flv a supported flavor
     * @return the data
     * @throws IOException on export errors
     */
    protected abstract Object getDataToClipboard(DataFlavor flv) throws IOException;

    /**
     * Reads a molecule from the pasted transfer in the given flavor (paste direction).
     * @param flv a supported flavor
     * @return the molecule, or null if nothing could be read
     * @throws IOException on read errors
     */
    protected abstract Object getDataFromClipboard(DataFlavor flv) throws IOException;

    /**
     * Reads the pasted transfer (in the flavor being read, else the first of this transferable's
     * flavors the transfer offers) as a fresh stream on each call.
     * @return the stream, or null if the data is not available
     */
    protected InputStream getInputStreamFromClipboard() {
        if (transfer == null) {
            return null;
        }
        DataFlavor f = readFlavor;
        if (f == null) {
            for (DataFlavor d : getTransferDataFlavors()) {
                if (transfer.isDataFlavorSupported(d)) {
                    f = d;
                    break;
                }
            }
        }
        if (f == null) {
            return null;
        }
        try {
            return IOUtil.getInputStreamFromClipboardObject(transfer.getTransferData(f));
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses the first molecule of the stream, in this transferable's format when that names a
     * file format, otherwise with format detection. The stream is closed.
     * @param is the stream
     * @return the molecule, or null when none could be read
     */
    protected Object createMoleculeFromInputStream(InputStream is) {
        String fmt = (format != null && MFileFormatUtil.getFormat(format) != null) ? format : null;
        try {
            MolImporter imp = new MolImporter(is, fmt);
            try {
                return imp.read();
            } finally {
                imp.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
