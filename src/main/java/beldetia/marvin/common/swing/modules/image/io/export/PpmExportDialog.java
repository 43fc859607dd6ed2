/*
 * Lays out the PPM export dialog with no source, depth or transparency options, only the inherited
 * size panel over the save-option panel, in rows of 120px and 40px.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;

public class PpmExportDialog extends ImageExportDialog {

    private static final long serialVersionUID = -1608711813615789351L;

    public PpmExportDialog(Frame owner) {
        super(owner);
        setTitle("Export as PPM image");
        setLayout(new FormLayout("350px", "120px, 40px"));
        CellConstraints cc = new CellConstraints(1, 2);
        add(createSizePanel(), cc.xy(1, 1));
        add(createSaveOptionPanel(), cc.xy(1, 2));
        positionDialog();
    }

}
