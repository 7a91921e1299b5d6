/*
 * Derives the two layer file names of a saved sketch by appending c for the color-only layer and s
 * for the stroke layer to one base name.
 */
package jp.co.evrerio.irodori.model;

public class MySketchFileSet {

    public static final String SuffixColorOnlyLayer = "c";
    public static final String SuffixStrokeLayer = "s";

    private String fileNameColor;
    private String fileNameStroke;

    public String getFileNameColor() {
        return fileNameColor;
    }

    public String getFileNameStroke() {
        return fileNameStroke;
    }

    /**
     * Example: base abc gives abcc and abcs; a null base gives nullc and nulls.
     */
    public MySketchFileSet (String fileName){
        this.fileNameColor = fileName + SuffixColorOnlyLayer;
        this.fileNameStroke = fileName + SuffixStrokeLayer;
    }

}
