// Stand-in for the support library's DisplayManagerCompat, which support-v4 r7 lacks and ACRA 4.9.2 calls:
// it hands on to the framework's DisplayManager.
package android.support.v4.hardware.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayManagerCompat {

	private final DisplayManager manager;

	private DisplayManagerCompat(Context context) {
		manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
	}

	/**
	 * New wrapper per call, unlike the support library's per-context cache.
	 */
	public static DisplayManagerCompat getInstance(Context context) {
		return new DisplayManagerCompat(context);
	}

	public Display[] getDisplays() {
		return manager.getDisplays();
	}
}
