/*
 * Runs the configuration screen for one home-screen widget. Styles (WidgetConfig) appear as
 * swipeable preview cards in stylePager and in an action-bar spinner, and the option pages in
 * previewPager edit whichever style is current. Every edit marks the style as modified and
 * schedules a debounced write into SharedPreferences under appWidgetId, and the card's preview is
 * rebuilt from the provider's RemoteViews. Styles come from retained state, saved instance JSON,
 * older per-widget preferences, a raw JSON resource and JSON files on external storage, and they
 * can be saved, renamed, imported from the clipboard, shared or deleted. While busyDepth is above
 * zero, and when a spinner carries a tag, listener callbacks caused by the code's own UI updates
 * are dropped.
 */
package app.activity;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanvobex.audioplayer.widgetpackcommon.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is the listener for all of its controls, so each callback below tells its controls
 * apart by view id. ColorPickerDialog reports back through onColorPicked and clearColorTarget.
 */
@SuppressWarnings("ConstantConditions") public abstract class BaseWidgetConfigure extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, ColorPickerDialog.Callback {

	private static final String TAG = "BaseWidgetConfigure";

	/**
	 * These are bundle keys for fragment arguments: the dialogs read name, path and with_new_name,
	 * and StylePageFragment reads layoutId and index.
	 */
	private static final String ARG_NAME = "name";

	private static final String ARG_LAYOUTID = "layoutId";
	private static final String ARG_INDEX = "index";
	private static final String ARG_PATH = "path";
	private static final String ARG_NEW_NAME = "with_new_name";

	/**
	 * These string resources are the titles of the delete, rename and overwrite dialogs declared
	 * at the end of the class.
	 */
	private static final int R_DIALOG_DELETE = R.string.L;
	private static final int R_DIALOG_RENAME = R.string.l1li;
	private static final int R_DIALOG_OVERWRITE = R.string.llll;

	/**
	 * This preferences key records whether the advanced panel is open. showAdvanced and
	 * hideAdvanced write it, and onCreate reads it.
	 */
	private static final String PREF_ADVANCED = "advanced";

	/**
	 * The handler is created while the activity is constructed, so the delayed previews, persists
	 * and deletions it runs execute on the main thread.
	 */
	protected Handler handler = new Handler();

	/**
	 * This id comes from the launching intent. It is the prefix of every preference key
	 * persistStyle writes, and it selects the widget whose options computePreviewSize reads.
	 */
	private int appWidgetId;

	protected BaseCommonWidgetProvider provider;

	private ColorPickerDialog colorDialog;
	/**
	 * Holds the view id of the swatch button that opened the color dialog, or -1 when none did.
	 * onColorPicked decides which color to change from this value.
	 */
	private int pendingColorTarget = -1;

	private ViewGroup rootGroup;

	private SwatchDrawable bgSwatch;
	private SwatchDrawable textSwatch;
	private SwatchDrawable iconsSwatch;

	private ViewGroup styleHost;
	/**
	 * stylePager shows one card per entry of styles, and its current item decides which style
	 * currentStyle returns.
	 */
	protected ViewPager stylePager;
	protected CardPagerAdapter cardAdapter;
	protected ArrayList<WidgetConfig> styles;
	private StylePagerAdapter pageAdapter;
	/**
	 * previewPager holds the option pages (StylePagerAdapter) whose controls edit the current
	 * style.
	 */
	private ViewPager previewPager;

	/**
	 * pageLayoutIds must have the same length as optionTitleIds, and onCreate throws otherwise.
	 * sizeOptionCount is the number of numbered entries bindSizeListeners adds after the first,
	 * fixed entry.
	 */
	protected int[] pageLayoutIds;
	protected int[] optionTitleIds;
	protected int contentLayoutId;
	protected int defaultStylesResId;
	protected int sizeOptionCount = 8;

	/**
	 * Both values stay -1 until computePreviewSize runs. -1 equals
	 * ViewGroup.LayoutParams.MATCH_PARENT, so refreshCard then lets the preview fill its
	 * container.
	 */
	private int previewHeight = -1;
	private int previewWidth = -1;

	private ArrayAdapter<WidgetConfig> styleAdapter;

