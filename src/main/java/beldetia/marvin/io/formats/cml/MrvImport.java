/*
 * Reads MRV text with a DOM parser into CDK objects, following MrvExport's layout. read finds the
 * MDocument and then either a reaction, whose three lists each fill one set of molecules, or a
 * single molecule with its title and data fields. It then applies the page attributes. molecule
 * maps atom ids to the atoms it creates so bonds can look them up, and it fills missing hydrogen
 * counts through CdkExport.ensureImplicitH. first searches all descendants, while children takes
 * only direct children and accepts a null parent, so chains of optional lookups need no null
 * checks.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.formats.cdk.CdkExport;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads MRV records written as {@link MrvExport} describes: one {@code MDocument} (or a whole
 * file holding one structure) into a Molecule with its page settings, and the GUI properties
 * of the first document.
 */
public final class MrvImport {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private MrvImport() {
    }

    /** Parses one record; the molecule's document gets the record's page settings. */
    public static Molecule read(String text) throws IOException, SAXException {
        Element root = parse(text).getDocumentElement();
        // The root may be the MDocument itself or an element such as cml that holds it; in that
        // case the first MDocument in document order is used.
        Element doc = root.getTagName().equals("MDocument") ? root : first(root, "MDocument");
        // The reaction and molecule searches start at the root, so in a whole file the first one
        // anywhere is read.
        Element reaction = first(root, "reaction");
        Molecule mol;
        if (reaction != null) {
            IReaction r = BUILDER.newReaction();
            readList(first(reaction, "reactantList"), r.getReactants());
            readList(first(reaction, "agentList"), r.getAgents());
            readList(first(reaction, "productList"), r.getProducts());
            mol = Molecule.fromReaction(r);
        } else {
            Element m = first(root, "molecule");
            // With no molecule element the result is an empty structure, not null.
            mol = new Molecule(m != null ? molecule(m) : BUILDER.newAtomContainer());
            if (m != null && m.hasAttribute("title")) {
                mol.setName(m.getAttribute("title"));
            }
            // pl stays null when there is no molecule or no propertyList, and children(null) then
            // gives no properties.
            Element pl = m != null ? first(m, "propertyList") : null;
            for (Element p : children(pl, "property")) {
                mol.setProperty(p.getAttribute("name"), p.getAttribute("value"));
            }
        }
        // Once multipageColumnCount is present, all five page attributes are parsed. A missing one
        // reads as an empty string, and parsing it throws NumberFormatException.
        if (doc != null && doc.hasAttribute("multipageColumnCount")) {
            PageSettings ps = new PageSettings(
                    Integer.parseInt(doc.getAttribute("multipageColumnCount")),
                    Integer.parseInt(doc.getAttribute("multipageRowCount")));
            ps.setSelectedPage(Integer.parseInt(doc.getAttribute("multipageSelectedPage")));
            ps.setPageWidth(Double.parseDouble(doc.getAttribute("multipageWidth")));
            ps.setPageHeight(Double.parseDouble(doc.getAttribute("multipageHeight")));
            mol.getDocument().setPageSettings(ps);
        }
        return mol;
    }

    /** The GUI properties of the record's MPropertyContainer, or null when it has none. */
    public static MPropertyContainer readGlobalProperties(String text)
            throws IOException, SAXException {
        Element root = parse(text).getDocumentElement();
        // Takes the first MPropertyContainer in the text; MrvExport writes it only into the first
        // document of an export.
        Element c = first(root, "MPropertyContainer");
        if (c == null) {
            return null;
        }
        MPropertyContainer p = new MPropertyContainer();
        for (Element e : children(c, "property")) {
            p.setString(e.getAttribute("name"), e.getAttribute("value"));
        }
        return p;
    }

    private static void readList(Element list, IAtomContainerSet set) {
        for (Element m : children(list, "molecule")) {
            set.addAtomContainer(molecule(m));
        }
    }

