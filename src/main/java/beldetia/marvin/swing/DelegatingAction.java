package beldetia.marvin.swing;

/**
 * Action of a dialog button that delegates its events to the dialog: the listeners get the event
 * with this action as source and the id as action command.
 */
public class DelegatingAction extends MAction {

    private static final long serialVersionUID = 1L;

    /**
     * @param id    the action command of the fired events, e.g. "ok"
     * @param label the button text
     */
    public DelegatingAction(String id, String label) {
        super(id, label);
    }
}
