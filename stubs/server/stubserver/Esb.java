package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the ESB's SOAP proxy at "/services/uddi" (LesbUtil's call). Answers
 * CmsService.getCityServiceUrl from its own table of city addresses (putCity) with a DataStore
 * "fwdzds" in XMLUtil's XML form: one row, column "fwdz", or no rows for an unknown city. Any
 * other service or operation, or a request it can't read, gets a SOAP Fault (HTTP 500).
 */
public class Esb {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private final Map<String, String> cities = new ConcurrentHashMap<>();

    public Esb() {
    }

    /** Sets the service address (fwdz) answered for the city dsbh. */
    public void putCity(String dsbh, String fwdz) {
        cities.put(dsbh, fwdz);
    }

    public void register(HttpServer http) {
        http.createContext("/services/uddi", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            Element method = firstElement(parse(new InputSource(new ByteArrayInputStream(StubServer.readBody(ex))))
                    .getElementsByTagNameNS(ENV, "Body").item(0));
            String service = text(method, "serviceName");
            String operation = text(method, "operationName");
            if (!"CmsService".equals(service) || !"getCityServiceUrl".equals(operation)) {
                throw new Exception("unknown service " + service + "." + operation);
            }
            String dsbh = null;
            NodeList s = parse(new InputSource(new StringReader(text(method, "xmlPara")))).getElementsByTagName("s");
            for (int i = 0; i < s.getLength(); i++) {
                if (((Element) s.item(i)).hasAttribute("dsbh")) {
                    dsbh = ((Element) s.item(i)).getAttribute("dsbh");
                }
            }
            String fwdz = dsbh == null ? null : cities.get(dsbh);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><p><s typelistforfwdzds=\"fwdz:string\" />"
                    + "<d k=\"fwdzds\" >" + (fwdz == null ? "" : "<r fwdz=\"" + escape(fwdz) + "\" />") + "</d></p>";
            String name = method.getLocalName() + "Response";
            reply = "<ns:" + name + " xmlns:ns=\"" + escape(method.getNamespaceURI()) + "\"><ns:return>"
                    + escape(xml) + "</ns:return></ns:" + name + ">";
        } catch (Exception e) {
            status = 500;
            reply = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
                + "\"><soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>";
        StubServer.send(ex, status, "text/xml; charset=UTF-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    private static Document parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(source);
    }

    private static Element firstElement(org.w3c.dom.Node parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no method element in the SOAP Body");
    }

    /** Text of the method's child element with this local name, in any namespace. */
    private static String text(Element method, String localName) {
        NodeList list = method.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
