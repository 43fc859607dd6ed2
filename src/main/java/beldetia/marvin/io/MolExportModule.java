package beldetia.marvin.io;

import beldetia.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes molecules in one format: {@link #open(String)} gives the header, each
 * {@link #convert(Molecule)} call one body, {@link #close()} the footer. Text formats answer
 * Strings, binary formats byte arrays; a missing header or footer is null.
 */
public abstract class MolExportModule {
    /** The options given to open: "key=value" entries, or "flag" entries with an empty value. */
    protected final Map<String, String> options = new LinkedHashMap<>();

    /**
     * Starts an export. Only the options after the first ':' of "fmt:opts" are read; they are
     * comma-separated "key=value" or "flag" entries. Returns the header.
     */
    public Object open(String fmtOpts) throws MolExportException {
        options.clear();
        int i = fmtOpts != null ? fmtOpts.indexOf(':') : -1;
        if (i >= 0) {
            for (String opt : fmtOpts.substring(i + 1).split(",")) {
                String o = opt.trim();
                if (o.isEmpty()) {
                    continue;
                }
                int eq = o.indexOf('=');
                if (eq < 0) {
                    options.put(o, "");
                } else {
                    options.put(o.substring(0, eq).trim(), o.substring(eq + 1).trim());
                }
            }
        }
        return header();
    }

    /** Converts one molecule to the body text or bytes. */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /** Ends the export and returns the footer. */
    public Object close() throws MolExportException {
        return footer();
    }

    /** The header, after the options are read; null when the format has none. */
    protected Object header() throws MolExportException {
        return null;
    }

    /** The footer; null when the format has none. */
    protected Object footer() throws MolExportException {
        return null;
    }

    /** The option's value, or def when it is not given. */
    protected String getOption(String key, String def) {
        String v = options.get(key);
        return v != null ? v : def;
    }

    /** True if the option is present. */
    protected boolean hasOption(String key) {
        return options.containsKey(key);
    }
}
