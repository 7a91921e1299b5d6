/*
 * Lists three modes: plain color, linear gradient and radial gradient.
 */
package jp.co.evrerio.irodori.helper;

public enum ColorMode {
    COLOR, GRADIENT_LINEAR, GRADIENT_RADIAL
}
