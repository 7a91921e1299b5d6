/*
 * Gson model for one sketch inside a category, with getters that soften missing data: the three
 * text getters return an empty string instead of null, and the difficulty getters clamp into the
 * range of SketchDifficulty levels. When read through CategoryParser, difficulty, indent and the
 * two flags accept booleans, numbers or strings.
 */
package jp.co.evrerio.irodori.network;

import com.google.gson.annotations.SerializedName;

import jp.co.evrerio.irodori.model.SketchDifficulty;

public class JsonSketch {
    @SerializedName("id")
    private String sketchId;
    @SerializedName("title")
    private String sketchName;
    @SerializedName("file_name")
    private String sketchFileName;
    @SerializedName("difficulty")
    private int difficulty;
    @SerializedName("indent")
    private int indent;
    @SerializedName("is_new")
    private boolean isNew;
    @SerializedName("is_locked")
    private boolean isLocked;
    @SerializedName("title_e")
    private String sketchNameEng;

    public String getSketchId() {
        return sketchId;
    }

    public void setSketchId(String sketchId) {
        this.sketchId = sketchId;
    }

    public String getSketchName() {
        if (null == this.sketchName) {
            return "";
        } else {
            return sketchName;
        }
    }

    public void setSketchName(String sketchName) {
        this.sketchName = sketchName;
    }

    public String getSketchFileName() {
        if (null == this.sketchFileName) {
            return "";
        } else {
            return sketchFileName;
        }
    }

    public void setSketchFileName(String sketchFileName) {
        this.sketchFileName = sketchFileName;
    }

    /**
     * Returns the stored difficulty clamped, while the setter stores whatever it is given, so a
     * value of 99 reads back as the top level.
     */
    public int getDifficulty() {
        return convertDifficulty(this.difficulty);
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean locked) {
        isLocked = locked;
    }

    public String getSketchNameEng() {
        if (null == this.sketchNameEng) {
            return "";
        } else {
            return sketchNameEng;
        }
    }

    public void setSketchNameEng(String sketchNameEng) {
        this.sketchNameEng = sketchNameEng;
    }

    public int getDifficultyWithIndent() {
        // インデント分調整した難易度の生成
        int computed = this.difficulty + this.indent;
        return convertDifficulty(computed);
    }

    // 難易度の調整メソッド
    private int convertDifficulty(int diffi) {
        SketchDifficulty[] sketchDifficulties = SketchDifficulty.values();

        // Takes the highest level from the last enum constant, so this depends on SketchDifficulty
        // declaring its levels in ascending order; values between 0 and that level pass through
        // unchanged.
        int maxDifficulty = sketchDifficulties[sketchDifficulties.length - 1].getDifficultyLevelId();
        if (maxDifficulty < diffi) {
            // IntentDifficulty more than max difficulty
            diffi = maxDifficulty;
        } else if(diffi < 0) {
            // Negative input such as -1 maps to VERY_EASY's level rather than to 0.
            diffi = SketchDifficulty.VERY_EASY.getDifficultyLevelId();
        }

        return diffi;
    }
}
