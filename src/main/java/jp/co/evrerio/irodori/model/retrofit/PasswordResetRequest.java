/*
 * Request body holding a mail address and a platform number, filled through setters.
 */
package jp.co.evrerio.irodori.model.retrofit;

public class PasswordResetRequest {
    private String mailaddress;
    /**
     * Primitive int, so it is 0 until setPlatform is called.
     */
    private int platform;

    public String getMailaddress() {
        return mailaddress;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
