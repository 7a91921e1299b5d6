/*
 * Three states of the user: not logged in, logged in, or restricted.
 */
package jp.co.evrerio.irodori.model;

public enum UserStatus {
    NO_LOGIN,
    LOGGED_IN,
    RESTRICTED
}
