/*
 * Holds one web service operation. Its name and Java request and response types are fixed by the
 * constructor. The four schema type and element names are filled in afterwards through setters, so
 * the object changes state after it is built.
 */
package bxm.context.ws;

/**
 * One operation of a service class: its name, request and response types, and the schema type and
 * element names ManagedServiceWsdlGenerator.generateSchema fills in for them.
 */
public class WebserviceOperationElement {

    /**
     * The operation name and the two types have no setters, so they keep whatever the constructor
     * received, null included.
     */
    private String operation;
    private Class<?> requestType;
    private Class<?> responseType;
    /**
     * No constructor argument sets these four names, so each getter returns null until its setter
     * has run.
     */
    private String requestTypeName;
    private String requestElementName;
    private String responseTypeName;
    private String responseElementName;

    public WebserviceOperationElement(String operation, Class<?> requestType, Class<?> responseType) {
        this.operation = operation;
        this.requestType = requestType;
        this.responseType = responseType;
    }

    public String getOperation() {
        return operation;
    }

    public Class<?> getRequestType() {
        return requestType;
    }

    public Class<?> getResponseType() {
        return responseType;
    }

    public String getRequestTypeName() {
        return requestTypeName;
    }

    /**
     * Each setter stores its value unchecked, and a later call replaces the earlier one.
     */
    public void setRequestTypeName(String requestTypeName) {
        this.requestTypeName = requestTypeName;
    }

    public String getRequestElementName() {
        return requestElementName;
    }

    public void setRequestElementName(String requestElementName) {
        this.requestElementName = requestElementName;
    }

    public String getResponseTypeName() {
        return responseTypeName;
    }

    public void setResponseTypeName(String responseTypeName) {
        this.responseTypeName = responseTypeName;
    }

    public String getResponseElementName() {
        return responseElementName;
    }

    public void setResponseElementName(String responseElementName) {
        this.responseElementName = responseElementName;
    }
}
