// Stand-in for the inventory of the app-store billing client (the in-app billing helper), which is
// not rebuilt: it holds no purchase.
package jp.co.evrerio.irodori.util;

public class Inventory {

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
