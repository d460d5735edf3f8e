package app.activity;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.SkinnableThemeManager;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.DialogHelper;
import com.lanvobex.widget.base.PseudoAlertDialog;

/**
 * The base of the app's activities: applies the skin's theme (the overlays of its options that are on) before the
 * content is inflated, inflates its content with the app's layout inflater (BaseLayoutInflater), and hosts pseudo alert
 * dialogs, keeping itself from being recreated while one is shown.
 */
@SuppressWarnings("rawtypes")
public abstract class ThemedActivity extends RetainingActivity implements PseudoAlertDialog.AlertDialogSupport, ActivityHost {
	/** Blocks recreation while locked (a dialog is shown); a recreation asked for meanwhile waits in pending */
	public final class RecreateGuard implements ActivityUi.Controller {
		private int locks;
		public boolean pending;

		public boolean isBlocked() {
			return locks > 0;
		}

		@Override
		public void lock() {
			locks++;
		}

		@Override
		public void unlock() {
			if(locks > 0 && --locks == 0 && pending) {
				pending = false;
				if(!isFinishing()) recreate();
			}
		}
	}

	protected SkinManager skinManager;
	public final RecreateGuard recreateGuard = new RecreateGuard();
	private LayoutInflater layoutInflater;
	private PseudoAlertDialog.ActivityDialogHost<ThemedActivity> dialogHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		skinManager = SkinManager.getInstance(this);
		((SkinnableThemeManager)getApplicationContext().getSystemService("__ThemeManager")).applySkinOptions(getTheme());
		onApplyTheme(skinManager, getTheme());
		super.onCreate(savedInstanceState);
	}

	/** Called before the content is inflated: the activity's theme can be completed here (see applyTheme) */
	public void onApplyTheme(SkinManager skinManager, Resources.Theme theme) {
	}

	/**
	 * Applies the style named after the activity's manifest theme plus typeSuffix (e.g. "AppDialog" + "_list"), when the
	 * app has one; a null suffix applies nothing.
	 */
	public void applyTheme(SkinManager skinManager, String typeSuffix, Resources.Theme theme) {
		if(typeSuffix == null) return;
		try {
			final ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
			final int base = info.getThemeResource();
			if(base == 0) return;
			final String name = getResources().getResourceEntryName(base) + typeSuffix;
			final int style = getResources().getIdentifier(name, "style", getPackageName());
			if(style != 0) theme.applyStyle(style, true);
		} catch(PackageManager.NameNotFoundException | Resources.NotFoundException e) {
			Log.e("ThemedActivity", "suffix=" + typeSuffix, e);
		}
	}

	/** The app's inflater, in this activity's context */
	@Override
	public LayoutInflater getLayoutInflater() {
		if(layoutInflater == null) {
			layoutInflater = Utils.appOf(this).getLayoutInflater().cloneInContext(this);
		}
		return layoutInflater;
	}

	/** Sets the content from a layout inflated by the app's inflater */
	public void applyContentView(int layoutResID) {
		final ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);
		final View v = getLayoutInflater().inflate(layoutResID, content, false);
		setContentView(v, v.getLayoutParams());
	}

	/** Sets the content; false when the activity is finishing and shows nothing */
	public boolean initContentView(int layoutResID) {
		if(isFinishing()) return false;
		applyContentView(layoutResID);
		return true;
	}

	@Override
	public PseudoAlertDialog.DialogHost getDialogHost() {
		if(dialogHost == null) {
			dialogHost = new PseudoAlertDialog.ActivityDialogHost<ThemedActivity>(this);
		}
		return dialogHost;
	}

	@Override
	public RecreateGuard getController() {
		return recreateGuard;
	}

	/** A dialog activity gets back presses as cancel requests */
	@Override
	public void onBackPressed() {
		if(this instanceof DialogHelper.Callback) {
			((DialogHelper.Callback)this).onCancelRequested();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// the dialogs this activity hosts end with it
		if(dialogHost != null) {
			dialogHost.getBus().dispatch(this, R.id.msg_event_shutdownActivity, 0, 0, this);
		}
		super.onDestroy();
	}
}
