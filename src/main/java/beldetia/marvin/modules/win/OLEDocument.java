package beldetia.marvin.modules.win;

import beldetia.marvin.modules.win.registry.RegistryUtil;

/**
 * The OLE document server, which embeds structures in OLE container documents.
 */
public class OLEDocument {
    /** Class id of the OLE document server. */
    public static final String CLSID = "{E9C44309-37DA-4892-8D55-349568E1208A}";
    /** Name that creates the server through Jacob. */
    public static final String PROGID = "clsid:" + CLSID;

    private final Jacob jacob;

    OLEDocument(Jacob jacob) {
        this.jacob = jacob;
    }

    /**
     * @return true if COM is supported and the server class is registered
     */
    public boolean isUsable() {
        return jacob.isSupported()
                && jacob.getRegistryUtil().isExistingKey(RegistryUtil.HKEY_CLASSES_ROOT, "CLSID\\" + CLSID);
    }
}
