/*
 * Callback for a color picker: a picked color int or an error message.
 */
package jp.co.evrerio.irodori.helper;

public interface SpotColorPick {
    void spotPickedColor(int pickedColorInt);
    void spotPickerError(String errorMessage);
}
