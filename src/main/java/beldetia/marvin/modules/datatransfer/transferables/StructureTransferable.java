package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies a molecule as text in its format and reads pasted text in that format. It offers the
 * format's MIME type flavor (extraFlavor, UTF-8 bytes) and, in plain text mode, the string flavor
 * too. Without a format (the string transferable) pasted text is read with format detection.
 */
public class StructureTransferable extends MarvinTransferable {

    /** MIME types of the structure formats registered for the clipboard. */
    private static final String[][] MIME_TYPES = {
        {"mrv", "chemical/x-beldetia-mrv"},
        {"mol", "chemical/x-mdl-molfile"},
        {"smiles", "chemical/x-daylight-smiles"},
        {"cxsmiles", "chemical/x-beldetia-extended-smiles"},
    };

    private boolean plainText;

    /**
     * Creates a transferable whose format is set later (by the registry or a subclass).
     */
    public StructureTransferable() {
    }

    /**
     * @param format the format name, or null to detect the format of pasted text
     * @param plainText whether the string flavor is offered (first)
     */
    public StructureTransferable(String format, boolean plainText) {
        this.format = format;
        this.plainText = plainText;
    }

    /**
     * Sets whether the string flavor is offered too (first).
     * @param b true to offer plain text
     */
    public void setPlainText(boolean b) {
        plainText = b;
    }

    /**
     * The string flavor in plain text mode, then the format's MIME type flavor.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> l = new ArrayList<>(2);
        if (plainText) {
            l.add(DataFlavor.stringFlavor);
        }
        DataFlavor f = getExtraFlavor();
        if (f != null) {
            l.add(f);
        }
        return l.toArray(new DataFlavor[0]);
    }

    /**
     * Maps the format's MIME type flavor both ways to the MIME type as native clipboard name, so
     * other programs see and offer it under that name.
     */
    public void registerNativeNames() {
        DataFlavor f = getExtraFlavor();
        if (f != null) {
            String nat = f.getPrimaryType() + "/" + f.getSubType();
            SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
            map.addUnencodedNativeForFlavor(f, nat);
            map.addFlavorForUnencodedNative(nat, f);
        }
    }

    /**
     * The extraFlavor, made on first use from the format's MIME type (the table above, else the
     * file format's own MIME type); null without a format.
     */
    private DataFlavor getExtraFlavor() {
        if (extraFlavor == null && format != null) {
            String mime = null;
            for (String[] m : MIME_TYPES) {
                if (m[0].equals(format)) {
                    mime = m[1];
                }
            }
            if (mime == null) {
                MFileFormat ff = MFileFormatUtil.getFormat(format);
                mime = ff != null ? ff.getMimeType() : null;
            }
            if (mime != null) {
                extraFlavor = new DataFlavor(mime, format);
            }
        }
        return extraFlavor;
    }

    /**
     * The molecule as text in the format: a String for the string flavor, UTF-8 bytes for the
     * MIME type flavor.
     */
    @Override
    protected Object getDataToClipboard(DataFlavor flv) throws IOException {
        String text = MolExporter.exportToFormat(molecule, format);
        if (DataFlavor.stringFlavor.equals(flv)) {
            return text;
        }
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses the pasted data of the flavor; null when it is missing or not a structure.
     */
    @Override
    protected Object getDataFromClipboard(DataFlavor flv) throws IOException {
        InputStream is = getInputStreamFromClipboard();
        if (is == null) {
            return null;
        }
        return createMoleculeFromInputStream(is);
    }
}
