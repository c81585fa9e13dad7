/*
 * Routes HTTP requests for a Spring Web Services endpoint. A GET whose URI ends in .wsdl or .xsd
 * is served from a published WsdlDefinition or XsdSchema bean, and every other request goes to a
 * WebServiceMessageReceiver through its handler adapter. Spring first hands over the
 * ApplicationContext and then calls afterPropertiesSet, which runs initStrategies. That step looks
 * up the three adapters, the receiver and the message factory by configurable bean names, and
 * falls back to new instances or default strategies when a name is absent. doService and
 * getLastModified share the same routing and the maps filled at init time, so neither may run
 * before initialisation.
 */
package bxm.context.ws;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.util.WebUtils;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.support.DefaultStrategiesHelper;
import org.springframework.ws.transport.WebServiceMessageReceiver;
import org.springframework.ws.transport.http.WebServiceMessageReceiverHandlerAdapter;
import org.springframework.ws.transport.http.WsdlDefinitionHandlerAdapter;
import org.springframework.ws.transport.http.XsdSchemaHandlerAdapter;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.springframework.xml.xsd.XsdSchema;

public class WebServiceMessageDispatcher implements ApplicationContextAware, InitializingBean {

	public final static String MESSAGE_DISPATCHER_BEANNAME = "WebServiceMessageDispatcher";

	public final static String DEFAULT_MESSAGE_FACTORY_BEAN_NAME = "messageFactory";

	public final static String DEFAULT_MESSAGE_RECEIVER_BEAN_NAME = "messageReceiver";

	public final static String DEFAULT_MESSAGE_RECEIVER_HANDLER_ADAPTER_BEAN_NAME = "messageReceiverHandlerAdapter";

	public final static String DEFAULT_WSDL_DEFINITION_HANDLER_ADAPTER_BEAN_NAME = "wsdlDefinitionHandlerAdapter";

	public final static String DEFAULT_XSD_SCHEMA_HANDLER_ADAPTER_BEAN_NAME = "xsdSchemaHandlerAdapter";

	public final static String WSDL_PATH = "wsdl";

	private final static String WSDL_SUFFIX_NAME = ".wsdl";

	private final static String XSD_SUFFIX_NAME = ".xsd";

	/**
	 * Supplies the fallback receiver and message factory from the default strategies registered
	 * for this class; it is built once in the constructor.
	 */
	private final DefaultStrategiesHelper defaultStrategiesHelper;

	private String messageFactoryBeanName = DEFAULT_MESSAGE_FACTORY_BEAN_NAME;

	private String messageReceiverHandlerAdapterBeanName = DEFAULT_MESSAGE_RECEIVER_HANDLER_ADAPTER_BEAN_NAME;

	private WebServiceMessageReceiverHandlerAdapter messageReceiverHandlerAdapter;

	private String wsdlDefinitionHandlerAdapterBeanName = DEFAULT_WSDL_DEFINITION_HANDLER_ADAPTER_BEAN_NAME;

	private WsdlDefinitionHandlerAdapter wsdlDefinitionHandlerAdapter;

	private String xsdSchemaHandlerAdapterBeanName = DEFAULT_XSD_SCHEMA_HANDLER_ADAPTER_BEAN_NAME;

	private XsdSchemaHandlerAdapter xsdSchemaHandlerAdapter;

	private String messageReceiverBeanName = DEFAULT_MESSAGE_RECEIVER_BEAN_NAME;

	private WebServiceMessageReceiver messageReceiver;

	/**
	 * Keyed by bean name. initWsdlDefinitions replaces this initial empty map with every
	 * WsdlDefinition bean it finds.
	 */
	private Map<String, WsdlDefinition> wsdlDefinitions = new HashMap<String, WsdlDefinition>();

	/**
	 * Stays null until initXsdSchemas runs, so getXsdSchema depends on initStrategies having
	 * completed.
	 */
	private Map<String, XsdSchema> xsdSchemas;

	private Logger logger = LoggerFactory.getLogger(WebServiceMessageDispatcher.class);

	private ApplicationContext applicationContext;

	public WebServiceMessageDispatcher() {
		defaultStrategiesHelper = new DefaultStrategiesHelper(WebServiceMessageDispatcher.class);
	}

	public void setApplicationContext(ApplicationContext applicationcontext) throws BeansException {
		applicationContext = applicationcontext;
	}

	/**
	 * Relies on Spring calling setApplicationContext first, because the stored context is the one
	 * searched for every collaborator.
	 */
	public void afterPropertiesSet() throws Exception {
		initStrategies(applicationContext);
	}

	public String getMessageFactoryBeanName() {
		return messageFactoryBeanName;
	}

	public void setMessageFactoryBeanName(String messageFactoryBeanName) {
		this.messageFactoryBeanName = messageFactoryBeanName;
	}

