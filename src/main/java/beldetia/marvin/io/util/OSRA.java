package beldetia.marvin.io.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs the optical structure recognition program {@code osra} on images.
 */
public final class OSRA {
    private static final String PROGRAM = "osra";

    private OSRA() {
    }

    /** True if the osra program is an executable file on the PATH. */
    public static boolean isAvailable() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, PROGRAM);
            if (f.isFile() && f.canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the image to a temporary file, runs {@code osra -f sdf} on it and returns the SDF
     * text it prints (empty when it recognizes nothing).
     *
     * @throws IOException if osra cannot run or fails
     */
    public static String readSDFFromStream(InputStream in) throws IOException {
        File f = File.createTempFile("osra", ".img");
        try {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ProcessBuilder pb = new ProcessBuilder(PROGRAM, "-f", "sdf", f.getAbsolutePath());
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            if (rc != 0) {
                throw new IOException("osra failed with exit code " + rc);
            }
            return out;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running osra", e);
        } finally {
            f.delete();
        }
    }
}
