/*
 * Carries a reward-video failure as a checked exception holding an ad network name, a numeric
 * error code and a message. The message is either passed in by the caller or looked up from the
 * code. getMessage is overridden to return that stored text, because the implicit no-argument
 * super constructor leaves Exception's own message null.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

public class GNSVideoRewardException extends Exception {

    private String mAdnetworkName;

    private String mMessage;

    private int mCode;

    public static final String ADNETWORK_PRIVONIA = "Privonia";

    public static final int ERR_NETWORK_ERROR = 10401;

    public static final int ERR_VIDEO_SHOW_LIMIT_OVER = 10531;

    public static final int ERR_NO_EXISTS_ZONE_INFO = 10501;
    public static final int ERR_NO_EXISTS_ZONE_SOURCES = 10502;

    public static final int ERR_VIDEO_SHOW_RATE = 10541;

    public static final int ERR_VIDEO_SHOW_CANNOT = 10511;
    public static final int ERR_VIDEO_SHOW_PLAYING = 10521;

    public static final int ERR_OTHER = 90001;

    public GNSVideoRewardException(String adnetworkName, int code) {
        this.mAdnetworkName = adnetworkName;
        this.mCode = code;
        // The message is derived from the code, so a code such as ERR_NETWORK_ERROR yields its
        // matching fixed text.
        this.mMessage = _getMessageByCode(code);
    }

    public GNSVideoRewardException(String adnetworkName, int code, String message) {
        this.mAdnetworkName = adnetworkName;
        this.mCode = code;
        this.mMessage = message;
    }

    public String getAdnetworkName() {
        return mAdnetworkName;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Compares the code against each known constant in turn and returns its fixed Japanese
     * message. Any unlisted code, such as 12345, falls to the final generic message, so the result
     * is never empty.
     */
    private String _getMessageByCode(int code) {
        String message = "";
        if (code == ERR_NETWORK_ERROR) {
            message = "ネットワークエラーです。";
        } else if (code == ERR_NO_EXISTS_ZONE_INFO) {
            message = "Zone情報を取得できませんでした。";
        } else if (code == ERR_NO_EXISTS_ZONE_SOURCES) {
            message = "Zoneアドソースを取得できませんでした。";
        } else if (code == ERR_VIDEO_SHOW_LIMIT_OVER) {
            message = "動画広告再生上限を超えました。";
        } else if (code == ERR_VIDEO_SHOW_CANNOT) {
            message = "動画広告の準備ができていません。";
        } else if (code == ERR_VIDEO_SHOW_PLAYING) {
            message = "既に再生しています。";
        } else if (code == ERR_VIDEO_SHOW_RATE) {
            message = "広告配信比率により広告が取得できませんでした。";
        } else if (code == ERR_OTHER) {
            message = "エラーが発生しました。";
        } else {
            message = "例外エラーが発生しました。";
        }
        return message;
    }

}
