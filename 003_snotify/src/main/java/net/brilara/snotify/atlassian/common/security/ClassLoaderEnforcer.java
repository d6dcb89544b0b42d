/*
 * Swaps the thread's context class loader for one call and puts the old one back afterwards; the
 * BiConsumer form goes through the Function form, so both restore the old loader.
 */
package net.brilara.snotify.atlassian.common.security;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Runs a task with the given class loader as the thread's context class loader and restores the
 * previous one afterwards, also when the task throws. A task that cannot throw a checked exception
 * may store it here for the caller to rethrow after run returns.
 */
public class ClassLoaderEnforcer {

	private final ClassLoader loader;
	private Exception exception;

	public ClassLoaderEnforcer(ClassLoader loader) {
		this.loader = loader;
	}

	public <S, R> R run(Function<S, R> function, S arg) {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// Set before the task runs, so code inside the task that asks the thread for its class
		// loader gets this one.
		thread.setContextClassLoader(loader);
		try {
			return function.apply(arg);
		} finally {
			// In finally, so the old loader is back on the thread even when the task throws.
			thread.setContextClassLoader(old);
		}
	}

	public <A, B> void run(BiConsumer<A, B> consumer, A a, B b) {
		run(arg -> {
			consumer.accept(a, b);
			return null;
		}, null);
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
