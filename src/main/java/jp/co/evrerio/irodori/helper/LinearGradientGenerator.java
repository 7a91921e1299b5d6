/*
 * Builds vertical LinearGradient shaders spanning 20dp to 40dp on the y axis, with CLAMP holding
 * the end colors beyond that band. getLinearGradient makes one per CircleColor, in input order,
 * from two colors chosen by CircleColorHelper. getLinearGradientOfSingleColor parses a
 * RecentCircleColor's code and pairs it with CircleColorHelper.getBlendedColor of that color.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import java.util.ArrayList;

import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.RecentCircleColor;

public class LinearGradientGenerator {

    public static ArrayList<LinearGradient> getLinearGradient(Context context, ArrayList<CircleColor> colors) {
        ArrayList<LinearGradient> linearGradients = new ArrayList<>();

        for (int i = 0; i < colors.size(); i++) {
            final LinearGradient linearGradient = new LinearGradient(
                    0, LayoutUtility.convertDpToPixel(20, context),
                    0, LayoutUtility.convertDpToPixel(40, context),
                    CircleColorHelper.getConvertedColor(colors.get(i)),
                    CircleColorHelper.getConvertedLightColor(colors.get(i)),
                    Shader.TileMode.CLAMP);
            linearGradients.add(i, linearGradient);
        }

        return linearGradients;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a code it cannot parse, such as one
     * missing the leading '#'.
     */
    public static LinearGradient getLinearGradientOfSingleColor(Context context, RecentCircleColor color) {
        final LinearGradient linearGradient = new LinearGradient(
                0, LayoutUtility.convertDpToPixel(20, context),
                0, LayoutUtility.convertDpToPixel(40, context),
                Color.parseColor(color.getColorCode()),
                CircleColorHelper.getBlendedColor(Color.parseColor(color.getColorCode())),
                Shader.TileMode.CLAMP);
        return linearGradient;
    }
}
