package beldetia.marvin.common.swing.modules;

/**
 * Holder of the structure checkers. The preferences dialog calls it after OK has stored a new
 * checker configuration into the user settings.
 */
public interface CheckerContainer {

    /**
     * Reloads the checkers from the user settings.
     */
    void updateCheckers();
}
