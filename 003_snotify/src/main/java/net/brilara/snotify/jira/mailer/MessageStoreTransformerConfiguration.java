/*
 * Holds the settings for turning stored mail messages into ticket content: three factories that
 * build a decryptor, validator and extractor from a mail Session, an optional consumer for public
 * keys, the data used to decorate the message, and a set of boolean switches plus a regex string.
 * The three factories are fixed at construction. Every other value starts at its default and is
 * changed afterwards only through plain setters, so an instance is configured fully before it is
 * handed on. Nothing here checks, copies or guards the values on the way in or out.
 */
package net.brilara.snotify.jira.mailer;

import jakarta.mail.Session;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.snotify.jira.mailer.decorator.DecoratorData;
import net.brilara.snotify.jira.mailer.decrypt.AComposedMailDecryptor;
import net.brilara.snotify.jira.mailer.extract.ComposedMailExtractor;
import net.brilara.snotify.jira.mailer.validate.ComposedMailValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageStoreTransformerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MessageStoreTransformerConfiguration.class);

    /**
     * Builds a decryptor for a given Session; the field itself is never null after construction,
     * but the function may return null for every session when no factory was supplied.
     */
    private final Function<Session, AComposedMailDecryptor> decryptorFunction;
    
    private final Function<Session, ComposedMailExtractor> extractorFunction;
    
    private final Function<Session, ComposedMailValidator> validatorFunction;
    
    /**
     * Takes a public key together with a string; it stays null until setPublicKeyConsumer is
     * called, and the getter returns it as is, so readers must handle null.
     */
    private BiConsumer<IPublicCryptographyKey<?>, String> publicKeyConsumer;
    
    /**
     * Null until setDecoratorData is called; nothing in this class builds a default DecoratorData.
     */
    private DecoratorData decoData;
    
    private boolean disabled;
    
    private boolean frozen;
    
    private boolean lite;
    
    /**
     * Only switch that starts out true; every other boolean defaults to false and
     * pgpBinaryAttachmentRegex to null.
     */
    private boolean removeSignature = true;
    
    private boolean extractPublicKey;
    
    private boolean checkOnlySignature;
    
    private boolean checkPgpInline;
    
    private boolean treatDecryptionWarningAsFailure;
    
    private String pgpBinaryAttachmentRegex;

    /**
     * Arguments come in the order decryptor, validator, extractor, which differs from the field
     * order, so positional calls must follow this signature.
     */
    public MessageStoreTransformerConfiguration(
            final Function<Session, AComposedMailDecryptor> pDecryptorFunction,
            final Function<Session, ComposedMailValidator> pValidatorFunction,
            final Function<Session, ComposedMailExtractor> pExtractorFunction) {
        // Each missing factory is swapped for a lambda that ignores its Session and returns null,
        // with a warning logged, so the three getters never return null and callers only need to
        // null-check the component they build. Example: passing null as pValidatorFunction makes
        // getValidatorFunction().apply(session) yield null instead of throwing.
        if (pDecryptorFunction == null) {
            log.warn("No decryption function given. Mail decryption cannot happen.");
            decryptorFunction = s -> null;
        } else {
            decryptorFunction = pDecryptorFunction;
        }
        if (pValidatorFunction == null) {
            log.warn("No validator function given. Mail validation cannot happen.");
            validatorFunction = s -> null;
        } else {
            validatorFunction = pValidatorFunction;
        }
        if (pExtractorFunction == null) {
            log.warn("No extractor function given. Public key extraction cannot happen.");
            extractorFunction = s -> null;
        } else {
            extractorFunction = pExtractorFunction;
        }
    }
    
    public Function<Session, AComposedMailDecryptor> getDecryptorFunction() {
        return decryptorFunction;
    }

    public Function<Session, ComposedMailValidator> getValidatorFunction() {
        return validatorFunction;
    }

    public Function<Session, ComposedMailExtractor> getExtractorFunction() {
        return extractorFunction;
    }

    public BiConsumer<IPublicCryptographyKey<?>, String> getPublicKeyConsumer() {
        return publicKeyConsumer;
    }

    /**
     * Replaces any earlier consumer; passing null clears it again.
     */
    public void setPublicKeyConsumer(BiConsumer<IPublicCryptographyKey<?>, String> pPublicKeyConsumer) {
        publicKeyConsumer = pPublicKeyConsumer;
    }

    public DecoratorData getDecoratorData() {
        return decoData;
    }

    public void setDecoratorData(DecoratorData decoratorData) {
        decoData = decoratorData;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean pDisabled) {
        disabled = pDisabled;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean pFrozen) {
        frozen = pFrozen;
    }

    public boolean isLite() {
        return lite;
    }

    public void setLite(boolean pLite) {
        lite = pLite;
    }

    public boolean isRemoveSignature() {
        return removeSignature;
    }

    public void setRemoveSignature(boolean pRemoveSignature) {
        removeSignature = pRemoveSignature;
    }

    public boolean isExtractPublicKey() {
        return extractPublicKey;
    }

    public void setExtractPublicKey(boolean pExtractPublicKey) {
        extractPublicKey = pExtractPublicKey;
    }

    public boolean isCheckOnlySignature() {
        return checkOnlySignature;
    }

    public void setCheckOnlySignature(boolean pCheckOnlySignature) {
        checkOnlySignature = pCheckOnlySignature;
    }

    public boolean isCheckPgpInline() {
        return checkPgpInline;
    }

    public void setCheckPgpInline(boolean pCheckPgpInline) {
        checkPgpInline = pCheckPgpInline;
    }

    public String getPgpBinaryAttachmentRegex() {
        return pgpBinaryAttachmentRegex;
    }

    public void setPgpBinaryAttachmentRegex(String pPgpBinaryAttachmentRegex) {
        pgpBinaryAttachmentRegex = pPgpBinaryAttachmentRegex;
    }

    public boolean isTreatDecryptionWarningAsFailure() {
        return treatDecryptionWarningAsFailure;
    }

    /**
     * The parameter shadows the field, hence the explicit this qualifier.
     */
    public void setTreatDecryptionWarningAsFailure(boolean treatDecryptionWarningAsFailure) {
        this.treatDecryptionWarningAsFailure = treatDecryptionWarningAsFailure;
    }
    
    @Override
    public String toString() {
        // Factories, consumer and decoration data appear through their own toString, so lambdas
        // print as their runtime object text.
        return "MessageStoreTransformerConfiguration [decryptorFunction=" + decryptorFunction + ", validatorFunction="
                + validatorFunction + ", publicKeyConsumer=" + publicKeyConsumer + ", decoData=" + decoData
                + ", disabled=" + disabled + ", frozen=" + frozen + ", lite=" + lite + ", removeSignature="
                + removeSignature + ", extractPublicKey=" + extractPublicKey + ", checkOnlySignature="
                + checkOnlySignature + ", checkPgpInline=" + checkPgpInline + ", pgpBinaryAttachmentRegex="
                + pgpBinaryAttachmentRegex + ", treatDecryptionWarningAsFailure=" + treatDecryptionWarningAsFailure
                + "]";
    }

}
