/*
 * Single-method interface that turns a name into a greeting.
 */
package bxm.context.testapp;

public interface Greeter {

	String greet(String name);
}
