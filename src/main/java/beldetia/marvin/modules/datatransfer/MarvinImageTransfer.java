/*
 * Wraps one AWT image as a clipboard Transferable that offers only DataFlavor.imageFlavor.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts a plain image on the clipboard in the image flavor.
 */
public class MarvinImageTransfer implements Transferable {

    /**
     * The image is kept as given and handed out on every request.
     */
    private final Image image;

    /**
     * @param img the image to offer
     */
    public MarvinImageTransfer(Image img) {
        image = img;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any flavor other than imageFlavor is refused with UnsupportedFlavorException, instead of
        // handing out the image under the wrong type.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