	public String getMessageReceiverBeanName() {
		return messageReceiverBeanName;
	}

	public void setMessageReceiverBeanName(String messageReceiverBeanName) {
		this.messageReceiverBeanName = messageReceiverBeanName;
	}

	public String getMessageReceiverHandlerAdapterBeanName() {
		return messageReceiverHandlerAdapterBeanName;
	}

	public void setMessageReceiverHandlerAdapterBeanName(String messageReceiverHandlerAdapterBeanName) {
		this.messageReceiverHandlerAdapterBeanName = messageReceiverHandlerAdapterBeanName;
	}

	public String getWsdlDefinitionHandlerAdapterBeanName() {
		return wsdlDefinitionHandlerAdapterBeanName;
	}

	public void setWsdlDefinitionHandlerAdapterBeanName(String wsdlDefinitionHandlerAdapterBeanName) {
		this.wsdlDefinitionHandlerAdapterBeanName = wsdlDefinitionHandlerAdapterBeanName;
	}

	public String getXsdSchemaHandlerAdapterBeanName() {
		return xsdSchemaHandlerAdapterBeanName;
	}

	public void setXsdSchemaHandlerAdapterBeanName(String xsdSchemaHandlerAdapterBeanName) {
		this.xsdSchemaHandlerAdapterBeanName = xsdSchemaHandlerAdapterBeanName;
	}

	/**
	 * The receiver handler adapter is set up first because the message factory is injected inside
	 * that step. A failure in any adapter step throws BeanInitializationException, and the
	 * remaining steps never run.
	 */
	public void initStrategies(ApplicationContext context) {
		initMessageReceiverHandlerAdapter(context);
		initWsdlDefinitionHandlerAdapter(context);
		initXsdSchemaHandlerAdapter(context);
		initMessageReceiver(context);
		initWsdlDefinitions(context);
		initXsdSchemas(context);
	}

