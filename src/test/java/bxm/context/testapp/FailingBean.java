/*
 * Bean "failingBean" whose constructor always throws IllegalStateException, so it can never be
 * created.
 */
package bxm.context.testapp;

import bxm.container.annotation.BxmBean;

@BxmBean("failingBean")
public class FailingBean {

	public FailingBean() {
		throw new IllegalStateException("cannot be created");
	}
}
