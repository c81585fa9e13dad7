/*
 * Spring-WS endpoint mapping that sends every incoming message to the methods of the
 * WebServiceEndpoint bean. The message key and the method key are the same QName: its namespace is
 * the bxm.system.ws.namespace.prefix system property, or ManagedServiceWsdl.WS_NAMESPACEPREFIX
 * when that is blank, and its local part is Request. The message content is never read, so each
 * message matches whatever method was registered under that key.
 */
package bxm.context.ws;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.annotation.PayloadRoot;
import org.springframework.ws.server.endpoint.mapping.AbstractAnnotationMethodEndpointMapping;

public class FixedEndpointMapping extends AbstractAnnotationMethodEndpointMapping<QName> {

    private Logger logger = LoggerFactory.getLogger(FixedEndpointMapping.class);

    @Override
    protected void initApplicationContext() throws BeansException {
        super.initApplicationContext();
        // registerMethods scans the named bean's methods and passes each through
        // getLookupKeyForMethod.
        this.registerMethods(ManagedServiceWsdl.WS_ENDPOINT_BEANNAME);
        logger.debug("define fixed endpoint {}", "bxm.service.endpoint.ws.WebServiceEndpoint");
    }

    @Override
    protected QName getLookupKeyForMessage(MessageContext messageContext) throws Exception {
        // The property is read on every message, so a runtime change alters this key but not the
        // keys registered at startup.
        String wsNamespacePrefix = System.getProperty("bxm.system.ws.namespace.prefix", "");
        if (!StringUtils.hasText(wsNamespacePrefix)) {
            wsNamespacePrefix = ManagedServiceWsdl.WS_NAMESPACEPREFIX;
        }
        return new QName(wsNamespacePrefix, ManagedServiceWsdl.REQUEST_MESSAGE_SUFFIX);
    }

    @Override
    protected QName getLookupKeyForMethod(Method method) {
        // A null key leaves the method unregistered. The annotation's own namespace and localPart
        // values are ignored.
        if (method.getAnnotation(PayloadRoot.class) == null) {
            return null;
        }
        String wsNamespacePrefix = System.getProperty("bxm.system.ws.namespace.prefix", "");
        if (!StringUtils.hasText(wsNamespacePrefix)) {
            wsNamespacePrefix = ManagedServiceWsdl.WS_NAMESPACEPREFIX;
        }
        return new QName(wsNamespacePrefix, ManagedServiceWsdl.REQUEST_MESSAGE_SUFFIX);
    }

}
