package beldetia.marvin.io.formats.image;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a molecule from an image: the MRV source that {@link ImageExport} embedded in a PNG,
 * JPEG or SVG. An image without source gives null, unless the option
 * "imageImportServiceURL=URL" names an image import service: the image bytes are then posted
 * there and the molecule file it answers is read.
 */
public final class ImageImport {
    private static final String SERVICE_OPTION = "imageImportServiceURL=";

    private ImageImport() {
    }

    /** The molecule of the image data, or null when there is none. */
    public static Molecule read(byte[] data, String options) throws IOException, SAXException {
        String src = embeddedSource(data);
        if (src != null) {
            return MrvImport.read(src);
        }
        if (options != null && options.startsWith(SERVICE_OPTION)) {
            return MolImporter.importMol(post(options.substring(SERVICE_OPTION.length()), data));
        }
        return null;
    }

    /** The embedded MRV source of a PNG, JPEG or SVG image, or null. */
    public static String embeddedSource(byte[] data) throws IOException {
        String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.UTF_8);
        if (head.contains("<svg")) {
            String s = new String(data, StandardCharsets.UTF_8);
            int i = s.indexOf("<metadata id=\"" + ImageExport.SOURCE_KEY + "\">");
            int e = s.indexOf("</metadata>", i);
            return i < 0 || e < 0 ? null : s.substring(s.indexOf('>', i) + 1, e).trim();
        }
        try (ImageInputStream iis =
                ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) {
                return null;
            }
            ImageReader r = it.next();
            try {
                r.setInput(iis);
                IIOMetadata md = r.getImageMetadata(0);
                String name = md.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(name);
                if (name.equals("javax_imageio_png_1.0")) {
                    NodeList l = root.getElementsByTagName("iTXtEntry");
                    for (int i = 0; i < l.getLength(); i++) {
                        IIOMetadataNode n = (IIOMetadataNode) l.item(i);
                        if (ImageExport.SOURCE_KEY.equals(n.getAttribute("keyword"))) {
                            return n.getAttribute("text");
                        }
                    }
                } else if (name.equals("javax_imageio_jpeg_image_1.0")) {
                    NodeList l = root.getElementsByTagName("com");
                    for (int i = 0; i < l.getLength(); i++) {
                        Object o = ((IIOMetadataNode) l.item(i)).getUserObject();
                        if (o instanceof byte[]) {
                            String s = new String((byte[]) o, StandardCharsets.UTF_8);
                            if (s.contains("<cml")) {
                                return s;
                            }
                        }
                    }
                }
                return null;
            } finally {
                r.dispose();
            }
        }
    }

    /** Posts the image to the service URL and returns its answer as text. */
    private static String post(String url, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Image import service answered " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
