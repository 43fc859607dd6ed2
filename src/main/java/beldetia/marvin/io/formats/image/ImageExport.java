/*
 * Turns a molecule into one image file, returned as a byte array. convert reads its options
 * through the inherited getOption and hasOption, works out the pixel size, and sets up a
 * MolPainter to fit or center the drawing. It builds the MRV source unless that is turned off,
 * then switches on the format name. Raster formats paint into a BufferedImage and encode it, and
 * png and jpeg go through an ImageIO writer whose metadata carries the source. svg, emf and pdf
 * paint into a FreeHEP vector graphics that writes into a byte stream. Every failure comes out as
 * a MolExportException.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.openscience.cdk.interfaces.IAtom;

/**
 * Export module of the image formats png, jpeg, bmp, ppm (ImageIO or by hand), svg, svgz, emf
 * and pdf (FreeHEP), drawn by the renderer. Options (after "fmt:"): w, h (pixels), scale
 * (pixels per molecule unit, default 28), transbg, nosource, quality (JPEG, 0..1, default
 * 0.9), depth (PNG bits per pixel: 1, 2, 4, 8, 24 or 32), compress (PNG and svgz level,
 * 0..100; svg with it is gzip-compressed, as svgz). Without w and h the image is the
 * molecule's size at the scale plus a margin. png, jpeg, svg and svgz embed the MRV source
 * unless "nosource": PNG as an iTXt chunk, JPEG as a comment segment (when it fits in one), SVG
 * as a {@code <metadata>} element, PNG and SVG under {@link #SOURCE_KEY}.
 * Each convert call gives one whole image; there is no header or footer.
 */
public class ImageExport extends MolExportModule {
    /** The keyword (PNG) or the metadata id (SVG) naming the embedded MRV source. */
    public static final String SOURCE_KEY = "molecule-source";
    /**
     * Pixels per molecule coordinate unit when no scale option is given; passed to getOption as
     * text, it reads "28.0".
     */
    private static final double DEFAULT_SCALE = 28;
    /**
     * Blank border in molecule units on each side, so the extent grows by twice this before
     * scaling.
     */
    private static final double MARGIN = 1;

    /**
     * convert switches on this name and puts it in its error messages, so an unknown name fails
     * only when convert is called.
     */
    private final String format;

    /** A module for the image format name. */
    public ImageExport(String format) {
        this.format = format;
    }

    /**
     * Returns a byte array for every known format. The size and painter are set up before the
     * switch, so every format draws the same layout. A malformed option number
     * (NumberFormatException) or a missing ImageIO writer surfaces as a RuntimeException, which
     * the catch below wraps.
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        try {
            double scale = Double.parseDouble(getOption("scale", "" + DEFAULT_SCALE));
            int[] size = size(mol, scale);
            MolPainter painter = new MolPainter();
            painter.setMol(mol);
            // jpeg, bmp and ppm are drawn into TYPE_INT_RGB images with no alpha channel, so only
            // the other formats can get a transparent background.
            painter.getCommon().setTransparent(hasOption("transbg") && !format.equals("jpeg")
                    && !format.equals("bmp") && !format.equals("ppm"));
            // With both w and h but no scale, the drawing is fitted into the box. Once scale is
            // given, it wins and the drawing is centered at that scale inside the w by h image.
            if (hasOption("w") && hasOption("h") && !hasOption("scale")) {
                painter.fitToSize(size[0], size[1]);
            } else {
                painter.centerWithScale(size[0], size[1], scale);
            }
            String src = hasOption("nosource") ? null : source(mol);
            switch (format) {
            case "png":
                return png(raster(painter, size, pngType()), src);
            case "jpeg":
                return jpeg(raster(painter, size, BufferedImage.TYPE_INT_RGB), src);
            case "bmp":
                return imageIO(raster(painter, size, BufferedImage.TYPE_INT_RGB), "bmp");
            case "ppm":
                return ppm(raster(painter, size, BufferedImage.TYPE_INT_RGB));
            case "svg":
                // svg with the compress option gives the same gzip bytes as svgz.
                return hasOption("compress") ? gzip(svg(painter, size, src))
                        : svg(painter, size, src);
            case "svgz":
                return gzip(svg(painter, size, src));
            case "emf": {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                vector(new EMFGraphics2D(bos, dim(size)), painter, size);
                return bos.toByteArray();
            }
            case "pdf": {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                vector(new PDFGraphics2D(bos, dim(size)), painter, size);
                return bos.toByteArray();
            }
            default:
                throw new MolExportException("Cannot export the " + format + " format");
            }
        } catch (IOException | RuntimeException e) {
            throw new MolExportException("Cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    /** The image size: w and h when given, else the molecule's extent at the scale. */
    private int[] size(Molecule mol, double scale) {
        // Both w and h are needed; either one alone is ignored, and the size then comes from the
        // atoms.
        if (hasOption("w") && hasOption("h")) {
            return new int[] {Integer.parseInt(getOption("w", "1")),
                Integer.parseInt(getOption("h", "1"))};
        }
        // Example: atoms spanning x from -1 to 2 and y from 0 to 1 at scale 28 give
        // ceil((3+2)*28)=140 by ceil((1+2)*28)=84 pixels. With no atom coordinates the extent
        // stays 0 and the image is 56 by 56.
        double minx = 0, maxx = 0, miny = 0, maxy = 0;
        boolean first = true;
        // 2D coordinates are preferred; 3D ones are used only for atoms without them, and z is
        // dropped. The first flag seeds the bounds from the first placed atom, so atoms far from
        // the origin don't stretch the box toward 0.
        for (IAtom a : mol.getAtomContainer().atoms()) {
            Point2d p = a.getPoint2d();
            Point3d q = a.getPoint3d();
            if (p == null && q == null) {
                continue;
            }
            double x = p != null ? p.x : q.x;
            double y = p != null ? p.y : q.y;
            minx = first ? x : Math.min(minx, x);
            maxx = first ? x : Math.max(maxx, x);
            miny = first ? y : Math.min(miny, y);
            maxy = first ? y : Math.max(maxy, y);
            first = false;
        }
        return new int[] {(int) Math.ceil((maxx - minx + 2 * MARGIN) * scale),
            (int) Math.ceil((maxy - miny + 2 * MARGIN) * scale)};
    }

