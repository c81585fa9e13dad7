package bxm.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the logger of the application resource initialization.
 */
public class ApplicationResourceInitializer {

	public static Logger logger = LoggerFactory.getLogger(ApplicationResourceInitializer.class);
}
