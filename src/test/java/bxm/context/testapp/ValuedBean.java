/*
 * Component "valued" whose mode field is set to the literal "metadata" through @Value.
 */
package bxm.context.testapp;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("valued")
public class ValuedBean {

	@Value("metadata")
	public String mode;
}
