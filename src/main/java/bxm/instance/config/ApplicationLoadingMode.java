package bxm.instance.config;

/**
 * How an application is loaded: HOT while the container runs, COLD at its start.
 */
public enum ApplicationLoadingMode {
	HOT, COLD
}
