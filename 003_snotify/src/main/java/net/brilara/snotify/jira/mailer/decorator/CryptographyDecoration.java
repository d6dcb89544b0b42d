/*
 * Turns a cryptography type into a short superscript label in Jira wiki markup, or into an empty
 * string when there is no cryptography.
 */
package net.brilara.snotify.jira.mailer.decorator;

import net.brilara.cryptography.enums.ECryptographyType;

public class CryptographyDecoration implements ITicketDecoration {

    private final ECryptographyType cryptography;

    public CryptographyDecoration(ECryptographyType type) {
        // A null type is stored as NONE, so getDecoration never switches on null.
        cryptography = (type != null ? type : ECryptographyType.NONE);
    }

    public String getDecoration() {
        switch (cryptography) {
        case NONE:
            return "";
        case PGP:
            return "^PGP^";
        case SMIME:
            return "^S/MIME^";
        }
        // Reached for any enum constant without a case above, which also yields no label.
        return "";
    }

}