    private static IAtomContainer molecule(Element m) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        Map<String, IAtom> ids = new HashMap<>();
        for (Element e : children(first(m, "atomArray"), "atom")) {
            String sym = e.getAttribute("elementType");
            IAtom a;
            // A symbol that CDK does not know as an element, such as R, becomes a pseudo atom
            // built from that text.
            if (Elements.ofString(sym) == Elements.Unknown) {
                a = BUILDER.newInstance(IPseudoAtom.class, sym);
            } else {
                a = BUILDER.newInstance(IAtom.class, sym);
            }
            // 3D wins when both kinds are present. A missing y or z attribute reads as an empty
            // string, and parseDouble fails on it.
            if (e.hasAttribute("x3")) {
                a.setPoint3d(new Point3d(num(e, "x3"), num(e, "y3"), num(e, "z3")));
            } else if (e.hasAttribute("x2")) {
                a.setPoint2d(new Point2d(num(e, "x2"), num(e, "y2")));
            }
            // A missing charge means 0, which matches the exporter leaving zero charges out.
            a.setFormalCharge(e.hasAttribute("formalCharge")
                    ? Integer.parseInt(e.getAttribute("formalCharge")) : 0);
            if (e.hasAttribute("hydrogenCount")) {
                a.setImplicitHydrogenCount(Integer.parseInt(e.getAttribute("hydrogenCount")));
            }
            if (e.hasAttribute("isotope")) {
                a.setMassNumber(Integer.parseInt(e.getAttribute("isotope")));
            }
            // An id that appears twice maps to the later atom.
            ids.put(e.getAttribute("id"), a);
            ac.addAtom(a);
        }
        for (Element e : children(first(m, "bondArray"), "bond")) {
            // atomRefs2 holds two ids separated by whitespace, such as "a1 a2".
            String[] refs = e.getAttribute("atomRefs2").trim().split("\\s+");
            IBond b = BUILDER.newInstance(IBond.class, ids.get(refs[0]), ids.get(refs[1]));
            String o = e.getAttribute("order");
            // A gives an aromatic bond with UNSET order, the reverse of the exporter's mapping.
            if (o.equals("A")) {
                b.setOrder(IBond.Order.UNSET);
                b.setIsAromatic(true);
            } else {
                // Through order below, 2, 3 and 4 become double, triple and quadruple; 1 and any
                // other number become single.
                b.setOrder(order(Integer.parseInt(o)));
            }
            String st = e.getAttribute("stereo");
            if (st.equals("W")) {
                b.setStereo(IBond.Stereo.UP);
            } else if (st.equals("H")) {
                b.setStereo(IBond.Stereo.DOWN);
            }
            ac.addBond(b);
        }
        // Runs after all bonds are added because atom typing looks at each atom's bonds. Atoms
        // that had a hydrogenCount keep it.
        try {
            // An atom without hydrogenCount has the hydrogens of its usual valence.
            CdkExport.ensureImplicitH(ac);
        } catch (CDKException e) {
            // no atom type fits: the counts stay unset
        }
        return ac;
    }

    private static IBond.Order order(int n) {
        switch (n) {
        case 2: return IBond.Order.DOUBLE;
        case 3: return IBond.Order.TRIPLE;
        case 4: return IBond.Order.QUADRUPLE;
        default: return IBond.Order.SINGLE;
        }
    }

    private static double num(Element e, String name) {
        return Double.parseDouble(e.getAttribute(name));
    }

    /** The first descendant element of that name, or null. */
    private static Element first(Element e, String name) {
        if (e == null) {
            return null;
        }
        // getElementsByTagName searches all descendants in document order, and item(0) is null
        // when nothing matches.
        Node n = e.getElementsByTagName(name).item(0);
        return (Element) n;
    }

    /** The child elements of that name (none for a null parent). */
    private static java.util.List<Element> children(Element e, String name) {
        java.util.List<Element> list = new java.util.ArrayList<>();
        if (e != null) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static Document parse(String text) throws IOException, SAXException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Secure processing is switched on, and any DOCTYPE declaration makes parsing fail, so
            // records that carry a DTD are rejected.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new InputSource(new StringReader(text)));
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
}
