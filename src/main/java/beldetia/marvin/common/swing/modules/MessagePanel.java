package beldetia.marvin.common.swing.modules;

import java.awt.Component;
import javax.swing.JOptionPane;

/**
 * Question dialogs with a choice among several options.
 */
public class MessagePanel {

    private MessagePanel() {
    }

    /**
     * Shows a modal question with one button per option.
     *
     * @param parent        the owner component, may be null
     * @param title         the dialog title
     * @param message       the question
     * @param options       the button texts
     * @param initialOption the option selected first
     * @return the index of the chosen option, or -1 when the dialog was closed
     */
    public static int showOptionDialog(Component parent, String title, String message,
            String[] options, String initialOption) {
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, initialOption);
    }
}
