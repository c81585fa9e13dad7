/*
 * Service "greetingService" that is also a Greeter; greet returns "hello " followed by the name.
 */
package bxm.context.testapp;

import bxm.container.annotation.BxmService;
import bxm.service.ContainerManagedService;

@BxmService("greetingService")
public class GreetingService implements Greeter, ContainerManagedService {

	public String greet(String name) {
		return "hello " + name;
	}
}
