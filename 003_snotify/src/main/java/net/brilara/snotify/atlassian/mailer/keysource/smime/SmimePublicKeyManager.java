/*
 * Supplies S/MIME encryption certificates for users to the public key manager base class.
 * getKeyLoaders lists two loader factories, key store first and then external LDAP, and each
 * returns empty when its settings are missing or the source fails to load. Each loader is wrapped
 * with KeyLoaderTransformer so that it accepts an IUser: store loaders are given the user's email,
 * and the LDAP loader gets a filter and address pair. Cached keys live in the user's properties
 * (certificate bytes, key source and a time stamp), which getCachedKey reads and setCachedKey
 * writes. A cached key whose source is the user is rejected unless the admin allows certificate
 * overwrite.
 */
package net.brilara.snotify.atlassian.mailer.keysource.smime;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.IKeyLoader;
import net.brilara.cryptography.key.loader.KeyLoaderTransformer;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateP7bLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.security.access.smime.SmimeUserKeyLoader;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.snotify.atlassian.mailer.keysource.APublicKeyManager;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The public key manager for any S/MIME certificates. This will retrieve the S/MIME certificate from a key store or
 * the LDAP and cache it as long as the properties allow it.
 */
public class SmimePublicKeyManager extends APublicKeyManager<SmimeEncryptionKey, IUser<?>> {

    private static final Logger log = LoggerFactory.getLogger(SmimePublicKeyManager.class);

    public SmimePublicKeyManager(final ISnotifyAppProperties appProps, final ISnotifyUserProperties userProps) {
        // The time stamp property handed to the base class is the same one setCachedKey refreshes
        // on every store or clear.
        super(EProperty.EMAIL_SMIME_TIME_STAMP, appProps, userProps);
    }

