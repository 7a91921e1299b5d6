/*
 * Four sketch difficulty levels, each carrying a numeric id and a display title; the ids run 0 to
 * 3 in declaration order, so here each equals ordinal().
 */
package jp.co.evrerio.irodori.model;

public enum SketchDifficulty {

    VERY_EASY(0, "VERY EASY"),
    EASY(1, "EASY"),
    NORMAL(2, "NORMAL"),
    HARD(3, "HARD");

    private final int difficultyLevelId;
    private final String difficultyLevelTitle;

    private SketchDifficulty(int difficultyLevel, String difficultyName) {
        difficultyLevelId = difficultyLevel;
        difficultyLevelTitle = difficultyName;
    }

    public int getDifficultyLevelId() {
        return difficultyLevelId;
    }

    public String getDifficultyLevelTitle() {
        return difficultyLevelTitle;
    }

}
