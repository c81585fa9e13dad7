/*
 * Declares a lock mode enum whose one constant is FOR_UPDATE.
 */
package bxm.context.das;

public enum LockUpdate {
	FOR_UPDATE
}
