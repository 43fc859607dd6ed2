/*
 * Builds MRV text by hand with a StringBuilder. open resets state and returns the XML declaration
 * with <cml>, each convert returns one MDocument, and close returns </cml>, so callers join the
 * three in that order. convert adds page attributes for multipage documents and the GUI properties
 * once per export. It then writes either a reaction with three molecule lists or one molecule with
 * its title and data fields. molecule gives atoms generated ids that the bonds refer to, and every
 * attribute value goes through attr for escaping.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.util.HashMap;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;

/**
 * Writes the program's own XML format, MRV. The header is the XML declaration and
 * {@code <cml>}, each convert call one {@code <MDocument>} and the footer {@code </cml>}:
 * <pre>
 * &lt;MDocument multipageColumnCount="2" multipageRowCount="1" multipageSelectedPage="0"
 *            multipageWidth="20.0" multipageHeight="20.0"&gt;   (page attributes when multipage)
 *   &lt;MPropertyContainer&gt;&lt;property name="k" value="v"/&gt;&lt;/MPropertyContainer&gt;  (GUI, first document)
 *   &lt;MChemicalStruct&gt;
 *     &lt;molecule title="name"&gt;
 *       &lt;atomArray&gt;&lt;atom id="a1" elementType="N" x2=".." y2=".." formalCharge="1"
 *                        hydrogenCount="3" isotope="15"/&gt;&lt;/atomArray&gt;   (x3 y3 z3 in 3D)
 *       &lt;bondArray&gt;&lt;bond id="b1" atomRefs2="a1 a2" order="1" stereo="W"/&gt;&lt;/bondArray&gt;
 *       &lt;propertyList&gt;&lt;property name="k" value="v"/&gt;&lt;/propertyList&gt;   (data fields)
 *     &lt;/molecule&gt;
 *   &lt;/MChemicalStruct&gt;
 * &lt;/MDocument&gt;
 * </pre>
 * A reaction is {@code <reaction>} holding {@code <reactantList>}, {@code <agentList>} and
 * {@code <productList>} of molecules. Bond orders are 1, 2, 3, 4 or A (aromatic); stereo W
 * (wedge) or H (hash).
 */
public class MrvExport extends MolExportModule {
    /** The XML declaration that starts every MRV file. */
    public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Written into at most one document per open; it may be set before or during an export.
     */
    private MPropertyContainer guiProperties;
    /**
     * Becomes true once the first document of the current export is written; header clears it, so
     * the next export writes the properties again.
     */
    private boolean guiWritten;

    /** Stores GUI properties in the first document written, so reading gives them back. */
    public void setGlobalGUIProperties(MPropertyContainer p) {
        guiProperties = p;
    }

    @Override
    protected Object header() {
        guiWritten = false;
        return XML_DECLARATION + "\n<cml>\n";
    }

    @Override
    protected Object footer() {
        return "</cml>\n";
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        StringBuilder sb = new StringBuilder("<MDocument");
        MDocument doc = mol.getDocument();
        // Page attributes appear only for multipage documents; MrvImport applies page settings
        // only when they are present.
        if (doc != null && doc.isMultipage()) {
            PageSettings ps = doc.getPageSettings();
            attr(sb, "multipageColumnCount", Integer.toString(ps.getColumnCount()));
            attr(sb, "multipageRowCount", Integer.toString(ps.getRowCount()));
            attr(sb, "multipageSelectedPage", Integer.toString(ps.getSelectedPage()));
            attr(sb, "multipageWidth", Double.toString(ps.getPageWidth()));
            attr(sb, "multipageHeight", Double.toString(ps.getPageHeight()));
        }
        sb.append(">\n");
        // A null or empty container writes no MPropertyContainer element.
        if (!guiWritten && guiProperties != null && guiProperties.size() > 0) {
            sb.append("  <MPropertyContainer>\n");
            for (String k : guiProperties.getKeys()) {
                property(sb, "    ", k, guiProperties.getString(k));
            }
            sb.append("  </MPropertyContainer>\n");
        }
        // Set even when nothing was written, so properties set after the first document are not
        // written until the next open.
        guiWritten = true;
        sb.append("  <MChemicalStruct>\n");
        // dim3 comes from the whole Molecule and decides, for every component, whether atoms with
        // both 2D and 3D points get 3D attributes.
        boolean dim3 = mol.getDim() == 3;
        IReaction r = mol.toReaction();
        if (r != null) {
            sb.append("    <reaction>\n");
            list(sb, "reactantList", r.getReactants(), dim3);
            list(sb, "agentList", r.getAgents(), dim3);
            list(sb, "productList", r.getProducts(), dim3);
            sb.append("    </reaction>\n");
        } else {
            // Only this path passes the Molecule, so reaction components never get a title or data
            // fields.
            molecule(sb, "    ", mol.getAtomContainer(), mol, dim3);
        }
        sb.append("  </MChemicalStruct>\n</MDocument>\n");
        return sb.toString();
    }

