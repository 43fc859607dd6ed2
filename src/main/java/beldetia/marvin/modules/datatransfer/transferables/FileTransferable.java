/*
 * Reads a molecule from a Java file list on the clipboard. The first list entry, if it is a File,
 * is opened as a molecule input stream and passed to the inherited molecule builder. Nothing is
 * offered for export. Unsupported flavors, read errors and a non-file entry all yield null.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileTransferable extends MarvinTransferable {
    public FileTransferable() {
        flavor = DataFlavor.javaFileListFlavor;
        format = "file";
    }

    protected Object getDataFromClipboard(DataFlavor flv) {
        InputStream is = getInputStreamFromClipboard();
        if (is != null) {
            return createMoleculeFromInputStream(is);
        }
        return null;
    }

    protected Object getDataToClipboard(DataFlavor flv) {
        return null;
    }

    protected InputStream getInputStreamFromClipboard() {
        Object data = null;
        InputStream is = null;
        try {
            // Flavor and I/O failures leave data null, so the checks below fall through and null
            // is returned.
            data = transfer.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
        } catch (IOException e) {
        }
        if (data instanceof List) {
            List<?> list = (List) data;
            // Only the first file is used; any further entries are ignored.
            Object o = list.get(0);
            if (o instanceof File) {
                File f = (File) o;
                try {
                    is = new MolInputStream(new FileInputStream(f), null, null, f.getAbsolutePath());
                } catch (IOException ex) {
                    System.err.println("cannot read file "+f.getPath());
                }
            }
        }
        return is;
    }

}
