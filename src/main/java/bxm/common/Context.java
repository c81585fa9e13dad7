package bxm.common;

import org.apache.log4j.Appender;

import bxm.common.logging.ApplicationLogLevel;

/**
 * The context of the service operation a thread runs.
 */
public interface Context {

	ApplicationLogLevel getLoggingLevel();

	Appender getExclusiveLoggingAppender();

	long getForcedTimeout();

	String getServiceName();

	String getServiceOperationName();

	String getGUID();

	long getDataAccessTime();
}
