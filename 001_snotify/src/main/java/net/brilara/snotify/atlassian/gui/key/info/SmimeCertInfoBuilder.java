/*
 * Parses a certificate from bytes once, in the constructor, and describes it through the shared
 * entry mechanism. The entries cover the type, optional upload details, subject, issuer, serial
 * number, validity period and e-mail addresses. Every date goes through one helper in the MEDIUM
 * style, as in the PGP description.
 */
package net.brilara.snotify.atlassian.gui.key.info;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.format.FormatStyle;
import java.util.Date;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes a stored S/MIME certificate. The certificate and its e-mail addresses are read in the
 * constructor, so building the description throws nothing.
 */
public class SmimeCertInfoBuilder extends AKeyInfoBuilder {

	/**
	 * Parsed once; build only reads it.
	 */
	private final X509Certificate cert;

	/**
	 * Extracted once from the certificate and joined with a comma and space for display.
	 */
	private final String[] emails;

	/**
	 * A null array is rejected with IllegalArgumentException; bytes that cannot be parsed throw
	 * CertificateException from here.
	 */
	public SmimeCertInfoBuilder(byte[] cert, ISnotifyI18n i18n) throws CertificateException {
		super(i18n);
		if (cert == null) {
			throw new IllegalArgumentException("Certificate must not be null.");
		}
		// The first certificate of the data (DER or PEM) is described.
		this.cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
		// Reads the addresses from the parsed field, so it must come after the assignment above.
		this.emails = SmimeUtil.getEmails(this.cert);
	}

	@Override
	public String build(IKeyValueStyle style) {
		final StringBuilder builder = new StringBuilder(500);
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.type"), getI18n().getText("net.brilara.snotify.info-builder.smime.type"), "type-smime");
		// As for PGP keys: upload time and source only with user and properties; missing values print "N/A".
		if (getUser() != null && getUserProps() != null) {
			final Long timeStamp = getUserProps().getLong(EProperty.EMAIL_SMIME_TIME_STAMP, getUser());
			// A missing upload time prints N/A; otherwise the stored milliseconds are formatted
			// like the validity dates.
			buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.uploadTime"), (timeStamp == null ? "N/A" : formatDateTime(new Date(timeStamp))), "cert-uploadTime");
			final EKeySource keySource = getUserProps().getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, getUser());
			buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.uploadBy"), (keySource == null ? "N/A" : getI18n().getText("net.brilara.snotify.encryption-key-source." + keySource.name())), "cert-uploadBy");
		}
		// getName without arguments gives the distinguished name in RFC 2253 form.
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.smime.subject"), cert.getSubjectX500Principal().getName(), "cert-subject");
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.smime.issuer"), cert.getIssuerX500Principal().getName(), "cert-issuer");
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.smime.serial"), SmimeUtil.getSerialNumber(cert), "cert-serial");
		// The validity period runs from notBefore to notAfter, both converted in the server's time
		// zone.
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.smime.validFrom"), formatDateTime(cert.getNotBefore()), "cert-validFrom");
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.smime.validUntil"), formatDateTime(cert.getNotAfter()), "cert-validUntil");
		// StringUtils.join gives an empty string for no addresses and null for a null array, which
		// the style then receives as a null value.
		buildHtmlEntry(style, builder, getI18n().getText("net.brilara.snotify.info-builder.smime.emails"), StringUtils.join(emails, ", "), "cert-emails");
		return builder.toString();
	}

	/**
	 * Keeps every date of this description in the same MEDIUM format.
	 */
	private String formatDateTime(Date date) {
		return getI18n().formatDateTime(toDateTime(date), FormatStyle.MEDIUM);
	}
}
