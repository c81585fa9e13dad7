/*
 * Adapts the MyBatis Log interface to log4j, while a current Context obtained from ContextTrace
 * can override both the level check and the destination. Each logging method first calls the
 * matching is...Enabled check. That check compares against the context's ApplicationLogLevel when
 * one is set and otherwise defers to the log4j logger. An enabled message then goes only to the
 * context's exclusive appender if it has one, or else to the log4j logger.
 */
package org.apache.ibatis.logging;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.common.logging.ApplicationLogLevel;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class EsIBatisLogger implements Log {

	/**
	 * Passed to log4j as the wrapper class name, so location info reports the MyBatis caller
	 * rather than this class.
	 */
	private static final String FQCN = EsIBatisLogger.class.getName();
	private Logger logger;

	public EsIBatisLogger(String loggername) {
		logger = Logger.getLogger(loggername);
	}

	public EsIBatisLogger(Class<?> clazz) {
		logger = Logger.getLogger(clazz);
	}

	public void debug(String msg) {
		if (!isDebugEnabled()) {
			return;
		}
		if (!exclusiveLog(msg, Level.DEBUG)) {
			logger.log(FQCN, Level.DEBUG, msg, null);
		}
	}

	public void warn(String msg) {
		if (!isWarnEnabled()) {
			return;
		}
		if (!exclusiveLog(msg, Level.WARN)) {
			logger.log(FQCN, Level.WARN, msg, null);
		}
	}

	public void error(String msg) {
		if (!isErrorEnabled()) {
			return;
		}
		if (!exclusiveLog(msg, Level.ERROR)) {
			logger.log(FQCN, Level.ERROR, msg, null);
		}
	}

	public void error(String msg, Throwable e) {
		if (!isErrorEnabled()) {
			return;
		}
		if (!exclusiveLog(msg, e, Level.ERROR)) {
			logger.log(FQCN, Level.ERROR, msg, e);
		}
	}

	public boolean isDebugEnabled() {
		Context context = null;
		if ((context = ContextTrace.getLocalContext()) != null && context.getLoggingLevel() != null) {
			// Enabled when DEBUG's numeric level is at least the context's level. When the context
			// has a level, log4j's own configuration is not consulted.
			return (ApplicationLogLevel.DEBUG.level() >= context.getLoggingLevel().level());
		} else {
			return logger.isDebugEnabled();
		}
	}

	public boolean isErrorEnabled() {
		Context context = null;
		if ((context = ContextTrace.getLocalContext()) != null && context.getLoggingLevel() != null) {
			// Compares FATAL's numeric level against the context level to decide whether error
			// calls go through.
			return (ApplicationLogLevel.FATAL.level() >= context.getLoggingLevel().level());
		} else {
			return logger.isEnabledFor(Level.ERROR);
		}
	}

	public boolean isWarnEnabled() {
		Context context = null;
		if ((context = ContextTrace.getLocalContext()) != null && context.getLoggingLevel() != null) {
			return (ApplicationLogLevel.WARN.level() >= context.getLoggingLevel().level());
		} else {
			return logger.isEnabledFor(Level.WARN);
		}
	}

	private boolean exclusiveLog(Object msg, Level level) {
		Context context = null;
		Appender exclusiveAppender = null;
		if ((context = ContextTrace.getLocalContext()) != null
				&& (exclusiveAppender = context.getExclusiveLoggingAppender()) != null) {
			// Appending directly skips the logger's own appenders, so the event is written only to
			// the exclusive appender and the caller does not log it again.
			exclusiveAppender.doAppend(new LoggingEvent(FQCN, logger, level, msg, null));
			return true;
		}
		return false;
	}

	private boolean exclusiveLog(Object msg, Throwable th, Level level) {
		Context context = null;
		Appender exclusiveAppender = null;
		if ((context = ContextTrace.getLocalContext()) != null
				&& (exclusiveAppender = context.getExclusiveLoggingAppender()) != null) {
			// Keeps the throwable in the event, so the stack trace reaches the exclusive appender.
			exclusiveAppender.doAppend(new LoggingEvent(FQCN, logger, level, msg, th));
			return true;
		}
		return false;
	}

	public boolean isTraceEnabled() {
		Context context = null;
		if ((context = ContextTrace.getLocalContext()) != null && context.getLoggingLevel() != null) {
			// Follows the same rule as the other checks, so a context level above TRACE suppresses
			// trace output regardless of log4j settings.
			return (ApplicationLogLevel.TRACE.level() >= context.getLoggingLevel().level());
		} else {
			return logger.isEnabledFor(Level.TRACE);
		}
	}

	public void trace(String msg) {
		if (!isTraceEnabled()) {
			return;
		}
		if (!exclusiveLog(msg, Level.TRACE)) {
			logger.log(FQCN, Level.TRACE, msg, null);
		}
	}
}
