package beldetia.marvin.util;

/**
 * String-command interface through which panels and modules talk to each other.
 */
public interface CallbackIface {

    /**
     * Performs the named command.
     *
     * @param method the command name
     * @param arg    the command argument, may be null
     * @return the command's result, or null when it has none
     */
    Object callback(String method, Object arg);
}
