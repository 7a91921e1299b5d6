/*
 * Tells whether a palette id is in the locked list that AppPreference keeps, by scanning it in
 * order; when no list was ever saved the answer is false.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;

import java.util.List;

public class ColorPaletteHelper {
    public static boolean checkIsPaletteLocked(Context context, long paletteId) {
        boolean check = false;
        List<Long> lockedPaletteIds = AppPreference.getLockedPalettes(context);
        if (lockedPaletteIds != null) {
            for (long id: lockedPaletteIds) {
                if (id == paletteId) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }
}
