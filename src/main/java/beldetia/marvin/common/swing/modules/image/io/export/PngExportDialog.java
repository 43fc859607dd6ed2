/*
 * Lays out the PNG export dialog in one 350px column of four rows, 120, 60, 150 and 40 pixels
 * high. In order, they hold the inherited size panel, the save-source panel, a row with the
 * colour-depth and transparency panels, and the save-option panel, and the dialog is positioned
 * only after every row is added.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PngExportDialog extends ImageExportDialog {

    private static final long serialVersionUID = 7614466443379871045L;

    public PngExportDialog(Frame owner) {
        super(owner);
        setTitle("Export as PNG image");
        setLayout(new FormLayout("350px", "120px, 60px, 150px, 40px"));
        CellConstraints cc = new CellConstraints(1, 4);
        add(createSizePanel(), cc.xy(1, 1));
        add(createSaveSourcePanel(), cc.xy(1, 2));
        add(createBitrateAndTransparentPanel(), cc.xy(1, 3));
        add(createSaveOptionPanel(), cc.xy(1, 4));
        positionDialog();
    }


    /**
     * The middle 40px column grows at half weight and holds nothing, so it is the gap that keeps
     * the 120px colour-depth panel on the left and the 170px transparency panel on the right.
     */
    protected JPanel createBitrateAndTransparentPanel() {
        JPanel cp =new JPanel(new FormLayout(
                "left:120px, 40px:grow(0.5), right:170px",
                "top:150px"
        ));
        CellConstraints cpcc = new CellConstraints(3, 1);
        cp.add(createBitratePanel(), cpcc.xy(1, 1));
        cp.add(createTransparentPanel(), cpcc.xy(3, 1));
        return cp;
    }

    protected JPanel createBitratePanel() {
        JPanel bitratePanel =new JPanel(new FormLayout(
                "100px",
                "20px"
        ));
        bitratePanel.setBorder(BorderFactory.createTitledBorder("Color depth"));
        CellConstraints bitC = new CellConstraints(1, 1);
        bitratePanel.add(bitratesComboBox, bitC.xy(1, 1));
        return bitratePanel;
    }

}
