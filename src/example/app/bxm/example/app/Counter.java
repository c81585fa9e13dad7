package bxm.example.app;

import bxm.container.annotation.BxmBean;

/**
 * A plain bean of the example application.
 */
@BxmBean(name = "counter")
public class Counter {

	@Override
	public String toString() {
		return "Counter";
	}
}
