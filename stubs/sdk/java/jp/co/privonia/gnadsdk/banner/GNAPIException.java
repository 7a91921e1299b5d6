// Stand-in for the API exception of the ad SDK's banner loader, which no registry serves.
package jp.co.privonia.gnadsdk.banner;

class GNAPIException extends Exception {
}
