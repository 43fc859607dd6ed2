package beldetia.marvin.swing;

import javax.swing.JButton;

/**
 * Push button driven by an MAction: it shows the action's label and performs the action when
 * pressed.
 */
public class ActionButton extends JButton {

    private static final long serialVersionUID = 1L;

    public ActionButton(MAction a) {
        super(a);
    }
}
