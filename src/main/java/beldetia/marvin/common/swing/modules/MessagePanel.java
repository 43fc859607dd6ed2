package beldetia.marvin.common.swing.modules;

import java.awt.Component;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Question dialogs with a choice among several options.
 */
public class MessagePanel {

    private MessagePanel() {
    }

    /**
     * Shows a modal question with one button per option, the buttons one under another so that
     * long options fit on the screen.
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
        final JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[0]);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        JButton initial = null;
        for (int i = 0; i < options.length; i++) {
            final Integer index = Integer.valueOf(i);
            JButton b = new JButton(options[i]);
            b.addActionListener(e -> pane.setValue(index));
            buttons.add(b);
            if (options[i].equals(initialOption)) {
                initial = b;
            }
        }
        pane.setMessage(new Object[] {message, buttons});
        JDialog d = pane.createDialog(parent, title);
        if (initial != null) {
            d.getRootPane().setDefaultButton(initial);
        }
        d.setVisible(true);
        d.dispose();
        Object v = pane.getValue();
        return v instanceof Integer ? ((Integer) v).intValue() : -1;
    }
}
