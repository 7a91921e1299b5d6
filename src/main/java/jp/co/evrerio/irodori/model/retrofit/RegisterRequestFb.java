package jp.co.evrerio.irodori.model.retrofit;

/**
 * Same body as RegisterRequest; the Facebook user carries fb_token instead of a password.
 */
public class RegisterRequestFb extends RegisterRequest {
}
