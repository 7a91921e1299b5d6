/*
 * Declares no fields or methods, so an instance carries no data.
 */
package jp.co.evrerio.irodori.model.retrofit;

public class ImageUploadRequest {
}
