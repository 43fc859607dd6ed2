package beldetia.marvin.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a service configuration (see {@link ServiceDescriptorTools}) into descriptors.
 */
public class ServiceDescriptorReader {

    /**
     * Parses the configuration. The stream is not closed.
     * @param in the XML configuration
     * @return the descriptors in document order
     * @throws IOException if the stream cannot be read, is not XML or its root is not
     *         {@code services}
     */
    public List<ServiceDescriptorTools.Descriptor> read(InputStream in) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (SAXException | ParserConfigurationException ex) {
            throw new IOException("Invalid service configuration: " + ex.getMessage(), ex);
        }
        Element root = doc.getDocumentElement();
        if (!"services".equals(root.getTagName())) {
            throw new IOException("Invalid service configuration: root element is " + root.getTagName());
        }
        List<ServiceDescriptorTools.Descriptor> result = new ArrayList<ServiceDescriptorTools.Descriptor>();
        NodeList nodes = root.getElementsByTagName("service");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            result.add(new ServiceDescriptorTools.Descriptor(
                    e.getAttribute("name"), e.getAttribute("url"), e.getAttribute("kind")));
        }
        return result;
    }
}
