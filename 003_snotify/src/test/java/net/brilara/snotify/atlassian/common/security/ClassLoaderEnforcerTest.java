/*
 * Checks that ClassLoaderEnforcer.run sets the thread's context class loader to the given loader
 * during the call and then restores the previous one. This is tested for one-argument and
 * two-argument functions, and for a function that throws. The given loader is an empty
 * URLClassLoader, so it cannot be the thread's own loader.
 */
package net.brilara.snotify.atlassian.common.security;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class ClassLoaderEnforcerTest {

	private final ClassLoader given = new URLClassLoader(new URL[0]);

	@Test
	void runsUnderGivenLoaderAndRestoresIt() {
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		ClassLoaderEnforcer enforcer = new ClassLoaderEnforcer(given);

		assertSame(given, enforcer.run(arg -> Thread.currentThread().getContextClassLoader(), "x"));
		assertSame(old, Thread.currentThread().getContextClassLoader());

		ClassLoader[] seen = new ClassLoader[1];
		// The loader seen inside the call is captured in a one-element array, because a lambda
		// cannot assign to a local variable.
		enforcer.run((a, b) -> seen[0] = Thread.currentThread().getContextClassLoader(), 1, 2);
		assertSame(given, seen[0]);
		assertSame(old, Thread.currentThread().getContextClassLoader());
	}

	@Test
	void restoresOnFailure() {
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		ClassLoaderEnforcer enforcer = new ClassLoaderEnforcer(given);

		assertThrows(IllegalStateException.class, () -> enforcer.run(arg -> {
			throw new IllegalStateException();
		}, null));
		// The original loader is back even though run ended with an exception.
		assertSame(old, Thread.currentThread().getContextClassLoader());
	}
}
