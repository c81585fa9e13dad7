package bxm.instance.loader.resource;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A resource of an application, found by {@link ResourceLoader#getResources(String)}.
 */
public class Resource {

	private final org.springframework.core.io.Resource resource;

	public Resource(org.springframework.core.io.Resource resource) {
		this.resource = resource;
	}

	/**
	 * The file of the resource; an IOException when it is not a file of the file system (an entry
	 * in an archive).
	 */
	public File getFile() throws IOException {
		return this.resource.getFile();
	}

	public URL getURL() throws IOException {
		return this.resource.getURL();
	}

	@Override
	public String toString() {
		return this.resource.toString();
	}
}
