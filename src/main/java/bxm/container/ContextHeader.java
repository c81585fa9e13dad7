package bxm.container;

import java.util.HashMap;
import java.util.Map;

/**
 * Header data of a service operation: the request's data container (keyed values such as the
 * transaction date) and its transaction code.
 */
public class ContextHeader {

	private Map<Object, Object> dataContainer = new HashMap<Object, Object>();

	private String transactionCode;

	public Map<Object, Object> getDataContainer() {
		return dataContainer;
	}

	public void setDataContainer(Map<Object, Object> dataContainer) {
		this.dataContainer = dataContainer;
	}

	public String getTransactionCode() {
		return transactionCode;
	}

	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}
}
