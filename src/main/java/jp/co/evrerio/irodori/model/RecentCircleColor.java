/*
 * Pairs a color code string with its ColorMode; the fields are public and the setters do no
 * checking.
 */
package jp.co.evrerio.irodori.model;

import jp.co.evrerio.irodori.helper.ColorMode;

public class RecentCircleColor {
    public String colorCode;
    public ColorMode mode;

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public ColorMode getMode() {
        return mode;
    }

    public void setMode(ColorMode mode) {
        this.mode = mode;
    }
}
