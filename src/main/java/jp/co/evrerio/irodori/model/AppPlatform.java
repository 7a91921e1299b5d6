/*
 * Enumerates two platforms, each with a fixed integer index returned by getIndex.
 */
package jp.co.evrerio.irodori.model;

public enum AppPlatform {


	APP_PASS(1),
	GOOGL_PLAY(2);

	private int index;

	public int getIndex() {
		return index;
	}

	private AppPlatform(int index) {
		this.index = index;
	}
}
