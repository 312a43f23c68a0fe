/*
 * Stand-in for androidx.renderscript.RenderScript (the build tools' renderscript support library),
 * which no registry serves: the context that scripts run in. Only the members the app calls.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
	private Context context;

	private RenderScript(Context context) {
		this.context = context;
	}

	public static RenderScript create(Context context) {
		return new RenderScript(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/** The application context it was created with; null once destroyed. */
	public final Context getApplicationContext() {
		return context;
	}

	/** Frees the context; a destroyed RenderScript is not used again. */
	public void destroy() {
		context = null;
	}
}