	/**
	 * When another option page is shown, its controls are reloaded from the current style.
	 */
	private ViewPager.OnPageChangeListener previewPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override public void onPageSelected(final int position) {
			bindCurrentPage(position);
		}
	};

	private ViewGroup advancedPanel;
	private Button advancedToggle;
	private boolean advancedVisible;
	private SharedPreferences prefs;

	/**
	 * Set when the first style was built from older per-widget preference keys. saveStyleAndFinish
	 * uses it only to pick the toast duration.
	 */
	private boolean fromLegacyPrefs;

	private PageIndicator styleIndicator;

	/**
	 * Runs when the user swipes to another style card. It moves the spinner to match, applies the
	 * new style to the option pages after 300 ms (a repost cancels the earlier one), and persists
	 * it after 1000 ms. While the activity is busy, programmatic page changes are ignored.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override public void onPageSelected(final int position) {
			if (!isBusy()) {
				syncSpinner(position);
				handler.removeCallbacks(applyCurrentRunnable);
				handler.postDelayed(applyCurrentRunnable, 300);
				schedulePersist();
			}
		}
	};

	private PageIndicator previewIndicator;

	private Menu optionsMenu;
	private ShareActionProvider shareProvider;
	private Intent shareIntent;

	/**
	 * The callbacks are empty, so this object only serves as the handle that onStart passes to
	 * bindService and onStop passes to unbindService.
	 */
	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name, final IBinder service) {

		}

		@Override public void onServiceDisconnected(final ComponentName name) {

		}
	};

	protected int receiveCount;
	/**
	 * Counts matching broadcasts. Because the count is post-incremented, the first three
	 * broadcasts (count 0, 1, 2) do nothing, and from the fourth on (count 3) every existing card
	 * is redrawn.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(final Context context, final Intent intent) {
			if ((!isFinishing()) && (receiveCount++ >= 3)) defaultStylesApplied();
		}
	};

	// While above zero, listener callbacks caused by programmatic UI updates are ignored
	private int busyDepth;

	private Spinner styleSpinner;

	/**
	 * Appends every JSON file in the style folder whose name starts with the provider prefix. A
	 * file that fails to parse or has an empty label is skipped. File.listFiles gives no order, so
	 * the order of appended styles is not fixed.
	 */
	private void loadStyleFiles() {
		final File dir = styleDir();
		if (!dir.exists()) return;

		final String PREFIX = provider.getPrefix();
		final File[] children = dir.listFiles((dir1, filename) -> (filename.startsWith(PREFIX) && filename.endsWith(".json")));

		if (children != null) for (File f : children) {
			final WidgetConfig s = readStyleFile(f);
			if (s == null || TextUtils.isEmpty(s.label)) continue;

			styles.add(s);
		}
	}

	/**
	 * From here on, getResources returns the application's Resources instead of this activity's.
	 * Before attach, appResources is null, so getResources falls back to the superclass.
	 */
	@Override protected void attachBaseContext(final Context context) {
		super.attachBaseContext(context);
		appResources = context.getApplicationContext().getResources();
	}

	@Override public Resources getResources() {
		return appResources != null ? appResources : super.getResources();
	}

	private String resPackage;

	private Resources appResources;


	/**
	 * cards maps a page position to its CardHolder. The result is null while no holder is
	 * registered for the current position.
	 */
	public final ViewGroup currentPageGroup() {
		final CardHolder holder = cardAdapter.cards.get(stylePager.getCurrentItem());
		return holder != null ? holder.root : null;
	}

	/**
	 * For a position that is already added, FragmentPagerAdapter.instantiateItem returns the
	 * existing fragment. pageView stays null until that fragment's onCreateView has run, which is
	 * why bindPage checks for null.
	 */
	private ViewGroup pageGroup(final int page) {
		return ((StylePageFragment) pageAdapter.instantiateItem(previewPager, page)).pageView;
	}

	protected final void applyStylePreview(final WidgetConfig style) {
		bindPage(previewPager.getCurrentItem(), style);
	}

	protected final void bindCurrentPage(final int page) {
		bindPage(page, currentStyle());
	}

	/**
	 * An index outside the list, or a null entry, is ignored. busy only covers the setCurrentItem
	 * call, so pageChangeListener does not add its own delayed work. After 200 ms, once the page
	 * animation has moved, the style is read again from the pager's current item before it is
	 * applied and persisted.
	 */
	private void selectStyle(final int index) {
		if (styles == null || index < 0 || index >= styles.size()) return;

		WidgetConfig currentStyle = styles.get(index);

		if (currentStyle == null) {
			return;
		}

		setBusy(true);
		stylePager.setCurrentItem(index, true);
		handler.postDelayed(() -> {
			final WidgetConfig currentStyle1 = styles.get(stylePager.getCurrentItem());
			applyStylePreview(currentStyle1);
			schedulePersist();
		}, 200);
		setBusy(false);
	}

	/**
	 * Both adapters are rebuilt while the activity is busy. The spinner is then moved with a plain
	 * setSelection rather than selectSpinner, so no tag is left behind and the resulting
	 * onItemSelected callback switches to the new last style.
	 */
	private void addStyle(final WidgetConfig style) {
		setBusy(true);
		styles.add(style);
		cardAdapter.notifyChanged();
		refreshStyleList();
		setBusy(false);

		styleSpinner.setSelection(styles.size() - 1);
	}

	/**
	 * Reads the pager's item at the moment it runs, not at the moment it was posted, so a delayed
	 * run applies whichever style is current by then.
	 */
	protected Runnable applyCurrentRunnable = () -> applyStylePreview(styles.get(stylePager.getCurrentItem()));

	/**
	 * This is the marker selectSpinner puts on a spinner. consumeTag only tests for a non-null
	 * tag, so any object would work as well.
	 */
	private Object spinnerTag = new Object();

	/**
	 * Each fragment is one option page. Its arguments carry the layout to inflate and the page
	 * index, which the activity uses to choose listeners and values.
	 */
	public static final class StylePageFragment extends Fragment {
		ViewGroup pageView;

		/**
		 * Clearing the bundle keeps no per-view state across re-creation. The controls are filled
		 * from the current style in onResume instead.
		 */
		@Override public final void onSaveInstanceState(final Bundle outState) {
			outState.clear();
		}

		/**
		 * Reloads the page's controls from the current style every time the fragment resumes, so
		 * values never lag behind edits made while the fragment was off screen.
		 */
		@Override public final void onResume() {
			super.onResume();
			((BaseWidgetConfigure) getActivity()).bindCurrentPage(getArguments().getInt(ARG_INDEX));
		}

		/**
		 * Only listeners are attached here, through bindPageContent. The values are filled in by
		 * onResume via bindCurrentPage.
		 */
		@Override public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			final Bundle args = getArguments();

			pageView = (ViewGroup) inflater.inflate(args.getInt(ARG_LAYOUTID), container, false);
			((BaseWidgetConfigure) getActivity()).bindPageContent(pageView, args.getInt(ARG_INDEX));

			return pageView;
		}

		public static StylePageFragment newInstance(final int styleID, final int pageIndex) {
			final StylePageFragment f = new StylePageFragment();
			final Bundle b = new Bundle(2);
			b.putInt(ARG_LAYOUTID, styleID);
			b.putInt(ARG_INDEX, pageIndex);
			f.setArguments(b);
			return f;
		}
	}

	/**
	 * The page count comes from optionTitleIds, and onCreate has already checked that
	 * pageLayoutIds is the same length, so getItem never indexes past it.
	 */
	final class StylePagerAdapter extends FragmentPagerAdapter {
		public StylePagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override public final int getCount() {
			return optionTitleIds.length;
		}

		@Override public final Fragment getItem(final int position) {
			return StylePageFragment.newInstance(pageLayoutIds[position], position);
		}

		@Override public final CharSequence getPageTitle(final int position) {
			return getString(optionTitleIds[position]).toUpperCase(Locale.getDefault());
		}
	}

	/**
	 * Writes the current style to the widget's preferences without touching the preview.
	 */
	private Runnable persistRunnable = () -> {
		final WidgetConfig style = currentStyle();
		if (style != null) persistStyle(style);
	};

	/**
	 * Does the same write as persistRunnable and then rebuilds the current card's preview from
	 * scratch. markModifiedAndSchedule posts this one after an edit.
	 */
	private Runnable persistAndNotifyRunnable = () -> {
		final WidgetConfig style = currentStyle();
		if (style != null) {
			persistStyle(style);
			refreshCurrentCard();
		}
	};

	/**
	 * reset is true, so the card's old views are removed and the RemoteViews are applied anew
	 * rather than reapplied.
	 */
	protected final void refreshCurrentCard() {
		final int itemToUpdate = stylePager.getCurrentItem();
		final CardHolder holder = cardAdapter.cards.get(itemToUpdate);
		if (holder != null) refreshCard(itemToUpdate, holder, true);
	}

	protected void onStyleEdited(final WidgetConfig style) {
	}

	protected void onStyleBound(final WidgetConfig style) {
	}




	/**
	 * Returns the live list object, not a copy.
	 */
	@Override public final Object getStyles() {
		return styles;
	}

	/**
	 * Loads the shared picker with the color that belongs to the given swatch id. Any other id
	 * leaves the opaque red default 0xFFFF0000. Nothing happens when there is no style or no
	 * dialog yet.
	 */
	private void updateColorDialog(final int id) {
		final WidgetConfig style = currentStyle();
		if (style == null || colorDialog == null) return;

		int color = 0xFFFF0000;
		if (id == R.id.iiii) color = style.bgColor;
		else if (id == R.id.W) color = style.textColor;
		else if (id == R.id.p) color = style.iconsColor;

		colorDialog.setColor(color);
	}


	/**
	 * The override has an empty body, so calls to startIntentSender on this activity launch
	 * nothing.
	 */
	@Override public void startIntentSender(final IntentSender intent, final Intent fillInIntent,
			final int flagsMask, final int flagsValues, final int extraFlags, final Bundle options)
			throws IntentSender.SendIntentException {
	}

	/**
	 * configureTransition first disables every transition type, and then only the appearing types
	 * are enabled, so the panel animates in. hideAdvanced enables only the disappearing types. The
	 * choice is stored in the preferences.
	 */
	private void showAdvanced() {
		if (advancedVisible) return;
		final ViewGroup host = styleHost;
		LayoutTransition transition = host.getLayoutTransition();
		if (transition == null) {
			transition = new LayoutTransition();
			host.setLayoutTransition(transition);
		}
		configureTransition(transition);
		transition.enableTransitionType(LayoutTransition.APPEARING);
		transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		advancedToggle.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.D), null);
		advancedPanel.setVisibility(View.VISIBLE);
		prefs.edit().putBoolean(PREF_ADVANCED, true).apply();
		advancedVisible = true;
	}



	/**
	 * Maps each checkbox id to one flag bit and sets or clears that bit through setFlag. For the
	 * three inverted boxes (1024, 2048 and 4), checked clears the bit: checking the 1024 box turns
	 * flags 0x4C0 into 0x0C0. An unknown id returns before any change. While busy, the bind
	 * methods set boxes from code, and those callbacks are ignored.
	 */
	@Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isBusy()) return;
		final int id = buttonView.getId();
		currentStyle();

		int mask = 0;
		boolean add = isChecked;
		if (id == R.id.v) mask = 16;
		else if (id == R.id.m) mask = 32;
		else if (id == R.id.n) mask = 64;
		else if (id == R.id.ab) mask = 128;
		else if (id == R.id.ac) mask = 256;
		else if (id == R.id.u) mask = 512;
		else if (id == R.id.Y) {
			mask = 1024;
			add = !isChecked;
		} else if (id == R.id.E) {
			mask = 2048;
			add = !isChecked;
		} else if (id == R.id.G) {
			mask = 4;
			add = !isChecked;
		} else return;
		setFlag(mask, add);
	}

	/**
	 * The three swatch ids open the shared color dialog and remember which swatch asked. One id
	 * saves and finishes, and the toggle id opens or closes the advanced panel.
	 */
	@Override public void onClick(final View v) {
		final int id = v.getId();

		if (id == R.id.iiii || id == R.id.W || id == R.id.p) {
			pendingColorTarget = id;
			showDialog(pendingColorTarget);
		} else if (id == R.id.d) saveStyleAndFinish();
		else if (id == R.id.true_) {
			if (advancedVisible) hideAdvanced();
			else showAdvanced();
		}

	}

	/**
	 * The style is saved and the widget refreshed before the superclass's own back handling runs.
	 */
	@Override public void onBackPressed() {
		saveStyleAndFinish();
		super.onBackPressed();
	}

	/**
	 * A launch without the redirect extra only confirms the widget and schedules a relaunch. The
	 * relaunched instance builds the whole screen, and the steps below run in order because later
	 * steps read fields that earlier steps set.
	 */
	@Override public void onCreate(final Bundle savedInstanceState) {
		final Intent i = getIntent();
		appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (!i.getBooleanExtra("redirect", false)) {
			// Confirm the widget at once, then relaunch this screen with the redirect flag set
			super.onCreate(savedInstanceState);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
			i.putExtra("redirect", true);
			handler.postDelayed(() -> startActivity(i), 750);
		} else {
			// The package of one of this module's own resources becomes the package used to
			// resolve "@" references in style JSON with getIdentifier.
			resPackage = getResources().getResourcePackageName(R.id._ׅ);
			pageLayoutIds = loadPageLayoutIds();
			optionTitleIds = new int[]{
					R.string._ׅ, R.string.lll1, R.string._0x0,
			};

			if (pageLayoutIds == null || optionTitleIds == null || pageLayoutIds.length == 0 ||
					(pageLayoutIds.length != optionTitleIds.length)) throw new RuntimeException("bad mOptionTitleIds or mOptionTitleIds");

			// Raised for the whole setup, so listener callbacks caused by the initial adapters and
			// selections are ignored. It is lowered again after the spinner adapter is built.
			setBusy(true);

			final Window window = getWindow();
			final Resources res = getResources();
			final DisplayMetrics dm = res.getDisplayMetrics();

			final int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			prefs = WidgetPrefs.getPreferences(this);

			setTitle(R.string.D);

			// Orientation is locked to portrait unless the screen is xlarge, or large with
			// max(width, height) * density at least 600. For example, a large screen of 800x480 px
			// at density 1.5 gives 800 * 1.5 = 1200, so it stays unlocked.
			if ((screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) && ((screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE) ||
					!(Math.max(dm.widthPixels, dm.heightPixels) * dm.density >= 600)))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// finish only marks the activity as finishing, so the setup below still runs for the
			// invalid id.
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				Log.e(TAG, "AppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID", new Exception());
				finish();
			}
			// initLayout runs before anything reads contentLayoutId, defaultStylesResId, provider
			// or the page arrays.
			initLayout();
			super.onCreate(savedInstanceState);

			// The OK result is set again in this instance, so the host also gets a confirmation
			// from the relaunched screen.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);

			setContentView(R.layout.ba);
			rootGroup = (ViewGroup) findViewById(R.id.IIII);

			styleHost = (ViewGroup) rootGroup.findViewById(R.id.z);
			advancedPanel = (ViewGroup) styleHost.findViewById(R.id.A);

			final LayoutInflater layoutInflater = getLayoutInflater();

			// The subclass content is inflated last but placed first
			layoutInflater.inflate(contentLayoutId, rootGroup, true);
			// The newly inflated content is the last child, and re-adding it at index 0 places it
			// before the children that came from the activity layout.
			View content = rootGroup.getChildAt(rootGroup.getChildCount() - 1);
			rootGroup.removeView(content);
			rootGroup.addView(content, 0);

			styleHost.findViewById(R.id.d).setOnClickListener(this);
			bgSwatch = newSwatch(dm);
			textSwatch = newSwatch(dm);
			iconsSwatch = newSwatch(dm);

			// Styles are taken from the first source that yields them: the object kept across a
			// configuration change, then the JSON written by onSaveInstanceState, and later the
			// defaults.
			final RetainingActivity.RetainedState state = (RetainingActivity.RetainedState) getLastCustomNonConfigurationInstance();
			Object sTyles = (state != null) ? state.styles : null;
			if (sTyles instanceof ArrayList) styles = (ArrayList) sTyles;
			else {
				if (savedInstanceState != null) {
					final String jsonString = savedInstanceState.getString("widgetStylesJson");
					if (!TextUtils.isEmpty(jsonString)) styles = readStyles(new StringReader(jsonString), true);
				}
			}

			WidgetConfig legacy = null;
			// Older setups kept keys made from the widget id and a suffix. Widget 42, for example,
			// would have "42flags" or "42shadow". If either key exists and nothing was restored,
			// those values become an extra style labeled with a fixed string.
			if ((styles == null) &&
					(prefs.contains(appWidgetId + "flags") ||
					prefs.contains(appWidgetId + "shadow"))) {
				legacy = provider.loadWidgetConfig(this, prefs, appWidgetId);
				legacy.label = getString(R.string._ׅ0x1);
				fromLegacyPrefs = true;
			}
			final ActionBar actionBar = getActionBar();
			actionBar.setCustomView(R.layout.bh);
			styleSpinner = (Spinner) actionBar.getCustomView();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			// The tag makes consumeTag swallow the first selection callback that setting an
			// adapter produces.
			styleSpinner.setTag(new Object());

			// Built-in styles come from the raw JSON resource, and the user's saved style files
			// are appended after them. If the resource fails to parse, only the files are loaded.
			if ((defaultStylesResId != 0) && (styles == null)) {
				try {
					styles = readStyles(new InputStreamReader(res.openRawResource(defaultStylesResId), "UTF-8"), false);
				} catch (Exception e) {
					Log.e(TAG, "", e);
					styles = new ArrayList<>();
				}
				loadStyleFiles();
			}
			if (styles == null) styles = new ArrayList<>();

			// At least one style must exist, because the pagers, currentStyle and the spinner
			// index into the list.
			if (styles.size() == 0) {
				Log.e(TAG, "Failed to get styles for " + this + ", using empty style");
				styles.add(provider.createWidgetConfig());
			}

			if (styles != null && styles.size() > 0) {
				// The style from older preferences goes in front, so on a fresh start (page 0) it
				// is the one selected.
				if (legacy != null) styles.add(0, legacy);
				int p = 8;
				// Converts 8 dp to pixels with rounding. At density 2.0, 8 * 2.0 + 0.5 = 16.5,
				// which truncates to 16 px.
				int horizontalSpace = (int) (dm.density * p + 0.5f);
				// The adapter holds its own copy of the list, so every change to styles has to be
				// pushed to it again through refreshStyleList.
				styleAdapter = new ArrayAdapter<WidgetConfig>(this, R.layout.L, new ArrayList<>(styles)) {
					@Override public View getView(final int position, final View convertView, final ViewGroup parent) {
						final TextView view = (TextView) super.getView(position, convertView, parent);
						view.setText(getItem(position).label);
						return view;
					}

					@Override public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
						final TextView view = (TextView) super.getDropDownView(position, convertView, parent);
						view.setText(getItem(position).label);
						view.setPadding(horizontalSpace, view.getPaddingTop(), horizontalSpace, view.getPaddingBottom());
						return view;
					}
				};
				styleAdapter.setDropDownViewResource(R.layout.D);
			}

			setBusy(false);

			stylePager = (ViewPager) rootGroup.findViewById(R.id.af);
			cardAdapter = new CardPagerAdapter(getSupportFragmentManager(), styles.size());
			stylePager.setAdapter(cardAdapter);

			int stylePageIndex;
			// After re-creation the saved card index is restored. On a fresh start no page-change
			// event fires for page 0, so the listener is called by hand to sync the spinner and
			// schedule the first preview and persist.
			if (savedInstanceState != null) {
				stylePageIndex = savedInstanceState.getInt("currentStyleIndex");
				selectStyle(stylePageIndex);
			} else {
				pageChangeListener.onPageSelected(stylePageIndex = 0);
			}
			styleIndicator = (PageIndicator) rootGroup.findViewById(R.id.U);
			styleIndicator.setViewPager(stylePager, stylePageIndex);
			styleIndicator.setOnPageChangeListener(pageChangeListener);


			// The adapter is set, then the spinner is moved with selectSpinner, which leaves a
			// tag, and the listener is attached last.
			if (styleSpinner != null && styleAdapter != null && stylePager != null) {
				styleSpinner.setAdapter(styleAdapter);
				selectSpinner(styleSpinner, stylePager.getCurrentItem());
				styleSpinner.setOnItemSelectedListener(this);
			}

			previewPager = (ViewPager) styleHost.findViewById(R.id.C);
			final ViewPager pager = previewPager;
			// optionTitleIds has three entries, and a limit of 2 keeps every option page alive, so
			// pageGroup finds a view for any page index.
			pager.setOffscreenPageLimit(2);
			pageAdapter = new StylePagerAdapter(getSupportFragmentManager());
			previewPager.setAdapter(pageAdapter);
			previewIndicator = (PageIndicator) styleHost.findViewById(R.id.B);
			previewIndicator.setViewPager(previewPager);
			previewIndicator.setOnPageChangeListener(previewPageListener);
			advancedToggle = (Button) styleHost.findViewById(R.id.true_);
			advancedToggle.setOnClickListener(this);
			// hideAdvanced returns at once while advancedVisible is still false, so on this path
			// the panel keeps the visibility it has in the layout.
			if (prefs.getBoolean(PREF_ADVANCED, false)) showAdvanced();
			else hideAdvanced();
		}
	}

	/**
	 * Builds a 20 dp square swatch, rounded to pixels. At density 1.5 that is 20 * 1.5 + 0.5 =
	 * 30.5, so 30 px.
	 */
	private static SwatchDrawable newSwatch(final DisplayMetrics dm) {
		final SwatchDrawable swatch = new SwatchDrawable();
		swatch.setBounds(0, 0, (int) (20.0f * dm.density + 0.5f), (int) (20 * dm.density + 0.5f));
		return swatch;
	}

	/**
	 * The swatch is set as the button's right-hand compound drawable, using the bounds newSwatch
	 * gave it.
	 */
	private void bindSwatchButton(final View view, final SwatchDrawable swatch) {
		final Button button = (Button) view;
		button.setOnClickListener(this);
		button.setCompoundDrawables(null, null, swatch, null);
	}

	@Override protected Dialog onCreateDialog(final int id) {
		// With no current style the superclass handles the request, and no picker is created.
		if (currentStyle() == null) return super.onCreateDialog(id);

		// One picker is shared by all dialog ids; onPrepareDialog reloads the color every time
		// the dialog is shown.
		if (colorDialog == null) colorDialog = new ColorPickerDialog(this, this);
		updateColorDialog(id);
		return colorDialog.dialog;
	}

	/**
	 * The share intent starts with empty text. onOptionsItemSelected fills in the current style's
	 * name and JSON when the share item is picked.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu._ׅ, menu);
		MenuItem shareItem = menu.findItem(R.id.R);
		shareProvider = (ShareActionProvider) shareItem.getActionProvider();
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "");
		shareProvider.setShareIntent(shareIntent);
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A pending tag means the callback came from selectSpinner and is dropped. The other spinners
	 * write the style index, or the font family, into the current style with a 50 ms debounce, and
	 * the style-list spinner switches cards only when the position differs from the current card.
	 */
	@SuppressWarnings("MagicNumber") @Override public void onItemSelected(final AdapterView<?> parent, View view,
			final int position, final long id) {
		if (consumeTag(parent)) return;

		final WidgetConfig style = currentStyle();
		final int pId = parent.getId();

		if (pId == R.id.IiIi) {
			if (style != null && style.state != position) {
				style.state = position;
				markModifiedAndSchedule(style, 50);
			}
		} else if (pId == R.id.T) {
			if (stylePager != null && stylePager.getCurrentItem() != position) selectStyle(position);
		} else if (pId == R.id.k) {
			if (style != null && style.fontFamily != position) {
				style.fontFamily = position;
				markModifiedAndSchedule(style, 50);
			}
		}
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.K) {
			// With no path argument the flow starts from the current style's own name or file.
			promptSaveStyle(null);
		} else if (id == R.id.li11) {
			final WidgetConfig s = currentStyle();
			if (s != null) {
				// The compact JSON form has no path or isModified fields, so the copied text
				// describes only the look of the style.
				final String value = styleToJson(s);
				if (!TextUtils.isEmpty(value)) {
					((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(value);
					Toast.makeText(this, R.string.l1ll, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.r) {
			final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			final CharSequence textContent = clipboardManager.getText();
			if (!TextUtils.isEmpty(textContent)) {
				final String text = textContent.toString();
				// Only the outermost {...} of the clipboard text is parsed
				final int startIndex = text.indexOf('{');
				final int stopIndex = text.lastIndexOf('}');
				if (startIndex != -1 && stopIndex != -1 && (startIndex < stopIndex)) {
					final String json = text.substring(startIndex, stopIndex + 1);
					JsonReader reader = null;
					try {
						reader = new JsonReader(new StringReader(json));
						reader.setLenient(true);
						final WidgetConfig newStyle = readStyle(reader, false);
						if (newStyle != null) {
							final String label = newStyle.label;
							// The file name comes from the pasted label, or "Style" when the label
							// is empty. The label is then rewritten from the chosen file name so
							// that the list matches the file.
							final File styleFile = newStyleFile(TextUtils.isEmpty(label) ? "Style" : label);
							if (styleFile != null) {
								newStyle.label = styleNameOf(styleFile);
								newStyle.path = styleFile.getAbsolutePath();
								// The imported style is written to its own new file before it is
								// added, so it survives a restart through loadStyleFiles.
								writeStyleJson(new OutputStreamWriter(new FileOutputStream(styleFile), "UTF-8"), newStyle, true);
								addStyle(newStyle);
								Toast.makeText(this, getString(R.string.l1l1, newStyle.label), Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								Log.e(TAG, "", e);
							}
						}
					}
				}
			}
		} else if (id == R.id.c) {
			final WidgetConfig style = currentStyle();
			// Only styles backed by an existing file can be deleted. Built-in and restored styles
			// without a path are left alone.
			if (style != null && style.path != null) {
				final File styleFile = new File(style.path);
				if (styleFile.exists()) {
					final FragmentManager fm = getSupportFragmentManager();
					final DeleteStyleDialog dialog = new DeleteStyleDialog();
					final Bundle b = new Bundle();
					b.putString(ARG_NAME, style.label);
					b.putString(ARG_PATH, styleFile.getAbsolutePath());
					dialog.setArguments(b);
					dialog.show(fm, "dialog_delete_confirm");
				}
			}
		} else if (id == R.id.R) {
			if (shareProvider != null && shareIntent != null) {
				final WidgetConfig style = currentStyle();
				if (style != null) {
					// The intent is refreshed on every press, but the method still returns the
					// superclass result so the share provider handles the menu item itself.
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, style.label);
					shareIntent.putExtra(Intent.EXTRA_TEXT, styleToJson(style));
					shareProvider.setShareIntent(shareIntent);
				}
			}
			return super.onOptionsItemSelected(item);
		} else return super.onOptionsItemSelected(item);
		return true;
	}

	@Override public void onNothingSelected(final AdapterView<?> parent) {
	}

	@Override public void onPause() {
		try {
			// Unregistering a receiver that is not registered throws, and that exception is
			// ignored here.
			unregisterReceiver(receiver);
		} catch (Exception ignored) {
		}
		super.onPause();
	}

	@Override protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A reused dialog has to reload the color for whichever swatch opened it this time.
		updateColorDialog(id);
	}

	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		final WidgetConfig s = currentStyle();
		// Deleting needs a backing file, saving and copying need a current style, and pasting
		// needs clipboard text.
		menu.findItem(R.id.c).setEnabled(s != null && s.path != null);
		menu.findItem(R.id.K).setEnabled(s != null);
		menu.findItem(R.id.li11).setEnabled(s != null);
		final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		menu.findItem(R.id.r).setEnabled(clipboardManager.hasText());
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Only user drags are handled, since the bind methods set progress from code. The alpha bars
	 * rebuild the color with its RGB kept: progress 128 on bgColor 0xFF336699 gives 0x80336699.
	 * The plain-value bars store progress directly, with a 0 ms or 50 ms debounce.
	 */
	@SuppressWarnings("MagicNumber") @Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (!fromUser) return;

		final int id = seekBar.getId();
		WidgetConfig style = currentStyle();

		if (id == R.id.ll11) {
			style = currentStyle();
			if (style != null) {
				setBgColor(Color.argb(progress, Color.red(style.bgColor), Color.green(style.bgColor),
						Color.blue(style.bgColor)));
			}
		} else if (id == R.id.o) {
			style = currentStyle();
			if (style != null) {
				setIconsColor(Color.argb(progress, Color.red(style.iconsColor), Color.green(style.iconsColor),
						Color.blue(style.iconsColor)), false);
			}
		} else if (id == R.id.N) {
			style = currentStyle();
			if (style != null) {
				style.widgetHeight = progress;
				onStyleEdited(style);

				markModifiedAndSchedule(style, 0);
			}
		} else if (id == R.id._ׅ) {
			style = currentStyle();
			if (style != null) {
				style.aaAlpha = progress;
				markModifiedAndSchedule(style, 0);
			}
		} else if (id == R.id.Iili) {
			style = currentStyle();
			if (style != null && style.size != progress) {
				style.size = progress;
				markModifiedAndSchedule(style, 50);
			}
		} else if (id == R.id.aa) {
			if (style != null && style.titleFontSize != progress) {
				style.titleFontSize = progress;
				markModifiedAndSchedule(style, 50);
			}
		} else if (id == R.id.l) {
			if (style != null && style.fontSize != progress) {
				style.fontSize = progress;
				markModifiedAndSchedule(style, 50);
			}
		}
	}

	/**
	 * Attaches listeners to a freshly inflated option page according to its index. Values are
	 * filled in later by bindPage.
	 */
	protected final void bindPageContent(final ViewGroup root, final int pageIndex) {
		switch (pageIndex) {
		case 0:
			bindSizeListeners(root);
			break;
		case 1: {
			bindSwatchButton(root.findViewById(R.id.W), textSwatch);

			final int spinnerId = R.id.k;
			final int arrayId = R.array._ׅ;
			final int arrayId2 = R.array.D;
			final Spinner spinner = (Spinner) root.findViewById(spinnerId);
			if (spinner != null) {
				final CharSequence[] items = getResources().getTextArray(arrayId);
				final CharSequence[] items2 = arrayId2 != 0 ? getResources().getTextArray(arrayId2) : null;

				// The spinner lists the first array followed by the second: 3 items and 2 items
				// give 5 entries, and the second array's items take positions 3 and 4. Those
				// positions are what onItemSelected stores as fontFamily.
				if (items2 != null && items2.length > 0) {
					final CharSequence[] items1 = new CharSequence[items.length + items2.length];
					System.arraycopy(items, 0, items1, 0, items.length);
					System.arraycopy(items2, 0, items1, items.length, items2.length);
					final ArrayAdapter adapter1 = new ArrayAdapter(this, R.layout.L, 0, items1);
					adapter1.setDropDownViewResource(R.layout.D);
					spinner.setAdapter(adapter1);
					selectSpinner(spinner, 0);
					spinner.setOnItemSelectedListener(this);
				} else {
					final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.L, 0, items);
					adapter.setDropDownViewResource(R.layout.D);
					spinner.setAdapter(adapter);
					selectSpinner(spinner, 0);
					spinner.setOnItemSelectedListener(this);
				}
			}

			final SeekBar textSize = (SeekBar) root.findViewById(R.id.l);
			textSize.setOnSeekBarChangeListener(this);
			// A maximum of 10 limits the font-size progress, and so the stored value, to 0 through
			// 10.
			textSize.setMax(MAX_FONT_SIZE);

			final SeekBar titleSize = (SeekBar) root.findViewById(R.id.aa);
			titleSize.setOnSeekBarChangeListener(this);
			titleSize.setMax(MAX_FONT_SIZE);

			((CheckBox) root.findViewById(R.id.ab)).setOnCheckedChangeListener(this);
			((CheckBox) root.findViewById(R.id.m)).setOnCheckedChangeListener(this);
			((CheckBox) root.findViewById(R.id.ac)).setOnCheckedChangeListener(this);
			((CheckBox) root.findViewById(R.id.n)).setOnCheckedChangeListener(this);
			((CheckBox) root.findViewById(R.id.Y)).setOnCheckedChangeListener(this);
			((CheckBox) root.findViewById(R.id.E)).setOnCheckedChangeListener(this);
			break;
		}
		case 2:
			bindColorListeners(root);
			break;
		}
	}

	/**
	 * Attaches the listeners for page 0. The corner bar and the style spinner are optional,
	 * because a layout may omit them.
	 */
	public void bindSizeListeners(final ViewGroup root) {
		final Resources res = getResources();
		bindSwatchButton(root.findViewById(R.id.iiii), bgSwatch);

		final SeekBar bgAlpha = (SeekBar) root.findViewById(R.id.ll11);
		final SeekBar shadowAlpha = (SeekBar) root.findViewById(R.id.N);
		final CheckBox cbBG = (CheckBox) root.findViewById(R.id.u);
		final SeekBar cornes = (SeekBar) root.findViewById(R.id.Iili);
		bgAlpha.setOnSeekBarChangeListener(this);
		shadowAlpha.setOnSeekBarChangeListener(this);
		cbBG.setOnCheckedChangeListener(this);
		if (cornes != null) {
			cornes.setOnSeekBarChangeListener(this);
		}

		final Spinner style = (Spinner) root.findViewById(R.id.IiIi);
		if (style != null) {
			// One fixed entry plus sizeOptionCount numbered ones; with 8 the spinner holds 9, and
			// the position is stored as style.state.
			final List<String> strings = new ArrayList<>(sizeOptionCount + 1);
			strings.add(res.getString(R.string.iIiI));
			for (int i = 1; i <= sizeOptionCount; i++) {
				strings.add(res.getString(R.string.I1iI, i));
			}
			final ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.L, strings);
			adapter.setDropDownViewResource(R.layout.D);
			style.setAdapter(adapter);
			// The tag swallows the selection callback that setting the adapter triggers, so the
			// style's value is not overwritten with position 0.
			style.setTag(new Object());
			style.setOnItemSelectedListener(this);
		}
	}

	/**
	 * Attaches the listeners for page 2: the icon swatch, two alpha bars and two flag checkboxes.
	 */
	public void bindColorListeners(final ViewGroup root) {
		bindSwatchButton(root.findViewById(R.id.p), iconsSwatch);

		final SeekBar alpha = (SeekBar) root.findViewById(R.id._ׅ);
		final SeekBar logoAlpha = (SeekBar) root.findViewById(R.id.o);
		logoAlpha.setOnSeekBarChangeListener(this);
		alpha.setOnSeekBarChangeListener(this);
		final CheckBox cbPlayPause = (CheckBox) root.findViewById(R.id.v);
		cbPlayPause.setOnCheckedChangeListener(this);
		final CheckBox show_times = (CheckBox) root.findViewById(R.id.G);
		show_times.setOnCheckedChangeListener(this);
	}

	@Override public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override public void onStopTrackingTouch(final SeekBar seekBar) {
	}

	@Override protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// The framework restores view states such as checkbox values, and busy keeps those changes
		// from being written into the style.
		setBusy(true);
		super.onRestoreInstanceState(savedInstanceState);
		setBusy(false);
	}

	@Override public void onResume() {
		// This lowers the level that onStart raised. setBusy clamps at zero, so an extra call
		// cannot make the level negative.
		setBusy(false);
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvobex.audioplayer.STATUS_CHANGED");
		filter.addAction("com.lanvobex.audioplayer.AA_CHANGED");
		filter.addAction("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED");
		filter.addAction("android.intent.action.MEDIA_REMOVED");
		// Four broadcast actions are watched, and each one counts toward the card refresh in the
		// receiver.
		registerReceiver(receiver, filter);
	}


	@Override public void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Saves the card index and the full JSON form, including path and isModified, which
		// onCreate reads back when no retained list exists.
		outstate.putInt("currentStyleIndex", stylePager.getCurrentItem());
		final String json = serializeStyles();
		outstate.putString("widgetStylesJson", json);
	}

	@Override public void onStart() {
		// busy stays raised until onResume, so callbacks during restart are ignored. The service
		// is both bound and started, and a failure to start it is logged without stopping the
		// activity.
		setBusy(true);
		final Intent i = new Intent().setComponent(new ComponentName(getPackageName(), "com.lanvobex.audioplayer.player.PlayerService"));
		bindService(i, serviceConn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		try {
			startService(i);
		} catch (Throwable t) {
			Log.w(TAG, "", t);
		}
		super.onStart();
	}

	@Override public void onStop() {
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound, and
			// that case is only logged.
			unbindService(serviceConn);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "", e);
		}
		super.onStop();
	}

	protected abstract void initLayout();

	/**
	 * Redraws every card that exists without reset, so each one reapplies new RemoteViews onto the
	 * view it already has.
	 */
	protected final void defaultStylesApplied() {

		for (int i = 0; i < cardAdapter.cards.size(); i++) {
			final CardHolder holder1 = cardAdapter.cards.valueAt(i);
			if (holder1 != null) refreshCard(cardAdapter.cards.keyAt(i), holder1, false);
		}
	}

	/**
	 * Fills its bounds with one solid color and reports itself as opaque. It ignores setAlpha and
	 * color filters, and callers make the color opaque through setSwatchColor.
	 */
	static final class SwatchDrawable extends Drawable {
		private final Paint paint = new Paint();

		public SwatchDrawable() {
			paint.setColor(0);
		}

		@Override public final void draw(Canvas canvas) {
			final Rect b = getBounds();
			canvas.drawRect(b, paint);
		}

		@Override public final int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override public final void setAlpha(int alpha) {
		}

		@Override public final void setColorFilter(ColorFilter colorFilter) {
		}

		/**
		 * Invalidates only when the color really changes, which avoids a redraw for each unchanged
		 * update.
		 */
		public final void setColor(final int color) {
			if (paint.getColor() != color) {
				paint.setColor(color);
				invalidateSelf();
			}
		}
	}

	protected final void promptSaveAs(final String path) {
		promptSaveStyle(path);
	}

	/**
	 * For a style with a file and no name given, an overwrite dialog shows the current name and
	 * the next free name. With a name, or for a style without a file, the next free file name is
	 * proposed in the rename dialog. The fixed label used for the older-preferences style is
	 * proposed as "Style" instead.
	 */
	private void promptSaveStyle(String path) {
		final WidgetConfig currentStyle = currentStyle();
		if (currentStyle != null) {
			File styleFile;

			if (currentStyle.path != null) {
				final File contextStyle = new File(currentStyle.path);
				if (path == null) {
					final FragmentManager fm = getSupportFragmentManager();
					final OverwriteStyleDialog dialog = new OverwriteStyleDialog();
					final Bundle b = new Bundle();
					final File sample = newStyleFile(styleNameOf(contextStyle));
					if (sample == null) return;

					String newName = styleNameOf(sample);
					b.putString(ARG_NAME, styleNameOf(contextStyle));
					b.putString(ARG_NEW_NAME, newName);
					dialog.setArguments(b);
					dialog.show(fm, "dialog_overwrite");
					return;
				} else {
					styleFile = newStyleFile(path);
				}
			} else {
				String styleName = currentStyle.label;
				if (getString(R.string._ׅ0x1).equals(styleName)) {
					styleName = "Style";
				}
				styleFile = newStyleFile(
						styleName
				);
			}
			// A null file means the style folder does not exist, so no dialog is shown.
			if (styleFile == null) return;

			final FragmentManager fm = getSupportFragmentManager();
			final RenameStyleDialog dialog = new RenameStyleDialog();
			final Bundle b = new Bundle();
			b.putString(ARG_NAME, styleNameOf(styleFile));
			dialog.setArguments(b);
			dialog.show(fm, "dialog_name");
		}
	}

	/**
	 * Sets or clears one bit and schedules a save. For example, with flags 0x30, removing 16
	 * leaves 0x20.
	 */
	protected final void setFlag(final int flag, final boolean add) {
		final WidgetConfig s = currentStyle();
		if (s == null) return;
		s.flags = add ? (s.flags | flag) : (s.flags & ~flag);
		markModifiedAndSchedule(s, 50);
	}

	protected void onStyleChangedFlag(final WidgetConfig style) {
	}

	/**
	 * Page indexes 0, 1 and 2 match the page order of StylePagerAdapter. Any other index binds
	 * nothing.
	 */
	private void bindPage(final int page, final WidgetConfig style) {
		final ViewGroup group = pageGroup(page);
		if (group == null) return;
		switch (page) {
		case 0:
			bindAppearancePage(style, group);
			break;
		case 1:
			bindTextPage(style, group);
			break;
		case 2:
			bindIconsPage(style, group);
			break;
		}
	}

	private void setBgColor(final int argb) {
		final WidgetConfig style = currentStyle();
		if (style != null) {
			style.bgColor = argb;
			setSwatchColor(argb, bgSwatch);
			onStyleChangedFlag(style);
			markModifiedAndSchedule(style, 50);
		}
	}

	/**
	 * A color that comes from the picker and is not white in its RGB part also sets flag bit 8.
	 * For example, 0x80FFFFFF & 0xFFFFFF equals 0xFFFFFF, so white does not set it, whatever its
	 * alpha.
	 */
	private void setIconsColor(final int argb, final boolean fromPicker) {
		final WidgetConfig style = currentStyle();
		if (style != null) {
			style.iconsColor = argb;
			setSwatchColor(argb, iconsSwatch);
			if ((style.iconsColor & 0xFFFFFF) != 0xFFFFFF && fromPicker) {
				style.flags |= 8;
			}
			onStyleBound(style);
			markModifiedAndSchedule(style, 50);
		}
	}

	/**
	 * Each bind method raises busy while it sets controls from the style, so the resulting
	 * callbacks do not write the values back as edits.
	 */
	public void bindIconsPage(final WidgetConfig style, final ViewGroup group) {
		setBusy(true);
		setSwatchColor(style.iconsColor, iconsSwatch);
		final SeekBar logoAlpha = (SeekBar) group.findViewById(R.id.o);
		logoAlpha.setProgress(Color.alpha(style.iconsColor));
		final SeekBar alpha = (SeekBar) group.findViewById(R.id._ׅ);
		alpha.setProgress(style.aaAlpha);
		bindFlagCheckBox(style, group, R.id.v, 16);
		bindFlagCheck(style, group, R.id.G, 4, true);
		setBusy(false);
	}

	private void bindTextPage(final WidgetConfig style, final ViewGroup group) {
		setBusy(true);
		setSwatchColor(style.textColor, textSwatch);
		final SeekBar ts = (SeekBar) group.findViewById(R.id.aa);
		if (ts != null) ts.setProgress(style.titleFontSize);
		final SeekBar tss = (SeekBar) group.findViewById(R.id.l);
		if (tss != null) tss.setProgress(style.fontSize);
		final Spinner fs = (Spinner) group.findViewById(R.id.k);
		if (fs != null) {
			// A stored font family beyond the spinner's entries shows the first entry instead.
			if (style.fontFamily < fs.getAdapter().getCount()) {
				selectSpinner(fs, style.fontFamily);
			} else {
				selectSpinner(fs, 0);
			}
		}
		bindFlagCheckBox(style, group, R.id.m, 32);
		bindFlagCheckBox(style, group, R.id.ab, 128);
		bindFlagCheckBox(style, group, R.id.n, 64);
		bindFlagCheckBox(style, group, R.id.ac, 256);
		bindFlagCheck(style, group, R.id.Y, 1024, true);
		bindFlagCheck(style, group, R.id.E, 2048, true);
		setBusy(false);
	}

	/**
	 * A subclass returns true after consuming the value of a field it knows. When false is
	 * returned, readStyle skips the value.
	 */
	protected boolean readExtraField(final String fieldName, final JsonReader reader, final WidgetConfig s) throws IOException {
		return false;
	}

	/**
	 * Calls nest as a counter, so busy ends only after as many false calls as true calls. Extra
	 * false calls stop at zero.
	 */
	protected final void setBusy(final boolean busy) {
		if (busy) busyDepth += 1;
		else {
			busyDepth -= 1;
			if (busyDepth < 0) busyDepth = 0;
		}
	}

	// A tag left by a programmatic selection swallows the one resulting callback
	protected static boolean consumeTag(final AdapterView<?> spinner) {
		final boolean ignore = spinner.getTag() != null;
		if (ignore) spinner.setTag(null);
		return ignore;
	}

	@Override public final void clearColorTarget() {
		pendingColorTarget = -1;
	}


	/**
	 * For the background and the icons, the picked RGB is combined with the style's current alpha,
	 * which the alpha bars control. The text color takes the picked value as it is.
	 */
	@Override public final void onColorPicked(final int color) {
		final WidgetConfig config = currentStyle();
		if (config == null) return;
		if (pendingColorTarget == R.id.iiii) {
			setBgColor(Color.argb(Color.alpha(config.bgColor), Color.red(color), Color.green(color), Color.blue(color)));
		} else if (pendingColorTarget == R.id.W) {
			final WidgetConfig style = currentStyle();
			if (style != null) {
				style.textColor = color;
				setSwatchColor(color, textSwatch);
				markModifiedAndSchedule(style, 50);
			}
		} else if (pendingColorTarget == R.id.p) {
			setIconsColor(Color.argb(Color.alpha(config.iconsColor), Color.red(color), Color.green(color), Color.blue(color)), true);
		}
	}

	/**
	 * The swatch always shows the color fully opaque, even when the stored alpha is lower.
	 */
	private static void setSwatchColor(final int argb, final SwatchDrawable d) {
		d.setColor(argb | 0xFF000000);
	}

	/**
	 * The first edit of a style marks it as modified and redraws the spinner labels. Each later
	 * edit cancels both pending writes, so only the last edit in a burst persists after the delay.
	 */
	private void markModifiedAndSchedule(final WidgetConfig style, final int delay) {
		if (!style.modified) {
			style.modified = true;
			styleAdapter.notifyDataSetChanged();
		}
		handler.removeCallbacks(persistAndNotifyRunnable);
		handler.removeCallbacks(persistRunnable);
		handler.postDelayed(persistAndNotifyRunnable, delay);
	}

	/**
	 * Reposting restarts the one-second wait, and a pending persistAndNotifyRunnable is left in
	 * place.
	 */
	protected final void schedulePersist() {
		handler.removeCallbacks(persistRunnable);
		handler.postDelayed(persistRunnable, 1000);
	}


	protected final void persistStyle(final WidgetConfig style) {
		final SharedPreferences.Editor editor = prefs.edit();
		style.save(editor, appWidgetId);
		editor.apply();
	}

	/**
	 * Returns null only before the pager or the list exists. Otherwise it returns the entry at the
	 * pager's current item.
	 */
	public final WidgetConfig currentStyle() {
		return stylePager != null && styles != null ? styles.get(stylePager.getCurrentItem()) : null;
	}

	/**
	 * Sizes the card's preview container, builds the widget's RemoteViews for that style with
	 * preview playback info, and either applies them into an empty container or reapplies them
	 * onto the existing child. Errors while applying are logged so that one bad preview does not
	 * stop the activity.
	 */
	public final void refreshCard(final int index, final CardHolder holder, final boolean reset) {
		final ViewGroup group = (ViewGroup) holder.root.findViewById(R.id.ae);
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) group.getLayoutParams();
		lp.height = previewHeight;
		lp.width = previewWidth;
		group.setLayoutParams(lp);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}
		final PlaybackInfo info = provider.getInstance(this).getPlaybackInfo(this);
		info.updateTime = System.currentTimeMillis();
		info.preview = true;
		final WidgetProviderBase.WidgetState buildState = new WidgetProviderBase.WidgetState();
		final WidgetConfig style = styles.get(index);
		final RemoteViews views = provider.buildViewsFor(this, info, style, buildState);
		if (reset) group.removeAllViews();
		try {
			if (group.getChildCount() == 0) {
				group.addView(views.apply(this, group));
			} else {
				views.reapply(this, group.getChildAt(0));
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	// Preview size follows the widget's current size, falling back to the given dimensions
	protected final void computePreviewSize(final int widthDimenId, final boolean useDefaultWidth, final int heightDimenId) {
		final Resources res = getResources();
		final float density = res.getDisplayMetrics().density;
		final Bundle options = AppWidgetManager.getInstance(this).getAppWidgetOptions(appWidgetId);
		final boolean portrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Portrait uses the widget's minimum width and maximum height, and landscape uses the
		// opposite pair. Bundle.getInt returns 0 for a missing key, which falls back to the
		// dimension resource. For example, 110 dp at density 2.0 gives 220.5, truncated to 220 px,
		// and the result is then capped at the screen size.
		final int widthDp = options.getInt(portrait ? "appWidgetMinWidth" : "appWidgetMaxWidth");
		if (!useDefaultWidth && widthDp > 0) {
			previewWidth = (int) (widthDp * density + 0.5f);
		} else {
			previewWidth = res.getDimensionPixelSize(widthDimenId);
		}
		if (previewWidth > res.getDisplayMetrics().widthPixels) {
			previewWidth = res.getDisplayMetrics().widthPixels;
		}
		final int heightDp = options.getInt(portrait ? "appWidgetMaxHeight" : "appWidgetMinHeight");
		if (heightDp != 0) {
			previewHeight = (int) (heightDp * density + 0.5f);
		} else {
			previewHeight = res.getDimensionPixelSize(heightDimenId);
		}
		if (previewHeight > res.getDisplayMetrics().heightPixels) {
			previewHeight = res.getDisplayMetrics().heightPixels;
		}
	}


	/**
	 * Handles the name typed into the rename dialog. If that file already exists, an overwrite
	 * dialog without an alternative name is shown. Otherwise a copy of the current style is
	 * written under the name and added as a new entry.
	 */
	public final void onDialogResult(final String tag, final String name) {
		if ("dialog_name".equals(tag)) {

			final File newStyleFile = styleFileFor(name);
			final WidgetConfig style = currentStyle();
			if (newStyleFile != null && style != null) {
				if (newStyleFile.exists()) {
					FragmentManager fm = getSupportFragmentManager();
					OverwriteStyleDialog dialog = new OverwriteStyleDialog();
					Bundle b = new Bundle();
					b.putString(ARG_NAME, name);
					dialog.setArguments(b);
					dialog.show(fm, "dialog_overwrite");
					return;
				}
				writeStyleToFile(newStyleFile, false, true);
			}
		}
	}

	protected final void syncSpinner(final int styleIndex) {
		if (styleSpinner != null) selectSpinner(styleSpinner, styleIndex);
	}

	/**
	 * Builds the file name as prefix, space, name, ".json". The name "Dark 2" becomes "<prefix>
	 * Dark 2.json". Returns null when the folder does not exist.
	 */
	private File styleFileFor(final String styleName) {
		final File folder = styleDir();
		if (!folder.exists()) return null;
		return new File(folder, provider.getPrefix() + " " + styleName + ".json");
	}

	protected final void scheduleSaveFor(final WidgetConfig style) {
		markModifiedAndSchedule(style, 50);
	}

	/**
	 * Replaces invalid characters with "_" and finds the first name that is not yet taken. A
	 * trailing number is the starting counter, so "Dark 3" tries "Dark 3", "Dark 4" and so on. A
	 * name without a number starts at 2, so "Dark" tries "Dark 2". An empty result starts from
	 * "Style 2". At most 101 numbers are tried.
	 */
	private File newStyleFile(final String styleName) {
		final String trimmed = styleName.trim();
		String origName = invalidCharPattern.matcher(trimmed).replaceAll("_");
		String prefix;
		int counter = 2;
		if (TextUtils.isEmpty(origName)) {
			prefix = "Style" + " ";
		} else {
			prefix = origName + " ";
			final Pattern p = Pattern.compile("\\s(\\d+)\\s*$");
			final Matcher m = p.matcher(origName);
			if (m.find()) {
				try {
					counter = Integer.parseInt(m.group(1));
					// The prefix is cut where the digits begin, so it keeps its separating space:
					// "Dark 3" gives "Dark ".
					prefix = origName.substring(0, m.start(1));
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		}

		File file = null;
		for (int i = counter; i <= counter + 100; i++) {
			file = styleFileFor(prefix + i);
			if (file == null) return null;
			if (!file.exists()) break;
		}
		return file;
	}

	/**
	 * The folder lies under Android/data on external storage, with an extra "_" before the package
	 * name below API level Q. It is created on every call when it is missing.
	 */
	private File styleDir() {
		final String PACKAGE = getPackageName();
		final String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" +
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "_" : "") + PACKAGE + "/widget_styles/";
		final File folder = new File(dirName);
		folder.mkdirs();
		return folder;
	}

	/**
	 * Reads a JSON array of style objects and stops at the first element that is not an object.
	 */
	private ArrayList<WidgetConfig> readStyleArray(final JsonReader reader, final boolean importStyles) throws IOException {
		final ArrayList<WidgetConfig> styleList = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			final WidgetConfig newStyle = readStyle(reader, importStyles);
			if (newStyle == null) return styleList;
			styleList.add(newStyle);
		}
		reader.endArray();
		return styleList;
	}

	/**
	 * Returns null if reading fails anywhere, and onCreate then falls back to other sources.
	 */
	private ArrayList<WidgetConfig> readStyles(final Reader src, final boolean importStyles) {
		JsonReader reader = null;
		ArrayList<WidgetConfig> s = null;
		try {
			reader = new JsonReader(src);
			reader.setLenient(true);
			s = readStyleArray(reader, importStyles);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}
		return s;
	}

	protected abstract int[] loadPageLayoutIds();

	protected void writeExtras(final JsonWriter writer, final WidgetConfig style) throws IOException {
	}

	/**
	 * Loads page 0 from the style: the background alpha comes from bgColor's alpha byte, and the
	 * spinner position comes from state.
	 */
	private void bindAppearancePage(final WidgetConfig style, final ViewGroup group) {
		setBusy(true);
		final SeekBar backgroundAlpha = (SeekBar) group.findViewById(R.id.ll11);
		final int color = style.bgColor;
		backgroundAlpha.setProgress(Color.alpha(color));
		final SeekBar shadowAlpha = (SeekBar) group.findViewById(R.id.N);
		shadowAlpha.setProgress(style.widgetHeight);
		final SeekBar cornersRadius = (SeekBar) group.findViewById(R.id.Iili);
		if (cornersRadius != null) {
			cornersRadius.setProgress(style.size);
		}
		setSwatchColor(color, bgSwatch);
		bindFlagCheckBox(style, group, R.id.u, 512);
		final Spinner styleSpinner = (Spinner) group.findViewById(R.id.IiIi);
		if (styleSpinner != null) selectSpinner(styleSpinner, style.state);
		setBusy(false);
	}

	/**
	 * Upper bound for both font-size seek bars.
	 */
	static final int MAX_FONT_SIZE = 10;

	protected static void bindFlagCheckBox(final WidgetConfig style, final ViewGroup group, final int id,
			final int flag) {
		bindFlagCheck(style, group, id, flag, false);
	}

	/**
	 * With negative set, the box is checked when the bit is clear. jumpDrawablesToCurrentState
	 * skips the check animation, since the change comes from code.
	 */
	private static void bindFlagCheck(final WidgetConfig style, final ViewGroup group, final int id, final int flag, final boolean negative) {
		final CheckBox cb = (CheckBox) group.findViewById(id);
		if (negative) cb.setChecked((style.flags & flag) == 0);
		else cb.setChecked((style.flags & flag) != 0);
		cb.jumpDrawablesToCurrentState();
	}

	/**
	 * The tag is set only when the position actually changes, because setSelection to the current
	 * position produces no callback that could consume it. Returns whether the selection moved.
	 */
	protected final boolean selectSpinner(final Spinner spinner, final int pos) {
		if (spinner.getSelectedItemPosition() != pos) {
			spinner.setTag(spinnerTag);
			spinner.setSelection(pos);
			return true;
		}
		return false;
	}

	/**
	 * A style with a file is rewritten in place (selectFile true, so no new entry). Pending writes
	 * are cancelled and the preferences are written at once, then the widget is rebuilt through
	 * the provider between two cache clears, and the activity finishes.
	 */
	private void saveStyleAndFinish() {
		try {
			final WidgetConfig style = currentStyle();
			if (style.path != null) {
				writeStyleToFile(new File(style.path), true, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		if (fromLegacyPrefs) {
			Toast.makeText(this, R.string.IIII, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.IIII, Toast.LENGTH_LONG).show();
		}

		handler.removeCallbacks(persistAndNotifyRunnable);
		handler.removeCallbacks(persistRunnable);
		persistRunnable.run();
		BaseCommonWidgetProvider.clearCache();
		boolean externalStorageMounted = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			externalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}
		provider.getPlaybackInfo(this, prefs, new int[]{appWidgetId}, !externalStorageMounted, provider.getInstance(this).getPlaybackInfo(this));
		BaseCommonWidgetProvider.clearCache();
		finish();
	}

	/**
	 * Writes every style in full form, with path and isModified, as one JSON array. Returns an
	 * empty string if writing fails.
	 */
	private String serializeStyles() {
		final StringWriter strOut = new StringWriter();
		JsonWriter writer = null;
		String json = "";
		try {
			writer = new JsonWriter(strOut);
			writer.setLenient(true);
			writer.beginArray();
			for (WidgetConfig s : styles) {
				writeStyle(writer, s, true);
			}
			writer.endArray();
			json = strOut.getBuffer().toString();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (writer != null) try {
				writer.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}
		return json;
	}

	/**
	 * Produces the compact form without path or isModified, and returns null on failure.
	 */
	private String styleToJson(final WidgetConfig style) {
		final StringWriter strOut = new StringWriter();
		String json = null;
		try {
			writeStyleJson(strOut, style, false);
			json = strOut.getBuffer().toString();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return json;
	}

	/**
	 * Sets a common duration with no stagger and turns every transition type off. Callers then
	 * enable only the types they need.
	 */
	private static void configureTransition(final LayoutTransition transition) {
		final int duration = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 250 : 125;
		transition.setDuration(duration);
		transition.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 0);
		transition.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
		transition.setStagger(LayoutTransition.CHANGING, 0);
		transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		transition.disableTransitionType(LayoutTransition.APPEARING);
		transition.disableTransitionType(LayoutTransition.DISAPPEARING);
		transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
		transition.disableTransitionType(LayoutTransition.CHANGING);
		transition.setAnimateParentHierarchy(true);
	}

	/**
	 * Numbers are written with Integer.toHexString, which drops leading zeros and uses lower case:
	 * flags 48 become "0x30", and a color of 0x00FF0000 becomes "#ff0000", which readColor parses
	 * back to the same value.
	 */
	private void writeStyle(final JsonWriter writer, final WidgetConfig s, final boolean full) throws IOException {
		writer.beginObject();
		writer.name("label").value(s.label);
		writer.name("flags").value("0x" + Integer.toHexString(s.flags));
		writer.name("style").value(s.state);
		writer.name("bg_color").value("#" + Integer.toHexString(s.bgColor));
		writer.name("text_color").value("#" + Integer.toHexString(s.textColor));
		writer.name("icons_color").value("#" + Integer.toHexString(s.iconsColor));
		writer.name("shadow_alpha").value("0x" + Integer.toHexString(s.widgetHeight));
		writer.name("corner_radius").value(s.size);
		writer.name("aa_alpha").value("0x" + Integer.toHexString(s.aaAlpha));
		writer.name("font_family").value(s.fontFamily);
		writer.name("font_size").value(s.fontSize);
		writer.name("title_font_size").value(s.titleFontSize);
		if (full) {
			writer.name("path").value(s.path);
			writer.name("isModified").value(s.modified);
		}
		writeExtras(writer, s);
		writer.endObject();
	}

	/**
	 * Starts from the provider's default config, so missing fields keep their defaults. path and
	 * isModified are read only when importing saved state. Other unknown fields go to
	 * readExtraField, or are skipped. A value that is not an object returns null.
	 */
	private WidgetConfig readStyle(final JsonReader reader, final boolean importStyles) throws IOException {
		final Resources res = getResources();
		final WidgetConfig style = provider.createWidgetConfig();
		if (reader.peek() != JsonToken.BEGIN_OBJECT) return null;
		reader.beginObject();
		String field;
		while (reader.hasNext()) {
			field = reader.nextName();
			if ("label".equals(field)) {
				String str = reader.nextString();
				if (str.startsWith("@")) {
					// If no string resource matches the reference, the raw "@" text is kept as the
					// label.
					final int id = res.getIdentifier(str, "string", resPackage);
					if (id != 0) str = res.getString(id);
				}
				style.label = str;
			} else if ("flags".equals(field)) {
				style.flags = readFlagNames(reader, "FLAG_", 0);
			} else if ("style".equals(field)) {
				style.state = readFlagNames(reader, "STYLE_", 1);
			} else if ("bg_color".equals(field)) {
				style.bgColor = readColor(reader, res);
			} else if ("text_color".equals(field)) {
				style.textColor = readColor(reader, res);
			} else if ("icons_color".equals(field)) {
				style.iconsColor = readColor(reader, res);
			} else if ("font_size".equals(field)) {
				style.fontSize = readFlagNames(reader, "FONT_INDEX_", 1);
			} else if ("font_family".equals(field)) {
				style.fontFamily = readFlagNames(reader, "FONT_FAMILY_", 1);
			} else if ("title_font_size".equals(field)) {
				style.titleFontSize = readFlagNames(reader, "FONT_INDEX_", 1);
			} else if ("shadow_alpha".equals(field)) {
				// Only the low 8 bits are kept: "0x1FF" parses to 511 and is stored as 255.
				style.widgetHeight = readFlags(reader) & 0xFF;
			} else if ("corner_radius".equals(field)) {
				style.size = readFlags(reader) & 0xFF;
			} else if ("aa_alpha".equals(field)) {
				style.aaAlpha = readFlags(reader) & 0xFF;
			} else if (importStyles && "isModified".equals(field)) {
				style.modified = reader.nextBoolean();
			} else if (importStyles && "path".equals(field)) {
				final JsonToken pathToken = reader.peek();
				if (pathToken == JsonToken.STRING) {
					style.path = reader.nextString();
				} else if (pathToken == JsonToken.NULL) {
					style.path = null;
					reader.nextNull();
				}
			} else if (!readExtraField(field, reader, style)) reader.skipValue();
		}
		reader.endObject();
		return style;
	}

	/**
	 * Accepts a JSON number, an "@" color resource, "#" hex or "0x" hex. The hex is parsed as a
	 * long because 8-digit values such as "80336699" exceed Integer.MAX_VALUE, and the cast then
	 * yields the signed ARGB int. Any other format gives 0.
	 */
	private int readColor(final JsonReader reader, final Resources res) throws IOException {
		int c = 0;
		if (reader.peek() == JsonToken.NUMBER) c = (int) reader.nextLong();
		else {
			String colorString = reader.nextString();
			if (colorString.startsWith("@")) {
				final int id = res.getIdentifier(colorString, "color", resPackage);
				if (id != 0) c = res.getColor(id);
			} else if (colorString.startsWith("#")) {
				c = (int) Long.parseLong(colorString.substring(1), 16);
			} else if (colorString.startsWith("0x")) {
				c = (int) Long.parseLong(colorString.substring(2), 16);
			}
		}
		return c;
	}

	// Names with the prefix are resolved to public static final fields of the provider class
	private int readFlagNames(final JsonReader reader, final String prefix, final int limit) throws IOException {
		int totalFlags = 0;
		final Class<?> wClass = provider.getClass();
		final String flagNames = reader.nextString();
		// Parts are split on "|". A limit of 0 splits every part, while a limit of 1 keeps the
		// whole string as one part. So "FLAG_A|0x10|5" ORs the field's value with 16 and 5 for
		// flags, but style and font fields take a single name. A part that fails to resolve or
		// parse is skipped.
		for (String flagName : pipePattern.split(flagNames, limit)) {
			try {
				if (flagName.startsWith(prefix)) {
					final Field field = wClass.getField(flagName);
					final int modifiers = field.getModifiers();
					if (!(Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))) continue;
					totalFlags = totalFlags | (Integer) field.get(null);
				} else {
					totalFlags = totalFlags | (flagName.startsWith("0x") ? (int) Long.parseLong(flagName.substring(2), 16) : Integer.parseInt(flagName));
				}
			} catch (Exception ignore) {
			}
		}
		return totalFlags;
	}

	/**
	 * Accepts "0x" hex or decimal. A value that cannot be parsed is logged and read as 0.
	 */
	private static int readFlags(final JsonReader reader) throws IOException {
		int flags = 0;
		final String str = reader.nextString();
		try {
			flags = str.startsWith("0x") ? (int) Long.parseLong(str.substring(2), 16) : Integer.parseInt(str);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return flags;
	}

	/**
	 * The style's path is set to the file it was read from, which later saves and deletions depend
	 * on. Returns null on any read error.
	 */
	private WidgetConfig readStyleFile(File file) {
		JsonReader reader = null;
		WidgetConfig s = null;
		try {
			reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			reader.setLenient(true);
			s = readStyle(reader, false);
			if (s != null) {
				s.path = file.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}
		return s;
	}

	/**
	 * Deletes the file, then finds the first entry with that path. The pager first moves to the
	 * previous card, kept within the list that remains: with 4 styles, removing index 3 selects 2,
	 * and removing index 0 selects 0. After 350 ms, once the page has changed, the entry is
	 * removed and the adapters, the spinner and the preview are refreshed.
	 */
	protected final void deleteStyleFile(final String path) {
		new File(path).delete();
		try {
			setBusy(true);
			for (int i = 0; i < styles.size(); i++) {
				final WidgetConfig style = styles.get(i);
				if (!path.equals(style.path)) continue;
				final int newStyleIndex;
				final int styleCount = styles.size();
				if (styleCount >= 2) {
					final int accurateIndex = i - 1;
					newStyleIndex = accurateIndex < styleCount - 1 ? accurateIndex : styleCount - 2;
				} else {
					newStyleIndex = 0;
				}
				stylePager.setCurrentItem(newStyleIndex > 0 ? newStyleIndex : 0, true);
				final int removedIndex = i;
				handler.postDelayed(() -> {
					styles.remove(removedIndex);
					cardAdapter.notifyChanged();
					refreshStyleList();
					syncSpinner(newStyleIndex > 0 ? newStyleIndex : 0);
					if (!styles.isEmpty()) {
						applyCurrentRunnable.run();
						schedulePersist();
					}
				}, 350);
				return;
			}
		} finally {
			setBusy(false);
		}
	}

	protected final boolean isBusy() {
		return busyDepth > 0;
	}

	/**
	 * Enables only the disappearing transition types, so the panel animates out, and stores the
	 * closed state.
	 */
	private void hideAdvanced() {
		if (!advancedVisible) return;
		final ViewGroup host = styleHost;
		LayoutTransition transition = host.getLayoutTransition();
		if (transition == null) {
			transition = new LayoutTransition();
			host.setLayoutTransition(transition);
		}
		configureTransition(transition);
		transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		transition.enableTransitionType(LayoutTransition.DISAPPEARING);
		advancedToggle.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.L), null);
		advancedPanel.setVisibility(View.GONE);
		prefs.edit().putBoolean(PREF_ADVANCED, false).apply();
		advancedVisible = false;
	}

	/**
	 * The message shows both the style's name and its file path. OK deletes by path.
	 */
	public static final class DeleteStyleDialog extends BaseDialogFragment {
		@Override public final Dialog onCreateDialog() {
			return new AlertDialog.Builder(getActivity())
					.setTitle(getString(R_DIALOG_DELETE))
					.setMessage(getResources().getString(R.string.null__2, getArguments().getString(ARG_NAME), getArguments().getString(ARG_PATH)))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(final DialogInterface dialog, final int which) {
							final BaseWidgetConfigure activity = (BaseWidgetConfigure) getActivity();
							getArguments().getString(ARG_NAME);
							activity.deleteStyleFile(getArguments().getString(ARG_PATH));
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}

	/**
	 * Every character outside word characters, space, underscore, hyphen, digits and $ @ ! = . ,
	 * is replaced by "_" in file names, so "a/b" becomes "a_b".
	 */
	private static final Pattern invalidCharPattern = Pattern.compile("[^\\w _\\-\\d\\$\\@\\!\\=\\.\\,]");

	/**
	 * The text field is prefilled with the proposed name and fully selected. OK sends the entered
	 * text to onDialogResult together with this fragment's tag, which selects the rename path when
	 * the tag is "dialog_name".
	 */
	public static final class RenameStyleDialog extends BaseDialogFragment {
		@Override public final Dialog onCreateDialog() {
			final View v = getActivity().getLayoutInflater().inflate(R.layout.bc, null);
			final EditText tv = (EditText) v.findViewById(R.id.y);
			final Dialog dialog;
			tv.setText(getArguments().getString(ARG_NAME));
			tv.selectAll();
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R_DIALOG_RENAME)
					.setView(v)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(final DialogInterface dialog, final int which) {
							((BaseWidgetConfigure) getActivity()).onDialogResult(getTag(), tv.getText().toString());
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			return dialog;
		}
	}

	/**
	 * OK overwrites the file with the given name. When an alternative name was passed, the neutral
	 * button offers it through promptSaveAs and cancel does nothing. Without one, cancel itself
	 * calls promptSaveAs with the original name, which proposes the next free name.
	 */
	public static final class OverwriteStyleDialog extends BaseDialogFragment {
		@Override public final Dialog onCreateDialog() {
			final AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R_DIALOG_OVERWRITE, getArguments().getString(ARG_NAME)))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(final DialogInterface dialog, final int which) {
							((BaseWidgetConfigure) getActivity()).saveNewStyle(getArguments().getString(ARG_NAME));
						}
					});
			final String sampleName = getArguments().getString(ARG_NEW_NAME);
			if (sampleName != null) {
				b.setNeutralButton(R.string.ll1l, new DialogInterface.OnClickListener() {
					@Override public void onClick(final DialogInterface dialog, final int which) {
						((BaseWidgetConfigure) getActivity()).promptSaveAs(sampleName);
					}
				});
				b.setNegativeButton(android.R.string.cancel, null);
			} else b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int which) {
					((BaseWidgetConfigure) getActivity()).promptSaveAs(getArguments().getString(ARG_NAME));
				}
			});
			return b.create();
		}
	}

	/**
	 * Rebuilds the card pager, the page indicator and the spinner's copy from the current list.
	 * Callers raise busy around this call.
	 */
	protected final void refreshStyleList() {
		cardAdapter.clear();
		styleIndicator.notifyDataSetChanged();
		styleAdapter.clear();
		styleAdapter.addAll(styles);
	}

	protected final void saveNewStyle(final String s) {
		final File file = styleFileFor(s);
		if (file == null) return;
		final WidgetConfig current = currentStyle();
		final String path = file.getAbsolutePath();
		final int count = styles.size();
		// Writing over the current style's own file updates it in place. Any other target writes a
		// copy that readStyleFile appends as a new entry.
		writeStyleToFile(file, current == null || path.equals(current.path), true);
		// Saved under another style's file, the entry read back replaces the one listed for it.
		for (int i = 0; i < count && styles.size() > count; i++) {
			if (!path.equals(styles.get(i).path)) continue;
			setBusy(true);
			// For example, with count 5 and the old file listed at index 2, the appended entry at
			// index 5 is removed and put in place of index 2.
			styles.set(i, styles.remove(count));
			cardAdapter.notifyChanged();
			refreshStyleList();
			setBusy(false);
			styleSpinner.setSelection(i);
		}
	}

	/**
	 * With selectFile false, the current style is marked as unmodified and a clone, renamed after
	 * the file, is written and read back as a new entry. With true, the current style is written
	 * as it is and only the list is refreshed. A toast shows the path on success or the error
	 * message on failure.
	 */
	private boolean writeStyleToFile(final File file, final boolean selectFile, final boolean toast) {
		WidgetConfig original = currentStyle();
		if (original == null) return false;
		if (!selectFile) {
			try {
				original.modified = false;
				original = (WidgetConfig) original.clone();
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, "", e);
				return false;
			}
			original.label = styleNameOf(file);
		}

		try {
			writeStyleJson(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), original, true);
			original.modified = false;
			if (!selectFile) addStyle(readStyleFile(file));
			else refreshStyleList();

			if (toast) {
				Toast.makeText(this, getString(R.string.l111) + "\n" + file, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
			Toast.makeText(this, getString(R.string.true_) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * Always writes the compact form, so style files carry no path or isModified. Indents with
	 * tabs when pretty is set, and closing the JsonWriter also closes the output.
	 */
	private void writeStyleJson(final Writer output, final WidgetConfig style, final boolean pretty) throws IOException {
		JsonWriter writer = null;
		try {
			writer = new JsonWriter(output);
			writer.setLenient(true);
			if (pretty) writer.setIndent("\t");
			writeStyle(writer, style, false);
		} finally {
			if (writer != null) writer.close();
		}
	}

	/**
	 * Removes the extension and the provider prefix plus its space. With a 4-character prefix, the
	 * offset is 5, so "<prefix> Dark 2.json" gives "Dark 2". A name too short for the prefix is
	 * returned without the prefix removed.
	 */
	private String styleNameOf(final File file) {
		final String filename = stripExtension(file.getName());
		final int offset = provider.getPrefix().length() + 1;
		if (offset < 0 || offset >= filename.length() - 1) return filename;
		else return filename.substring(offset);
	}

	/**
	 * The extension is removed only when the dot is past index 1, so ".json" stays unchanged.
	 */
	private static String stripExtension(final String name) {
		final int i = name.lastIndexOf('.');
		return i > 1 ? name.substring(0, i) : name;
	}

	/**
	 * Separator used by readFlagNames to split combined flag values.
	 */
	private Pattern pipePattern = Pattern.compile("\\|");
}
