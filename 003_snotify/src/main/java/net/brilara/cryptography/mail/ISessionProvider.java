package net.brilara.cryptography.mail;

import jakarta.mail.Session;

/**
 * Interface to be implemented by mail de-/encryption classes to expose their
 * internal Mail {@link Session} instance to outside.
 */
@FunctionalInterface
public interface ISessionProvider {

    /**
     * Get Mail session instance.
     *
     * @return Mail session
     */
    Session getSession();
}
