package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Short messages shown over the app.
 */
public final class ToastHelper {
	private ToastHelper() {}

	public static void showToast(Context context, int textRes) {
		show(context, textRes, 2000);
	}

	public static void showToastWithDuration(Context context, int textRes, int ms) {
		show(context, textRes, ms);
	}

	public static void show(Context context, int textRes, int ms) {
		show(context, 0, context.getText(textRes), null, ms);
	}

	/** A toast with text in color (0: the default look), an optional icon before it, long for ms above 2000 */
	@SuppressWarnings("deprecation")
	public static void show(Context context, int color, CharSequence text, Drawable icon, int ms) {
		Toast toast = Toast.makeText(context, text, ms > 2000? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if(color != 0 || icon != null) {
			TextView tv = new TextView(context);
			tv.setText(text);
			if(color != 0) {
				tv.setTextColor(color);
			}
			tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			toast.setView(tv);
		}
		toast.show();
	}
}
