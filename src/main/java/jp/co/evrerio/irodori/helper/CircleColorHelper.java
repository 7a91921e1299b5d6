/*
 * Converts the H, S and V values of a CircleColor into Android color ints, float arrays or #RRGGBB
 * strings, converts hex strings back to HSV, and makes pale variants by blending with white.
 * Whether a palette is customizable is looked up by loading the palette record through the shared
 * database Connection.
 */
package jp.co.evrerio.irodori.helper;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.ColorPalette;
import jp.co.mirezo.ezsql.Connection;

public class CircleColorHelper {

    /**
     * Color.HSVToColor returns a fully opaque color and follows Android's HSV convention: hue in
     * degrees, saturation and value from 0 to 1.
     */
    public static int getConvertedColor(CircleColor circleColor) {
        float[] tempColor = new float[3];
        tempColor[0] = (float) circleColor.getH();
        tempColor[1] = (float) circleColor.getS();
        tempColor[2] = (float) circleColor.getV();
        return Color.HSVToColor(tempColor);
    }

    public static float[] getHSVColor(CircleColor circleColor) {
        float[] tempColor = new float[3];
        tempColor[0] = (float) circleColor.getH();
        tempColor[1] = (float) circleColor.getS();
        tempColor[2] = (float) circleColor.getV();
        return tempColor;
    }

    /**
     * Loads the palette by id on each call before reading its customizable flag.
     */
    public static boolean isPaletteCustomizable(long id) {
        ColorPalette colorPalette = new ColorPalette(Connection.getInstance());
        colorPalette.setId(id);
        colorPalette.fetch();
        return colorPalette.getIsCustomizable();
    }

    /**
     * Moves each channel 70% of the way to white, channel = c × 0.3 + 255 × 0.7, so pure red
     * becomes about (255, 178, 178).
     */
    public static int getConvertedLightColor(CircleColor circleColor) {
        float[] tempColor = new float[3];
        tempColor[0] = (float) circleColor.getH();
        tempColor[1] = (float) circleColor.getS();
        tempColor[2] = (float) circleColor.getV();
        int convertedToHSVColor = Color.HSVToColor(tempColor);
        return ColorUtils.blendARGB(convertedToHSVColor, Color.WHITE, .7f);
    }

    public static int getBlendedColor(int color) {
        return ColorUtils.blendARGB(color, Color.WHITE, .7f);
    }

    public static String getConvertedHexColorFromHSV(CircleColor circleColor) {
        float[] tempColor = new float[3];
        tempColor[0] = (float) circleColor.getH();
        tempColor[1] = (float) circleColor.getS();
        tempColor[2] = (float) circleColor.getV();
        // Masking drops the alpha byte, so the format prints exactly six uppercase hex digits;
        // pure red gives "#FF0000".
        int circleColorHex = 0xFFFFFF & Color.HSVToColor(tempColor);
        String hexColor = String.format("#%06X", circleColorHex);
        return hexColor;
    }

    public static float[] getConvertedHSVColorFromHex(String hexColor) {
        float[] tempColor = new float[3];
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        Color.colorToHSV(Color.parseColor(hexColor), tempColor);

        return tempColor;
    }
}