    @Override
    protected List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> getKeyLoaders() {
        // Suppliers are listed instead of loaders, so no store file is opened and no LDAP
        // connector is built until a supplier's get() is called.
        final List<Map.Entry<EKeySource, Supplier<Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>>>>> loaders = new ArrayList<>();

        loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.KEYSTORE, this::createKeyStoreLoader));
        loaders.add(new AbstractMap.SimpleEntry<>(EKeySource.STANDARD_LDAP, this::createExternalLdapLoader));

        return loaders;
    }

    private Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> createExternalLdapLoader() {
        // A null host turns LDAP lookup off, and the other LDAP settings are only read once a host
        // is set.
        final String location = getAppProps().getString(EProperty.PUBLIC_LDAP_HOST_SMIME);

        if (location == null) {
            log.debug("No external LDAP for S/MIME specified. Can't get certificate from LDAP.");

            return Optional.empty();
        } else {
            final LdapConnector connector = new LdapConnector();

            connector.setHost(location);
            // The port is kept as a long property and narrowed with intValue() for the connector.
            connector.setPort(getAppProps().getLong(EProperty.PUBLIC_LDAP_PORT_SMIME).intValue());
            connector.setSsl(getAppProps().getBoolean(EProperty.PUBLIC_LDAP_SSL_SMIME));
            connector.setDn(getAppProps().getString(EProperty.PUBLIC_LDAP_DN_SMIME));
            connector.setFilter(getAppProps().getString(EProperty.PUBLIC_LDAP_FILTER_SMIME));
            connector.setLoginUser(getAppProps().getString(EProperty.PUBLIC_LDAP_LOGIN_USER_SMIME));
            connector.setLoginPassword(getAppProps().getPassword(EProperty.PUBLIC_LDAP_LOGIN_PASSWORD_SMIME));
            connector.setReferral(getAppProps().getString(EProperty.PUBLIC_LDAP_REFERRAL_SMIME));
            connector.setDisableTrustCheck(getAppProps().getBoolean(EProperty.TWEAK_EXTERNAL_LDAP_INSECURE));

            final SmimeLdapLoader loader = new SmimeLdapLoader(connector);

            // The strict-checking flag is inverted, so with strict checking off the loader ignores
            // critical certificate extensions; every loader in this class and in the signing
            // manager does the same.
            loader.setIgnoreCriticalExtension(!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));

            // The JNDI referral mode is only passed when the tweak property exists; otherwise no
            // environment is set here.
            if (getAppProps().hasKey(EProperty.TWEAK_LDAP_CONTEXT_REFERRAL)) {
                loader.setEnvironment(Collections.singletonMap(javax.naming.Context.REFERRAL, getAppProps().getString(EProperty.TWEAK_LDAP_CONTEXT_REFERRAL)));
            }

            // The transformer lets the LDAP loader take an IUser and builds its input per user
            // through createExternalLdalFunction.
            return Optional.of(KeyLoaderTransformer.create(loader, this::createExternalLdalFunction));
        }
    }

    private Pair<String, String> createExternalLdalFunction(final IUser<?> user) {
        final String address = user.getEmail();
        final String mailAttr = getAppProps().getString(EProperty.PUBLIC_LDAP_MAILATTR_SMIME);
        final String userFilter = "(" + mailAttr + "=" + escapeLdapFilterValue(address) + ")";

        return Pair.of(userFilter, address);
    }

    // Escapes the special characters of an LDAP filter value (RFC 4515).
    protected static String escapeLdapFilterValue(final String value) {
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash followed by two hex digits, so "a*b" becomes
        // "a\2ab". A backslash in the input is escaped as well, which means text that is already
        // escaped gets escaped a second time.
        final StringBuilder sb = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> createKeyStoreLoader() {
        // Both a location and a type are required, and if either is missing the result is empty
        // with only a debug log.
        final String location = getAppProps().getString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION);

        if (location == null) {
            log.debug("No key store specified. Can't get certificate from key store.");
            return Optional.empty();
        } else {
            final String type = getAppProps().getString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE);

            if (type == null) {
                log.debug("No key store type specified. Can't get certificate from key store.");

                return Optional.empty();
            }
            log.debug("Key store type: {}", type);

            // Only "BKS" and "PKCS7" are recognised, and the match is case-sensitive, so "bks" or
            // "JKS" fall into the error branch.
            switch (type) {
                case "BKS":
                    return createKeyStoreLoader(location, type);
                case "PKCS7":
                    return createP7bStoreLoader(location);
                default:
                    log.error("Could not load key store from location \"{}\". Unknown key store type encountered: {}", location, type);
                    return Optional.empty();
            }
        }
    }

    private Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> createKeyStoreLoader(final String location, final String type) {
        // Every failure here, whether an unknown type for the provider, a missing file or a bad
        // format, is logged and returned as empty instead of being thrown.
        try {
            final KeyStore ks = KeyStore.getInstance(type, SecurityUtil.getProvider());

            log.debug("Loading key store from location: {}", location);
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
                ks.load(in, null);
            }
            log.debug("Loaded key store from location \"{}\" successfully.", location);
            final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(ks);
            loader.setIgnoreCriticalExtension(!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));

            // Certificates in the store are looked up by the user's email address.
            return Optional.of(KeyLoaderTransformer.create(loader, u -> u.getEmail()));
        } catch (final Exception e) {
            log.error("Could not load key store from location \"" + location + "\". Error message: " + e.getMessage(), e);

            return Optional.empty();
        }
    }

    private Optional<IKeyLoader<SmimeEncryptionKey, IUser<?>>> createP7bStoreLoader(final String location) {
        log.debug("Loading P7B store from location: {}", location);
        final CMSSignedData signature;

        // CMSSignedData reads the data inside the try block, so the stream can close before the
        // certificates are taken out below.
        try (InputStream is = new BufferedInputStream(new FileInputStream(location))) {
            log.debug("Loaded P7B store from location \"{}\" successfully.", location);
            signature = new CMSSignedData(is);
        } catch (final Exception e) {
            log.error("Could not load P7B store from location \"" + location + "\". Error message: " + e.getMessage(), e);

            return Optional.empty();
        }
        // Only the certificate collection of the signed data is handed to the loader.
        final SmimeCertificateP7bLoader loader = new SmimeCertificateP7bLoader(signature.getCertificates());
        loader.setIgnoreCriticalExtension(!getAppProps().getBoolean(EProperty.TWEAK_SMIME_STRICT_CERTIFICATE_CHECKING));

        return Optional.of(KeyLoaderTransformer.create(loader, u -> u.getEmail()));
    }

    @Override
    protected boolean isCachedKeyUsable(final SmimeEncryptionKey key, final IUser<?> user) {
        // The base class checks run first, and only a key they accept goes on to the extra
        // key-source check.
        if (!super.isCachedKeyUsable(key, user)) {
            return false;
        } else if (key.getKeySource() == EKeySource.USER && !getAppProps().getBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE)) {
            log.debug("Cached key unusable: User key, but admin does not allow such keys.");
            return false;
        }
        return true;
    }

    @Override
    protected SmimeEncryptionKey getCachedKey(final IUser<?> user) {
        // A user who is not an actual user gets a NOT_FOUND placeholder with source UNKNOWN
        // instead of null.
        if (!user.isActualUser()) {
            log.debug("No user given to retrieve S/MIME public keys from.");
            return getValidityKey(EKeyValidity.NOT_FOUND, EKeySource.UNKNOWN);
        } else {
            // Reads the certificate from the user's properties, which are the ones setCachedKey
            // writes.
            final SmimeUserKeyLoader loader = new SmimeUserKeyLoader(getUserProps());

            return loader.loadKey(user);
        }
    }

    @Override
    protected void setCachedKey(final IUser<?> user, final SmimeEncryptionKey key) throws IOException {
        final ISnotifyUserProperties userProps = getUserProps();

        // A null key clears both the certificate and its source, and the time stamp below is still
        // written, so the time of the empty result is recorded too.
        if (key == null) {
            log.debug("Clearing S/MIME certificate from user properties.");
            userProps.setBytes(EProperty.EMAIL_SMIME_CERT, null, user);
            userProps.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, null, user);
        } else {
            log.debug("Storing new S/MIME certificate to user properties: {}", key.getKey());
            userProps.setBytes(EProperty.EMAIL_SMIME_CERT, key.getEncoded(), user);
            userProps.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, key.getKeySource(), user);
        }
        userProps.setLong(EProperty.EMAIL_SMIME_TIME_STAMP, System.currentTimeMillis(), user);
    }

    @Override
    protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity, final EKeySource keySource) {
        // Creates a key that holds only a validity and a source and no certificate. getCachedKey
        // uses such a key for its NOT_FOUND result.
        return new SmimeEncryptionKey(validity, keySource);
    }
}
