/*
 * Tests a group of toggle buttons built from parallel arrays of action commands and labels. It
 * covers the selected index, which selection changes reach the listeners, the menu built from the
 * group, and the rejection of arrays of different lengths.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import org.junit.Test;

public class ToggleButtonActionGroupTest {

    /** Only user clicks that change the selection fire; setSelectedIndex is silent. */
    @Test
    public void firesOnSelectionChangeOnly() {
        final ToggleButtonActionGroup g = new ToggleButtonActionGroup("h",
                new String[] {"all", "hetero", "off"}, new String[] {"All", "Hetero", "Off"});
        final List<ActionEvent> events = new ArrayList<ActionEvent>();
        g.addActionListener(e -> events.add(e));
        // No button is selected before the first selection, which is reported as -1.
        assertEquals(-1, g.getSelectedIndex());

        // Selecting by code notifies no listener.
        g.setSelectedIndex(2);
        assertEquals(0, events.size());
        AbstractButton[] b = g.getButtons();
        assertTrue(b[2].isSelected());

        // Clicking the button that is already selected changes nothing and fires nothing.
        b[2].doClick();
        assertEquals(0, events.size());
        // A click on another button fires exactly one event. Its source is the group, not the
        // button, and it carries the command from the first array, here "hetero".
        b[1].doClick();
        assertEquals(1, events.size());
        assertSame(g, events.get(0).getSource());
        assertEquals("hetero", events.get(0).getActionCommand());
        assertEquals(1, g.getSelectedIndex());
        assertTrue(b[1].isSelected() && !b[2].isSelected());

        JMenu m = g.createMenu("Implicit H");
        // The menu gets one item per command.
        assertEquals(3, m.getItemCount());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsUnequalArrays() {
        // Two commands against one label must be refused in the constructor.
        new ToggleButtonActionGroup("h", new String[] {"a", "b"}, new String[] {"A"});
    }
}
