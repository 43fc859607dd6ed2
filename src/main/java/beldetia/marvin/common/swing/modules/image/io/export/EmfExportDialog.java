/*
 * Builds an EMF export dialog that places a transparency panel between the size and save-option
 * panels, in three rows of 120, 150 and 40 pixels.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;

public class EmfExportDialog extends ImageExportDialog {
	private static final long serialVersionUID = 5017116742574247522L;

    public EmfExportDialog(Frame owner) {
        super(owner);
        setTitle("Export as EMF image");
        setLayout(new FormLayout("350px", "120px, 150px, 40px"));
        // Each xy call below sets the cell that is used, replacing the row given here.
        CellConstraints cc = new CellConstraints(1, 4);
        add(createSizePanel(), cc.xy(1, 1));
        add(createTransparentPanel(), cc.xy(1,2));
        add(createSaveOptionPanel(), cc.xy(1, 3));
        positionDialog();
    }
}
