package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeListener;

/**
 * Listener of an image export dialog that carries the dialog's changes ("scale", "width",
 * "height", "transparent", ...) into the export data.
 */
public interface ImageExportDataHandler extends PropertyChangeListener {
}
