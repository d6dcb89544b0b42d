package net.brilara.snotify.confluence.common;

import net.brilara.cryptography.version.ProductInformation;

public class ConfluenceConstants {

    /**
     * Product name, version and host name are resolved once, when this class is first loaded.
     */
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation("S/Notify for Confluence",
            ProductInformation.loadVersion(), ProductInformation.loadHostName());
}
