/*
 * Looks up resource ids by name and type at run time through Resources.getIdentifier, in the app's
 * own package. This avoids compile-time references to a specific R class.
 */
package jp.co.evrerio.common.gcm;

import android.content.Context;

public class Res {
	private static int getResourceId( String name, String kind, Context context){
		// getIdentifier returns 0 when no resource with this name and type exists, and every int
		// helper below passes that 0 on unchanged.
		return context.getResources().getIdentifier(name, kind, context.getPackageName());
	}
	
	public static String string(Context context, String name) {
		int id = getResourceId(name, "string", context);
		// An id of 0 from an unknown name makes getString throw Resources.NotFoundException.
		return context.getString(id);
	}
	
	public static int stringId(Context context, String name) {
		return getResourceId(name, "string", context);
	}
	
	public static int style(Context context, String name) {
		return getResourceId(name, "style", context);
	}
	
	public static int id(Context context, String name) {
		return getResourceId(name, "id", context);
	}
	
	public static int drawable(Context context, String name) {
		return getResourceId(name, "drawable", context);
	}
	
	public static int array(Context context, String name) {
		return getResourceId(name, "array", context);
	}
		
	public static int raw(Context context, String name) {
		return getResourceId(name, "raw", context);
	}
	
	public static int layout(Context context, String name) {
		return getResourceId(name, "layout", context);
	}
}
