/*
 * Offers the implicit-hydrogen display levels as one group of toggle actions, labelled from the
 * "implicitHLabels" resource, and sends each selection to the molecule panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ImplicitHActions extends ToggleButtonActionGroup implements ActionListener {

    private MolPanel molPanel;

    public ImplicitHActions(ResourceBundle rc, MolPanel panel) {
        super("viewImplicitH",
                new String[] {
                MolPanel.IMPLICITH_LEVELS[3],
                MolPanel.IMPLICITH_LEVELS[2],
                MolPanel.IMPLICITH_LEVELS[1],
                MolPanel.IMPLICITH_LEVELS[0],
                },
                MStringTokenizer.getStringArrayRC("implicitHLabels", rc)
                );
        this.molPanel = panel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Buttons list IMPLICITH_LEVELS in reverse, so selected index 0 becomes level 3 and index
        // 3 becomes level 0.
        this.molPanel.doSetImplicitH(3 - getSelectedIndex());
    }

}
