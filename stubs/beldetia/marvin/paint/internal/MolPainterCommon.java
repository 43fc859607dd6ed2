package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.awt.Font;

/**
 * Plain stand-in for the renderer's shared display settings: display option bits, implicit
 * hydrogen level, atom font and size, wire thickness, carbon visibility and background.
 */
public class MolPainterCommon {
    /** The default atom label font, SansSerif plain 12. */
    public static final Font DEFAULT_BASE_FONT = new Font("SansSerif", Font.PLAIN, 12);

    private int dispopts;
    private int implicitH = 1;
    private Font atomFont = DEFAULT_BASE_FONT;
    private double atomSize = 0.4;
    private double lineWidth = 0.064;
    private String carbonVisibility = "inChain";
    private boolean transparent;
    private Color background = Color.white;

    /** Display option bits; bits 0x38 hold the mouse navigation mode. */
    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int dispopts) {
        this.dispopts = dispopts;
    }

    /** 0 off, 1 heteroatoms, 2 heteroatoms and terminal atoms, 3 all atoms. */
    public int getImplicitH() {
        return implicitH;
    }

    public void setImplicitH(int level) {
        implicitH = level;
    }

    /** The label font; only its family and style are used, the size comes from the atom size. */
    public Font getAtomFont() {
        return atomFont;
    }

    public void setAtomFont(Font atomFont) {
        this.atomFont = atomFont;
    }

    /** The label height in molecule units (default 0.4). */
    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double atomSize) {
        this.atomSize = atomSize;
    }

    /** The bond line width in molecule units (default 0.064). */
    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** "on", "off" or "inChain" (see MolPainter). */
    public String getCarbonVisibility() {
        return carbonVisibility;
    }

    public void setCarbonVisibility(String carbonVisibility) {
        this.carbonVisibility = carbonVisibility;
    }

    /** True if paint leaves the background unfilled. */
    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }
}
