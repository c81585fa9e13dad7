package bxm.container;

/**
 * A resource the container disposes when the operation that opened it ends.
 */
public interface Disposable {

	void dispose();
}
