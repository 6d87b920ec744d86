package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope (the library is not available here), written
 * from its callers: writes bodyOut as a SOAP 1.1 request (toBytes) and reads the reply's result
 * text (parse, getResponse). A SOAP Fault in the reply is thrown as an IOException.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public SoapObject bodyOut;
    /** True: the property elements are in the method's namespace; false: unqualified. */
    public boolean dotNet;
    private Object result;

    /** Only SoapEnvelope.VER11 is written, whatever the version. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject so) {
        bodyOut = so;
    }

    /** The text of the reply's result element, the first child of the response element. */
    public Object getResponse() {
        return result;
    }

    /** The request: Envelope, Body, the method element and one child element per property. */
    public byte[] toBytes() {
        String child = dotNet ? "n0:" : "";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
        sb.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.names.size(); i++) {
            String name = bodyOut.names.get(i);
            sb.append('<').append(child).append(name).append('>')
                    .append(escape(String.valueOf(bodyOut.values.get(i))))
                    .append("</").append(child).append(name).append('>');
        }
        sb.append("</n0:").append(bodyOut.name).append("></v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the reply envelope; external entities are resolved to empty content. */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc = builder.parse(in);
        Element body = firstChild(doc.getDocumentElement());
        while (body != null && !"Body".equals(body.getLocalName())) {
            body = nextSibling(body);
        }
        if (body == null) {
            throw new IOException("no SOAP Body in the reply");
        }
        Element response = firstChild(body);
        if (response != null && "Fault".equals(response.getLocalName()) && ENV.equals(response.getNamespaceURI())) {
            throw new IOException("SOAP Fault " + childText(response, "faultcode") + ": " + childText(response, "faultstring"));
        }
        Element value = response == null ? null : firstChild(response);
        result = value == null ? null : value.getTextContent();
    }

    private static String childText(Element parent, String localName) {
        for (Element e = firstChild(parent); e != null; e = nextSibling(e)) {
            if (localName.equals(e.getLocalName())) {
                return e.getTextContent();
            }
        }
        return null;
    }

    private static Element firstChild(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element nextSibling(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r", "&#13;");
    }
}
