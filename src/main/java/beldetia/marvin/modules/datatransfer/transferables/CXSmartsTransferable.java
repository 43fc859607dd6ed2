/*
 * Transferable for structures in the "cxsmarts" format. It adds an extended SMARTS MIME flavor and
 * maps it to the native clipboard name CXSMARTS in both directions of the default flavor map.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class CXSmartsTransferable extends StructureTransferable {
    public CXSmartsTransferable() {
        format = "cxsmarts";
        try {
            extraFlavor = new DataFlavor("chemical/x-beldetia-extended-smarts");
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();

        map.addUnencodedNativeForFlavor(extraFlavor, "CXSMARTS");
        map.addFlavorForUnencodedNative("CXSMARTS", extraFlavor);
    }
}
