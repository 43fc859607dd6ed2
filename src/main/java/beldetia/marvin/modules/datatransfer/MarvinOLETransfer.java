package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.OLEDocument;
import beldetia.marvin.modules.win.WinObject;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

import com.jacob.com.JacobException;

/**
 * Copies structures to and from the clipboard as OLE objects through the OLE document server.
 * The server is started by the first construction and kept running until
 * {@link #releaseServer()}. Where OLE is missing (no Windows, no Jacob, server not
 * registered or not startable), the constructors throw IOException.
 */
public class MarvinOLETransfer {
    /** Puts an MRV document onto the clipboard as an embedded OLE object, adding to the contents. */
    private static final String METHOD_COPY = "CopyToClipboard";
    /** Answers the MRV document of the OLE object on the clipboard, or "" if there is none. */
    private static final String METHOD_PASTE = "PasteFromClipboard";

    private static WinObject server = null;

    private final Molecule molecule;
    private final Properties properties;

    /**
     * Prepares reading OLE data from the clipboard; starts the OLE server if it is not running.
     *
     * @throws IOException if OLE is not available
     */
    public MarvinOLETransfer() throws IOException {
        this(null, null);
    }

    /**
     * Prepares copying a molecule to the clipboard as an OLE object.
     *
     * @param mol the molecule
     * @param props export properties; "format" selects the document format (default mrv)
     * @throws IOException if OLE is not available
     */
    public MarvinOLETransfer(Molecule mol, Properties props) throws IOException {
        this.molecule = mol;
        this.properties = props;
        getServer();
    }

    private static synchronized WinObject getServer() throws IOException {
        if (!Jacob.getInstance().isSupported()) {
            throw new IOException("OLE is not supported on this system");
        }
        if (server == null) {
            try {
                server = new WinObject(OLEDocument.PROGID);
            } catch (JacobException ex) {
                throw new IOException("Cannot start the OLE server: " + ex.getMessage(), ex);
            }
        }
        return server;
    }

    /**
     * Stops the permanent reference to the OLE server.
     */
    public static synchronized void releaseServer() {
        if (server != null) {
            server.getObject().safeRelease();
            server = null;
        }
    }

    /**
     * Adds the molecule to the clipboard as an OLE object.
     *
     * @throws IllegalStateException if the OLE server was released or fails
     * @throws IllegalArgumentException if the molecule cannot be exported
     */
    public void getDataToClipboard() {
        String fmt = (properties != null) ? properties.getProperty("format", "mrv") : "mrv";
        String doc;
        try {
            doc = MolExporter.exportToFormat(molecule, fmt);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot export the molecule: " + ex.getMessage(), ex);
        }
        try {
            DispatchUtil.callForVoid(getServer().getObject(), METHOD_COPY, doc);
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        } catch (JacobException ex) {
            throw new IllegalStateException("OLE copy failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * @return the molecule of the OLE object on the clipboard, or null if there is none or it
     *         cannot be read
     */
    public Object getDataFromClipboard() {
        try {
            String doc = DispatchUtil.callForString(getServer().getObject(), METHOD_PASTE);
            if (doc.length() == 0) {
                return null;
            }
            return MolImporter.importMol(doc);
        } catch (IOException ex) {
            return null;
        } catch (JacobException ex) {
            return null;
        }
    }
}
