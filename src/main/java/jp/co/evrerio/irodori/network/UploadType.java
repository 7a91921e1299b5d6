/*
 * Kinds of image upload, each carrying the number sent as the upload endpoint's type query.
 */
package jp.co.evrerio.irodori.network;

public enum UploadType {
    THUMBNAIL(1),PROFILE(2),POST(3);
    private int number;

    UploadType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

}
