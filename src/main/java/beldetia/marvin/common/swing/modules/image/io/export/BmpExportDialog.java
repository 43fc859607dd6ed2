/*
 * Builds a BMP export dialog from the shared base panels: a 350-pixel-wide form with a 120-pixel
 * size row above a 40-pixel save-option row.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;

public class BmpExportDialog extends ImageExportDialog {
	private static final long serialVersionUID = 1340029992429445370L;

	public BmpExportDialog(Frame owner) {
		super(owner);
		setTitle("Export as BMP image");
		setLayout(new FormLayout("350px", "120px, 40px"));
		// Each xy call below sets the cell itself, so these starting coordinates are not used.
		CellConstraints cc = new CellConstraints(1, 2);
		add(createSizePanel(), cc.xy(1,1));
		add(createSaveOptionPanel(), cc.xy(1,2));
		positionDialog();
	}
}
