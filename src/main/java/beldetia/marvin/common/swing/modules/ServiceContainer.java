package beldetia.marvin.common.swing.modules;

/**
 * Holder of the services that are read from the service configuration. The preferences dialog
 * calls it after OK has saved a new configuration.
 */
public interface ServiceContainer {

    /**
     * Reloads the services from the saved configuration.
     */
    void updateServices();
}
