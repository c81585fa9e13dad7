package bxm.instance.config;

/**
 * What a select does past the result limit: raise an error, warn once, or ignore it.
 */
public enum LimitExceededAction {
	ERROR, WARN, IGNORE
}
