package bxm.instance.loader.classloading.instrument;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.FileCopyUtils;

/**
 * Reads class files.
 */
public abstract class ClassResourceReader {

	/**
	 * All bytes of the stream; the stream is closed.
	 */
	public static byte[] readClassResource(InputStream in) throws IOException {
		return FileCopyUtils.copyToByteArray(in);
	}
}
