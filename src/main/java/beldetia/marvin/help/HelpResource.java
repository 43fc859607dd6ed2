package beldetia.marvin.help;

/**
 * Anchor of the help resources: the help set "beldetia/marvin/help/marvin.hs" and its pages
 * (under help/) lie next to this class on the class path.
 */
public final class HelpResource {

    private HelpResource() {
    }
}
