package jp.co.evrerio.common.gcm;

import android.content.Context;

/**
 * Resolves resource ids by name at run time against the package of the given context.
 */
public class Res {
	private static int getResourceId( String name, String kind, Context context){
		// getIdentifier returns 0 when nothing matches. Every method here passes that 0 on, except
		// string(), where getString(0) throws Resources.NotFoundException.
		return context.getResources().getIdentifier(name, kind, context.getPackageName());
	}
	
	public static String string(Context context, String name) {
		int id = getResourceId(name, "string", context);
		return context.getString(id);
	}
	
	public static int stringId(Context context, String name) {
		int id = getResourceId(name, "string", context);
		return id;
	}
	
	public static int style(Context context, String name) {
		int id = getResourceId(name, "style", context);
		return id;
	}
	
	public static int id(Context context, String name) {
		int id = getResourceId(name, "id", context);
		return id;
	}
	
	public static int drawable(Context context, String name) {
		int id = getResourceId(name, "drawable", context);
		return id;
	}
	
	public static int array(Context context, String name) {
		int id = getResourceId(name, "array", context);
		return id;
	}
		
	public static int raw(Context context, String name) {
		int id = getResourceId(name, "raw", context);
		return id;
	}
	
	public static int layout(Context context, String name) {
		int id = getResourceId(name, "layout", context);
		return id;
	}
}
