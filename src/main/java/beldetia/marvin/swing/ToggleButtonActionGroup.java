package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.EventListenerList;

/**
 * A group of mutually exclusive radio menu items, one per value. When the user selects another
 * item, the listeners get an ActionEvent whose source is this group and whose command is the
 * selected value. {@link #setSelectedIndex(int)} changes the selection without notifying them.
 */
public class ToggleButtonActionGroup {

    private final String name;
    private final String[] values;
    private final JRadioButtonMenuItem[] buttons;
    private final ButtonGroup group = new ButtonGroup();
    private final EventListenerList listeners = new EventListenerList();
    private int selectedIndex = -1;

    /**
     * @param name   the group name, also the name of the menu made by {@link #createMenu}
     * @param values the values, one per button
     * @param labels the button labels, parallel to values
     * @throws IllegalArgumentException if the arrays differ in length
     */
    public ToggleButtonActionGroup(String name, String[] values, String[] labels) {
        if (values.length != labels.length) {
            throw new IllegalArgumentException(name + ": " + values.length + " values but "
                    + labels.length + " labels");
        }
        this.name = name;
        this.values = values.clone();
        buttons = new JRadioButtonMenuItem[values.length];
        for (int i = 0; i < values.length; i++) {
            final int index = i;
            JRadioButtonMenuItem b = new JRadioButtonMenuItem(labels[i]);
            b.setName(name + "." + values[i]);
            b.setActionCommand(values[i]);
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    select(index);
                }
            });
            group.add(b);
            buttons[i] = b;
        }
    }

    /** Returns the buttons in value order, for placing them in a menu or toolbar. */
    public AbstractButton[] getButtons() {
        return buttons.clone();
    }

    /** Creates a menu holding the buttons, named after the group. */
    public JMenu createMenu(String title) {
        JMenu menu = new JMenu(title);
        menu.setName(name);
        for (JRadioButtonMenuItem b : buttons) {
            menu.add(b);
        }
        return menu;
    }

    /** Returns the index of the selected value, or -1 when none is selected. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects the button of the given index (-1 clears the selection) without notifying the
     * listeners; used to show a state set elsewhere.
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
        if (i < 0) {
            group.clearSelection();
        } else {
            buttons[i].setSelected(true);
        }
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    /** A user choice: notifies the listeners if the selection changes. */
    private void select(int i) {
        buttons[i].setSelected(true);
        if (i == selectedIndex) {
            return;
        }
        selectedIndex = i;
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, values[i]);
        for (ActionListener l : listeners.getListeners(ActionListener.class)) {
            l.actionPerformed(ev);
        }
    }
}
