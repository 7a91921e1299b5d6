// Stand-in for a purchase of the app-store billing client (the in-app billing helper), which is not
// rebuilt. The stand-in client never makes one.
package jp.co.evrerio.irodori.util;

public class Purchase {
    private final String sku;
    private final String originalJson;

    Purchase(String sku, String originalJson) {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
