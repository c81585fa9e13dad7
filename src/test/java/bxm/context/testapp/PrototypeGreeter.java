/*
 * Greeter component "prototypeGreeter" in prototype scope, so each lookup creates a new instance;
 * greet prepends "hi ".
 */
package bxm.context.testapp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("prototypeGreeter")
@Scope("prototype")
public class PrototypeGreeter implements Greeter {

	public String greet(String name) {
		return "hi " + name;
	}
}
