/*
 * Tests how ImageExportUtil merges GUI properties and bounds into Properties, and how it turns
 * them into an exporter parameter string of the form "format:key=value,...".
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.util.Properties;

import org.junit.Test;

import beldetia.struc.MPropertyContainer;

public class ImageExportUtilTest {

    @Test
    public void imageExporterParameterSyntax() {
        // With no other sources, the 400x300 bounds supply the w and h entries.
        Properties p = ImageExportUtil.mergeProperties(null, null, new Rectangle(0, 0, 400, 300));
        p.setProperty("imageScale", "28.0");
        p.setProperty("transbg", "true");
        p.setProperty("bitrate", "24");
        p.setProperty("compressionLevel", "90");
        // The format is lowercased. transbg becomes a bare flag, bitrate becomes depth, and for
        // jpeg a compressionLevel of 90 becomes quality 90 / 100 = 0.9.
        assertEquals("jpeg:w=400,h=300,scale=28.0,transbg,depth=24,quality=0.9",
                ImageExportUtil.createImageExporterParameter(p, "JPEG", null));
        p.setProperty("useCompression", "true");
        p.setProperty("nosource", "true");
        // For png with useCompression set, the same level is passed on as compress=90, and
        // nosource is added as a bare flag after transbg.
        assertEquals("png:w=400,h=300,scale=28.0,transbg,nosource,depth=24,compress=90",
                ImageExportUtil.createImageExporterParameter(p, "png", null));
        // Empty properties give the bare format name with no colon.
        assertEquals("svg", ImageExportUtil.createImageExporterParameter(new Properties(), "svg", null));
    }

    @Test
    public void mergeTakesGuiPropertiesAndBounds() {
        MPropertyContainer gui = new MPropertyContainer();
        gui.setString("imageScale", "10.0");
        gui.setString("width", "5");
        gui.setString("zoom", "2");
        // The bounds width of 30 overrides the GUI width of 5. imageScale is copied, while zoom is
        // not taken over.
        Properties p = ImageExportUtil.mergeProperties(null, gui, new Rectangle(1, 2, 30, 20));
        assertEquals("10.0", p.getProperty("imageScale"));
        assertEquals("30", p.getProperty("width"));
        assertEquals(null, p.getProperty("zoom"));
        // Without bounds, the GUI width is kept.
        assertEquals("5", ImageExportUtil.mergeProperties(null, gui, null).getProperty("width"));
    }
}
