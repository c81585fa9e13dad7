/*
 * Wraps the container's servlet context, so an application context can be given its own object
 * while every query, registration, attribute change and log call reaches the container's context.
 * No method adds behavior: each passes its arguments unchanged and returns the delegate's result,
 * so exceptions and null results come straight from the delegate. Attributes, init parameters and
 * registrations are therefore those of the container's context and are shared with anything else
 * that uses it.
 */
package bxm.context;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * The servlet context an application context is given: every call is forwarded to the servlet
 * context of the container.
 */
public class ServletContextDelegate implements ServletContext {

	/**
	 * Final and set only by the constructor; every method reads it.
	 */
	private final ServletContext delegate;

	public ServletContextDelegate(ServletContext delegate) {
		this.delegate = delegate;
	}

	/**
	 * The container's context path, not a path of its own.
	 */
	public String getContextPath() {
		return delegate.getContextPath();
	}

	public ServletContext getContext(String uripath) {
		return delegate.getContext(uripath);
	}

	public int getMajorVersion() {
		return delegate.getMajorVersion();
	}

	public int getMinorVersion() {
		return delegate.getMinorVersion();
	}

	public int getEffectiveMajorVersion() {
		return delegate.getEffectiveMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		return delegate.getEffectiveMinorVersion();
	}

	public String getMimeType(String file) {
		return delegate.getMimeType(file);
	}

	public Set<String> getResourcePaths(String path) {
		return delegate.getResourcePaths(path);
	}

	/**
	 * A MalformedURLException from the delegate passes through unchanged.
	 */
	public URL getResource(String path) throws MalformedURLException {
		return delegate.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return delegate.getResourceAsStream(path);
	}

	/**
	 * Paths resolve against the container's context.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return delegate.getRequestDispatcher(path);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return delegate.getNamedDispatcher(name);
	}

	/**
	 * Deprecated in the servlet API; forwarded all the same, and the annotation only silences the
	 * warning.
	 */
	@SuppressWarnings("deprecation")
	public Servlet getServlet(String name) throws ServletException {
		return delegate.getServlet(name);
	}

	@SuppressWarnings("deprecation")
	public Enumeration<Servlet> getServlets() {
		return delegate.getServlets();
	}

	@SuppressWarnings("deprecation")
	public Enumeration<String> getServletNames() {
		return delegate.getServletNames();
	}

	public void log(String msg) {
		delegate.log(msg);
	}

	@SuppressWarnings("deprecation")
	public void log(Exception exception, String msg) {
		delegate.log(exception, msg);
	}

	public void log(String message, Throwable throwable) {
		delegate.log(message, throwable);
	}

	/**
	 * May be null when the delegate cannot map the path, for example from a packed archive.
	 */
	public String getRealPath(String path) {
		return delegate.getRealPath(path);
	}

	public String getServerInfo() {
		return delegate.getServerInfo();
	}

	public String getInitParameter(String name) {
		return delegate.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return delegate.getInitParameterNames();
	}

	/**
	 * Per the servlet API, returns false when the name is already set, and the delegate may reject
	 * the call once it is initialized.
	 */
	public boolean setInitParameter(String name, String value) {
		return delegate.setInitParameter(name, value);
	}

	public Object getAttribute(String name) {
		return delegate.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return delegate.getAttributeNames();
	}

	/**
	 * Writes into the container's context, so the value is seen by anything else reading that
	 * attribute.
	 */
	public void setAttribute(String name, Object object) {
		delegate.setAttribute(name, object);
	}

	/**
	 * Removes the attribute from the container's context, not from a copy.
	 */
	public void removeAttribute(String name) {
		delegate.removeAttribute(name);
	}

	public String getServletContextName() {
		return delegate.getServletContextName();
	}

	/**
	 * Registration happens on the container's context; the returned Dynamic is the delegate's.
	 */
	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		return delegate.addServlet(servletName, className);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		return delegate.addServlet(servletName, servlet);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		return delegate.addServlet(servletName, servletClass);
	}

	/**
	 * The delegate instantiates the class; ServletException passes through.
	 */
	public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
		return delegate.createServlet(clazz);
	}

	public ServletRegistration getServletRegistration(String servletName) {
		return delegate.getServletRegistration(servletName);
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return delegate.getServletRegistrations();
	}

	/**
	 * Filters are registered with the container's context, as servlets are.
	 */
	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		return delegate.addFilter(filterName, className);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		return delegate.addFilter(filterName, filter);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		return delegate.addFilter(filterName, filterClass);
	}

	public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
		return delegate.createFilter(clazz);
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		return delegate.getFilterRegistration(filterName);
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return delegate.getFilterRegistrations();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return delegate.getSessionCookieConfig();
	}

	/**
	 * Changes the tracking modes of the container's context.
	 */
	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		delegate.setSessionTrackingModes(sessionTrackingModes);
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return delegate.getDefaultSessionTrackingModes();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return delegate.getEffectiveSessionTrackingModes();
	}

	public void addListener(String className) {
		delegate.addListener(className);
	}

	/**
	 * The listener object is added to the container's context as given.
	 */
	public <T extends EventListener> void addListener(T t) {
		delegate.addListener(t);
	}

	public void addListener(Class<? extends EventListener> listenerClass) {
		delegate.addListener(listenerClass);
	}

	public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
		return delegate.createListener(clazz);
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		return delegate.getJspConfigDescriptor();
	}

	/**
	 * The container's class loader, which may differ from the one the application's classes come
	 * from.
	 */
	public ClassLoader getClassLoader() {
		return delegate.getClassLoader();
	}

	/**
	 * The varargs array is handed to the delegate as is.
	 */
	public void declareRoles(String... roleNames) {
		delegate.declareRoles(roleNames);
	}
}
