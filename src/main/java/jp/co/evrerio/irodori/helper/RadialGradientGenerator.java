/*
 * Builds radial gradient shaders for color circles. Each is centered at 20 dp by 20 dp with a 20
 * dp radius, so it fills a 40 dp circle. It runs from a lighter or blended shade at the center to
 * the base color at the rim, and CLAMP holds the rim color beyond it.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;

import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.RecentCircleColor;

public class RadialGradientGenerator {
    /**
     * Generate radial gradients for the given colors.
     *
     * @param context User context
     * @param colors  ArrayList for radial gradient colors.
     * @return RadialGradients for the given colors.
     */
    public static ArrayList<RadialGradient> getRadialGradient(Context context, ArrayList<CircleColor> colors) {
        ArrayList<RadialGradient> radial = new ArrayList<>();
        RadialGradient radialGradient;

        // Result index i matches colors index i; an empty list gives an empty result.
        for (int i = 0; i < colors.size(); i++) {
            radialGradient = new RadialGradient(LayoutUtility.convertDpToPixel(20, context),
                    LayoutUtility.convertDpToPixel(20, context),
                    LayoutUtility.convertDpToPixel(20, context),
                    CircleColorHelper.getConvertedLightColor(colors.get(i)),
                    CircleColorHelper.getConvertedColor(colors.get(i)), Shader.TileMode.CLAMP);
            radial.add(i, radialGradient);
        }
        return radial;
    }

    /**
     * Generate a single radial gradient for one color.
     */
    public static RadialGradient getRadialGradientOfSingleColor (Context context, RecentCircleColor color){
        // Color.parseColor throws IllegalArgumentException for a code it cannot parse; the center
        // color is the blended form of the same parsed color.
        return  new RadialGradient(LayoutUtility.convertDpToPixel(20, context),
                            LayoutUtility.convertDpToPixel(20, context),
                            LayoutUtility.convertDpToPixel(20, context),
                            CircleColorHelper.getBlendedColor(Color.parseColor(color.getColorCode())),
                            Color.parseColor(color.getColorCode()), Shader.TileMode.CLAMP);
    }
}
