package beldetia.marvin.common.swing.spi;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.CheckerContainer;
import beldetia.marvin.common.swing.modules.ServiceContainer;

/**
 * Shows the preferences dialog of a MolPanel. The panel picks an implementation and calls
 * {@link #show} from its Edit menu.
 */
public abstract class PreferencesDialogProvider {

    /**
     * Shows the modal preferences dialog for the panel and returns when it is closed.
     * @param panel the panel whose settings are edited
     * @param servicesContainer told to reload its services after OK, or null
     * @param checkersContainer told to reload its checkers after OK, or null
     */
    public abstract void show(MolPanel panel, ServiceContainer servicesContainer, CheckerContainer checkersContainer);
}
