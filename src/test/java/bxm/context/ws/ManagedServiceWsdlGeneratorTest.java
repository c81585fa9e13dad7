package bxm.context.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagedServiceWsdlGeneratorTest {

    /**
     * Namespace URIs of XML Schema and WSDL 1.1, used to find xsd:element and wsdl:operation
     * elements.
     */
    static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    // Nested classes: their short names are "Outer.Inner", so every type names itself explicitly.
    @XmlRootElement(name = "header")
    @XmlType(name = "headerType")
    public static class Header {
        public String guid;
    }

    @XmlRootElement(name = "orderQuery")
    @XmlType(name = "orderQueryType")
    public static class OrderQuery {
        public String orderNo;
    }

    @XmlRootElement(name = "orderReply")
    @XmlType(name = "orderReplyType")
    public static class OrderReply {
        public String status;
    }

    /**
     * Same local names as Header and OrderQuery but in urn:types, which makes the generated
     * wrappers refer to types in another namespace.
     */
    @XmlRootElement(name = "header", namespace = "urn:types")
    @XmlType(name = "headerType", namespace = "urn:types")
    public static class TypedHeader {
        public String guid;
    }

    @XmlRootElement(name = "orderQuery", namespace = "urn:types")
    @XmlType(name = "orderQueryType", namespace = "urn:types")
    public static class TypedQuery {
        public String orderNo;
    }

    /**
     * Three annotated methods: inquiry names itself through the annotation's value, cancel through
     * its name attribute, and merge takes two parameters.
     */
    @BxmService(name = "OrderService")
    public static class OrderService {

        @BxmServiceOperation("inquiry")
        public OrderReply inquiry(OrderQuery query) {
            // Only the signatures are read by the generator, so the bodies do nothing.
            return null;
        }

        @BxmServiceOperation(name = "cancel")
        public void cancel(OrderQuery query) {
        }

        @BxmServiceOperation("merge")
        public OrderReply merge(OrderQuery first, OrderQuery second) {
            return null;
        }
    }

    @BxmService("EmptyService")
    public static class EmptyService {

        public OrderReply inquiry(OrderQuery query) {
            return null;
        }
    }

    /**
     * A fresh directory for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void generateWsdlWritesServiceWsdlWithOneOperationPerValidMethod() throws Exception {
        // The arguments are the output directory, base address, application name, service name,
        // service class and header type.
        ManagedServiceWsdlGenerator.generateWsdl(dir.getRoot(), "http://localhost/ws", "app", "OrderService",
                OrderService.class, Header.class);

        Document wsdl = parse(new FileInputStream(new File(dir.getRoot(), "OrderService.wsdl")));
        Element root = wsdl.getDocumentElement();
        // Built from the application and service names: "app" and "OrderService".
        assertEquals("http://bxm.com/app/OrderService", root.getAttribute("targetNamespace"));
        TreeSet<String> operations = new TreeSet<String>();
        // Operations appear in several WSDL sections, such as the port type and the binding; the
        // TreeSet collapses the repeats and sorts the names.
        NodeList ops = wsdl.getElementsByTagNameNS(WSDL_NS, "operation");
        for (int i = 0; i < ops.getLength(); i++) {
            operations.add(((Element) ops.item(i)).getAttribute("name"));
        }
        // merge takes two parameters and is skipped.
        assertEquals("[cancel, inquiry]", operations.toString());
        // "*" matches the address element whatever its namespace; its location is the base address
        // followed by app and service.
        Element address = (Element) wsdl.getElementsByTagNameNS("*", "address").item(0);
        assertEquals("http://localhost/ws/app/OrderService", address.getAttribute("location"));
        // The schema is inlined with the request wrapper of each operation.
        assertEquals("[header:headerType, orderQuery:orderQueryType]", wrapped(wsdl, "inquiryRequest").toString());
    }

    @Test
    public void generateSchemaWrapsHeaderAndBodyPerOperation() throws Exception {
        // Built by hand: inquiry maps OrderQuery to OrderReply, and cancel takes OrderQuery and
        // returns void.
        WebserviceOperationElement[] operations = {
                new WebserviceOperationElement("inquiry", OrderQuery.class, OrderReply.class),
                new WebserviceOperationElement("cancel", OrderQuery.class, void.class) };
        byte[] xsd = ManagedServiceWsdlGenerator.generateSchema("urn:orders", Header.class, operations);

        Document schema = parse(new ByteArrayInputStream(xsd));
        assertEquals("urn:orders", schema.getDocumentElement().getAttribute("targetNamespace"));
        assertEquals("[header:headerType, orderQuery:orderQueryType]", wrapped(schema, "inquiryRequest").toString());
        assertEquals("[header:headerType, orderReply:orderReplyType]", wrapped(schema, "inquiryResponse").toString());
        // A void operation answers with the header alone.
        assertEquals("[header:headerType]", wrapped(schema, "cancelResponse").toString());
        assertEquals("[header:headerType, orderQuery:orderQueryType]", wrapped(schema, "cancelRequest").toString());
    }

    @Test
    public void wrappersOfTypesWithTheirOwnNamespaceReferToThem() throws Exception {
        byte[] xsd = ManagedServiceWsdlGenerator.generateSchema("urn:orders", TypedHeader.class,
                new WebserviceOperationElement[] { new WebserviceOperationElement("cancel", TypedQuery.class, void.class) });

        // The schema takes urn:types from the types themselves rather than the urn:orders passed
        // in.
        assertEquals("urn:types", parse(new ByteArrayInputStream(xsd)).getDocumentElement().getAttribute("targetNamespace"));
        // fails on a type reference that resolves to no type
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new ByteArrayInputStream(xsd)));
    }

    @Test
    public void serviceWithoutOperationsIsRejected() throws Exception {
        try {
            // EmptyService has no annotated method, so generation must fail before writing
            // anything.
            ManagedServiceWsdlGenerator.generateWsdl(dir.getRoot(), "http://localhost/ws", "app", "EmptyService",
                    EmptyService.class, Header.class);
            fail("a service without operations must be rejected");
        } catch (IllegalStateException expected) {
            // Assert.state in generateSchema
        }
        // A rejected service leaves no partial file behind.
        assertFalse(new File(dir.getRoot(), "EmptyService.wsdl").exists());
    }

    /**
     * Namespace awareness is required for the getElementsByTagNameNS lookups; the stream is closed
     * whether or not parsing succeeds.
     */
    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    /** name:type of each element in the sequence of the wrapper element of the given name. */
    static List<String> wrapped(Document doc, String wrapperName) {
        // xsd:element entries are scanned in document order, and the first one whose name matches
        // is treated as the wrapper.
        NodeList elements = doc.getElementsByTagNameNS(XSD_NS, "element");
        for (int i = 0; i < elements.getLength(); i++) {
            Element wrapper = (Element) elements.item(i);
            if (wrapperName.equals(wrapper.getAttribute("name"))) {
                List<String> parts = new ArrayList<String>();
                // Takes every descendant element, so for inquiryRequest the list is
                // header:headerType followed by orderQuery:orderQueryType.
                NodeList inner = wrapper.getElementsByTagNameNS(XSD_NS, "element");
                for (int j = 0; j < inner.getLength(); j++) {
                    Element part = (Element) inner.item(j);
                    parts.add(part.getAttribute("name") + ":" + part.getAttribute("type"));
                }
                return parts;
            }
        }
        // A missing wrapper fails the test with its name instead of returning an empty list.
        throw new AssertionError("no element " + wrapperName);
    }
}
