// Stand-in for the store type of the reward ad SDK, which no registry serves; named by the MARKET
// meta-data.
package unnamed;

public enum MarketType {
    GOOGLE_PLAY
}
