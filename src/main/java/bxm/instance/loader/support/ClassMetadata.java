package bxm.instance.loader.support;

/**
 * What is known of a class from its class file: its name, supertypes and kind.
 */
public class ClassMetadata {

	private final org.springframework.core.type.ClassMetadata metadata;

	public ClassMetadata(org.springframework.core.type.ClassMetadata metadata) {
		this.metadata = metadata;
	}

	public String getClassName() {
		return this.metadata.getClassName();
	}

	/**
	 * null for java.lang.Object and interfaces.
	 */
	public String getSuperClassName() {
		return this.metadata.getSuperClassName();
	}

	public String[] getInterfaceNames() {
		return this.metadata.getInterfaceNames();
	}

	public boolean isInterface() {
		return this.metadata.isInterface();
	}

	/**
	 * Neither an interface nor abstract.
	 */
	public boolean isConcrete() {
		return this.metadata.isConcrete();
	}

	/**
	 * A top-level class or a static nested one: it can be built without an enclosing instance.
	 */
	public boolean isIndependent() {
		return this.metadata.isIndependent();
	}
}
