package beldetia.marvin.paint;

/**
 * Display option values shared by the settings and the preferences dialog.
 */
public interface DispOptConsts {

    /**
     * Drawing styles of "any" bonds, in the order of the labels anyBondAuto, anyBondDashed and
     * anyBondSolid; index 0 is the default.
     */
    String[] ANYBOND_STYLES = {"auto", "dashed", "solid"};
}
