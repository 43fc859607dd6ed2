package beldetia.marvin.common.swing;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button placed among the structures of a panel. It shows either a text or an image; for an
 * image-only button {@link #getText()} is null, which tells printing code to snapshot the image
 * instead of drawing a scaled text.
 */
public class MolButton extends JButton {

    private static final long serialVersionUID = 1L;

    /** Creates a button showing a text. */
    public MolButton(String text) {
        super(text);
    }

    /** Creates a button showing an image. */
    public MolButton(Icon icon) {
        super(icon);
    }

    /** Returns the text, or null when the button shows only an image. */
    @Override
    public String getText() {
        String s = super.getText();
        return (s == null || s.isEmpty()) && getIcon() != null ? null : s;
    }
}
