/*
 * Moves molecules as images. Export renders the current molecule with MolExporter into image
 * bytes, which are served as raw bytes for the optional extra flavor or decoded into an Image for
 * the standard image flavor. Import works only through the extra flavor: MolImporter reads the
 * clipboard bytes, going through a temporary file when an image import service URL is set in the
 * properties. If the import yields no molecule, it falls back to a local OSRA run. The format
 * field, "jpeg" by default, selects the rendering format.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.util.OSRA;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageTransferable extends MarvinTransferable {


    public ImageTransferable() {
        flavor = DataFlavor.imageFlavor;
        format = "jpeg";
    }

    public boolean isDataFlavorSupported(DataFlavor flv) {
        // When the extra flavor is set it is accepted on its own; otherwise the base class
        // decides.
        if (extraFlavor != null) {
            return extraFlavor.equals(flv) || super.isDataFlavorSupported(flv);
        } else {
            return super.isDataFlavorSupported(flv);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        // The standard image flavor always comes first: with an extra flavor the array is {flavor,
        // extraFlavor}, and without one it is just {flavor}.
        int count = 1;

        if (extraFlavor != null) {
            count++;
        }

        DataFlavor[] ret = new DataFlavor[count];
        ret[0] = flavor;
        if (extraFlavor != null) {
            ret[1] = extraFlavor;
        }
        return ret;
    }

    public ByteArrayInputStream createGraphicsStream(String format) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Export options are derived from the properties, the requested format and the molecule's
        // document.
        String params = ImageExportUtil.createImageExporterParameter(properties, format, molecule.getDocument());

        try {
            MolExporter exporter = new MolExporter(outputStream, params);
            exporter.write(molecule);
            exporter.close();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();
        if (data != null) {
            return new ByteArrayInputStream(data);
        } else {
            return null;
        }
    }

    protected Object getDataToClipboard(DataFlavor flv) {
        // The image is rendered once per call, before the flavor is checked.
        ByteArrayInputStream stream = createGraphicsStream(format);

        if (flv.equals(extraFlavor)) {
            return stream;
        }
        if (flv.equals(flavor)) {
            try {
                return ImageIO.read(stream);
            } catch (IOException e) {
            }
        }

        // Any other flavor, or an image that could not be decoded, yields an empty byte stream.
        return new ByteArrayInputStream(new byte[]{});
    }

    protected Object getDataFromClipboard(DataFlavor flv) throws IOException {
        Molecule mol = null;

        if (flv.equals(extraFlavor)) {
            try {
                String opts = null;
                MolImporter importer;
                File f = null;
                // With an import service URL, the clipboard bytes are first copied to a temporary
                // file and imported from there, with that URL as the option. The file is deleted
                // after the import.
                if (properties != null && properties.containsKey("imageImportServiceURL")) {
                    // The URL is passed as an import option; in the other branch opts stays null.
                    opts = "imageImportServiceURL=" + properties.getProperty("imageImportServiceURL");
                    f = File.createTempFile("marvin_clipboard", "tempmol");
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        copy(getInputStreamFromClipboard(), out);
                    } finally {
                        out.close();
                    }
                    importer = new MolImporter(f, opts);
                }
                else {
                    importer = new MolImporter(getInputStreamFromClipboard(), opts);
                }

                // The finally block closes the importer and removes the temporary file even when
                // reading fails.
                try {
                    mol = importer.read();
                } finally {
                    importer.close();
                    if (f != null) {
                        f.delete();
                    }
                }

                // OSRA is given a fresh clipboard stream, because the importer has already read
                // the earlier one.
                if (mol == null && OSRA.isAvailable()) {
                    //use local OSRA
                    mol = MolImporter.importMol(OSRA.readSDFFromStream(getInputStreamFromClipboard()));
                }
                return mol;
            } catch (MolFormatException e) {
                return null;
            }
        }
        // The standard image flavor is never converted back into a molecule.
        return null;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len = 0;

        // read returns -1 at end of stream; each chunk of up to 1024 bytes is written as soon as
        // it is read, and neither stream is closed here.
        while ((len = in.read(buf)) >= 0) {
            out.write(buf,0,len);
        }
    }
}
