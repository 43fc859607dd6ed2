package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * Named action with its own listeners. When performed, it notifies its listeners with an
 * ActionEvent whose source is this action and whose action command is the action's name, so one
 * listener can serve several actions.
 */
public class MAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param name  the id, used as the action command of the fired events
     * @param label the text shown on buttons and menu items
     */
    public MAction(String name, String label) {
        super(label);
        this.name = name;
        putValue(Action.ACTION_COMMAND_KEY, name);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    /**
     * Re-fires the event to the listeners with this action as source and the name as command.
     */
    public void actionPerformed(ActionEvent e) {
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name,
                e == null ? 0 : e.getWhen(), e == null ? 0 : e.getModifiers());
        for (ActionListener l : listeners.getListeners(ActionListener.class)) {
            l.actionPerformed(ev);
        }
    }
}
