/*
 * Lays out the SVG export dialog in one 350px column of five rows, holding the inherited size and
 * save-source panels, a compression row, a 150px transparency row and a 40px save-option row. The
 * dialog is positioned only once all of them are added.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SvgExportDialog extends ImageExportDialog {

    private static final long serialVersionUID = -6425265172165726198L;

    public SvgExportDialog(Frame owner) {
        super(owner);
        setTitle("Export as SVG image");
        setLayout(new FormLayout("350px", "120px, 50px, 50px, 150px, 40px"));
        CellConstraints cc = new CellConstraints(1, 5);
        add(createSizePanel(), cc.xy(1, 1));
        add(createSaveSourcePanel(), cc.xy(1, 2));
        add(createCompressionPanel(), cc.xy(1, 3));
        add(createTransparentPanel(), cc.xy(1, 4));
        add(createSaveOptionPanel(), cc.xy(1, 5));
        positionDialog();
    }

    /**
     * Wraps the inherited compression check box in a titled border, pinned to the top of a 250px
     * by 20px cell.
     */
    protected JPanel createCompressionPanel() {
        JPanel useCompressionPanel = new JPanel(new FormLayout("250px", "top:20px"));
        useCompressionPanel.setBorder(BorderFactory.createTitledBorder("Compression"));
        CellConstraints comConst = new CellConstraints(1, 1);
        useCompressionPanel.add(useCompressionCheckBox, comConst.xy(1, 1));
        return useCompressionPanel;
    }

}
