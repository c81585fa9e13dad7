package bxm.example.app;

import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;
import bxm.service.ContainerManagedService;

/**
 * A service of the example application; the container registers it with the application.
 */
@BxmService("greeter")
public class Greeter implements ContainerManagedService {

	@BxmServiceOperation("greet")
	public String greet(String name) {
		return "hello " + name;
	}

	@Override
	public String toString() {
		return "Greeter: " + greet("world");
	}
}