    /**
     * Maps the depth option to an image type: 1 gives a binary image, 2, 4 and 8 an indexed one,
     * and 32 gives ARGB. 24 and any other value give ARGB with transbg and RGB without it. The
     * default depth is 32 with transbg, else 24.
     */
    private int pngType() {
        switch (Integer.parseInt(getOption("depth", hasOption("transbg") ? "32" : "24"))) {
        case 1:
            return BufferedImage.TYPE_BYTE_BINARY;
        case 2:
        case 4:
        case 8:
            return BufferedImage.TYPE_BYTE_INDEXED;
        case 32:
            return BufferedImage.TYPE_INT_ARGB;
        default:
            return hasOption("transbg") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
    }

    private static Dimension dim(int[] size) {
        return new Dimension(size[0], size[1]);
    }

    /** The MRV text of the molecule with its document. */
    private static String source(Molecule mol) throws MolExportException {
        MrvExport mrv = new MrvExport();
        // The MRV document is the header, one body and the footer of a fresh MrvExport joined
        // together. Only the header needs the cast; the other parts are joined by string
        // concatenation.
        return (String) mrv.open("mrv") + mrv.convert(mol) + mrv.close();
    }

    private static BufferedImage raster(MolPainter painter, int[] size, int type) {
        BufferedImage img = new BufferedImage(size[0], size[1], type);
        Graphics2D g = img.createGraphics();
        // The graphics is disposed even when painting throws.
        try {
            painter.paint(g, size[0], size[1]);
        } finally {
            g.dispose();
        }
        return img;
    }

    private byte[] png(BufferedImage img, String src) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        if (hasOption("compress")) {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // compress runs from 0 to 100 and is inverted into an ImageIO quality, where a lower
            // quality asks for stronger compression: compress 75 gives quality 0.25. Without the
            // option the writer keeps its default mode.
            p.setCompressionQuality(1f - Integer.parseInt(getOption("compress", "0")) / 100f);
        }
        IIOMetadata md = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), p);
        if (src != null) {
            // The iTXt entry is merged into the writer's native PNG metadata tree, flagged to be
            // stored compressed. ImageImport finds it again by its keyword.
            String name = "javax_imageio_png_1.0";
            IIOMetadataNode root = new IIOMetadataNode(name);
            IIOMetadataNode itxt = new IIOMetadataNode("iTXt");
            IIOMetadataNode e = new IIOMetadataNode("iTXtEntry");
            e.setAttribute("keyword", SOURCE_KEY);
            e.setAttribute("compressionFlag", "TRUE");
            e.setAttribute("compressionMethod", "0");
            e.setAttribute("languageTag", "");
            e.setAttribute("translatedKeyword", "");
            e.setAttribute("text", src);
            itxt.appendChild(e);
            root.appendChild(itxt);
            md.mergeTree(name, root);
        }
        return write(w, img, md, p);
    }

    private byte[] jpeg(BufferedImage img, String src) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(Float.parseFloat(getOption("quality", "0.9")));
        IIOMetadata md = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), p);
        // Encoded as UTF-8 bytes, since the segment limit counts bytes, not characters.
        byte[] com = src != null ? src.getBytes(StandardCharsets.UTF_8) : null;
        // a JPEG comment segment holds at most 65533 bytes; a longer source is left out
        if (com != null && com.length <= 65533) {
            String name = "javax_imageio_jpeg_image_1.0";
            // Unlike the PNG path, the JPEG tree is edited directly: the comment node goes first
            // in markerSequence and the whole tree is set back. ImageImport picks it out as a com
            // node containing "<cml".
            IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(name);
            IIOMetadataNode seq = (IIOMetadataNode) root.getElementsByTagName("markerSequence")
                    .item(0);
            IIOMetadataNode node = new IIOMetadataNode("com");
            node.setUserObject(com);
            seq.insertBefore(node, seq.getFirstChild());
            md.setFromTree(name, root);
        }
        return write(w, img, md, p);
    }

    private static byte[] write(ImageWriter w, BufferedImage img, IIOMetadata md,
                                ImageWriteParam p) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the image stream flushes it into bos before the bytes are taken, and the writer
        // is disposed even when writing fails.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, md), p);
        } finally {
            w.dispose();
        }
        return bos.toByteArray();
    }

    private static byte[] imageIO(BufferedImage img, String fmt) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // ImageIO picks a writer by the format name; only bmp comes through here.
        ImageIO.write(img, fmt, bos);
        return bos.toByteArray();
    }

    /** Binary PPM: "P6", width, height, 255, then RGB bytes. */
    private static byte[] ppm(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Binary PPM header with maxval 255, e.g. "P6\n140 84\n255\n" for a 140 by 84 image,
        // followed by the rows from top to bottom.
        bos.write(("P6\n" + img.getWidth() + " " + img.getHeight() + "\n255\n")
                .getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // getRGB gives packed ARGB. The alpha byte is dropped, so 0xFF336699 is written as
                // 0x33, 0x66, 0x99.
                int rgb = img.getRGB(x, y);
                bos.write(rgb >> 16 & 0xff);
                bos.write(rgb >> 8 & 0xff);
                bos.write(rgb & 0xff);
            }
        }
        return bos.toByteArray();
    }

    /** SVG text; the source goes into a metadata element right after the svg start tag. */
    private static byte[] svg(MolPainter painter, int[] size, String src) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        SVGGraphics2D g = new SVGGraphics2D(bos, dim(size));
        UserProperties p = new UserProperties();
        // With font embedding off, no font data is written into the SVG.
        p.setProperty(SVGGraphics2D.EMBED_FONTS, false);
        g.setProperties(p);
        g.startExport();
        painter.paint(g, size[0], size[1]);
        g.endExport();
        String svg = bos.toString(StandardCharsets.UTF_8);
        if (src != null) {
            // The metadata goes right after the first '>' that follows "<svg", making it the first
            // child of the root element. Only the MRV text from "<cml" on is inserted, which drops
            // whatever precedes it. ImageImport finds the block by its id and trims the text.
            int start = svg.indexOf("<svg");
            int end = svg.indexOf('>', start) + 1;
            String cml = src.substring(src.indexOf("<cml"));
            svg = svg.substring(0, end) + "\n<metadata id=\"" + SOURCE_KEY + "\">\n" + cml
                    + "</metadata>" + svg.substring(end);
        }
        return svg.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // compress is read on the 0 to 100 scale and defaults to 90 here.
        int level = Integer.parseInt(getOption("compress", "90"));
        try (GZIPOutputStream z = new GZIPOutputStream(bos) {
            {
                // This runs in the anonymous subclass's initializer, where the protected Deflater
                // def can be reached. The level maps 0..100 onto 0..9 and is clamped: 90*9/100 =
                // 8.1 rounds to 8, and 150 would clamp to 9.
                def.setLevel(Math.max(0, Math.min(9, Math.round(level * 9 / 100f))));
            }
        }) {
            z.write(data);
        }
        return bos.toByteArray();
    }

    /** Paints into a FreeHEP graphics (emf, pdf) writing to its stream. */
    private static void vector(org.freehep.graphicsio.AbstractVectorGraphicsIO g,
                               MolPainter painter, int[] size) {
        // The drawing is painted between startExport and endExport, so the document's opening and
        // closing are written around it into the stream.
        g.startExport();
        painter.paint(g, size[0], size[1]);
        g.endExport();
    }
}
