package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Replacement of the browser launcher library, which cannot be had: opens a URL with the
 * desktop's browser.
 */
public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /**
     * Opens the URL through java.awt.Desktop when it can browse, else with the xdg-open program.
     *
     * @throws IOException if neither works or the URL is malformed
     */
    public static void openURL(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("Bad URL: " + url, e);
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(uri);
                return;
            } catch (IOException | UnsupportedOperationException e) {
                // fall back to xdg-open
            }
        }
        new ProcessBuilder("xdg-open", uri.toString()).inheritIO().start();
    }
}
