/*
 * Builds Confluence's product information once, when the class loads, from the Jira product name
 * with "Jira" swapped out. A name lacking that word passes through unchanged, and loading this
 * class loads JiraConstants first.
 */
package net.brilara.snotify.confluence.common;

import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.jira.common.JiraConstants;

public class ConfluenceConstants {

    /**
     * Product name (the Jira one with the host's name swapped), version and host name are resolved once,
     * when this class is first loaded.
     */
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(
            JiraConstants.PRODUCT_INFORMATION.getProduct().replace("Jira", "Confluence"),
            ProductInformation.loadVersion(), ProductInformation.loadHostName());
}
