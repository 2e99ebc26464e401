/*
 * Lists the supported products with their store SKU ids, and links each one to IabKeyStore for
 * ownership checks and for the store details of the current inventory.
 */
package com.allevan.graava.utils.inAppBilling;

public enum InAppProduct {
    WATERMARK("com.allevan.graava.purchases.watermark"),
    HDVIDEO("com.allevan.graava.purchases.hdvideo"),
    DURATION("com.allevan.graava.purchases.duration"),
    PACK("com.allevan.graava.purchases.pack");

    public String id;
    InAppProduct(String id) {
        this.id = id;
    }

    /**
     * Matches the SKU without regard to case. It returns null for a null or unknown SKU.
     */
    public static InAppProduct fromString(String sku) {
        if (sku != null) {
            for (InAppProduct product : InAppProduct.values()) {
                if (sku.equalsIgnoreCase(product.id)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Each feature product other than PACK also counts as purchased when PACK is owned, since the
     * IabKeyStore checks include it.
     */
    public boolean isPurchased() {
        boolean isPurchased = false;
        switch (this) {
            case WATERMARK:
                isPurchased = IabKeyStore.getInstance().watermarkRemovePurchased();
                break;
            case HDVIDEO:
                isPurchased = IabKeyStore.getInstance().hdVideoPurchased();
                break;
            case DURATION:
                isPurchased = IabKeyStore.getInstance().durationPurchased();
                break;
            case PACK:
                isPurchased = IabKeyStore.getInstance().premiumPackPurchased();
                break;
        }
        return isPurchased;
    }

    /**
     * Returns null until an inventory has been set on IabKeyStore.
     */
    public SkuDetails getDetails() {
        if (IabKeyStore.getInstance().getInventory() != null) {
            return IabKeyStore.getInstance().getInventory().getSkuDetails(id);
        }
        return null;
    }
}
