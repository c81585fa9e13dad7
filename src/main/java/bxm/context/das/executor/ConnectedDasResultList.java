/*
 * Base for query result lists that stay bound to an open statement: ConnectedBatchExecutor.doQuery
 * skips closing the statement when its result is an instance of this class. Every List method here
 * throws UnsupportedOperationException, so a subclass exposes only the operations it overrides. It
 * is also Disposable and declares disconnect and destroy for subclasses to implement.
 */
package bxm.context.das.executor;

import bxm.container.Disposable;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public abstract class ConnectedDasResultList<E> implements List<E>, Disposable {
	

	/**
	 * Storage for subclasses; no method in this class reads or writes it.
	 */
	protected LinkedList<E> elements = new LinkedList<E>();
	
	
	/**
	 * Throws, so a for-each loop over an instance fails unless a subclass overrides this method.
	 */
	@Override
	public Iterator<E> iterator() {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");	}

	@Override
	public int size() {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException("not supported from connected Das Result List");	}

	@Override
	public boolean contains(Object o) {
		throw new UnsupportedOperationException("not supported from connected Das Result List");	
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	/**
	 * Adding throws as well, so a subclass must fill elements directly.
	 */
	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	/**
	 * Positional access throws, so a subclass that overrides nothing can be read only through its
	 * own methods.
	 */
	@Override
	public E get(int index) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public int indexOf(Object o) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	/**
	 * List iterators throw as well, so sorting or copying helpers that iterate over the list fail
	 * on an instance that does not override these methods.
	 */
	@Override
	public ListIterator<E> listIterator() {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
	}

	/**
	 * Views throw too, so a subclass cannot be sliced without its own override.
	 */
	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException("not supported from connected Das Result List.");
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
