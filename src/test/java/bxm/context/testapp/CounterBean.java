/*
 * Bean "counter" whose constructor increments the static created count.
 */
package bxm.context.testapp;

import bxm.container.annotation.BxmBean;

@BxmBean(name = "counter")
public class CounterBean {

	public static int created;

	public CounterBean() {
		created++;
	}
}
