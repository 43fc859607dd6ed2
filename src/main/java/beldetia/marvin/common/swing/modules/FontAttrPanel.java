package beldetia.marvin.common.swing.modules;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Font family and size chooser: a combo of font families and a spinner for the size in points.
 */
public class FontAttrPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_MIN_SIZE = 1;
    private static final int DEFAULT_MAX_SIZE = 72;

    private final JComboBox<String> familyCombo;
    private final JSpinner sizeSpinner;
    private final SpinnerNumberModel sizeModel;

    /**
     * Creates the panel.
     * @param families the families offered, or null for every installed family
     * @param visibleRows number of rows the opened family list shows (0 keeps the default)
     * @param family the family selected first; added to the list if missing
     * @param minSize the smallest size in points (0 means 1)
     * @param size the size selected first, rounded to whole points and kept within the limits
     * @param label text shown before the family combo, or null for none
     * @param maxSize the largest size in points (0 means 72)
     * @param step the spinner step in points (0 means 1)
     * @param listener told about every family or size change, or null
     */
    public FontAttrPanel(String[] families, int visibleRows, String family, int minSize, double size,
            String label, int maxSize, int step, ChangeListener listener) {
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));
        List<String> names = new ArrayList<String>(Arrays.asList(families != null ? families
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        if (family != null && !names.contains(family)) {
            names.add(0, family);
        }
        familyCombo = new JComboBox<String>(names.toArray(new String[0]));
        if (visibleRows > 0) {
            familyCombo.setMaximumRowCount(visibleRows);
        }
        if (family != null) {
            familyCombo.setSelectedItem(family);
        }
        int min = minSize > 0 ? minSize : DEFAULT_MIN_SIZE;
        int max = maxSize > 0 ? Math.max(maxSize, min) : Math.max(DEFAULT_MAX_SIZE, min);
        int value = (int) Math.max(min, Math.min(max, Math.round(size)));
        sizeModel = new SpinnerNumberModel(value, min, max, step > 0 ? step : 1);
        sizeSpinner = new JSpinner(sizeModel);
        if (label != null) {
            add(new JLabel(label));
        }
        add(familyCombo);
        add(sizeSpinner);
        if (listener != null) {
            final ChangeListener l = listener;
            familyCombo.addActionListener(e -> l.stateChanged(new ChangeEvent(FontAttrPanel.this)));
            sizeSpinner.addChangeListener(e -> l.stateChanged(new ChangeEvent(FontAttrPanel.this)));
        }
    }

    /**
     * @return the selected font family
     */
    public String getSelectedFontFamily() {
        return (String) familyCombo.getSelectedItem();
    }

    /**
     * Selects a family; one that is not listed yet is added first.
     * @param family the family name
     */
    public void setSelectedFontFamily(String family) {
        if (((javax.swing.DefaultComboBoxModel<String>) familyCombo.getModel()).getIndexOf(family) < 0) {
            familyCombo.insertItemAt(family, 0);
        }
        familyCombo.setSelectedItem(family);
    }

    /**
     * @return the selected size in points
     */
    public int getSelectedSize() {
        return sizeModel.getNumber().intValue();
    }

    /**
     * Selects a size, kept within the limits of the spinner.
     * @param size the size in points
     */
    public void setSelectedSize(int size) {
        int min = ((Number) sizeModel.getMinimum()).intValue();
        int max = ((Number) sizeModel.getMaximum()).intValue();
        sizeModel.setValue(Math.max(min, Math.min(max, size)));
    }
}
