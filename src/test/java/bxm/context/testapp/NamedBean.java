/*
 * Empty class named "namedBean" through the JSR-330 @Named annotation.
 */
package bxm.context.testapp;

import javax.inject.Named;

@Named("namedBean")
public class NamedBean {
}
