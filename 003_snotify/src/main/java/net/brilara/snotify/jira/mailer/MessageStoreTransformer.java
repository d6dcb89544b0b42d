package net.brilara.snotify.jira.mailer;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.expose.IMailHeaderExposer;
import net.brilara.cryptography.mail.expose.PgpMailHeaderExposer;
import net.brilara.cryptography.mail.expose.SmimeMailHeaderExposer;
import net.brilara.cryptography.mail.visitor.specific.DetectCryptographyVisitor;
import net.brilara.cryptography.mail.visitor.specific.InlineSignatureConverter;
import net.brilara.cryptography.mail.visitor.specific.OpaqueSignatureConverter;
import net.brilara.cryptography.mail.visitor.specific.SignatureRemover;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.snotify.atlassian.common.security.ClassLoaderEnforcer;
import net.brilara.snotify.atlassian.mailer.SnotifyMimeMessage;
import net.brilara.snotify.jira.mailer.decorator.CryptographyDecoration;
import net.brilara.snotify.jira.mailer.decorator.EIconDecorator;
import net.brilara.snotify.jira.mailer.decorator.MessageDecoratorHelper;
import net.brilara.snotify.jira.mailer.decrypt.AComposedMailDecryptor;
import net.brilara.snotify.jira.mailer.decrypt.IComposedMailDecryptor;
import net.brilara.snotify.jira.mailer.extract.ComposedMailExtractor;
import net.brilara.snotify.jira.mailer.extract.IComposedMailExtractor;
import net.brilara.snotify.jira.mailer.validate.ComposedMailValidator;
import net.brilara.snotify.jira.mailer.validate.IComposedMailValidator;
import net.brilara.snotify.jira.mailer.validate.ValidationResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This message store transformer is used to process incoming messages from various stores to decorate, decrypt,
 * remove/convert signatures and expose protected headers. To avoid missing dependencies the processing runs with the
 * class loader of this class.
 */
public class MessageStoreTransformer<T extends Message> {
    private static final Logger log = LoggerFactory.getLogger(MessageStoreTransformer.class);

    private final MessageStoreTransformerConfiguration configuration;
    private Session cachedSession;
    private Session cachedExtractorSession;
    private Session cachedDecryptorSession;
    private AComposedMailDecryptor cachedDecryptor;
    private ComposedMailValidator cachedValidator;
    private ComposedMailExtractor cachedExtractor;
    private MessageDecoratorHelper decoHelper;

