/*
 * Nine texture filters, each naming an effect file, a display name and a vignette flag, which is
 * false for all nine.
 */
package jp.co.evrerio.irodori.model;

public enum  SketchEffect {
    FILTER_NONE("filter_image_none", "no filter", false),
    FILTER_BRUSH("filter_image_brush", "brush", false),
    FILTER_JEANS("filter_image_jeans", "jeans", false),
    FILTER_LEATHER("filter_image_leather", "leather", false),
    FILTER_PAPER("filter_image_paper", "paper", false),
    FILTER_WOOD("filter_image_wood", "wood", false),
    FILTER_LIGHT_WOOD("filter_image_light_wood", "light wood", false),
    FILTER_BRICK("filter_image_brick", "brick", false),
    FILTER_WOOL("filter_image_wool", "wool", false);

    /**
     * These fields are public and have setters, and each enum constant is one shared instance, so
     * a change made through any reference is seen everywhere for the rest of the process.
     */
    public String effectFile;
    public String effectName;

    public boolean isVignette;
    SketchEffect(String effectFile, String effectName, boolean isVignette) {
        this.effectFile = effectFile;
        this.effectName = effectName;
        this.isVignette = isVignette;
    }

    public String getEffectFile() {
        return effectFile;
    }

    public void setEffectFile(String effectFile) {
        this.effectFile = effectFile;
    }

    public String getEffectName() {
        return effectName;
    }

    public void setEffectName(String effectName) {
        this.effectName = effectName;
    }

    /**
     * Reads the field directly; unlike the file and name, it has no setter.
     */
    public boolean isVignette() {
        return this.isVignette;
    }
}
