package beldetia.formats;

/**
 * Replacement of the core library's file format descriptor, which cannot be had: the name,
 * description, file extensions, MIME type and flags of each format the program reads or writes.
 * Flags: 0x1 export, 0x2 import, 0x8 binary, 0x20 holds a molecule, 0x40 holds a reaction,
 * 0x80 compressed wrapper, 0x100 hidden from choosers, 0x800 several structures in one file,
 * 0x1000 structures as separate records, 0x4000 XML.
 */
public class MFileFormat {
    private static final long E = 0x1L, I = 0x2L, BIN = 0x8L, M = 0x20L, R = 0x40L,
            MULTI = 0x800L, RECORDS = 0x1000L, XML = 0x4000L;

    public static final MFileFormat MRV = new MFileFormat("mrv", "MRV document",
            new String[] {"mrv"}, "chemical/x-mrv", E | I | M | R | MULTI | RECORDS | XML);
    public static final MFileFormat MOL = new MFileFormat("mol", "MDL molfile",
            new String[] {"mol", "mdl"}, "chemical/x-mdl-molfile", E | I | M);
    public static final MFileFormat SDF = new MFileFormat("sdf", "MDL SDfile",
            new String[] {"sdf", "sd"}, "chemical/x-mdl-sdfile", E | I | M | MULTI | RECORDS);
    public static final MFileFormat RXN = new MFileFormat("rxn", "MDL Rxnfile",
            new String[] {"rxn"}, "chemical/x-mdl-rxnfile", E | I | R);
    public static final MFileFormat SMILES = new MFileFormat("smiles", "SMILES",
            new String[] {"smi", "smiles"}, "chemical/x-daylight-smiles",
            E | I | M | R | MULTI | RECORDS);
    public static final MFileFormat CXSMILES = new MFileFormat("cxsmiles", "Extended SMILES",
            new String[] {"cxsmi", "cxsmiles"}, "chemical/x-cxsmiles",
            E | I | M | R | MULTI | RECORDS);
    public static final MFileFormat SMARTS = new MFileFormat("smarts", "SMARTS",
            new String[] {"sma", "smarts"}, "chemical/x-daylight-smarts",
            E | M | R | MULTI | RECORDS);
    public static final MFileFormat CXSMARTS = new MFileFormat("cxsmarts", "Extended SMARTS",
            new String[] {"cxsma", "cxsmarts"}, "chemical/x-cxsmarts",
            E | M | R | MULTI | RECORDS);
    public static final MFileFormat XYZ = new MFileFormat("xyz", "XYZ coordinates",
            new String[] {"xyz"}, "chemical/x-xyz", E | I | M);
    public static final MFileFormat PNG = new MFileFormat("png", "PNG image",
            new String[] {"png"}, "image/png", E | I | BIN | M | R);
    public static final MFileFormat JPEG = new MFileFormat("jpeg", "JPEG image",
            new String[] {"jpg", "jpeg"}, "image/jpeg", E | I | BIN | M | R);
    public static final MFileFormat BMP = new MFileFormat("bmp", "Windows bitmap",
            new String[] {"bmp"}, "image/bmp", E | BIN | M | R);
    public static final MFileFormat PPM = new MFileFormat("ppm", "Portable pixmap",
            new String[] {"ppm"}, "image/x-portable-pixmap", E | BIN | M | R);
    public static final MFileFormat SVG = new MFileFormat("svg", "SVG image",
            new String[] {"svg"}, "image/svg+xml", E | I | BIN | M | R);
    public static final MFileFormat SVGZ = new MFileFormat("svgz", "Compressed SVG image",
            new String[] {"svgz"}, "image/svg+xml", E | BIN | M | R);
    public static final MFileFormat EMF = new MFileFormat("emf", "Enhanced metafile",
            new String[] {"emf"}, "image/x-emf", E | BIN | M | R);
    public static final MFileFormat PDF = new MFileFormat("pdf", "PDF document",
            new String[] {"pdf"}, "application/pdf", E | BIN | M | R);
    public static final MFileFormat GZIP = new MFileFormat("gzip", "Gzip compressed file",
            new String[] {"gz", "gzip"}, "application/gzip", E | I | BIN | 0x80L);
    /** IUPAC names: no engine makes them, so neither import nor export is offered. */
    public static final MFileFormat NAME = new MFileFormat("name", "IUPAC name",
            new String[] {"name"}, "chemical/x-iupac-name", M);

    private static final MFileFormat[] ALL = {MRV, MOL, SDF, RXN, SMILES, CXSMILES, SMARTS,
        CXSMARTS, XYZ, PNG, JPEG, BMP, PPM, SVG, SVGZ, EMF, PDF, GZIP, NAME};

    private final String name;
    private final String description;
    private final String[] extensions;
    private final String mimeType;
    private final long flags;

    private MFileFormat(String name, String description, String[] extensions,
                        String mimeType, long flags) {
        this.name = name;
        this.description = description;
        this.extensions = extensions;
        this.mimeType = mimeType;
        this.flags = flags;
    }

    /** All known formats, in a fixed order. */
    public static MFileFormat[] getAll() {
        return ALL.clone();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The file extensions without the dot; the first one is the preferred one. */
    public String[] getExtensions() {
        return extensions.clone();
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getFlags() {
        return flags;
    }

    /** True if all bits of f are set. */
    public boolean isFlagSet(long f) {
        return (flags & f) == f;
    }

    public String toString() {
        return name;
    }
}
