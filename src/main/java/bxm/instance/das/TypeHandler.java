package bxm.instance.das;

/**
 * A MyBatis type handler the data access context configures: the handler class, the Java type
 * and the JDBC type it handles.
 */
public class TypeHandler {

	private String handlerClassName;
	private String javaType;
	private String jdbcType;
	private Class<?> typeClass;
	private Object handler;

	public TypeHandler(String handlerClassName, String javaType, String jdbcType) {
		this.handlerClassName = handlerClassName;
		this.javaType = javaType;
		this.jdbcType = jdbcType;
	}

	public String getHandlerClassName() {
		return handlerClassName;
	}

	public String getJavaType() {
		return javaType;
	}

	public void setJavaType(String javaType) {
		this.javaType = javaType;
	}

	public String getJdbcType() {
		return jdbcType;
	}

	public void setJdbcType(String jdbcType) {
		this.jdbcType = jdbcType;
	}

	public Class<?> getTypeClass() {
		return typeClass;
	}

	public void setTypeClass(Class<?> typeClass) {
		this.typeClass = typeClass;
	}

	public Object getHandler() {
		return handler;
	}

	public void setHandler(Object handler) {
		this.handler = handler;
	}
}
