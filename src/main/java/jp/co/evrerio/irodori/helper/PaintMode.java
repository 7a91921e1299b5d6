/*
 * Three constants, NORMAL, ERASER and SPOT, with no fields or methods.
 */
package jp.co.evrerio.irodori.helper;

public enum PaintMode {
    NORMAL,
    ERASER,
    SPOT
}
