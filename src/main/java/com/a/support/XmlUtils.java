/*
 * Parses XML streams into DOM documents and reads text values by slash-separated element paths.
 * Parsing goes through XmlDeclarationStripper, so the first xmlns="..." attribute is removed
 * before the parser sees the bytes, and uses one factory configured at class load to refuse
 * external entities.
 */
package com.a.support;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtils {
    /**
     * Shared by every call; each parse gets its own DocumentBuilder from it.
     */
    private static DocumentBuilderFactory documentBuilderFactory;

    static {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities while parsing
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the platform parser does not support these features
        }
    }

    public static Document parseDocument(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        InputStream stripper = new XmlDeclarationStripper(inputStream);
        Document document = documentBuilderFactory.newDocumentBuilder().parse(stripper);
        // Closing the stripper also closes the caller's stream through the buffered wrapper; an
        // exception from parse skips this close.
        stripper.close();
        return document;
    }

    /**
     * Returns null for a null root, a segment that is not found, or a node with no text value.
     */
    public static String getNodeValueByPath(String pathExpression, Node rootNode) {
        String nodeValue;
        if (rootNode == null) {
            return null;
        }
        int i = 0;
        Node node = rootNode;
        int slash;
        Node next;
        while (i < pathExpression.length()) {
            slash = pathExpression.indexOf("/", i);
            // Each segment is matched against the current node's own name first, then its direct
            // children, so the root's name may lead the path or be left out: with <a><b>x</b></a>
            // as root, both "a/b" and "b" reach b. A segment equal to the current name stays on
            // that node instead of descending.
            String name = slash == -1 ? pathExpression.substring(i) : pathExpression.substring(i, slash);
            if (node != null) {
                if (node.getNodeName().equals(name)) {
                    next = node;
                } else {
                    NodeList childNodes = node.getChildNodes();
                    int childIndex = 0;
                    while (true) {
                        next = null;
                        if (childIndex >= childNodes.getLength()) {
                            break;
                        } else if (childNodes.item(childIndex).getNodeName().equals(name)) {
                            next = childNodes.item(childIndex);
                            break;
                        } else {
                            childIndex++;
                        }
                    }
                }
            } else {
                next = null;
            }
            // Once a segment is not found, node stays null through the remaining segments.
            node = next;
            if (slash == -1) {
                break;
            }
            i = slash + 1;
        }
        // The value comes from the first child, normally the text node, or from the node itself
        // when it has no children; for an element whose first child is another element this gives
        // null.
        if (node == null || node.getFirstChild() == null) {
            nodeValue = node != null ? node.getNodeValue() : null;
        } else {
            nodeValue = node.getFirstChild().getNodeValue();
        }
        if (nodeValue == null) {
            return null;
        }
        // Surrounding whitespace is trimmed, so " 42 " returns "42".
        return nodeValue.trim();
    }
}
