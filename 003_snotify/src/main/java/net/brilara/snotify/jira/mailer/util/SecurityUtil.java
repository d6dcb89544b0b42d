package net.brilara.snotify.jira.mailer.util;

import java.security.Provider;
import java.security.Security;

import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtil {

	private static final Logger log = LoggerFactory.getLogger(SecurityUtil.class);

	/**
	 * Initializes the {@linkplain BouncyCastleProvider Bouncy Castle Provider} if
	 * it's not already initialized and returns it.
	 */
	public static final Provider getProvider() {
		// The provider is looked up by this name, so once it is registered it is reused.
		Provider provider = Security.getProvider("BRILARA-BC");
		if (provider == null) {
			log.debug("Initializing Bouncy Castle Provider.");
			provider = new BouncyCastleProvider();
			// addProvider appends the provider at the lowest preference, so providers already
			// installed are tried first for the algorithms they offer.
			Security.addProvider(provider);
		}
		return provider;
	}

}
