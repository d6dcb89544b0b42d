/*
 * Holds shared constants: two cache names built from one common prefix, and product information
 * built once when the class loads from a fixed display name plus the loaded version and host name.
 */
package net.brilara.snotify.jira.common;

import net.brilara.cryptography.version.ProductInformation;

public class JiraConstants {

    private static final String PREFIX                        = "net.brilara.snotify.jira.";
    public static final String CACHE_INCOMING_MAIL_PGP        = PREFIX + "cache.smime.incomingMail";
    public static final String CACHE_INCOMING_MAIL_SMIME      = PREFIX + "cache.pgp.incomingMail";

    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation("S/Notify for Jira",
            ProductInformation.loadVersion(), ProductInformation.loadHostName());
}
