/*
 * Base activity that keeps every started activity in two static stacks of weak references and
 * links each instance to the app's state and message buses from onCreate until onDestroy. It
 * applies window flags from settings and recreates itself when the skin version differs from the
 * one captured at creation. Some framework callbacks are wrapped so that specific exceptions are
 * logged instead of thrown, and volume and search keys are routed to bus handlers. Static helpers
 * launch document and folder pickers with fixed request codes. handleActivityResult turns those
 * codes back into import, export and folder-setup messages, with a null payload when the user
 * cancels.
 */
package app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Browser;
import android.provider.DocumentsContract;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.PseudoAlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public abstract class BaseActivity extends ThemedActivity implements MsgBus.MsgBusSubscriber {
	/**
	 * Weak references to activities passed to registerSettingsActivity. Dead entries are only
	 * dropped lazily, by getTopSettingsActivity.
	 */
	private static GrowableArray<WeakReference<Activity>> settingsStack = new GrowableArray<>(true, 4, WeakReference.class);
	private static GrowableArray<WeakReference<Activity>> activityStack = new GrowableArray<>(true, 4, WeakReference.class);

	@Nullable
	public static Activity getTopActivity() {
		synchronized (activityStack) {
			// Scans from the most recently added entry and prunes each dead or finishing entry it
			// passes, so entries below the first live activity are never examined.
			for(int i = activityStack.size - 1; i >= 0; i--) {
				final WeakReference<Activity> ref = activityStack.items[i];
				if(ref != null) {
					final Activity act = ref.get();
					if((act != null) && !act.isFinishing()) {
						return act;
					}
				}
				activityStack.removeAt(i);
			}
		}
		return null;
	}

	public static void registerActivity(@NonNull final Activity act) {
		synchronized (activityStack) {
			activityStack.add(new WeakReference<>(act));
		}
	}

	/**
	 * With true, finishes every live activity in activityStack. With false, walks settingsStack
	 * instead but skips SettingsActivity instances. No entries are removed here; the getTop
	 * methods prune them later. A failing finish() is logged and the loop continues.
	 */
	public static void finishActivities(boolean onlyNonSettings) {
		synchronized (onlyNonSettings ? activityStack : settingsStack) {
			for(int i = (onlyNonSettings ? activityStack : settingsStack).size - 1; i >= 0; i--) {
				final WeakReference<Activity> ref = (onlyNonSettings ? activityStack : settingsStack).items[i];
				if(ref != null) {
					final Activity act = ref.get();
					if((act != null) && !act.isFinishing()) {
						if(onlyNonSettings || !(act instanceof SettingsActivity)) {
							try {
								act.finish();
							} catch (Throwable th) {
								Log.e("BaseActivity", "", th);
							}
						}
					}
				}
			}
		}
	}

	@Nullable
	public static Activity getTopSettingsActivity() {
		synchronized (settingsStack) {
			for(int i = settingsStack.size - 1; i >= 0; i--) {
				final WeakReference<Activity> ref = settingsStack.items[i];
				if(ref != null) {
					final Activity act = ref.get();
					if((act != null) && !act.isFinishing()) {
						return act;
					}
				}
				settingsStack.removeAt(i);
			}
		}
		return null;
	}

	public static void registerSettingsActivity(@NonNull final Activity act) {
		synchronized (settingsStack) {
			settingsStack.add(new WeakReference<>(act));
		}
	}


	/**
	 * Starts as NOOP so the unsubscribe in onDestroy does nothing if onCreate failed before
	 * assigning the real bus.
	 */
	private MsgBus msgBus = MsgBus.NOOP;
	@SuppressWarnings("WeakerAccess")
	protected StateBus stateBus = StateBus.NOOP;
	/**
	 * Bus looked up from this activity in onAttachedToWindow and passed to VolumeKeys. It stays
	 * NOOP until the window attaches, or if that lookup returns null.
	 */
	private StateBus attachedStateBus = StateBus.NOOP;

	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Skin version captured in onCreate. needsRecreate compares it with the skin manager's current
	 * version.
	 */
	private int skinVersion;

	private SharedPreferences prefs;

	/**
	 * Fetched once from the application under a custom service name, then cached for this
	 * activity.
	 */
	public final SharedPreferences getPrefs() {
		if(prefs == null) {
			prefs = (SharedPreferences)getApplication().getSystemService("__SharedPrefs");
		}
		return prefs;
	}

	/**
	 * Set by onDetachedFromWindow and cleared on attach. The delayed runnable posted in onDestroy
	 * checks it so it does not detach a window that has already detached.
	 */
	protected boolean detached;

	@Override
	public void setContentView(final int layoutResID) {
		// Delegates to the inherited applyContentView instead of the framework's implementation.
		applyContentView(layoutResID);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// An IllegalArgumentException or IndexOutOfBoundsException raised while dispatching is
		// logged, and the event is reported as unhandled (false).
		boolean flag = false;
		try {
			flag = super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException th) {
			Log.e("BaseActivity", "", th);
		} catch (IndexOutOfBoundsException th) {
			Log.e("BaseActivity", "", th);
		}
		return flag;
	}

	@Override
	public void startActivity(Intent intent) {
		// Only ACTION_VIEW intents with data that name this app's own package as
		// Browser.EXTRA_APPLICATION_ID are offered to ExternalLinks. When it returns true, nothing
		// is launched.
		if((intent != null)
				&& Intent.ACTION_VIEW.equals(intent.getAction())
				&& getPackageName().equals(intent.getStringExtra(Browser.EXTRA_APPLICATION_ID))
				&& (intent.getData() != null)) {
			if(ExternalLinks.handleBrowserIntent(this, intent)) {
				return;
			}
		}

		super.startActivity(intent);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Picker request codes are handled here before super, so every subclass gets the bus
		// messages without overriding this.
		handleActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	@CallSuper
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		final Context applicationContext = getApplicationContext();
		// Throws if the core service bus is missing. Because bus setup and window flags run before
		// super.onCreate, a subclass that calls super first finds stateBus and msgBus ready.
		stateBus = StateBus.Helper.fromContextMainThOrThrow(applicationContext, R.id.core_service);
		msgBus = stateBus.getStateMsgBus();
		msgBus.subscribe(this);

		skinVersion = SkinManager.getInstance(applicationContext).getVersion();

		if(AppSettings2.keep_screen_on) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if(AppSettings2.hide_status_bar) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
		}
		// Prefer a mode with the same resolution but a refresh rate above 61Hz
		if(BuildFlags.hasDisplayModes && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
			try {
				final Display display = getWindowManager().getDefaultDisplay();
				if(display != null) {
					final Display.Mode mode = display.getMode();
					final Display.Mode[] modes = display.getSupportedModes();
					// Takes the first supported mode, in array order, with the same physical size
					// and a refresh rate over 61, not the fastest one. For example, if the current
					// mode is 1080x2400 at 60 and the list holds 1080x2400 at 90 and then at 120,
					// the 90 mode is chosen.
					if((mode != null) && (modes != null) && (modes.length > 1)) {
						final int w = mode.getPhysicalWidth();
						final int h = mode.getPhysicalHeight();
						for(Display.Mode curMode: modes) {
							if((curMode != null) && (curMode.getPhysicalWidth() == w) && (curMode.getPhysicalHeight() == h)) {
								if(curMode.getRefreshRate() > 61) {
									getWindow().getAttributes().preferredDisplayModeId = curMode.getModeId();
									break;
								}
							}
						}
					}
				}
			} catch (Throwable th) {
				Log.e("BaseActivity", "", th);
			}
		}
		super.onCreate(savedInstanceState);
	}

	@CallSuper
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so an activity that restarts is added again. getTopActivity
		// tolerates these duplicates because it returns the first live entry it finds.
		registerActivity(this);
		syncMediaController();
	}

	@CallSuper
	@Override
	public void onStop() {
		// The controller is cleared on stop and restored by syncMediaController in the next
		// onStart.
		setMediaController(null);
		super.onStop();

		if(AppSettings2.check_for_skin_reload && (skinManager != null)) {
			skinManager.checkForReload();
		}
	}

	@CallSuper
	@Override
	public void onResume() {
		try {
			super.onResume();
		} catch (IllegalArgumentException th) {
			Log.e("BaseActivity", "", th);
			// If the field cannot be found or set, the failure is only logged, and the framework
			// may still report the missing super call.
			try {
				// Mark the super call as done so the framework doesn't throw
				final Field f = Activity.class.getDeclaredField("mCalled");
				f.setAccessible(true);
				f.set(this, true);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e2) {
				Log.e("BaseActivity", "", e2);
			}
		}
		// The skin check runs after resume, so a skin changed while this activity was in the
		// background takes effect on return.
		if(!isFinishing()) {
			if(needsRecreate()) {
				recreate();
			}
		}
	}

	@CallSuper
	@Override
	public void onDestroy() {
		setMediaController(null);
		msgBus.unsubscribe(this);
		super.onDestroy();

		// On API 25 and below, 32 ms after destroy, if the window has not detached yet, the
		// content is replaced with an empty View and onDetachedFromWindow is invoked directly.
		// That call sets detached and runs the superclass detach.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!detached) {
						setContentView(new View(BaseActivity.this));
						onDetachedFromWindow();
					}
				}
			}, 32);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		detached = true;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The search key is read from event.getKeyCode() and toggles the player menu through the
		// state bus's message bus. Volume keys go to VolumeKeys. Anything left unhandled falls
		// through to super.
		if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			MsgBus.Helper.fromContextOrThrow(this, R.id.core_state_bus).dispatch(null, R.id.state_toggle_player_menu, 0, 0, null);
			handled = true;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			handled = VolumeKeys.handleKey(this, keyCode, event, attachedStateBus);
		}
		if(!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only volume keys are intercepted on key up, so a search key release goes straight to
		// super.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			handled = VolumeKeys.handleKey(this, keyCode, event, attachedStateBus);
		}
		if(!handled) {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onAttachedToWindow() {
		detached = false;
		super.onAttachedToWindow();
		StateBus aStateBus = StateBus.Helper.fromContextMainTh(this, R.id.core_state_bus);
		if(aStateBus != null) {
			attachedStateBus = aStateBus;
		}
	}

	private boolean needsRecreate() {
		boolean recreateNow = false;
		// skinManager and recreateGuard are inherited. skinVersion is not updated here; a
		// recreated instance picks up the new version in its own onCreate.
		if((skinManager != null) && skinVersion != skinManager.getVersion()) {
			// Skin changed: defer the recreation while the guard blocks it
			if(recreateGuard.isBlocked()) {
				// While the guard blocks, each check sets pending again and returns false, so no
				// recreation happens.
				recreateGuard.pending = true;
			} else {
				recreateNow = true;
			}
		}
		return recreateNow;
	}

	@Override
	@CallSuper
	public void onBackPressed() {
		try {
			// An IllegalStateException from the back press is logged and the back action is
			// dropped.
			super.onBackPressed();
		} catch(IllegalStateException th) {
			Log.e("BaseActivity", "", th);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change also triggers a pending skin recreation, unless the activity is
		// finishing.
		if(!isFinishing() && needsRecreate()) {
			recreate();
		}
	}

	/**
	 * Returns true only when the open-document picker launched. If act is null or the launch
	 * throws, msg_import is dispatched with null data on the bus of act, or of the top activity,
	 * and false is returned.
	 */
	public static boolean openDocument(final Activity act, final OpenDocumentRequest request) {
		boolean flag = false;

		if(act != null) {
			try {
				final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(request.mimeType);
				if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (request.initialUri != null)) {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, request.initialUri);
				}
				intent.putExtra(Intent.EXTRA_TITLE, request.title);
				// 20011 is matched in handleActivityResult, which dispatches msg_import with the
				// chosen Uri.
				act.startActivityForResult(intent, 20011);
				return true;
			} catch (Throwable th) {
				Log.e("BaseActivity", "", th);
				Toast.makeText(act, th.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		MsgBus.Helper.fromContextOrThrow(act != null ? act : getTopActivity(), R.id.main_msg_bus).dispatch(null, R.id.msg_import, 0, 0, null);
		return flag;
	}

	public static void openCreateDocument(Activity act, CreateDocumentRequest request) {
		// An empty title skips the picker entirely and dispatches msg_export with null, the same
		// as a cancel or a failed launch.
		if(!Utils.isNullOrEmpty(request.title)) {
			try {
				final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(request.mimeType);
				if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (request.initialUri != null)) {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, request.initialUri);
				}
				intent.putExtra(Intent.EXTRA_TITLE, request.title);
				act.startActivityForResult(intent, 20010);
				return;
			} catch (Throwable th) {
				Log.e("BaseActivity", "", th);
				Toast.makeText(act, th.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		MsgBus.Helper.fromContextOrThrow(act, R.id.main_msg_bus).dispatch(null, R.id.msg_export, 0, 0, null);
	}

	/**
	 * 20002 and 20003 come from openTreePicker, for persistable and non-persistable access. Only
	 * 20002 takes persistable read and write permission. Both then bump the MediaPaths generation,
	 * send the tree Uri as msg_setup_folder and show a toast.
	 */
	public static void handleActivityResult(final Activity act, final int requestCode, final int resultCode, final Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == 20002 || requestCode == 20003) {
				try {
					final Uri treeUri = data.getData();
					if (requestCode == 20002) {
						act.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					MediaPaths.bumpGeneration();
					MsgBus.Helper.fromContextOrThrow(act, R.id.main_msg_bus).dispatch(null, R.id.msg_setup_folder, 0, 0, treeUri);
					if(act instanceof BaseActivity) {
						ToastHelper.show(act, R.string.app_settings_toast_path_set, 2000);
					} else {
						Toast.makeText(act, R.string.app_settings_toast_path_set, 2000).show();
					}
				} catch (Throwable th) {
					// Any failure in the folder branch, including the permission call, is logged
					// with the result intent and nothing is dispatched.
					Log.e("BaseActivity", "data="+data, th);
				}
			} else if(requestCode == 20011) {
				MsgBus.Helper.fromContextOrThrow(act, R.id.main_msg_bus).dispatch(null, R.id.msg_import, 0, 0, data.getData());
			} else if(requestCode == 20010) {
				MsgBus.Helper.fromContextOrThrow(act, R.id.main_msg_bus).dispatch(null, R.id.msg_export, 0, 0, data.getData());
			}
		} else {
			// A cancelled import or export still sends its message, with null data, so listeners
			// always get a reply for 20011 and 20010.
			if(requestCode == 20011) {
				MsgBus.Helper.fromContextOrThrow(act, R.id.main_msg_bus).dispatch(null, R.id.msg_import, 0, 0, null);
			} else if(requestCode == 20010) {
				MsgBus.Helper.fromContextOrThrow(act, R.id.main_msg_bus).dispatch(null, R.id.msg_export, 0, 0, null);
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	static void openTreePicker(DialogParams params) {
		// The picker is always launched from the top settings activity. If none is alive,
		// msg_reset_folder is sent through the top regular activity instead.
		final Activity act = getTopSettingsActivity();
		if(act == null) {
			Log.e("BaseActivity", "FAIL !act", new Exception());
			MsgBus.Helper.fromContextOrThrow(getTopActivity(), R.id.main_msg_bus).dispatch(null, R.id.msg_reset_folder, 0, 0, null);
		} else {
			final int requestCode = params.persistable ? 20002 : 20003;
			final String path = params.path;
			try {
				Intent intent = null;
				if(!params.requireSaf) {
					// With useSafTree and no path, the primary volume's tree intent is launched at
					// once, skipping volume lookup and the initial Uri.
					if(BuildFlags.useSafTree && Utils.isNullOrEmpty(path)) {
						act.startActivityForResult(((StorageManager)act.getSystemService(STORAGE_SERVICE)).getPrimaryStorageVolume().createOpenDocumentTreeIntent(), requestCode);
						return;
					}
					if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !Utils.isEmpty(path)) {
						final StorageManager sm = (StorageManager)act.getSystemService(STORAGE_SERVICE);
						StorageVolume v = null;
						if(MediaPaths.isDocumentPath(path)) {
							// Document paths identify the volume by its uuid or "primary"
							String volName = FileUtils.toVolumeName(path);
							for(StorageVolume curV : sm.getStorageVolumes()) {
								// Because && binds tighter than ||, a volume matches either by
								// equal uuid, or by being primary when the name is "primary".
								if(volName.equals(curV.getUuid()) || curV.isPrimary() && "primary".equals(volName)) {
									v = curV;
									break;
								}
							}
						} else {
							v = sm.getStorageVolume(new File(path));
						}
						// If no volume matches the path, a toast reports it and the primary volume
						// is used.
						if((v == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
							Toast.makeText(act, "FAIL using primary path=" + path, Toast.LENGTH_SHORT).show();
							v = sm.getPrimaryStorageVolume();
						}
						if(v != null) {
							if(BuildFlags.useSafTree) {
								intent = v.createOpenDocumentTreeIntent();
							} else if(!DeviceQuirks.skipAccessIntent()) {
								// Asks for access to the whole volume (null directory). When
								// DeviceQuirks says to skip this, intent stays null and the
								// generic tree picker below is used.
								intent = v.createAccessIntent(null);
							}
							if(intent != null) {
								if((params.initialUri != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
									intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, params.initialUri);
								}
								act.startActivityForResult(intent, requestCode);
								return;
							}
							Log.e("BaseActivity", "openAndroidPermissionDialog FAILED access intent for path=" + path + " volume=" + v);
						} else {
							Toast.makeText(act, "FAIL !volume path=" + path, Toast.LENGTH_SHORT).show();
						}
					}
				}
				// The generic tree picker is reached when requireSaf is set, below API 24, with an
				// empty path when useSafTree is off, or when no volume intent could be built.
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
				if((params.initialUri != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, params.initialUri);
				}
				act.startActivityForResult(intent, requestCode);
			} catch (Throwable th) {
				Log.e("BaseActivity", "", th);
				Toast.makeText(act, th.getMessage(), Toast.LENGTH_SHORT).show();
				// On any launch failure the user sees the exception message and listeners get
				// msg_reset_folder.
				MsgBus.Helper.fromContextOrThrow(act, R.id.main_msg_bus).dispatch(null, R.id.msg_reset_folder, 0, 0, null);
			}
		}
	}

	public static <T extends Activity & PseudoAlertDialog.AlertDialogSupport & ActivityHost> void showAccessDialog(T act, DialogParams params) {
		// The picker opens directly when text, extraText and path are all empty, or when showDialog
		// is false. Otherwise the dialog shows text, a removal note (only if path is set) and
		// extraText, separated by blank lines.
		boolean openImmediately = (Utils.isEmpty(params.text) && Utils.isEmpty(params.extraText) && Utils.isEmpty(params.path)) || !params.showDialog;
		final boolean usePseudoDialog = !openImmediately;
		if(usePseudoDialog) {
			int textAppearance = Utils.resolveAttr(act, R.attr.thResDialogText);
			SpannableStringBuilder sb = new SpannableStringBuilder();
			if(!Utils.isNullOrEmpty(params.text)) {
				Utils.appendSpan(sb, params.text, Utils.safeNewTextAppearanceSpan(act, textAppearance));
			}
			if(!Utils.isNullOrEmpty(params.path)) {
				if(sb.length() > 0) {
					sb.append("\n\n");
				}
				sb.append(act.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? R.string.permissions_dialog_remove_note : R.string.permissions_dialog_remove_note_prenougat));
			}
			if(!Utils.isNullOrEmpty(params.extraText)) {
				if(sb.length() > 0) {
					sb.append("\n\n");
				}
				sb.append(params.extraText);
			}
			// Both the title and the button label fall back to the OK string when empty.
			String title = params.title;
			if(Utils.isNullOrEmpty(title)) {
				title = act.getString(R.string.ok);
			}
			String openLabel = params.buttonText;
			if(Utils.isNullOrEmpty(openLabel)) {
				openLabel = act.getString(R.string.ok);
			}
			new PseudoAlertDialog.Builder(act)
					.setTitle(title)
					.setMessage(sb)
					.setPreferVerticalButtons(true)
					.setPositiveButton(openLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button is set here, and the picker opens only when
							// it is tapped.
							openTreePicker(params);
						}
					})
					.show();
		} else {
			openTreePicker(params);
		}
	}

	private void syncMediaController() {
		applyMediaController(this, stateBus);
	}

	/**
	 * Reads the media session from the mdr_state object on the bus and installs that session's
	 * platform controller when it differs from the current one. With no session, the controller is
	 * cleared and volume keys fall back to the music stream.
	 */
	public static void applyMediaController(Activity act, StateBus stateBus) {
		MediaController mdr = act.getMediaController();
		MediaController curMdr = null;
		MediaSessionCompat session;
		MediaObjectState mor  = (MediaObjectState)stateBus.getObjectState(R.id.mdr_state);
		if(mor != null && (session = mor.sessionCompat) != null) {
			curMdr = (MediaController)session.getController().getMediaController();
		}
		if(mdr != curMdr) {
			act.setMediaController(curMdr);
		}
		if((curMdr == null)) {
			act.setMediaController(null);
			act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	public void onBusMsg(final MsgBus bus, final int what, final int arg1, final int arg2, final Object data) {
		// These three media-state messages resync the controller, and a stop message clears it.
		// Every other message is ignored.
		if((what == R.id.msg_state_mdr_set_active) || (what == R.id.msg_state_mdr_set_seamless) || (what == R.id.msg_state_mdr_set_seamless_vis)) {
			syncMediaController();
		} else if(what == R.id.mdr_state_stop) {
			setMediaController(null);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void recreate() {
		super.recreate();
	}
}
