/*
 * Reads the product name from AppProperties on every call, so a later setProperty override is
 * seen.
 */
package com.torlelin.imagestudio.model;

public final class StudioProduct {
    private static final StudioProduct INSTANCE = new StudioProduct();

    public static StudioProduct getInstance() {
        return INSTANCE;
    }

    public String getProductName() {
        return AppProperties.getInstance().getProperty("product.name");
    }
}
