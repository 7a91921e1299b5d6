/*
 * Declares the Retrofit service for the app's server together with the constants its callers
 * share: base URLs from the build config, header names, token kinds, server error codes and the
 * keys of map-shaped request bodies. Retrofit builds the implementation from the annotations, and
 * each method only describes one request and returns an unsent Call. A caller such as
 * ImageUploader sends these calls through a connection built on API_END_POINT. Several endpoints
 * are reached through more than one method, differing only in body type, HTTP verb or which query
 * parameters are sent.
 */
package jp.co.evrerio.irodori.network;

import java.util.HashMap;
import java.util.Map;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.model.retrofit.BlockContainer;
import jp.co.evrerio.irodori.model.retrofit.CommentContainer;
import jp.co.evrerio.irodori.model.retrofit.CommentPost;
import jp.co.evrerio.irodori.model.retrofit.EndpointRequest;
import jp.co.evrerio.irodori.model.retrofit.Image;
import jp.co.evrerio.irodori.model.retrofit.Login;
import jp.co.evrerio.irodori.model.retrofit.PasswordResetRequest;
import jp.co.evrerio.irodori.model.retrofit.PostContainer;
import jp.co.evrerio.irodori.model.retrofit.ProfileContainer;
import jp.co.evrerio.irodori.model.retrofit.RegisterRequest;
import jp.co.evrerio.irodori.model.retrofit.RegisterRequestFb;
import jp.co.evrerio.irodori.model.retrofit.TimelineContainer;
import jp.co.evrerio.irodori.model.retrofit.UserInfoContainer;
import jp.co.evrerio.irodori.model.retrofit.UsersContainer;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {
    public static final int LIMIT_TIMELINE = 30;
    public static final int LIMIT_VIEW_USER = 10;
    public static final int LIMIT_POST_SEARCH = 30;
    public static final int LIMIT_GRID_LAYOUT =15;
    /**
     * Same server URL as API_END_POINT but without the trailing slash; Retrofit rejects a base URL
     * that does not end in "/", so of the two only API_END_POINT can serve as one.
     */
    public static final String GLIDE_ENDPOINT = BuildConfig.SERVER_URL;
    public static final String API_END_POINT = BuildConfig.SERVER_URL + "/";
    public static final String KEY_X_ACCESS_KEY = "X-ACCESS-KEY";
    public static final String VALUE_X_ACCESS_KEY = "YOUR_ACCESS_KEY";
    public static final String KEY_CONTENT_TYPE = "Content-Type";
    public static final String VALUE_CONTENT_TYPE = "application/json";
    public static final String KEY_JWT_HEADER_TOKEN = "X-HEADER-TOKEN";
    public static final String KEY_FB_HEADER_TOKEN = "X-FB-TOKEN";
    public static final int TYPE_JWT_TOKEN = 0;
    public static final int TYPE_FB_TOKEN = 1;
    /**
     * Key paired with the error code strings below; the codes are compared as plain strings.
     */
    public static final String ERROR_CODE_KEY = "errorCode";
    public static final String ERROR_TOKEN_INVALID = "E42002";
    public static final String ERROR_TOKEN_EXPIRED = "E42003";
    public static final String ERROR_INVALID_PLATFORM = "E60005";
    public static final String ERROR_EMAIL_VERIFY_FAILED = "E80001";

    // post login
    public static final String POST_LOGIN_KEY_MAILADDRESS = "mailaddress";
    public static final String POST_LOGIN_KEY_PASSWORD = "password";
    public static final String POST_LOGIN_KEY_FB_ID = "fb_id";
    public static final String POST_LOGIN_KEY_PLATFORM = "platform";
    public static final String POST_LOGIN_KEY_DEVICE_ID = "device_id";

    // post update profile
    public static final String POST_UPDATE_PROFILE_KEY_INTRODUCTION = "introduction";
    public static final String POST_UPDATE_PROFILE_KEY_PROFILE = "profile";

    // post post
    public static final String POST_KEY_RESOURCE_PATH = "resourcePath";
    public static final String POST_KEY_MESSAGE = "message";

    // post comments
    public static final String POST_COMMENTS_KEY_MESSAGE = "message";

    // post fb token
    public static final String POST_KEY_FB_TOKEN = "fb_token";

    // post password
    public static final String POST_PASSWORD_KEY_CURRENT_PASSWORD = "currentPassword";
    public static final String POST_PASSWORD_KEY_NEW_PASSWORD = "newPassword";

    /**
     * Values for the filter query of the longer getTimeline overloads.
     */
    public static final int GET_TIMELINE_FILTER_MY_PROFILE = 1;
    public static final int GET_TIMELINE_FILTER_OTHER_PROFILE = 2;
    public static final int GET_TIMELINE_FILTER_MY_AND_OTHER_PROFILE = 3;
    public static final int GET_TIMELINE_FILTER_BOOKMARK = 4;

    /**
     * The part map's keys become the part names in each Content-Disposition header, so a caller
     * can carry a filename inside the key, as ImageUploader does. The type query carries an
     * UploadType number.
     */
    @Multipart
    @POST("/v1/images/upload")
    Call<Image> postImageUpload(@PartMap Map<String, RequestBody> image, @Query("type") int imageType);

    /**
     * Both register methods hit the same path and differ only in the body class the converter
     * serializes.
     */
    @POST("/v1/register")
    Call<ResponseBody> postRegister(@Body RegisterRequest registerRequest);

    @POST("/v1/register")
    Call<ResponseBody> postRegisterFb(@Body RegisterRequestFb registerRequestFb);

    /**
     * The body is a flat string map whose keys are meant to be the POST_LOGIN_KEY_* constants; the
     * reply is converted into Login.
     */
    @POST("/v1/login")
    Call<Login> postLogin(@Body HashMap<String, String> map);

    /**
     * Unfollow, follow and the follows list share one path and differ only in HTTP verb.
     */
    @DELETE("/v1/me/follows/{targetUserId}")
    Call<ResponseBody> deleteFollows(@Path("targetUserId") int targetUserId);

    @POST("/v1/me/follows/{targetUserId}")
    Call<ResponseBody> postFollows(@Path("targetUserId") int targetUserId);

    /**
     * Cursor paging: Retrofit leaves a null query value out of the URL, so passing null for
     * nextPage sends only limit.
     */
    @GET("/v1/me/follows/{targetUserId}")
    Call<UsersContainer> getFollows(@Path("targetUserId") int targetUserId, @Query("limit")int limit, @Query("nextPage")String nextPage);

    @GET("/v1/me/followers/{targetUserId}")
    Call<UsersContainer> getFollowers(@Path("targetUserId") int targetUserId, @Query("limit")int limit, @Query("nextPage")String nextPage);

    @GET("/v1/users/{userId}/profile")
    Call<ProfileContainer> getProfile(@Path("userId") int userId);

    /**
     * Three overloads of one request, each adding parameters. Primitive ints are always sent, so a
     * caller leaves filter out by picking a shorter overload, while next_page, a String, is
     * omitted when null.
     */
    @GET("/v1/users/{user_id}/timeline")
    Call<TimelineContainer> getTimeline(@Path("user_id") int userId, @Query("offset") int offset, @Query("limit") int limit);

    @GET("/v1/users/{user_id}/timeline")
    Call<TimelineContainer> getTimeline(@Path("user_id") int userId, @Query("filter") int filterMode, @Query("offset") int offset, @Query("limit") int limit);

    @GET("/v1/users/{user_id}/timeline")
    Call<TimelineContainer> getTimeline(@Path("user_id") int userId, @Query("filter") int filterMode, @Query("offset") int offset, @Query("limit") int limit, @Query("next_page") String nextPage);

    @GET("/v1/posts/{postId}")
    Call<PostContainer> getPost(@Path("postId") int postId);

    /**
     * The second overload adds a search query by name; gender is sent by both.
     */
    @GET("/v1/users")
    Call<UsersContainer> getUsers(@Query("gender") int gender);

    @GET("/v1/users")
    Call<UsersContainer> getUsers(@Query("search") String userName, @Query("gender") int gender);

    /**
     * postId is a boxed Integer so a null leaves it out of the query; the three-argument overload
     * below sends only the paging parameters.
     */
    @GET("/v1/search/posts/")
    Call<TimelineContainer> getSearch(@Query("post") Integer postId, @Query("keyword") String keyword, @Query("offset") int offset, @Query("limit") int limit, @Query("next_page") String nextPage);

    @GET("/v1/search/posts/")
    Call<TimelineContainer> getSearch(@Query("offset") int offset, @Query("limit") int limit, @Query("next_page") String nextPage);

    @POST("/v1/me/device_token")
    Call<ResponseBody> postEndpoint(@Body EndpointRequest endpointRequest);

    /**
     * The body is a map of maps, so each outer key is serialized as a JSON object of string
     * fields; the path segment comes from profileId.
     */
    @POST("/v1/users/{userId}/profile")
    Call<ResponseBody> postUpdateProfile(@Path("userId") int profileId, @Body HashMap<String, HashMap<String, String>> hashMap);

    @POST("/v1/me/user_name")
    Call<ResponseBody>updateUserName(@Body Map<String, String>userName);

    @POST("/v1/me/thumbnail")
    Call<ResponseBody>updateThumbnail(@Body Map<String, String>imageData);

    /**
     * Unlike the other profile updates, this one converts its reply into a ProfileContainer.
     */
    @POST("/v1/me/profile/{user_id}")
    Call<ProfileContainer>updateUserData(@Path("user_id")int user_id, @Body Map<String, String>formData);

    @GET("/v1/me/info")
    Call<UserInfoContainer> getUserInfo();

    @POST("/v1/posts")
    Call<ResponseBody> post(@Body HashMap<String, String> hashMap);

    @DELETE("/v1/posts/{postId}")
    Call<ResponseBody> deletePost(@Path("postId") int postId);

    /**
     * The report reason travels as a path segment named report_reson, and the DELETE below uses
     * the same path.
     */
    @POST("/v1/posts/{postId}/report/{report_reson}")
    Call<ResponseBody> postReport(@Path("postId") int postId, @Path("report_reson") int report);

    @DELETE("/v1/posts/{postId}/report/{report_reson}")
    Call<ResponseBody> deleteReport(@Path("postId") int postId, @Path("report_reson") int report);

    /**
     * Like and bookmark each pair a POST and a DELETE on one path, with no body.
     */
    @POST("/v1/posts/{postId}/like")
    Call<ResponseBody> postLike(@Path("postId") int postId);

    @DELETE("/v1/posts/{postId}/like")
    Call<ResponseBody> deleteLike(@Path("postId") int postId);

    @DELETE("/v1/posts/{postId}/bookmark")
    Call<ResponseBody> deleteBookmark(@Path("postId") int postId);

    @POST("/v1/posts/{postId}/bookmark")
    Call<ResponseBody> postBookmark(@Path("postId") int postId);

    @POST("/v1/posts/{postId}/comments")
    Call<CommentPost> postComments(@Path("postId") int postId, @Body HashMap<String, String> hashMapComment);

    @GET("/v1/posts/{postId}/comments")
    Call<CommentContainer> getComments(@Path("postId") int postId, @Query("limit") int limit, @Query("nextPage") String nextPage);

    /**
     * Takes a long id, unlike the int ids elsewhere, in the path position where other post routes
     * put postId.
     */
    @POST("/v1/posts/{commentId}/report_comment/{reportReason}")
    Call<ResponseBody> reportComment(@Path("commentId") long commentId, @Path("reportReason") int reportReason);

    /**
     * Here the reason goes as a query parameter, not as a path segment as in the report routes.
     */
    @POST("/v1/me/blocks/{targetUserId}")
    Call<ResponseBody> postBlocks(@Path("targetUserId")int targetUserId,@Query("reason") int reason);

    @GET("/v1/me/blocks")
    Call<BlockContainer> getBlocks();

    @DELETE("/v1/me/blocks/{targetUserId}")
    Call<ResponseBody> deleteBlocks(@Path("targetUserId")int targetUserId);

    /**
     * These send no body and no parameters, so the request carries only what the HTTP client
     * itself adds.
     */
    @POST("/v1/logout")
    Call<ResponseBody> postLogout();

    @POST("/v1/email_confirm")
    Call<ResponseBody> postMailConfirm();

    @POST("/v1/password_reset")
    Call<ResponseBody> postPasswordReset(@Body PasswordResetRequest passwordResetRequest);

    @POST("/v1/me/password")
    Call<ResponseBody> postPassword(@Body HashMap<String, String> hashMap);

    @POST("/v1/me/fb_tracking")
    Call<ResponseBody> trackingFBProfile();

}
