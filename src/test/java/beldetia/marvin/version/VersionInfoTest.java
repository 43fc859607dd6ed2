package beldetia.marvin.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionInfoTest {

    /** The build filters version.properties; the id joins the version and the build time digits. */
    @Test
    public void readsFilteredVersionFile() {
        String v = VersionInfo.getVersion();
        assertTrue(v, v.matches("\\d+\\.\\d+.*"));
        assertTrue(VersionInfo.buildDate(), VersionInfo.buildDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        String digits = VersionInfo.buildDate().replaceAll("[^0-9]", "");
        assertEquals(v + "-" + digits, VersionInfo.getInternalVersionId());
    }
}
