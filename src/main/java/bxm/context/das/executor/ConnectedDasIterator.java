/*
 * Iterator base in which every Iterator method, and the package-private doHasNext and doNext
 * hooks, throws UnsupportedOperationException. Subclasses override the operations they support and
 * must implement disconnect and destroy.
 */
package bxm.context.das.executor;

import java.util.Iterator;

public abstract class ConnectedDasIterator<E> implements Iterator<E>  {
	
	@Override
	public boolean hasNext() {
		throw new UnsupportedOperationException("not supported from connected Das ConnectedIterator.");
	}

	boolean doHasNext() {
		throw new UnsupportedOperationException("not supported from connected Das ConnectedIterator.");
	}
	

	@Override
	public E next() {
		throw new UnsupportedOperationException("not supported from connected Das ConnectedIterator.");
	}
	

	E doNext() {
		throw new UnsupportedOperationException("not supported from connected Das ConnectedIterator.");		
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("not supported from connected Das ConnectedIterator.");		
	}

	/*
	 * do not allow not connected iterator call this method
	 */
	public abstract void disconnect();
	
	/*
	 * do not allow not connected iterator call this method
	 */
	public abstract void destroy();
	
}
