package beldetia.marvin.paint.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Plain stand-in for the structure renderer. It paints a {@link Molecule} in black: bonds as
 * lines (double and triple bonds as parallel lines 0.18 molecule units apart), atom labels,
 * implicit hydrogens, charges, and an arrow from the reactants to the products of a reaction.
 * <p>
 * A molecule point p (the atom's 3D coordinates, else its 2D coordinates with z = 0) is painted
 * at {@code view * R^-1 * p}: the R transform maps the view's frame back to the molecule frame.
 * The view matrix starts as scale 28 with y flipped (y grows upwards in the molecule).
 * <p>
 * Labels: heteroatoms always; carbons per the carbon visibility of {@link MolPainterCommon}:
 * "on" all, "off" none, "inChain" those whose two bonds are in line (which would otherwise
 * not show). Isolated and charged carbons, and carbons showing implicit hydrogens, are labelled
 * in any case. Implicit hydrogens ("H", "H2", ...) are shown per level: 1 on heteroatoms,
 * 2 also on terminal atoms (at most one bond), 3 on all atoms. Charges are written raised after
 * the label, as "+", "2-". The label height is the atom size times the scale.
 */
public class MolPainter {
    private static final double BOND_SPACING = 0.18;
    private static final double DEFAULT_SCALE = 28;
    /** Margin around a fitted molecule, in molecule units. */
    private static final double FIT_MARGIN = 1.0;

    private final MolPainterCommon common = new MolPainterCommon();
    private final CTransform3D view = new CTransform3D();
    private final CTransform3D rtrans = new CTransform3D();
    private MoleculeGraph mol;
    private int lastWidth;
    private int lastHeight;

    public MolPainter() {
        view.setRotation(1, 0, 0, Math.PI);
        CTransform3D s = new CTransform3D();
        s.setScale(DEFAULT_SCALE);
        preMultiply(s);
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public void setMol(MoleculeGraph m) {
        mol = m;
    }

    public MoleculeGraph getMol() {
        return mol;
    }

    /** Pixels per molecule unit of the current view. */
    public double getScale() {
        return view.getScale();
    }

    /** Sets the scale, keeping the center of the last painted or fitted box in place. */
    public void setScale(double scale) {
        scaleAbout(scale / getScale(), lastWidth / 2.0, lastHeight / 2.0);
    }

    /** The view matrix (molecule coordinates to screen pixels), by reference. */
    public CTransform3D getTransformMatrix() {
        return view;
    }

    /** The R transform, identity unless changed, by reference. */
    public CTransform3D getRTransformRef() {
        return rtrans;
    }

    /**
     * Applies u about a center given in molecule coordinates:
     * view = view * T(c) * u * T(-c), c being the center mapped through R^-1.
     */
    public void applyTransform(CTransform3D u, DPoint3 center) {
        DPoint3 c = new DPoint3(center.x, center.y, center.z);
        CTransform3D rinv = new CTransform3D(rtrans);
        rinv.invert();
        rinv.transform(c);
        CTransform3D t = new CTransform3D();
        t.setTranslation(c.x, c.y, c.z);
        view.mul(t);
        view.mul(u);
        t.setTranslation(-c.x, -c.y, -c.z);
        view.mul(t);
    }

    /**
     * Scales and centers the molecule into the box with a margin of one molecule unit on each
     * side, at most at the default scale 28. An empty molecule gets scale 28.
     */
    public void fitToSize(int width, int height) {
        double[] b = screenBounds();
        double s = DEFAULT_SCALE;
        if (b != null) {
            double cur = getScale();
            double bw = (b[2] - b[0]) / cur + 2 * FIT_MARGIN;
            double bh = (b[3] - b[1]) / cur + 2 * FIT_MARGIN;
            s = Math.min(s, Math.min(width / bw, height / bh));
        }
        centerWithScale(width, height, s);
    }

    /** Sets the scale and moves the molecule's bounding box center to the box center. */
    public void centerWithScale(int width, int height, double scale) {
        scaleAbout(scale / getScale(), 0, 0);
        double[] b = screenBounds();
        double cx;
        double cy;
        if (b != null) {
            cx = (b[0] + b[2]) / 2;
            cy = (b[1] + b[3]) / 2;
        } else {
            DPoint3 o = toScreen(new DPoint3(), total());
            cx = o.x;
            cy = o.y;
        }
        translate(width / 2.0 - cx, height / 2.0 - cy);
        lastWidth = width;
        lastHeight = height;
    }

    /** Moves the molecule point (x, y, 0) to the box center, keeping scale and rotation. */
    public void centerOn(double x, double y, int width, int height) {
        DPoint3 p = toScreen(new DPoint3(x, y, 0), total());
        translate(width / 2.0 - p.x, height / 2.0 - p.y);
        lastWidth = width;
        lastHeight = height;
    }

    /**
     * Fills the box with the background unless transparent, then paints the molecule.
     */
    public void paint(Graphics2D g0, int width, int height) {
        lastWidth = width;
        lastHeight = height;
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (!common.isTransparent()) {
                g.setColor(common.getBackground());
                g.fillRect(0, 0, width, height);
            }
            if (mol instanceof Molecule) {
                paintMolecule(g, ((Molecule) mol).getAtomContainer());
            }
        } finally {
            g.dispose();
        }
    }

    private void paintMolecule(Graphics2D g, IAtomContainer ac) {
        CTransform3D t = total();
        double s = t.getScale();
        Map<IAtom, DPoint3> pts = new HashMap<>();
        for (IAtom a : ac.atoms()) {
            pts.put(a, toScreen(molPoint(a), t));
        }
        Font font = common.getAtomFont().deriveFont((float) (common.getAtomSize() * s));
        Map<IAtom, String> labels = new HashMap<>();
        for (IAtom a : ac.atoms()) {
            String l = label(ac, a, pts);
            if (l != null) {
                labels.put(a, l);
            }
        }
        g.setColor(Color.black);
        g.setStroke(new BasicStroke((float) Math.max(1, common.getLineWidth() * s),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        double gap = 0.6 * font.getSize2D();
        for (IBond b : ac.bonds()) {
            DPoint3 p1 = pts.get(b.getBegin());
            DPoint3 p2 = pts.get(b.getEnd());
            drawBond(g, p1, p2, labels.containsKey(b.getBegin()) ? gap : 0,
                    labels.containsKey(b.getEnd()) ? gap : 0, order(b), BOND_SPACING * s);
        }
        for (Map.Entry<IAtom, String> e : labels.entrySet()) {
            drawLabel(g, font, e.getValue(), charge(e.getKey()), pts.get(e.getKey()));
        }
        drawReactionArrow(g, ac, pts, s);
    }

    /** The label of an atom (symbol and implicit H) or null if it is not labelled. */
    private String label(IAtomContainer ac, IAtom a, Map<IAtom, DPoint3> pts) {
        String sym = a instanceof IPseudoAtom ? ((IPseudoAtom) a).getLabel() : a.getSymbol();
        if (sym == null) {
            sym = "*";
        }
        boolean carbon = "C".equals(sym) && !(a instanceof IPseudoAtom);
        int degree = ac.getConnectedBondsCount(a);
        int hcount = a.getImplicitHydrogenCount() != null ? a.getImplicitHydrogenCount() : 0;
        int level = common.getImplicitH();
        boolean showH = hcount > 0
                && (level >= 3 || (level >= 1 && !carbon) || (level >= 2 && degree <= 1));
        String cv = common.getCarbonVisibility();
        boolean visible = !carbon || degree == 0 || showH || charge(a) != 0 || "on".equals(cv)
                || ("inChain".equals(cv) && inLine(ac, a, pts));
        if (!visible) {
            return null;
        }
        if (showH) {
            sym += hcount > 1 ? "H" + hcount : "H";
        }
        return sym;
    }

    /** True if the atom has two bonds at an angle above 170 degrees. */
    private static boolean inLine(IAtomContainer ac, IAtom a, Map<IAtom, DPoint3> pts) {
        if (ac.getConnectedBondsCount(a) != 2) {
            return false;
        }
        DPoint3 p = pts.get(a);
        double[] v = new double[4];
        int i = 0;
        for (IAtom n : ac.getConnectedAtomsList(a)) {
            DPoint3 q = pts.get(n);
            double dx = q.x - p.x;
            double dy = q.y - p.y;
            double len = Math.hypot(dx, dy);
            if (len == 0) {
                return false;
            }
            v[i++] = dx / len;
            v[i++] = dy / len;
        }
        return v[0] * v[2] + v[1] * v[3] < Math.cos(Math.toRadians(170));
    }

    private static int charge(IAtom a) {
        return a.getFormalCharge() != null ? a.getFormalCharge() : 0;
    }

    private static int order(IBond b) {
        IBond.Order o = b.getOrder();
        if (o == null || o == IBond.Order.UNSET) {
            return 1;
        }
        return Math.min(3, o.numeric());
    }

    /**
     * Draws n parallel lines between p1 and p2, each end cut back by the given gap (for labels).
     */
    private static void drawBond(Graphics2D g, DPoint3 p1, DPoint3 p2, double gap1, double gap2,
            int n, double spacing) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double len = Math.hypot(dx, dy);
        if (len <= gap1 + gap2) {
            return;
        }
        dx /= len;
        dy /= len;
        double x1 = p1.x + dx * gap1;
        double y1 = p1.y + dy * gap1;
        double x2 = p2.x - dx * gap2;
        double y2 = p2.y - dy * gap2;
        for (int i = 0; i < n; i++) {
            double off = (i - (n - 1) / 2.0) * spacing;
            g.draw(new Line2D.Double(x1 - dy * off, y1 + dx * off, x2 - dy * off, y2 + dx * off));
        }
    }

    /**
     * Draws the label with its first letter group centered on the atom, digits as subscripts
     * and the charge as a superscript after it.
     */
    private static void drawLabel(Graphics2D g, Font font, String label, int charge, DPoint3 p) {
        Font small = font.deriveFont(font.getSize2D() * 0.7f);
        FontMetrics fm = g.getFontMetrics(font);
        FontMetrics sfm = g.getFontMetrics(small);
        int symEnd = 1;
        while (symEnd < label.length() && Character.isLowerCase(label.charAt(symEnd))) {
            symEnd++;
        }
        String sym = label.substring(0, symEnd);
        Rectangle2D vb = font.createGlyphVector(g.getFontRenderContext(), sym).getVisualBounds();
        double x = p.x - vb.getCenterX();
        double base = p.y - vb.getCenterY();
        double sub = fm.getAscent() * 0.3;
        for (int i = 0; i < label.length(); i++) {
            String c = label.substring(i, i + 1);
            if (Character.isDigit(c.charAt(0))) {
                g.setFont(small);
                g.drawString(c, (float) x, (float) (base + sub));
                x += sfm.stringWidth(c);
            } else {
                g.setFont(font);
                g.drawString(c, (float) x, (float) base);
                x += fm.stringWidth(c);
            }
        }
        if (charge != 0) {
            String q = (Math.abs(charge) > 1 ? Integer.toString(Math.abs(charge)) : "")
                    + (charge > 0 ? "+" : "-");
            g.setFont(small);
            g.drawString(q, (float) x, (float) (base - fm.getAscent() * 0.5));
        }
    }

    /** Draws an arrow between the reactant and product boxes of a reaction. */
    private static void drawReactionArrow(Graphics2D g, IAtomContainer ac, Map<IAtom, DPoint3> pts,
            double s) {
        double[] r = null;
        double[] p = null;
        for (IAtom a : ac.atoms()) {
            Object role = a.getProperty(CDKConstants.REACTION_ROLE);
            if (role == ReactionRole.Reactant) {
                r = extend(r, pts.get(a));
            } else if (role == ReactionRole.Product) {
                p = extend(p, pts.get(a));
            }
        }
        if (r == null || p == null) {
            return;
        }
        double y = (r[1] + r[3] + p[1] + p[3]) / 4;
        double x1 = r[2] + 0.5 * s;
        double x2 = p[0] - 0.5 * s;
        if (x2 <= x1) {
            return;
        }
        double head = 0.3 * s;
        g.draw(new Line2D.Double(x1, y, x2, y));
        g.draw(new Line2D.Double(x2, y, x2 - head, y - head / 2));
        g.draw(new Line2D.Double(x2, y, x2 - head, y + head / 2));
    }

    /** Bounding box {minx, miny, maxx, maxy} of the atoms on screen, or null if none. */
    private double[] screenBounds() {
        if (!(mol instanceof Molecule)) {
            return null;
        }
        CTransform3D t = total();
        double[] b = null;
        for (IAtom a : ((Molecule) mol).getAtomContainer().atoms()) {
            b = extend(b, toScreen(molPoint(a), t));
        }
        return b;
    }

    private static double[] extend(double[] b, DPoint3 p) {
        if (b == null) {
            return new double[] {p.x, p.y, p.x, p.y};
        }
        b[0] = Math.min(b[0], p.x);
        b[1] = Math.min(b[1], p.y);
        b[2] = Math.max(b[2], p.x);
        b[3] = Math.max(b[3], p.y);
        return b;
    }

    private static DPoint3 molPoint(IAtom a) {
        Point3d p3 = a.getPoint3d();
        if (p3 != null) {
            return new DPoint3(p3.x, p3.y, p3.z);
        }
        Point2d p2 = a.getPoint2d();
        return p2 != null ? new DPoint3(p2.x, p2.y, 0) : new DPoint3();
    }

    private static DPoint3 toScreen(DPoint3 p, CTransform3D t) {
        t.transform(p);
        return p;
    }

    /** view * R^-1 */
    private CTransform3D total() {
        CTransform3D rinv = new CTransform3D(rtrans);
        rinv.invert();
        CTransform3D t = new CTransform3D(view);
        t.mul(rinv);
        return t;
    }

    /** view = a * view (a acts in screen pixels). */
    private void preMultiply(CTransform3D a) {
        CTransform3D t = new CTransform3D(a);
        t.mul(view);
        view.set(t);
    }

    private void translate(double dx, double dy) {
        CTransform3D t = new CTransform3D();
        t.setTranslation(dx, dy, 0);
        preMultiply(t);
    }

    private void scaleAbout(double f, double cx, double cy) {
        CTransform3D a = new CTransform3D();
        a.setTranslation(cx, cy, 0);
        CTransform3D sc = new CTransform3D();
        sc.setScale(f);
        a.mul(sc);
        CTransform3D back = new CTransform3D();
        back.setTranslation(-cx, -cy, 0);
        a.mul(back);
        preMultiply(a);
    }
}
