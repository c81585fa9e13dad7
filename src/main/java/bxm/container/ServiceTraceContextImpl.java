/*
 * Carries one service operation's identity, timing, result limits, header data and logging choices
 * as plain mutable fields, each with a getter and setter, and no method computes anything.
 * Operationcontext reads the start time and forced timeout to derive the deadline: start 1000 with
 * a forced timeout of 5000 gives a deadline of 6000.
 */
package bxm.container;

import org.apache.log4j.Appender;

import bxm.common.Context;
import bxm.common.logging.ApplicationLogLevel;

/**
 * The Context the container builds for each service operation. Times are in milliseconds; the
 * start time is the creation time unless set. A forced timeout or result limit of 0 or less means
 * none.
 */
public class ServiceTraceContextImpl implements Context {

	private String guid;
	private String serviceName;
	private String serviceOperationName;
	/**
	 * Starts at -1, so a new context has no deadline until setForcedTimeout is given a positive
	 * value.
	 */
	private long forcedTimeout = -1;
	/**
	 * Taken at construction. If the context is built before the operation begins, the deadline
	 * counts from construction unless setStartTime is called.
	 */
	private long startTime = System.currentTimeMillis();
	private long dataAccessTime;
	private long maxResultsetCount = -1;
	private long maxResultsetSize = -1;
	/**
	 * Starts as a header with an empty data container, so getContextHeader is non-null unless it
	 * is set to null.
	 */
	private ContextHeader contextHeader = new ContextHeader();
	/**
	 * No default: null until set.
	 */
	private ApplicationLogLevel loggingLevel;
	private Appender exclusiveLoggingAppender;

	public String getGUID() {
		return guid;
	}

	public void setGUID(String guid) {
		this.guid = guid;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceOperationName() {
		return serviceOperationName;
	}

	public void setServiceOperationName(String serviceOperationName) {
		this.serviceOperationName = serviceOperationName;
	}

	public long getForcedTimeout() {
		return forcedTimeout;
	}

	public void setForcedTimeout(long forcedTimeout) {
		this.forcedTimeout = forcedTimeout;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getDataAccessTime() {
		return dataAccessTime;
	}

	public void setDataAccessTime(long dataAccessTime) {
		this.dataAccessTime = dataAccessTime;
	}

	public long getMaxResultsetCount() {
		return maxResultsetCount;
	}

	public void setMaxResultsetCount(long maxResultsetCount) {
		this.maxResultsetCount = maxResultsetCount;
	}

	public long getMaxResultsetSize() {
		return maxResultsetSize;
	}

	public void setMaxResultsetSize(long maxResultsetSize) {
		this.maxResultsetSize = maxResultsetSize;
	}

	public ContextHeader getContextHeader() {
		return contextHeader;
	}

	public void setContextHeader(ContextHeader contextHeader) {
		this.contextHeader = contextHeader;
	}

	public ApplicationLogLevel getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(ApplicationLogLevel loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public Appender getExclusiveLoggingAppender() {
		return exclusiveLoggingAppender;
	}

	public void setExclusiveLoggingAppender(Appender exclusiveLoggingAppender) {
		this.exclusiveLoggingAppender = exclusiveLoggingAppender;
	}
}