	/**
	 * WSDL is checked before XSD, and both match only GET requests. A POST to a path ending in
	 * .wsdl therefore still reaches the message receiver, and so does a .wsdl or .xsd GET with no
	 * matching bean.
	 */
	public void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WsdlDefinition definition = getWsdlDefinition(request);
		if (definition != null)
			wsdlDefinitionHandlerAdapter.handle(request, response, definition);
		else {
			XsdSchema schema = getXsdSchema(request);
			if (schema != null)
				xsdSchemaHandlerAdapter.handle(request, response, schema);
			else
				messageReceiverHandlerAdapter.handle(request, response, messageReceiver);
		}
	}

	/**
	 * Mirrors the routing in doService, so the last-modified value comes from the same handler
	 * that would serve the request.
	 */
	public long getLastModified(HttpServletRequest request) {
		WsdlDefinition definition = getWsdlDefinition(request);
		if (definition != null)
			return wsdlDefinitionHandlerAdapter.getLastModified(request, definition);
		XsdSchema schema = getXsdSchema(request);
		if (schema != null)
			return xsdSchemaHandlerAdapter.getLastModified(request, schema);
		else
			return messageReceiverHandlerAdapter.getLastModified(request, messageReceiver);
	}

	public WsdlDefinition getWsdlDefinition(HttpServletRequest request) {
		if ("GET".equals(request.getMethod())
				&& request.getRequestURI().endsWith(WSDL_SUFFIX_NAME)) {
			// WebUtils strips the directory and the extension, so /services/orders.wsdl yields
			// orders and the lookup key becomes orders.wsdl. A definition is found only if its
			// bean name carries that suffix.
			String fileName = WebUtils.extractFilenameFromUrlPath(request.getRequestURI());
			return wsdlDefinitions.get(fileName + WSDL_SUFFIX_NAME);
		} else {
			return null;
		}
	}

	public XsdSchema getXsdSchema(HttpServletRequest request) {
		if ("GET".equals(request.getMethod())
				&& request.getRequestURI().endsWith(XSD_SUFFIX_NAME)) {
			String fileName = WebUtils.extractFilenameFromUrlPath(request.getRequestURI());
			return xsdSchemas.get(fileName);
		} else {
			return null;
		}
	}

	public WebServiceMessageReceiver getMessageReceiver() {
		return messageReceiver;
	}

	private void initXsdSchemas(ApplicationContext context) {
		// The true and false flags include non-singleton beans and avoid eager initialisation of
		// factory beans. Ancestor contexts are searched as well.
		xsdSchemas = BeanFactoryUtils.beansOfTypeIncludingAncestors(context, XsdSchema.class, true, false);
		if (logger.isDebugEnabled()) {
			java.util.Map.Entry<String, XsdSchema> entry;
			// The debug call sits in the for update clause. It runs after the body has assigned
			// entry for the current iteration, so each schema is logged once.
			for (Iterator<Entry<String, XsdSchema>> iterator = xsdSchemas.entrySet().iterator(); iterator.hasNext(); logger
					.debug("Published [{}] as {}.", entry.getValue(), entry.getKey() + ".xsd"))
				entry = iterator.next();

		}
	}

	private void initWsdlDefinitions(ApplicationContext context) {
		// Collects every WsdlDefinition bean from this context and its ancestors, keyed by bean
		// name, using the same flags as initXsdSchemas.
		wsdlDefinitions = BeanFactoryUtils.beansOfTypeIncludingAncestors(context, WsdlDefinition.class, true, false);
		if (logger.isDebugEnabled()) {
			java.util.Map.Entry<String, WsdlDefinition> entry;
			for (Iterator<Entry<String, WsdlDefinition>> iterator = wsdlDefinitions.entrySet().iterator(); iterator
					.hasNext(); logger.debug("Published [{}] as {}.", entry.getValue(), entry.getKey() + ".wsdl"))
				entry = iterator.next();

		}
	}

	private void initMessageReceiver(ApplicationContext context) {
		try {
			messageReceiver = context.getBean(getMessageReceiverBeanName(),
					WebServiceMessageReceiver.class);
		} catch (BeansException ignore) {
			// A missing bean under the configured name, or one of the wrong type, raises a
			// BeansException. That is not treated as an error; the default strategy is created
			// instead.
			messageReceiver = defaultStrategiesHelper
					.getDefaultStrategy(WebServiceMessageReceiver.class, context);
			logger.debug("No MessageDispatcher found in WebServiceMessageDispatcher. using default.");
		}
	}

	private void initXsdSchemaHandlerAdapter(ApplicationContext context) {
		try {
			try {
				xsdSchemaHandlerAdapter = context.getBean(
						getXsdSchemaHandlerAdapterBeanName(), XsdSchemaHandlerAdapter.class);
			} catch (BeansException beansexception) {
				// Created without any configuration when no bean of that name and type exists.
				xsdSchemaHandlerAdapter = new XsdSchemaHandlerAdapter();
			}
			if (xsdSchemaHandlerAdapter instanceof InitializingBean)
				xsdSchemaHandlerAdapter.afterPropertiesSet();
		} catch (Exception ex) {
			// Any failure, including one from afterPropertiesSet, is wrapped so that context
			// startup fails with the adapter named.
			throw new BeanInitializationException("Could not initialize XsdSchemaHandlerAdapter", ex);
		}
	}

	private void initWsdlDefinitionHandlerAdapter(ApplicationContext context) {
		try {
			try {
				wsdlDefinitionHandlerAdapter = context.getBean(
						getWsdlDefinitionHandlerAdapterBeanName(), WsdlDefinitionHandlerAdapter.class);
			} catch (BeansException beansexception) {
				wsdlDefinitionHandlerAdapter = new WsdlDefinitionHandlerAdapter();
			}
			// Called on both a looked-up adapter and a newly created one.
			wsdlDefinitionHandlerAdapter.afterPropertiesSet();
		} catch (Exception ex) {
			throw new BeanInitializationException("Could not initialize WsdlDefinitionHandlerAdapter", ex);
		}
	}

	private void initMessageReceiverHandlerAdapter(ApplicationContext context) {
		try {
			try {
				messageReceiverHandlerAdapter = context.getBean(
						getMessageReceiverHandlerAdapterBeanName(), WebServiceMessageReceiverHandlerAdapter.class);
			} catch (BeansException beansexception) {
				messageReceiverHandlerAdapter = new WebServiceMessageReceiverHandlerAdapter();
			}
			// The factory must be set before afterPropertiesSet, which requires a message factory
			// to be present.
			initWebServiceMessageFactory(context);
			messageReceiverHandlerAdapter.afterPropertiesSet();
		} catch (Exception ex) {
			throw new BeanInitializationException("Could not initialize WebServiceMessageReceiverHandlerAdapter", ex);
		}
	}

	private void initWebServiceMessageFactory(ApplicationContext context) {
		WebServiceMessageFactory messageFactory = null;
		try {
			// Uses the configurable name, which defaults to messageFactory, and falls back to the
			// default strategy in the same way as initMessageReceiver.
			messageFactory = context.getBean(getMessageFactoryBeanName(),
					WebServiceMessageFactory.class);
		} catch (BeansException ignore) {
			messageFactory = defaultStrategiesHelper
					.getDefaultStrategy(WebServiceMessageFactory.class, context);
			logger.debug("No WebServiceMessageFactory found in WebServiceMessageDispatcher. using default.");
		}
		// Only initMessageReceiverHandlerAdapter calls this method, after it has assigned the
		// adapter field, so the adapter is not null here.
		messageReceiverHandlerAdapter.setMessageFactory(messageFactory);
	}
}
