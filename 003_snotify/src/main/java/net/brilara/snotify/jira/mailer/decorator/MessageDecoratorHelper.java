/*
 * Collects decorations for a single message and applies them through a MessageDecorator. Icons are
 * filtered and ordered here. Icons for missing protection are dropped unless the data allows them.
 * Of the signature icons, only the highest priority one is kept, and it is moved back to the end
 * after each icon is added. clear resets this state so one helper can be reused for the next
 * message.
 */
package net.brilara.snotify.jira.mailer.decorator;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageDecoratorHelper {

    private final DecoratorData data;
    
    private final MessageDecorator decorator;

    /**
     * A lower index means higher priority; every icon that isSignedIcon accepts is in this list,
     * so indexOf never returns -1 for them.
     */
    private static final List<EIconDecorator> createPriorityList() {
        List<EIconDecorator> priority = new ArrayList<>(6);
        priority.add(EIconDecorator.SIGNED_MISMATCH);
        priority.add(EIconDecorator.SIGNED_UNVERIFIED);
        priority.add(EIconDecorator.SIGNED_VERIFIED);
        priority.add(EIconDecorator.SIGNED);
        priority.add(EIconDecorator.SIGNED_UNKNOWN);
        priority.add(EIconDecorator.UNSIGNED);
        return priority;
    }
    /**
     * Position of the current signature decoration in the list, or -1 when none is placed.
     */
    private int signedIndex = -1;
    
    private EIconDecorator signedIcon;
    
    private final List<EIconDecorator> priorityList;
    
    public MessageDecoratorHelper(DecoratorData decoData) {
        data = decoData;
        decorator = new MessageDecorator();
        priorityList = createPriorityList();
    }
    
    public void clear() {
        signedIndex = -1;
        signedIcon = null;
        decorator.getDecorations().clear();
    }
    
    public void apply(MimeMessage msg) throws MessagingException, IOException {
        decorator.apply(msg);
    }
    
    public void add(ITicketDecoration deco) {
        if (deco == null) return;
        decorator.getDecorations().add(deco);
    }
    
    /**
     * Trace: SIGNED is placed at index 0; ENCRYPTED then removes it, appends ENCRYPTED at 0 and
     * puts SIGNED back at 1. A later SIGNED_MISMATCH wins by priority (0 below 3) and replaces it,
     * staying last.
     */
    public void add(EIconDecorator icon) {
        if (icon == null) return;
        ITicketDecoration signedDeco = null;
        // The signature decoration is taken out first so whatever is added next lands before it.
        if (signedIndex != -1) {
            signedDeco = decorator.getDecorations().remove(signedIndex);
            signedIndex = -1;
        }
        // UNENCRYPTED and UNSIGNED are skipped unless displayMissingProtection is set; a held
        // signature decoration is still put back.
        if (data.displayMissingProtection || !isMissing(icon)) {
            ImageDecoration deco = icon.getDecoration(data.baseUrl, data.guiKey);
            if (isSignedIcon(icon)) {
                if (updateSignedIcon(icon)) {
                    signedDeco = deco;
                    signedIcon = icon;
                }
            } else {
                add(deco);
            }
        }
        if (signedDeco != null) {
            // Keep the signature icon last, except for unknown encryption combined with unsigned
            if (icon != EIconDecorator.ENCRYPTED_UNKNOWN || signedIcon != EIconDecorator.UNSIGNED) {
                signedIndex = decorator.getDecorations().size();
                add(signedDeco);
            }
        }
    }
    
    private boolean updateSignedIcon(EIconDecorator newIcon) {
        if (signedIcon == null) {
            return true;
        }
        return priorityList.indexOf(newIcon) < priorityList.indexOf(signedIcon);
    }
    
    private boolean isMissing(EIconDecorator icon) {
        switch (icon) {
        case UNENCRYPTED:
        case UNSIGNED:
            return true;
        default:
            return false;
        }
    }
    
    private boolean isSignedIcon(EIconDecorator icon) {
        switch (icon) {
        case UNSIGNED:
        case SIGNED:
        case SIGNED_MISMATCH:
        case SIGNED_UNKNOWN:
        case SIGNED_UNVERIFIED:
        case SIGNED_VERIFIED:
            return true;
        default:
            return false;
        }
    }
    
}
