/*
 * Checks address lookup on JiraUser. lookupUsers returns every active user with the address, empty
 * for a null address. lookupUser returns the first of them, or null when there is none. Inactive
 * users never match. The host is installed once and reset before each test, so users added in one
 * check stay out of the next.
 */
package net.brilara.snotify.jira.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.internet.InternetAddress;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.jira.JiraHost;
import stubs.jira.StubUser;

class JiraUserTest {

	@BeforeAll
	static void install() {
		JiraHost.install();
	}

	@BeforeEach
	void reset() {
		JiraHost.reset();
	}

	@Test
	void findsActiveUsersByMailAddress() throws Exception {
		assertNull(JiraUser.lookupUser("nobody@example.org"));
		assertTrue(JiraUser.lookupUsers((String) null).isEmpty());

		StubUser one = JiraHost.USERS.add(new StubUser("one", "One", "one@example.org"));
		// An address with a display name still finds the user, so only its bare address is
		// compared.
		assertEquals(one, JiraUser.lookupUser(new InternetAddress("One <one@example.org>")).getActualUser());

		StubUser first = JiraHost.USERS.add(new StubUser("first", "First", "shared@example.org"));
		StubUser second = JiraHost.USERS.add(new StubUser("second", "Second", "shared@example.org"));
		JiraHost.USERS.add(new StubUser("third", "Third", "shared@example.org").setActive(false));
		List<JiraUser> shared = JiraUser.lookupUsers("shared@example.org");
		// Three users share the address, but only the two active ones come back, in the order they
		// were added.
		assertEquals(List.of(new JiraUser(first), new JiraUser(second)), shared);
		// With two active matches, lookupUser gives the first one added rather than failing.
		assertEquals(first, JiraUser.lookupUser("shared@example.org").getActualUser());

		JiraHost.USERS.add(new StubUser("gone", "Gone", "gone@example.org").setActive(false));
		// An inactive user alone at an address gives null, as if the address had no user.
		assertNull(JiraUser.lookupUser("gone@example.org"));
	}
}
