/*
 * Turns a multistatus body into a Multistatus. handle first lets IgnoreResponseHandler reject
 * statuses outside 2xx, parse then builds a namespace-aware DOM, and toMultistatus walks every
 * DAV: response, gathering its href and the properties from its 2xx propstats. The response is
 * closed in the finally block whether parsing succeeds or throws. The helpers are package-visible
 * so that ServerTypeHandler can reuse parse to check that a body is XML.
 */
package app.handler;

import app.error.DavException;
import app.error.DavXmlException;

import com.socialnmobile.dav.gson.Multistatus;
import com.socialnmobile.dav.gson.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MultistatusHandler implements ResponseHandler<Multistatus> {

    static final String DAV = "DAV:";

    @Override
    public Multistatus handle(okhttp3.Response response) throws IOException, DavException {
        // Throws with the status, after closing the response, for anything outside 2xx; on success
        // the body is still open for the parse below.
        new IgnoreResponseHandler().handle(response);
        try {
            return toMultistatus(parse(new InputSource(response.body().byteStream())));
        } finally {
            response.close();
        }
    }

    // The body as a namespace-aware DOM; not XML: DavXmlException
    static Document parse(InputSource body) throws IOException, DavXmlException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getNamespaceURI returns null, and none of the DAV:
            // checks below would match.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(body);
        } catch (ParserConfigurationException | SAXException e) {
            throw new DavXmlException(e);
        }
    }

    static Multistatus toMultistatus(Document document) {
        Multistatus multistatus = new Multistatus();
        Element root = document.getDocumentElement();
        multistatus.responseDescription = text(child(root, "responsedescription"));
        // Searches all descendants in document order, not only direct children of the root.
        NodeList responseEls = root.getElementsByTagNameNS(DAV, "response");
        // With no response the list stays null, which getResponse then reports.
        if (responseEls.getLength() == 0)
            return multistatus;

        multistatus.responses = new ArrayList<Response>();
        for (int i = 0; i < responseEls.getLength(); i++) {
            Element responseEl = (Element) responseEls.item(i);
            Response response = new Response();
            response.href = text(child(responseEl, "href"));
            Map<QName, String> props = new HashMap<QName, String>();
            for (Element propstat : children(responseEl, "propstat")) {
                String status = text(child(propstat, "status"));
                // Needs a token, a space and a 2xx code, so HTTP/1.1 200 OK is kept while HTTP/1.1
                // 404 Not Found is skipped; the properties a server reports as missing, and
                // propstats with no status, never reach the map.
                if (status == null || !status.matches("\\S+ 2\\d\\d.*"))
                    continue;
                for (Element prop : children(propstat, "prop")) {
                    for (Node node = prop.getFirstChild(); node != null; node = node.getNextSibling()) {
                        if (!(node instanceof Element))
                            continue;
                        Element propEl = (Element) node;
                        // The value is the trimmed text of the whole element, so an empty
                        // resourcetype or one holding only collection gives an empty string; a
                        // name seen twice keeps the later value.
                        props.put(new QName(propEl.getNamespaceURI(), propEl.getLocalName()), propEl.getTextContent().trim());
                        if (DAV.equals(propEl.getNamespaceURI()) && "resourcetype".equals(propEl.getLocalName())
                                && child(propEl, "collection") != null) {
                            // Set only when resourcetype sits in a 2xx propstat and holds a DAV:
                            // collection child; otherwise the flag stays false.
                            response.collection = true;
                        }
                    }
                }
            }
            response.props = props;
            multistatus.responses.add(response);
        }
        return multistatus;
    }

    /**
     * Looks only at direct children, and only those in the DAV: namespace.
     */
    static List<Element> children(Element parent, String localName) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && DAV.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName()))
                elements.add((Element) node);
        }
        return elements;
    }

    static Element child(Element parent, String localName) {
        List<Element> elements = children(parent, localName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * A missing element passes through as null rather than failing.
     */
    static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
