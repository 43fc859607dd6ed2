package beldetia.marvin.services;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes descriptors as a service configuration (see {@link ServiceDescriptorTools}) that
 * {@link ServiceDescriptorReader} reads back.
 */
public class ServiceDescriptorWriter {

    /**
     * Writes the configuration as UTF-8 XML. The stream is not closed.
     * @param descriptors the services to write
     * @param out the target
     * @throws IOException if writing fails
     */
    public void write(List<ServiceDescriptorTools.Descriptor> descriptors, OutputStream out) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("services");
            doc.appendChild(root);
            for (ServiceDescriptorTools.Descriptor d : descriptors) {
                Element e = doc.createElement("service");
                e.setAttribute("name", d.getName());
                e.setAttribute("url", d.getURL());
                e.setAttribute("kind", d.getKind());
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
            out.flush();
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new IOException("Cannot write service configuration: " + ex.getMessage(), ex);
        }
    }
}