    public MessageStoreTransformer(final MessageStoreTransformerConfiguration configuration) {
        this.configuration = configuration;
        // The null check follows the field assignment, but the constructor throws before the
        // instance can be used.
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration must not be null.");
        }
        // Without decorator data, decoHelper stays null and every decoration step below is
        // skipped.
        if (configuration.getDecoratorData() != null) {
            this.decoHelper = new MessageDecoratorHelper(configuration.getDecoratorData());
        }
    }

    public Message[] transformMessages(final Message[] orgMsgs) {
        if (orgMsgs == null) {
            log.warn("Cannot transform messages, null parameter received.");
            // A null array yields null instead of an exception.
            return null;
        }
        log.debug("Using configuration: {}", this.configuration);
        log.debug("Getting {} message(s).", orgMsgs.length);
        if ((orgMsgs.length == 0)
                || !this.sanityCheckSnotify()) {
            // An empty array is returned as the same instance. The same happens when the product
            // checks fail, so nothing is transformed while disabled, frozen or lite.
            return orgMsgs;
        } else {
            // The whole batch runs under this class's class loader, so library classes needed
            // during processing can be resolved.
            return this.runWithThisClassLoaderContext(this::transformMsgsUnsafe, orgMsgs);
        }
    }

    private Message[] transformMsgsUnsafe(final Message[] orgMsgs) {
        // The result has the same length and order as the input. Each slot holds either the
        // transformed message or the original.
        final Message[] msgs = new Message[orgMsgs.length];
        for (int i = 0; i < orgMsgs.length; i++) {
            final Message orgMsg = orgMsgs[i];
            // -1 only marks a null entry in the log output. Null entries are passed through
            // unchanged below.
            final int msgNr = orgMsg == null ? -1 : orgMsg.getMessageNumber();
            // Sanity checks
            if (this.sanityCheckMessage(orgMsg)) {
                log.debug("Getting message (index {}) with number {}.", i, msgNr);
                // Unchecked cast: callers must only pass messages of type T, otherwise loadMessage
                // or wrap may fail. That failure is caught and the original is kept.
                msgs[i] = this.transformMsgUnsafe((T) orgMsg);
                log.debug("Gotten message (index {}) with number {}.", i, msgNr);
            } else {
                log.debug("Using message (index {}) with number {} as is.", i, msgNr);
                msgs[i] = orgMsg;
            }
        }
        return msgs;
    }

    public Message transformMessage(final Message orgMsg) {
        log.debug("Using configuration: {}", this.configuration);
        // Snotify sanity checks
        if (!this.sanityCheckSnotify()
                || !this.sanityCheckMessage(orgMsg)) {
            return orgMsg;
        } else {
            return this.runWithThisClassLoaderContext(this::transformMsgUnsafe, (T) orgMsg);
        }
    }

    /**
     * WARNING: Must run with this class loader context to avoid missing dependencies!
     */
    private Message transformMsgUnsafe(final T orgMsg) {
        MimeMessage msg;
        final String msgId;
        try {
            // Protect MimeMessage and get message ID
            msg = this.loadMessage(orgMsg);
            msgId = MessageUtil.getMessageId(msg);
        } catch (final Exception ex) {
            log.error("Could not load message. Error message: " + ex.getMessage(), ex);
            return orgMsg;
        }
        try {
            MessageUtil.trace(msg, "Loaded email:", log);

            if (this.decoHelper != null) {
                // The generic message icon is always added first, before any cryptography-specific
                // icon.
                this.decoHelper.add(EIconDecorator.MESSAGE);
            }

            // Detection runs on the still-encrypted message. The resulting type of the outer layer
            // later selects the header exposer, after decryption has replaced the content.
            final ECryptographyType cryptography = this.detectCryptography(msg, msgId);
            if (this.decoHelper != null) {
                this.decoHelper.add(new CryptographyDecoration(cryptography));
            }

            // Signatures are handled before and after decryption
            msg = this.handleSignatures(msg, msgId);

            msg = this.handleDecryption(msg, msgId);

            msg = this.handleSignatures(msg, msgId);

            // Protected headers are exposed only after decryption and signature handling, using
            // the type detected from the original outer layer.
            msg = this.handleProtectedHeaders(msg, cryptography, msgId);

            // Decorations are applied last, so every icon collected in the steps above ends up on
            // the message.
            msg = this.applyDecorations(msg, msgId);

            try {
                // A failure to wrap also falls back to the original message, discarding all
                // processing.
                msg = this.wrap(msg, orgMsg);
            } catch (final Exception ex) {
                log.error("Could not bind processed email to original email. Message ID \"" + msgId + "\". Error message: " + ex.getMessage(),
                        ex);
                return orgMsg;
            }
            MessageUtil.trace(msg, "Processed message:", log);
            return msg;
        } catch (final Exception ex) {
            log.error("Unexpected error processing email with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
            return orgMsg;
        }
    }

    /**
     * @return <code>true</code> if S/Notify sanity checks are passed and decryption may be done
     */
    protected boolean sanityCheckSnotify() {
        // Checks run in this order and the first match stops processing: disabled, frozen, lite.
        if (this.configuration.isDisabled()) {
            log.info("S/Notify is disabled. Emails will not be decrypted.");
            return false;
        }
        if (this.configuration.isFrozen()) {
            log.error("Could not decrypt email due to licensing error in S/Notify.");
            return false;
        }
        if (this.configuration.isLite()) {
            log.info("Lite version for S/Notify detected, no decryption will happen.");
            return false;
        }
        return true;
    }

    /**
     * @return <code>true</code> if incoming mail passes sanity checks and decryption may be done
     */
    protected boolean sanityCheckMessage(final Message orgMsg) {
        if (orgMsg == null) {
            log.warn("Sanity check failed. Cannot check message, null parameter encountered.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Run a function in the context of this class loader.
     * 
     * @param function The function to execute
     * @param arg The argument passed to the function
     * @return The result of the function
     */
    private <S, R> R runWithThisClassLoaderContext(final Function<S, R> function, final S arg) {
        // A new enforcer is created for every call, so no class loader state is kept between
        // calls.
        final ClassLoaderEnforcer enforcer = new ClassLoaderEnforcer(this.getClass().getClassLoader());
        return enforcer.run(function, arg);
    }

    private ECryptographyType detectCryptography(final MimeMessage msg, final String msgId) {
        try {
            final DetectCryptographyVisitor visitor = new DetectCryptographyVisitor();
            visitor.setCheckInline(this.configuration.isCheckPgpInline());
            visitor.setBinaryRegex(this.configuration.getPgpBinaryAttachmentRegex());
            visitor.visit(msg);
            return visitor.getResult();
        } catch (final Exception ex) {
            // This error may occur due to severe error in the message and prevents continued processing.
            log.warn("Failed to detect cryptography of email with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
            // Falling back to NONE means no protected headers are exposed later. Decryption and
            // signature checks still run on their own detection.
            return ECryptographyType.NONE;
        }
    }

    /**
     * @param msg The Mime message
     * @return A safety copy of the message if possible
     */
    private MimeMessage safetyCopy(final MimeMessage msg, final String msgId) {
        try {
            // If copying fails, the same instance is returned. A later rollback to this "safety
            // copy" then hands back the possibly modified message, not a pristine one.
            return new SnotifyMimeMessage(msg.getSession(), msg);
        } catch (final Exception ex) {
            log.warn("Could not copy email with ID \"" + msgId + "\". Error message: " + ex.getMessage());
            return msg;
        }
    }

    /**
     * @param msg The message to decorate
     * @return The decorated message on success, the safety copy on error
     */
    private MimeMessage applyDecorations(final MimeMessage msg, final String msgId) {
        if (this.decoHelper == null) {
            return msg;
        }
        // The copy is taken before the helper changes msg in place. If applying fails, msg may be
        // half-decorated, so the untouched copy is returned instead.
        final MimeMessage safetyCopy = this.safetyCopy(msg, msgId);
        try {
            this.decoHelper.apply(msg);
            return msg;
        } catch (final Exception ex) {
            // This error may occur due to severe error in the message and prevents continued processing.
            log.warn("Could not apply decorations to email with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
            return safetyCopy;
        } finally {
            // Cleared on failure too, so the icons of this mail do not go onto the next one.
            this.decoHelper.clear();
        }
    }

    /**
     * @param msgId The message ID of the message to handle
     * @return The decrypted or original message on success, the safety copy on failure
     */
    private MimeMessage handleDecryption(final MimeMessage msg, final String msgId) {
        log.debug("Checking message with ID \"{}\" for encryption.", msgId);
        // Without a decryptor the message passes through unchanged and no encryption icon is
        // added.
        final IComposedMailDecryptor decryptor = this.getMailDecryptor(msg.getSession());
        if (decryptor == null) {
            log.error("Cannot handle decryption. No decryptor available.");
            return msg;
        }

        if (decryptor.isEncrypted(msg)) {
            // The copy is taken only for encrypted mail and before decrypt() rewrites msg in
            // place. Every rejection or failure below returns this still-encrypted copy.
            final MimeMessage safetyCopy = this.safetyCopy(msg, msgId);
            // Try to decrypt the message
            try {
                decryptor.decrypt(msg);

                // Check encryption result
                if (this.configuration.isTreatDecryptionWarningAsFailure() && decryptor.isWarning()) {
                    log.error("Message with ID \"{}\" was rejected, because it was not encrypted with a preferred cipher.", msgId);
                    if (this.decoHelper != null) {
                        this.decoHelper.add(EIconDecorator.ENCRYPTED_FAILURE);
                    }
                    return safetyCopy;
                } else {
                    if (this.decoHelper != null) {
                        if (decryptor.isWarning()) {
                            log.warn("Message with ID \"{}\" was accepted, but it was not encrypted with a preferred cipher.", msgId);
                            this.decoHelper.add(EIconDecorator.ENCRYPTED_WARNING);
                        } else {
                            this.decoHelper.add(EIconDecorator.ENCRYPTED);
                        }
                    }
                    return msg;
                }
            } catch (final Exception ex) {
                // This error may occur due to severe error in the message and prevents continued processing.
                log.warn("Could not decrypt email with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
                if (this.decoHelper != null) {
                    if (this.isMissigKeyException(ex)) {
                        this.decoHelper.add(EIconDecorator.ENCRYPTED_UNKNOWN);
                    } else {
                        this.decoHelper.add(EIconDecorator.ENCRYPTED_FAILURE);
                    }
                }
                return safetyCopy;
            }
        } else {
            log.debug("Message with ID \"{}\" is not encrypted.", msgId);
            if (this.decoHelper != null) {
                // Unencrypted mail is still marked, so the decoration shows the encryption state
                // in every case.
                this.decoHelper.add(EIconDecorator.UNENCRYPTED);
            }
            return msg;
        }
    }

    /**
     * @param t Any exception
     * @return <code>true</code> if the exception is caused because of a missing key to decrypt the message
     */
    private boolean isMissigKeyException(final Throwable t) {
        if (t == null) {
            return false;
        }
        final String message = t.getMessage();
        // A missing key is recognised only by this message prefix. If the wording of the
        // decryptor's error text changes, the mail gets ENCRYPTED_FAILURE instead of
        // ENCRYPTED_UNKNOWN.
        if ((message != null) && message.startsWith("Found no valid private key")) {
            return true;
        } else {
            // Walks the cause chain until a match is found or a null cause ends the recursion.
            return this.isMissigKeyException(t.getCause());
        }
    }

    /**
     * @param msg The message to check
     * @return The modified message on success, the safety copy if signatures could not be removed or converted
     */
    private MimeMessage handleSignatures(final MimeMessage msg, final String msgId) {
        final IComposedMailValidator validator = this.getMailValidator(msg.getSession());
        if (validator == null) {
            log.error("Cannot handle signaturs. No validator available.");
            return msg;
        }
        // Taken before validation, key extraction and signature removal. Only a failure in removal
        // or conversion rolls back to this copy.
        final MimeMessage safetyCopy = this.safetyCopy(msg, msgId);
        // Check signature in the message
        boolean valid = false;
        try {
            valid = this.checkSignature(msg, validator, msgId);
        } catch (final Exception ex) {// This error may occur due to severe error in the message and prevents continued processing.
            log.warn("Unexpected error when checking signature for message with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
            if (this.decoHelper != null) {
                this.decoHelper.add(EIconDecorator.SIGNED_UNVERIFIED);
            }
        }

        // Keys are extracted only from mails whose signature was judged valid. If checkSignature
        // threw, valid stays false and extraction is skipped.
        if (valid && this.configuration.isExtractPublicKey()) {
            final IComposedMailExtractor extractor = this.getMailExtractor(msg.getSession());
            if (extractor != null) {
                // Take this opportunity to extract any public key if requested
                try {
                    this.extractKey(msg, extractor, msgId);
                } catch (final Exception ex) {// This error may occur due to severe error in the message and prevents continued processing.
                    log.warn("Unexpected error when extracing key for message with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
                }
            } else {
                log.warn("Cannot extract public keys. No extractor available.");
            }
        }

        try {
            // Signatures are either stripped entirely or only opaque signatures are converted.
            // Both variants modify msg in place.
            if (this.configuration.isRemoveSignature()) {
                // Remove signatures
                this.removeSignatures(msg, msgId);
            } else {
                this.convertOpaqueSignature(msg, msgId);
            }
            return msg;
        } catch (final Exception ex) {// This error may occur due to severe error in the message and prevents continued processing.
            log.warn("Could not remove signature for message with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
            return safetyCopy;
        }
    }

    /**
     * @return <code>true</code> if the signature is valid
     */
    private boolean checkSignature(final MimeMessage msg, final IComposedMailValidator validator, final String msgId) {
        // Every branch below assigns exactly one icon, so each call adds exactly one signature
        // decoration.
        EIconDecorator icon;
        boolean valid;
        log.debug("Checking message with ID \"{}\" for signature.", msgId);
        final ValidationResult result = validator.validate(msg);
        valid = result.isValid();
        if (valid) {
            log.debug("Message with ID \"{}\" is correctly signed.", msgId);
            icon = EIconDecorator.SIGNED;
        } else {
            if (result.getCryptography() == ECryptographyType.NONE) {
                log.debug("Message with ID \"{}\" is not signed.", msgId);
                icon = EIconDecorator.UNSIGNED;
            } else {
                if (result.getError() != null) {
                    log.warn("Validation of message with ID \"" + msgId + "\" had an exception. Error message: " + result.getError().getMessage(),
                            result.getError());
                    icon = EIconDecorator.SIGNED_MISMATCH;
                } else {
                    final Set<EValidationType> validations = result.getValidations();
                    // Check validation result
                    if (!validations.contains(EValidationType.CAN_VALIDATE)) {
                        log.debug("Message with ID \"{}\" has an unknown sender, cannot verify.", msgId);
                        icon = EIconDecorator.SIGNED_UNKNOWN;
                    } else if (!validations.contains(EValidationType.SIGNATURE)) {
                        // signature missing or mismatch
                        log.warn("Validity of message with ID \"{}\" could not be verified. Message was probably tampered with.", msgId);
                        icon = EIconDecorator.SIGNED_MISMATCH;
                    } else if (!validations.contains(EValidationType.EMAIL_ADDRESS)) {
                        // signature valid but email address(es) not matching signature
                        log.warn("Email address of sender does not match with the signature of message with ID \"{}\". Message was probably tampered with.",
                                msgId);
                        icon = EIconDecorator.SIGNED_MISMATCH;
                    } else if (!validations.contains(EValidationType.TRUST)) {
                        // signature valid but signer not trusted
                        if (this.configuration.isCheckOnlySignature()) {
                            log.debug("Trust of signer not relevant for message with ID \"{}\".", msgId);
                            icon = EIconDecorator.SIGNED;
                            valid = true;
                        } else {
                            log.warn("Trust of signer of message with ID \"{}\" could not be verified.", msgId);
                            icon = EIconDecorator.SIGNED_UNVERIFIED;
                        }
                    } else {
                        log.warn("Unknown problem with signature for message with ID \"{}\".", msgId);
                        icon = EIconDecorator.SIGNED_MISMATCH;
                    }
                }
            }
        }
        if (this.decoHelper != null) {
            this.decoHelper.add(icon);
        }
        return valid;
    }

    private void extractKey(final MimeMessage msg, final IComposedMailExtractor extractor, final String msgId) {
        if (this.configuration.getPublicKeyConsumer() == null) {
            log.debug("No consumer for public key available. Skipping extraction.");
            return;
        }
        log.debug("Checking message with ID \"{}\" for public key.", msgId);
        final IPublicCryptographyKey<?> publicKey = extractor.extractPublicKey(msg);
        // Absence of a key is signalled by NOT_FOUND rather than null, so publicKey is
        // dereferenced without a null check.
        if (publicKey.getKeyValidity() != EKeyValidity.NOT_FOUND) {
            log.info("Found public key in message with ID \"{}\": {}", msgId, publicKey);
            // The key is assigned to the sender's email address
            this.configuration.getPublicKeyConsumer().accept(publicKey, MessageUtil.getFromEmail(msg).get());
        }
    }

    private void removeSignatures(final MimeMessage msg, final String msgId) throws MessagingException {
        log.debug("Checking message with ID \"{}\" for signatures to remove.", msgId);
        // Inline PGP conversion runs only when inline checking is configured. The general remover
        // below runs in every case afterwards.
        if (this.configuration.isCheckPgpInline()) {
            final InlineSignatureConverter converter = new InlineSignatureConverter();
            try {
                converter.visit(msg);
                if (converter.isChanged()) {
                    log.debug("Converted all inline signatures from message with ID \"{}\".", msgId);
                } else {
                    log.debug("No inline signature found.");
                }
            } catch (final Exception ex) {
                throw new MessagingException("Could not remove inline signatures from MIME message with ID \"" + msgId + "\". Error message: "
                        + ex.getMessage(), ex);
            }
        }
        final SignatureRemover remover = new SignatureRemover();
        try {
            remover.visit(msg);
            if (remover.isChanged()) {
                log.debug("Removed all signatures from message with ID \"{}\".", msgId);
            } else {
                log.debug("No signature found.");
            }
        } catch (final Exception ex) {
            throw new MessagingException("Could not remove signatures from MIME message with ID \"" + msgId + "\". Error message: " + ex.getMessage(),
                    ex);
        }
    }

    private void convertOpaqueSignature(final MimeMessage msg, final String msgId) throws MessagingException {
        log.debug("Checking message with ID \"{}\" for opaque signatures to convert.", msgId);
        final OpaqueSignatureConverter remover = new OpaqueSignatureConverter();
        try {
            remover.visit(msg);
            if (remover.isChanged()) {
                log.debug("Converted all signatures from message with ID \"{}\".", msgId);
            } else {
                log.debug("No opaque signature found.");
            }
        } catch (final Exception ex) {
            throw new MessagingException("Could not convert opaque signatures from MIME message with ID \"" + msgId + "\". Error message: "
                    + ex.getMessage(), ex);
        }
    }

    private IComposedMailValidator getMailValidator(final Session session) {
        if (session == null) {
            log.error("Can't get mail validator as no session object has been given.");
            return null;
        }
        // The caches are tied to one session by equals(). When a different session arrives, the
        // cached object is rebuilt from the configured function.
        if (!Objects.equals(session, this.cachedSession)) {
            log.debug("Session object changed. Invalidating cached mail validator.");
            this.cachedSession = session;
            this.cachedValidator = null;
        }
        if (this.cachedValidator == null) {
            // The configured function must return a ComposedMailValidator, otherwise the cast
            // throws. A null result is not cached, so the function is called again next time.
            this.cachedValidator = this.configuration.getValidatorFunction().apply(session);
            if (this.cachedValidator != null) {
                this.cachedValidator.setCheckPgpInline(this.configuration.isCheckPgpInline());
            }
        }
        return this.cachedValidator;

    }

    private IComposedMailExtractor getMailExtractor(final Session session) {
        if (session == null) {
            log.error("Can't get mail extractor as no session object has been given.");
            return null;
        }
        if (!Objects.equals(session, this.cachedExtractorSession)) {
            log.debug("Session object changed. Invalidating cached mail extractor.");
            this.cachedExtractorSession = session;
            this.cachedExtractor = null;
        }
        if (this.cachedExtractor == null) {
            this.cachedExtractor = this.configuration.getExtractorFunction().apply(session);
            if (this.cachedExtractor != null) {
                this.cachedExtractor.setCheckPgpInline(this.configuration.isCheckPgpInline());
            }
        }
        return this.cachedExtractor;

    }

    private IComposedMailDecryptor getMailDecryptor(final Session session) {
        if (session == null) {
            log.error("Can't get mail decryptor as no session object has been given.");
            return null;
        }
        if (!Objects.equals(session, this.cachedDecryptorSession)) {
            log.debug("Session object changed. Invalidating cached mail decryptor.");
            this.cachedDecryptorSession = session;
            this.cachedDecryptor = null;
        }
        if (this.cachedDecryptor == null) {
            // Besides inline checking, the decryptor also gets the binary attachment pattern. The
            // detection visitor uses the same pattern, so both see the same attachments as PGP.
            this.cachedDecryptor = this.configuration.getDecryptorFunction().apply(session);
            if (this.cachedDecryptor != null) {
                this.cachedDecryptor.setCheckPgpInline(this.configuration.isCheckPgpInline());
                this.cachedDecryptor.setCheckPgpBinaryAttachment(this.configuration.getPgpBinaryAttachmentRegex());
            }
        }
        return this.cachedDecryptor;

    }

    private MimeMessage handleProtectedHeaders(final MimeMessage msg, final ECryptographyType type, final String msgId) {
        IMailHeaderExposer exposer;
        // Only PGP and S/MIME have protected headers to expose. Any other type, including NONE
        // after a failed detection, leaves the message untouched.
        switch (type) {
            case PGP:
                exposer = new PgpMailHeaderExposer();
                break;
            case SMIME:
                exposer = new SmimeMailHeaderExposer();
                break;
            default:
                exposer = null;
                break;
        }
        if (exposer != null) {
            final MimeMessage safetyCopy = this.safetyCopy(msg, msgId);
            try {
                exposer.exposeHeaders(msg);
            } catch (final Exception ex) {// This error may occur due to severe error in the message and prevents continued processing.
                log.warn("Could not expose protected headers of email with ID \"" + msgId + "\". Error message: " + ex.getMessage(), ex);
                return safetyCopy;
            }
        }
        return msg;
    }

    /**
     * Loads the specified message into a {@link SnotifyMimeMessage} object. A MIME message is copied directly, any
     * other message is written out and parsed again. Override to customize loading.
     * 
     * @param orgMsg The original message
     * @return A MIME message holding the message content
     * @throws MessagingException
     */
    protected MimeMessage loadMessage(final T orgMsg) throws MessagingException {
        log.debug("Loading message {}.", orgMsg.getMessageNumber());
        // A MIME message is copied directly. Any other message is serialised and re-parsed. The
        // 1024-byte buffer is only an initial size and grows as needed.
        if (orgMsg instanceof MimeMessage) {
            return new SnotifyMimeMessage(orgMsg.getSession(), (MimeMessage) orgMsg);
        } else {
            log.warn("Did not encounter a MIME message. Found message of type: {}.", orgMsg.getClass());
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            try {
                orgMsg.writeTo(baos);
            } catch (IOException ex) {
                // The IOException is wrapped, so callers only deal with MessagingException.
                throw new MessagingException("Could not read message with number: " + orgMsg.getMessageNumber(), ex);
            }
            return new SnotifyMimeMessage(orgMsg.getSession(), new ByteArrayInputStream(baos.toByteArray()));
        }
    }

    /**
     * Wraps the specified processed message into a message suitable to return to the store. Override to customize
     * wrapping. The default implementation returns the processed message as is.
     * 
     * @param processedMsg The processed message (MIME message)
     * @param orgMsg The original message
     * @return A message wrapping the processed message
     * @throws MessagingException
     */
    protected MimeMessage wrap(final MimeMessage processedMsg, final T orgMsg) throws MessagingException {
        // The default is identity, so unwrap() below needs no counterpart logic.
        return processedMsg;
    }

    /**
     * Unwraps the specified possibly wrapped messages. Override to customize the behavior.
     * 
     * @param msgs A set of messages to unwrap, if necessary
     * @return The unwrapped messages
     */
    public Message[] unwrap(final Message[] msgs) throws MessagingException {
        if (msgs == null) {
            log.warn("Cannot unwrap messages, null parameter received.");
            return null;
        }
        log.debug("Unwrapping {} message(s).", msgs.length);
        final Message[] unwrappedMsgs = new Message[msgs.length];
        for (int i = 0; i < unwrappedMsgs.length; i++) {
            // Null entries are passed to unwrap(Message), which by default returns them unchanged.
            final int msgNr = msgs[i] == null ? -1 : msgs[i].getMessageNumber();
            log.debug("Unwrapping message (index {}) with number {}.", i, msgNr);
            unwrappedMsgs[i] = this.unwrap(msgs[i]);
            log.debug("Unwrapped message (index {}) with number {}.", i, msgNr);
        }
        return unwrappedMsgs;
    }

    /**
     * Unwraps the specified possibly wrapped message. Override to customize the behavior.
     * 
     * @param msg A message to unwrap, if necessary
     * @return The unwrapped message
     */
    public Message unwrap(final Message msg) throws MessagingException {
        return msg;
    }
}
