package beldetia.marvin.common.swing;

import java.awt.Window;

/**
 * The About dialog of a program. The setters must be called before {@link #show()}.
 */
public interface AboutDialog {

    /** Sets the owner window (a Frame or a Dialog). */
    void setParent(Window parent);

    /** Sets the class path resource of the icon; null selects it by program name. */
    void setIconURL(String resourcePath);

    /** Sets the program name shown in the title and used to pick the icon. */
    void setProgramName(String name);

    /** Sets the version text. */
    void setVersion(String version);

    /** Sets extra rows of graphics information, one "name = value" per line. */
    void setGraphicsData(String data);

    /** Builds and shows a new dialog. */
    void show();
}
