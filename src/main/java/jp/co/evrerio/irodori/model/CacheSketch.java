/*
 * Holds a sketch entity id and whether it is the user's own sketch; the file name is set apart
 * from the constructor and stays null until setFileName is called.
 */
package jp.co.evrerio.irodori.model;

public class CacheSketch {

    private long entityId;
    private boolean isMySketch ;
    private String fileName;

    public CacheSketch(long entityId, boolean isMySketch) {
        this.entityId = entityId;
        this.isMySketch = isMySketch;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public boolean isMySketch() {
        return isMySketch;
    }

    public void setMySketch(boolean mySketch) {
        isMySketch = mySketch;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
