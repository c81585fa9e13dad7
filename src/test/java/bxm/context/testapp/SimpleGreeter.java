/*
 * Greeter without any bean annotation; greet returns "hey " followed by the name.
 */
package bxm.context.testapp;

public class SimpleGreeter implements Greeter {

	public String greet(String name) {
		return "hey " + name;
	}
}
