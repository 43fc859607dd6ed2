/*
 * Builds the JPG export dialog from the base class's size, save-source and button panels plus a
 * compression-level quality panel, stacked in one 400px column.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JpgExportDialog extends ImageExportDialog {
	
	
	private static final long serialVersionUID = 3944379739764096655L;
	
	public JpgExportDialog(Frame owner) {

		super(owner);
		setTitle("Export as JPG image");
		// Rows of 120, 60, 100 and 40 pixels hold the size, save-source, quality and button panels
		// in that order; positionDialog comes last so pack measures them all.
		setLayout(new FormLayout("400px", "120px, 60px, 100px, 40px"));
		CellConstraints cc = new CellConstraints(1, 4);
		add(createSizePanel(), cc.xy(1, 1));
		add(createSaveSourcePanel(), cc.xy(1, 2));
		add(createQualityPanel(), cc.xy(1, 3));
		add(createSaveOptionPanel(), cc.xy(1, 4));
		positionDialog();
	}

	/**
	 * Label, field and range note share one 100px row, top-aligned to fit the multi-line HTML
	 * note.
	 */
	protected JPanel createQualityPanel() {

		JPanel qualityPanel = new JPanel(new FormLayout("left:120px, fill:60px, right:200px:grow(0.25)", "top:100px"));
		qualityPanel.setBorder(BorderFactory.createTitledBorder("Quality"));
        CellConstraints qcc = new CellConstraints(3,1);
        qualityPanel.add(compressionLevelLabel, qcc.xy(1, 1));
        qualityPanel.add(compressionLevelTextField, qcc.xy(2, 1));
        qualityPanel.add(compressionLevelCommentLabel, qcc.xy(3,1));
        return qualityPanel;
	}
	

	

}