    private static void list(StringBuilder sb, String tag, IAtomContainerSet set, boolean dim3) {
        // An empty side writes no list element at all; MrvImport reads a missing list as an empty
        // side.
        if (set.getAtomContainerCount() == 0) {
            return;
        }
        sb.append("      <").append(tag).append(">\n");
        for (IAtomContainer c : set.atomContainers()) {
            molecule(sb, "        ", c, null, dim3);
        }
        sb.append("      </").append(tag).append(">\n");
    }

    /** Writes a molecule element; mol (may be null) gives the title and data fields. */
    private static void molecule(StringBuilder sb, String ind, IAtomContainer ac, Molecule mol,
                                 boolean dim3) {
        sb.append(ind).append("<molecule");
        if (mol != null && mol.getName() != null) {
            attr(sb, "title", mol.getName());
        }
        sb.append(">\n").append(ind).append("  <atomArray>\n");
        // Ids follow atom order starting at 1, so the third atom is a3. The map lets each bond
        // name its atoms by these ids.
        Map<IAtom, String> ids = new HashMap<>();
        for (IAtom a : ac.atoms()) {
            String id = "a" + (ids.size() + 1);
            ids.put(a, id);
            sb.append(ind).append("    <atom");
            attr(sb, "id", id);
            // An atom with a null symbol is written as R.
            attr(sb, "elementType", a.getSymbol() != null ? a.getSymbol() : "R");
            // 3D attributes are written when the molecule is 3D or the atom has no 2D point;
            // otherwise 2D ones. An atom with neither point gets no coordinates.
            if (a.getPoint3d() != null && (dim3 || a.getPoint2d() == null)) {
                attr(sb, "x3", Double.toString(a.getPoint3d().x));
                attr(sb, "y3", Double.toString(a.getPoint3d().y));
                attr(sb, "z3", Double.toString(a.getPoint3d().z));
            } else if (a.getPoint2d() != null) {
                attr(sb, "x2", Double.toString(a.getPoint2d().x));
                attr(sb, "y2", Double.toString(a.getPoint2d().y));
            }
            // A zero or null charge is left out, and MrvImport reads a missing charge as 0.
            if (a.getFormalCharge() != null && a.getFormalCharge() != 0) {
                attr(sb, "formalCharge", a.getFormalCharge().toString());
            }
            // Written whenever it is set, including 0, so the reader keeps the count instead of
            // computing it again.
            if (a.getImplicitHydrogenCount() != null) {
                attr(sb, "hydrogenCount", a.getImplicitHydrogenCount().toString());
            }
            if (a.getMassNumber() != null) {
                attr(sb, "isotope", a.getMassNumber().toString());
            }
            sb.append("/>\n");
        }
        sb.append(ind).append("  </atomArray>\n").append(ind).append("  <bondArray>\n");
        int n = 0;
        for (IBond b : ac.bonds()) {
            sb.append(ind).append("    <bond");
            attr(sb, "id", "b" + (++n));
            attr(sb, "atomRefs2", ids.get(b.getBegin()) + " " + ids.get(b.getEnd()));
            attr(sb, "order", order(b));
            // UP is written as W and DOWN as H; any other stereo value leaves the attribute out.
            if (b.getStereo() == IBond.Stereo.UP) {
                attr(sb, "stereo", "W");
            } else if (b.getStereo() == IBond.Stereo.DOWN) {
                attr(sb, "stereo", "H");
            }
            sb.append("/>\n");
        }
        sb.append(ind).append("  </bondArray>\n");
        if (mol != null && mol.getPropertyCount() > 0) {
            sb.append(ind).append("  <propertyList>\n");
            for (String k : mol.getPropertyKeys()) {
                property(sb, ind + "    ", k, mol.getProperty(k));
            }
            sb.append(ind).append("  </propertyList>\n");
        }
        sb.append(ind).append("</molecule>\n");
    }

    private static String order(IBond b) {
        // A null or UNSET order is written as A, which MrvImport reads back as an aromatic bond
        // with UNSET order. Other orders give their numeric value, so DOUBLE becomes 2.
        if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
            return "A";
        }
        return Integer.toString(b.getOrder().numeric());
    }

    private static void property(StringBuilder sb, String ind, String name, String value) {
        sb.append(ind).append("<property");
        attr(sb, "name", name);
        attr(sb, "value", value);
        sb.append("/>\n");
    }

    /** Appends name="value" with the value escaped for an XML attribute. */
    private static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"");
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            // Newline, return and tab become character references because an XML parser turns
            // literal ones inside an attribute value into spaces, and they would be lost on
            // reading.
            case '\n': sb.append("&#10;"); break;
            case '\r': sb.append("&#13;"); break;
            case '\t': sb.append("&#9;"); break;
            default: sb.append(c);
            }
        }
        sb.append('"');
    }
}
