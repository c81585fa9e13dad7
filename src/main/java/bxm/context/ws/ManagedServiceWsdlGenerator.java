/*
 * Builds a WSDL file for a BxmService class. generateWsdl collects the qualifying operations and
 * generateWsdlInternal derives the namespace and endpoint address. generateSchema has JAXB write
 * an XSD for the header, request and response types and adds request and response wrapper elements
 * for each operation. Spring-WS's DefaultWsdl11Definition turns that schema into the WSDL, which
 * is written to baseDir. Every wrapper holds the shared header element followed by the operation's
 * body element.
 */
package bxm.context.ws;

import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.core.io.InputStreamResource;
import org.springframework.util.ClassUtils;
import org.springframework.ws.wsdl.wsdl11.DefaultWsdl11Definition;
import org.springframework.xml.xsd.SimpleXsdSchema;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ManagedServiceWsdlGenerator {

    /**
     * The service name is the annotation's name, else its value, else the class's short name.
     */
    public static void generateWsdl(File baseDir, String locationUri, String application, String service,
            Class<?> serviceClass, Class<?> headerClass) throws Exception {
        Assert.notNull(serviceClass);
        Assert.notNull(headerClass);
        Assert.hasText(locationUri);
        // Requires serviceClass to carry @BxmService; otherwise serviceAnnotation is null and the
        // next line throws NullPointerException.
        BxmService serviceAnnotation = serviceClass.getAnnotation(ManagedServiceWsdl.SERVICE_ANNOTATION_CLASS);
        String serviceName = serviceAnnotation.name();
        if (!StringUtils.hasText(serviceName)) {
            serviceName = serviceAnnotation.value();
        }
        if (!StringUtils.hasText(serviceName)) {
            serviceName = ClassUtils.getShortName(serviceClass);
        }
        List<WebserviceOperationElement> wsOperations = new ArrayList<WebserviceOperationElement>();
        // Only methods declared on the class itself are scanned, including non-public ones;
        // inherited methods are not included.
        Method[] methods = serviceClass.getDeclaredMethods();
        for (Method md : methods) {
            BxmServiceOperation operation = md.getAnnotation(ManagedServiceWsdl.SERVICEOPERATION_ANNOTATION_CLASS);
            if (operation != null) {
                String operationName = operation.name();
                if (!StringUtils.hasText(operationName)) {
                    operationName = operation.value();
                }
                // An operation with neither name nor value is skipped.
                if (StringUtils.hasText(operationName)) {
                    Class<?>[] paramTypes = md.getParameterTypes();
                    Class<?> returnType = md.getReturnType();
                    // Exactly one parameter annotated @XmlRootElement is required. The length test
                    // comes first, so paramTypes[0] is never read on an empty array; a method
                    // taking (Header, Req) is skipped silently.
                    if (paramTypes.length == 0 || paramTypes.length > 1
                            || paramTypes[0].getAnnotation(ManagedServiceWsdl.XMLROOTELEMENT_ANNOTATION_CLASS) == null) {
                        continue;
                    }
                    // A void return is accepted and gives a response with only the header; any
                    // other return type must be @XmlRootElement.
                    if (void.class != returnType && !void.class.equals(returnType)
                            && returnType.getAnnotation(ManagedServiceWsdl.XMLROOTELEMENT_ANNOTATION_CLASS) == null) {
                        continue;
                    }
                    wsOperations.add(new WebserviceOperationElement(operationName, paramTypes[0], returnType));
                }
            }
        }
        // When no method qualifies, the array is empty and the state check in generateSchema
        // rejects it.
        generateWsdlInternal(baseDir, locationUri, application, serviceName, headerClass,
                wsOperations.toArray(new WebserviceOperationElement[wsOperations.size()]));
    }

    /**
     * Returns the schema as indented XML bytes. As a side effect it sets the request and response
     * type and element names on each operation, and the wrapper elements read those names back.
     */
    public static final byte[] generateSchema(String targetNamespace, Class<?> headerClass,
            WebserviceOperationElement[] operations) throws Exception {
        Assert.state(operations != null && operations.length > 0);
        Assert.notNull(headerClass);
        List<Class<?>> types = new ArrayList<Class<?>>();
        types.add(headerClass);
        // The type name defaults to the decapitalized short class name, so CommonHeader becomes
        // commonHeader. A non-blank @XmlType name other than ##default overrides it.
        String headerTypeName = Introspector.decapitalize(ClassUtils.getShortName(headerClass));
        XmlType hType = headerClass.getAnnotation(ManagedServiceWsdl.XMLTYPE_ANNOTATION_CLASS);
        if (hType != null && StringUtils.hasText(hType.name())
                && !ManagedServiceWsdl.DEFAULT_ANNOTATED_NAME.equals(hType.name())) {
            headerTypeName = hType.name();
        }
        // The element name follows the same rule from @XmlRootElement; @XmlRootElement(name =
        // "hdr") on CommonHeader gives element hdr of type commonHeader.
        String headerElementName = Introspector.decapitalize(ClassUtils.getShortName(headerClass));
        XmlRootElement hElem = headerClass.getAnnotation(ManagedServiceWsdl.XMLROOTELEMENT_ANNOTATION_CLASS);
        if (hElem != null && StringUtils.hasText(hElem.name())
                && !ManagedServiceWsdl.DEFAULT_ANNOTATED_NAME.equals(hElem.name())) {
            headerElementName = hElem.name();
        }
        // Each request class, and each non-void response class, joins the JAXB type list and gets
        // its names resolved by the same rule as the header.
        for (WebserviceOperationElement oper : operations) {
            types.add(oper.getRequestType());
            oper.setRequestTypeName(Introspector.decapitalize(ClassUtils.getShortName(oper.getRequestType())));
            oper.setRequestElementName(oper.getRequestTypeName());
            XmlType xmlType = oper.getRequestType().getAnnotation(XmlType.class);
            if (xmlType != null && StringUtils.hasText(xmlType.name())
                    && !ManagedServiceWsdl.DEFAULT_ANNOTATED_NAME.equals(xmlType.name())) {
                oper.setRequestTypeName(xmlType.name());
            }
            XmlRootElement xmlElem = oper.getRequestType().getAnnotation(XmlRootElement.class);
            if (xmlElem != null && StringUtils.hasText(xmlElem.name())
                    && !ManagedServiceWsdl.DEFAULT_ANNOTATED_NAME.equals(xmlElem.name())) {
                oper.setRequestElementName(xmlElem.name());
            }
            // A void response leaves the response names unset and adds no class.
            if (void.class != oper.getResponseType() && !void.class.equals(oper.getResponseType())) {
                types.add(oper.getResponseType());
                oper.setResponseTypeName(Introspector.decapitalize(ClassUtils.getShortName(oper.getResponseType())));
                oper.setResponseElementName(oper.getResponseTypeName());
                xmlType = oper.getResponseType().getAnnotation(XmlType.class);
                if (xmlType != null && StringUtils.hasText(xmlType.name())
                        && !ManagedServiceWsdl.DEFAULT_ANNOTATED_NAME.equals(xmlType.name())) {
                    oper.setResponseTypeName(xmlType.name());
                }
                xmlElem = oper.getResponseType().getAnnotation(XmlRootElement.class);
                if (xmlElem != null && StringUtils.hasText(xmlElem.name())
                        && !ManagedServiceWsdl.DEFAULT_ANNOTATED_NAME.equals(xmlElem.name())) {
                    oper.setResponseElementName(xmlElem.name());
                }
            }
        }
        // JAXB derives schema types for these classes and for the classes they reference.
        JAXBContext jaxbContext = JAXBContext.newInstance(types.toArray(new Class<?>[types.size()]));
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final ByteArrayOutputStream rout = new ByteArrayOutputStream();
        try {
            // All types must share one namespace. Each schema JAXB emits goes into the same
            // buffer, and the parse below reads the buffer as a single document.
            jaxbContext.generateSchema(new SchemaOutputResolver() {

                @Override
                public Result createOutput(String namespaceUri, String suggestedFileName) throws IOException {
                    Result result = new StreamResult(bout);
                    result.setSystemId(namespaceUri);
                    return result;
                }
            });

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The default DocumentBuilderFactory is not namespace-aware, so xs:-prefixed names are
            // handled as plain strings.
            Document document = docBuilder.parse(new ByteArrayInputStream(bout.toByteArray()));
            // Closing a ByteArrayOutputStream has no effect, so the second close in the finally
            // block is harmless.
            bout.close();
            Element schemaElement = document.getDocumentElement();
            if (!StringUtils.hasText(schemaElement.getAttribute(ManagedServiceWsdl.TARGETNAMESPACE_ATTRIBUTENAME))) {
                schemaElement.setAttribute(ManagedServiceWsdl.TARGETNAMESPACE_ATTRIBUTENAME, targetNamespace);
            }
            // Making the schema's target namespace, JAXB's or the one set above, the default
            // namespace lets the unprefixed type names written below resolve to the generated types.
            if (!StringUtils.hasText(schemaElement.getAttribute(ManagedServiceWsdl.XMLNAMESPACE_ATTRIBUTENAME))) {
                schemaElement.setAttribute(ManagedServiceWsdl.XMLNAMESPACE_ATTRIBUTENAME,
                        schemaElement.getAttribute(ManagedServiceWsdl.TARGETNAMESPACE_ATTRIBUTENAME));
            }

            for (WebserviceOperationElement oper : operations) {
                // For operation getUser this builds element getUserRequest with an anonymous
                // complex type whose sequence holds the header element and then the request body
                // element, typed by the names resolved above.
                Element requestElement = document.createElement(ManagedServiceWsdl.ELEMENT_ELEMENTNAME);
                requestElement.setAttribute(ManagedServiceWsdl.NAME_ATTRIBUTENAME,
                        oper.getOperation() + ManagedServiceWsdl.REQUEST_MESSAGE_SUFFIX);
                Element requestCType = document.createElement(ManagedServiceWsdl.COMPLEXTYPE_ELEMENTNAME);
                requestElement.appendChild(requestCType);
                Element requestSeq = document.createElement(ManagedServiceWsdl.SEQUENCE_ELEMENTNAME);
                requestCType.appendChild(requestSeq);
                Element requestSeqHElement = document.createElement(ManagedServiceWsdl.ELEMENT_ELEMENTNAME);
                requestSeqHElement.setAttribute(ManagedServiceWsdl.NAME_ATTRIBUTENAME, headerElementName);
                requestSeqHElement.setAttribute(ManagedServiceWsdl.TYPE_ATTRIBUTENAME, headerTypeName);
                requestSeq.appendChild(requestSeqHElement);
                Element requestSeqBElement = document.createElement(ManagedServiceWsdl.ELEMENT_ELEMENTNAME);
                requestSeqBElement.setAttribute(ManagedServiceWsdl.NAME_ATTRIBUTENAME, oper.getRequestElementName());
                requestSeqBElement.setAttribute(ManagedServiceWsdl.TYPE_ATTRIBUTENAME, oper.getRequestTypeName());
                requestSeq.appendChild(requestSeqBElement);

                // The getUserResponse wrapper also starts with the header; a body element follows
                // only for non-void return types.
                Element responseElement = document.createElement(ManagedServiceWsdl.ELEMENT_ELEMENTNAME);
                responseElement.setAttribute(ManagedServiceWsdl.NAME_ATTRIBUTENAME,
                        oper.getOperation() + ManagedServiceWsdl.RESPONSE_MESSAGE_SUFFIX);
                Element responseCType = document.createElement(ManagedServiceWsdl.COMPLEXTYPE_ELEMENTNAME);
                responseElement.appendChild(responseCType);
                Element responseSeq = document.createElement(ManagedServiceWsdl.SEQUENCE_ELEMENTNAME);
                responseCType.appendChild(responseSeq);
                Element responseSeqHElement = document.createElement(ManagedServiceWsdl.ELEMENT_ELEMENTNAME);
                responseSeqHElement.setAttribute(ManagedServiceWsdl.NAME_ATTRIBUTENAME, headerElementName);
                responseSeqHElement.setAttribute(ManagedServiceWsdl.TYPE_ATTRIBUTENAME, headerTypeName);
                responseSeq.appendChild(responseSeqHElement);
                if (void.class != oper.getResponseType() && !void.class.equals(oper.getResponseType())) {
                    Element responseSeqBElement = document.createElement(ManagedServiceWsdl.ELEMENT_ELEMENTNAME);
                    responseSeqBElement.setAttribute(ManagedServiceWsdl.NAME_ATTRIBUTENAME, oper.getResponseElementName());
                    responseSeqBElement.setAttribute(ManagedServiceWsdl.TYPE_ATTRIBUTENAME, oper.getResponseTypeName());
                    responseSeq.appendChild(responseSeqBElement);
                }
                // The wrappers go after the JAXB-generated content, request before response, in
                // operation order.
                schemaElement.appendChild(requestElement);
                schemaElement.appendChild(responseElement);
            }

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transf = tfactory.newTransformer();
            transf.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult sresult = new StreamResult(rout);
            transf.transform(new DOMSource(document), sresult);
            return rout.toByteArray();
        } finally {
            if (bout != null) {
                try {
                    bout.close();
                } catch (Exception e) {
                    // Continue
                }
            }
            if (rout != null) {
                try {
                    rout.close();
                } catch (Exception e) {
                    // Continue
                }
            }
        }
    }

    private static void generateWsdlInternal(File baseDir, String locationUri, String application, String service,
            Class<?> headerClass, WebserviceOperationElement[] operations) throws Exception {
        // Same property and fallback as FixedEndpointMapping's lookup key.
        String wsNamespacePrefix = System.getProperty("bxm.system.ws.namespace.prefix", "");
        if (!StringUtils.hasText(wsNamespacePrefix)) {
            wsNamespacePrefix = ManagedServiceWsdl.WS_NAMESPACEPREFIX;
        }
        String namespaceUrl = wsNamespacePrefix + "/" + application + "/" + service;
        byte[] xsd = generateSchema(namespaceUrl, headerClass, operations);
        DefaultWsdl11Definition wsdlBuilder = new DefaultWsdl11Definition();
        if (!locationUri.endsWith("/")) {
            locationUri = locationUri + "/";
        }
        locationUri = locationUri + application + "/" + service;
        wsdlBuilder.setLocationUri(locationUri);
        wsdlBuilder.setTargetNamespace(namespaceUrl);
        wsdlBuilder.setServiceName(service);
        // DefaultWsdl11Definition's default suffixes derive the WSDL messages and operations from
        // schema elements ending in Request and Response, which is why the wrappers are named
        // operation plus suffix.
        wsdlBuilder.setPortTypeName(service + ManagedServiceWsdl.PORTTYPENAME_SUFFIX);
        SimpleXsdSchema schema = new SimpleXsdSchema();
        schema.setXsd(new InputStreamResource(new ByteArrayInputStream(xsd)));
        // These objects are built by hand rather than as container beans, so afterPropertiesSet
        // must be called here: the schema loads its XSD, and the definition is then set up from
        // it.
        schema.afterPropertiesSet();
        wsdlBuilder.setSchema(schema);
        wsdlBuilder.afterPropertiesSet();
        Source src = wsdlBuilder.getSource();
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        FileOutputStream fout = null;
        try {
            // Writes svc.wsdl directly into baseDir and replaces any existing file; baseDir must
            // already exist or FileOutputStream throws.
            File target = new File(baseDir, service + ManagedServiceWsdl.WSDL_FILESUFFIX);
            fout = new FileOutputStream(target);

            StreamResult result = new StreamResult(fout);
            transformer.transform(src, result);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                    // Continue
                }
            }
        }
    }
}
