package beldetia.marvin.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Small Swing layout helpers.
 */
public class SwingUtil {

    private SwingUtil() {
    }

    /**
     * Creates constraints for the top-left cell (gridx = gridy = 0), anchored at the top left,
     * filling nothing, with zero weights and zero (non-null) insets, so that callers can step the
     * cell with gridx++/gridy++ and set single inset fields.
     */
    public static GridBagConstraints createTopLeftConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 0, 0, 0);
        return gbc;
    }
}
