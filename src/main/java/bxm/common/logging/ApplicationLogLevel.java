package bxm.common.logging;

/**
 * The logging level of an application's operation; a higher level logs less.
 */
public enum ApplicationLogLevel {

	TRACE(0), DEBUG(1), WARN(2), FATAL(3);

	private final int level;

	private ApplicationLogLevel(int level) {
		this.level = level;
	}

	public int level() {
		return level;
	}
}
