/*
 * Shared constants for WSDL generation and endpoint mapping: the default namespace prefix, message
 * and port name suffixes, the annotation classes read from services and payload types, and the XSD
 * element and attribute names written into generated schemas.
 */
package bxm.context.ws;

import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

public interface ManagedServiceWsdl {

    /**
     * Used when the system property bxm.system.ws.namespace.prefix is blank. The generator appends
     * application and service names with slashes.
     */
    public static final String WS_NAMESPACEPREFIX = "http://bxm.com";
    public static final String WSDL_FILESUFFIX = ".wsdl";

    public static final String REQUEST_MESSAGE_SUFFIX = "Request";
    public static final String RESPONSE_MESSAGE_SUFFIX = "Response";

    /**
     * JAXB's marker for an unset name. An annotation name equal to it is treated as absent, so the
     * decapitalized class name is used instead.
     */
    public static final String DEFAULT_ANNOTATED_NAME = "##default";

    public static final Class<BxmService> SERVICE_ANNOTATION_CLASS = BxmService.class;
    public static final Class<BxmServiceOperation> SERVICEOPERATION_ANNOTATION_CLASS = BxmServiceOperation.class;
    public static final Class<XmlType> XMLTYPE_ANNOTATION_CLASS = XmlType.class;
    public static final Class<XmlRootElement> XMLROOTELEMENT_ANNOTATION_CLASS = XmlRootElement.class;

    public static final String TARGETNAMESPACE_ATTRIBUTENAME = "targetNamespace";
    public static final String XMLNAMESPACE_ATTRIBUTENAME = "xmlns";
    public static final String NAME_ATTRIBUTENAME = "name";
    public static final String TYPE_ATTRIBUTENAME = "type";

    /**
     * These names carry their prefix literally and are created with a non-namespace-aware DOM, so
     * they match the prefix of the JAXB-generated schema.
     */
    public static final String ELEMENT_ELEMENTNAME = "xs:element";
    public static final String SEQUENCE_ELEMENTNAME = "xs:sequence";
    public static final String ALL_ELEMENTNAME = "xs:all";
    public static final String COMPLEXTYPE_ELEMENTNAME = "xs:complexType";

    public static final String PORTTYPENAME_SUFFIX = "Port";

    public static final String WS_ENDPOINT_CLASSNAME = "bxm.service.endpoint.ws.WebServiceEndpoint";
    public static final String WS_ENDPOINT_BEANNAME = "WebServiceEndpoint";
}
