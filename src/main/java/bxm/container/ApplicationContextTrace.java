package bxm.container;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resources opened by the service operation the current thread runs (connected result lists) that
 * the container disposes when the operation ends, in case the application left them open.
 */
public abstract class ApplicationContextTrace {

	private static Logger logger = LoggerFactory.getLogger(ApplicationContextTrace.class);

	private static final ThreadLocal<List<Disposable>> DISPOSABLES = new ThreadLocal<List<Disposable>>() {
		@Override
		protected List<Disposable> initialValue() {
			return new ArrayList<Disposable>();
		}
	};

	public static void addDisposable(Disposable disposable) {
		DISPOSABLES.get().add(disposable);
	}

	/**
	 * Removes the resource if it is registered with the current thread; otherwise does nothing.
	 */
	public static void removeDisposable(Disposable disposable) {
		DISPOSABLES.get().remove(disposable);
	}

	/**
	 * Disposes every resource registered with the current thread and forgets them. A resource that
	 * fails to dispose is logged and the others are still disposed.
	 */
	public static void dispose() {
		List<Disposable> disposables = DISPOSABLES.get();
		// A resource removes itself while it is disposed, so work on a copy.
		Disposable[] toDispose = disposables.toArray(new Disposable[disposables.size()]);
		DISPOSABLES.remove();
		for (Disposable disposable : toDispose) {
			try {
				disposable.dispose();
			} catch (RuntimeException e) {
				logger.warn("dispose of [{}] failed.", disposable.getClass().getName(), e);
			}
		}
	}
}
