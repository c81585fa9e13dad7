/*
 * Starts one application context from ws-context.xml for the whole class. The context starts after
 * OrderService.wsdl has been generated into a class-scoped folder whose path is passed through a
 * system property during the start. Both tests take the WebServiceMessageDispatcher bean from that
 * context and drive it with mock HTTP requests: a SOAP POST answered by OrderEndpoint, and a GET
 * of the generated WSDL. The context is destroyed once all tests are done.
 */
package bxm.context.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.context.SpringLightweightApplicationContext;
import bxm.context.TestApplication;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.ws.server.endpoint.annotation.PayloadRoot;
import org.springframework.ws.server.endpoint.annotation.RequestPayload;
import org.springframework.ws.server.endpoint.annotation.ResponsePayload;
import org.w3c.dom.Element;

/**
 * The dispatcher as a bean of a started application context (ws-context.xml) holding
 * FixedEndpointMapping, the application's endpoint bean and a generated WSDL.
 */
public class WebServiceMessageDispatcherTest {

    /** The application's endpoint: FixedEndpointMapping routes every payload to its @PayloadRoot method. */
    public static class OrderEndpoint {

        /**
         * Replies with an "orderReply" element in the request's namespace whose text is "accepted
         * " plus the request's trimmed text; the request in the test gives "accepted 42".
         */
        @PayloadRoot(namespace = "http://bxm.com", localPart = "Request")
        @ResponsePayload
        public Element handle(@RequestPayload Element request) throws Exception {
            Element reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                    .createElementNS(request.getNamespaceURI(), "orderReply");
            // getTextContent joins the text of all descendants, so the orderQuery element yields
            // the "42" of its orderNo child.
            reply.setTextContent("accepted " + request.getTextContent().trim());
            return reply;
        }
    }

    private static SpringLightweightApplicationContext context;

    private static WebServiceMessageDispatcher dispatcher;

    /**
     * A class rule, so the folder exists before start runs and lasts until every test has
     * finished.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // The container publishes the generated file under its file name.
        ManagedServiceWsdlGenerator.generateWsdl(dir.getRoot(), "http://localhost/ws", "app", "OrderService",
                ManagedServiceWsdlGeneratorTest.OrderService.class, ManagedServiceWsdlGeneratorTest.Header.class);
        // Set only while the context starts and cleared in finally, so it does not carry over into
        // other tests.
        System.setProperty("bxm.test.ws.dir", dir.getRoot().getPath());
        try {
            context = new TestApplication("ws").start("classpath:bxm/context/ws/ws-context.xml");
        } finally {
            System.clearProperty("bxm.test.ws.dir");
        }
        // The dispatcher is looked up from the started context by its bean name.
        dispatcher = (WebServiceMessageDispatcher) context.getBean(WebServiceMessageDispatcher.MESSAGE_DISPATCHER_BEANNAME);
    }

    @AfterClass
    public static void stop() {
        // Runs once after all tests and shuts down the shared context.
        context.destroyApplicationContext();
    }

    @Test
    public void soapRequestIsAnsweredByTheEndpoint() throws Exception {
        // The path is the generated address: base "/ws", then the application and service names.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ws/app/OrderService");
        request.setContentType("text/xml; charset=UTF-8");
        // SOAP 1.1 over HTTP expects a SOAPAction header; the empty quoted value names no action.
        request.addHeader("SOAPAction", "\"\"");
        request.setContent(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><q:orderQuery xmlns:q=\"http://bxm.com/app/OrderService\"><orderNo>42</orderNo>"
                + "</q:orderQuery></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
        MockHttpServletResponse response = new MockHttpServletResponse();

        dispatcher.doService(request, response);

        assertEquals(200, response.getStatus());
        String body = response.getContentAsString();
        // Checks for both the reply element and its text, "accepted 42", built from orderNo.
        assertTrue(body, body.contains("orderReply") && body.contains("accepted 42"));
    }

    @Test
    public void getOfPublishedWsdlReturnsTheDefinition() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();

        // The path ends with the file name the generator wrote, which the container publishes.
        dispatcher.doService(new MockHttpServletRequest("GET", "/ws/app/OrderService.wsdl"), response);

        assertEquals(200, response.getStatus());
        String body = response.getContentAsString();
        // "inquiryRequest" comes from the schema inlined in the generated WSDL.
        assertTrue(body, body.contains("definitions") && body.contains("inquiryRequest"));
    }
}
