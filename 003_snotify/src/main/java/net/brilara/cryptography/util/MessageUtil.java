/*
 * Reads identifying data from jakarta.mail messages (Message-ID, first sender, first To recipient,
 * the address named in a Received header) and copies headers and content between parts. Every
 * reader gives null or an empty Optional on null input or on a MessagingException, logging the
 * failure at debug level, so callers never see a read error. All header copying ends in
 * copyHeader, which replaces every value of one header name at once. movePart buffers the source
 * content in memory before copying structural headers, and trace serializes a whole MimeMessage
 * only when the given logger has trace enabled.
 */
package net.brilara.cryptography.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import net.brilara.snotify.atlassian.common.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for reading and copying message data.
 */
public class MessageUtil {

    private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);

    /** The recipient of a "Received: ... for &lt;x&gt;" header. */
    private static final Pattern RECEIVED_FOR = Pattern.compile("\\bfor\\s+<?([^\\s<>;]+@[^\\s<>;]+?)>?\\s*(;|$)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * @return The Message-ID of the message, or <code>null</code> if it has none or it cannot be
     *         read.
     */
    public static final String getMessageId(final Message msg) {
        if (msg == null) {
            return null;
        }
        try {
            // MimeMessage reads the Message-ID header itself. Other Message types fall back to the
            // raw header.
            if (msg instanceof MimeMessage) {
                return ((MimeMessage) msg).getMessageID();
            }
            final String[] ids = msg.getHeader("Message-ID");
            // With several Message-ID headers, only the first value is used. A missing header
            // gives null.
            return ids == null || ids.length == 0 ? null : ids[0];
        } catch (final MessagingException e) {
            log.debug("Could not read message ID: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return The email of an internet address, else the address as text; <code>null</code> for
     *         <code>null</code>.
     */
    public static final String getEmail(final Address address) {
        if (address == null) {
            return null;
        }
        if (address instanceof InternetAddress) {
            return ((InternetAddress) address).getAddress();
        }
        return address.toString();
    }

    /**
     * @return The first sender address of the message.
     */
    public static final Optional<Address> getFrom(final Message msg) {
        try {
            final Address[] from = msg == null ? null : msg.getFrom();
            // Only the first sender is used. ofNullable keeps a null first element from throwing.
            return from == null || from.length == 0 ? Optional.empty() : Optional.ofNullable(from[0]);
        } catch (final MessagingException e) {
            log.debug("Could not read sender of message: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * @return The email of the first sender address of the message.
     */
    public static final Optional<String> getFromEmail(final Message msg) {
        // Optional.map turns a null email into an empty Optional.
        return getFrom(msg).map(MessageUtil::getEmail);
    }

    /**
     * @return The first "To" recipient of the message.
     */
    public static final Optional<Address> getTo(final Message msg) {
        try {
            final Address[] to = msg == null ? null : msg.getRecipients(Message.RecipientType.TO);
            return to == null || to.length == 0 ? Optional.empty() : Optional.ofNullable(to[0]);
        } catch (final MessagingException e) {
            log.debug("Could not read recipients of message: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * @return The address the message was received for, from the newest "Received: ... for
     *         &lt;x&gt;" header that names one.
     */
    public static final Optional<String> getReceivedEmail(final Message msg) {
        try {
            final String[] received = msg == null ? null : msg.getHeader(Constants.MIME_HEADER_RECEIVED);
            if (received != null) {
                for (final String value : received) {
                    final Matcher matcher = RECEIVED_FOR.matcher(value.replaceAll("\\s+", " "));
                    // "for" must start a word, so "platform" never matches. The address needs an
                    // "@" and must be followed by optional spaces and then ";" or the end of the
                    // value.
                    if (matcher.find()) {
                        // The first matching header in the returned array order wins. Later
                        // Received headers are not examined.
                        return Optional.of(matcher.group(1));
                    }
                }
            }
        } catch (final MessagingException e) {
            log.debug("Could not read Received headers of message: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    /**
     * Replaces all headers of <code>to</code> with the headers of <code>from</code>, name by
     * name: headers <code>to</code> has but <code>from</code> has not are kept.
     */
    public static final void copyAllHeaders(final Part from , final Part to) throws MessagingException {
        copyHeaders(from.getAllHeaders(), from, to);
    }

    /**
     * Replaces the given headers of <code>to</code> with those of <code>from</code>.
     */
    public static final void copyMatchingHeaders(final Part from , final Part to , final String[] names)
            throws MessagingException {
        // A listed name that from lacks is still removed from to, because copyHeader removes
        // before it adds.
        for (final String name : names) {
            copyHeader(name, from, to);
        }
    }

    /**
     * Replaces the headers of <code>to</code> with those of <code>from</code>, except the given
     * ones.
     */
    public static final void copyNonMatchingHeaders(final Part from , final Part to , final String[] names)
            throws MessagingException {
        copyHeaders(from.getNonMatchingHeaders(names), from, to);
    }

    private static void copyHeaders(final Enumeration<Header> headers , final Part from , final Part to)
            throws MessagingException {
        // Each name is kept once, in first-seen order. A header that occurs several times, such as
        // Received, is then copied once with all of its values.
        final Set<String> names = new LinkedHashSet<>();
        while (headers.hasMoreElements()) {
            names.add(headers.nextElement().getName());
        }
        for (final String name : names) {
            copyHeader(name, from, to);
        }
    }

    private static void copyHeader(final String name , final Part from , final Part to) throws MessagingException {
        // Old values are removed first, so to ends up with exactly from's values in from's order,
        // not a mix of both.
        to.removeHeader(name);
        final String[] values = from.getHeader(name);
        if (values != null) {
            for (final String value : values) {
                to.addHeader(name, value);
            }
        }
    }

    /**
     * Moves the content of <code>from</code> with its structural headers (content type, transfer
     * encoding, disposition, ID, description) to <code>to</code>.
     */
    public static final void movePart(final Part from , final Part to) throws MessagingException, IOException {
        final byte[] content;
        // The whole decoded content is read into memory, and the stream is closed even on failure.
        try (InputStream in = from.getInputStream()) {
            content = in.readAllBytes();
        }
        // The new data source reports from's content type, so to's data handler describes the same
        // content as before.
        to.setDataHandler(new DataHandler(new ByteArrayDataSource(content, from.getContentType())));
        // The headers are copied after setDataHandler because setting a data handler on a MIME
        // part can clear its content headers. This order leaves from's values in place.
        copyMatchingHeaders(from, to, Constants.STRUCTURAL_MIME_HEADERS);
    }

    /**
     * Writes the whole message to the log, only if trace is enabled for it.
     */
    public static final void trace(final MimeMessage msg , final String title , final Logger logger) {
        // Returning early skips writeTo, which would otherwise serialize the whole message for
        // nothing.
        if (!logger.isTraceEnabled()) {
            return;
        }
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            msg.writeTo(baos);
            // The bytes are decoded with the charset in Constants.UTF8_CHARSET.
            logger.trace("{}\n{}\n", title, baos.toString(Constants.UTF8_CHARSET));
        } catch (final Exception e) {
            // Any failure is caught and logged at trace level, so tracing never throws to the
            // caller.
            logger.trace(title + " Message could not be written: " + e.getMessage(), e);
        }
    }
}
