/*
 * Part of the server stand-in (stubs/server): XML reading and writing for its replies.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Xml {

    private Xml() {
    }

    /** The root element of a request body, or null where the body is no XML. */
    static Element parse(String body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            return document.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** The first descendant element with this name, or null. */
    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** An attribute's value, "" where the element or attribute is missing. */
    static String attr(Element element, String name) {
        return element == null ? "" : element.getAttribute(name);
    }

    static String esc(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** An error list the app reads: errList@errorCode and @errLogMessage under the given root. */
    static String errList(String root, int code, String message) {
        return "<" + root + "><errList errorCode=\"" + code + "\" errLogMessage=\"" + esc(message) + "\"/></" + root + ">";
    }
}
