/*
 * The app object keeps one message bus and one state bus per id, and serves app-wide objects by
 * name through getSystemService, falling back to the platform's lookup for any other name. Most
 * named objects are created on first request under the lock on this and then kept for the app's
 * life. Some names depend on others: "TypedPrefsManager" is built over "__SharedPrefs", and
 * "__RestProvider" uses the authority of "RestLibrary". attachBaseContext sets up the content
 * providers' names before onCreate. onCreate then loads the settings, seeds the media state on the
 * prefs state bus, loads the native library and sets the art cache directory.
 */
package com.lanvobex.audioplayer;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import app.AppScannerSupport;
import app.activity.AppSettings;
import app.activity.CacheDir;
import app.activity.FoldersDbHelper;
import app.activity.MediaObjectState;
import app.activity.PrefsManager;
import app.activity.PresetAuthority;

import com.lanvobex.audioplayer.common.SkinnableThemeManager;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.milk.data.MilkRestProvider;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.PseudoAlertDialogAPI;
import com.lanvobex.widget.SimpleMsgBus;
import com.lanvobex.widget.SimpleStateBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BasePowerWidgetApplication;
import com.lanvobex.widget.base.PseudoAlertDialog;

/**
 * The app: owns the message and state buses (one of each per id) and serves the app-wide objects that the code
 * asks for through getSystemService.
 */
public class Application extends BasePowerWidgetApplication implements StateBus.StateBusProvider, MsgBus.MsgBusProvider {
	/**
	 * Keyed by bus id. Each map is guarded by its own lock, so bus lookups never wait on the lock
	 * that getSystemService takes on this.
	 */
	private final SparseArray<MsgBus> msgBuses = new SparseArray<>();
	private final SparseArray<StateBus> stateBuses = new SparseArray<>();
	/**
	 * Each of these stays null until getSystemService first asks for it, and is then kept.
	 */
	private PseudoAlertDialog.BuilderFactory dialogBuilderFactory;
	private SharedPreferences sharedPrefs;
	private PrefsManager prefsManager;
	private AppSettings library;
	private FoldersDbHelper dbHelper;
	private AppScannerSupport appScannerSupport;
	private NativePluginManager nativePluginManager;
	private SkinnableThemeManager themeManager;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// The content providers start before onCreate: the preset provider's authority, and the service that
		// holds its tables (the library database)
		PresetAuthority.init(getPackageName() + ".milk");
		MilkRestProvider.setHelperServiceName("__DbAPI");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Loads the typed settings
		getSystemService("TypedPrefsManager");
		// The media state that media sessions start from
		((SimpleStateBus)getStateBus(R.id.prefs_state)).setState(R.id.bus_obj_state_media, new MediaObjectState());
		// Loads the native library (directory walk, tags, fd helpers)
		SoLoader.isLoaded();
		// Where downloaded album art is cached
		CacheDir.dir = getCacheDir();
	}

	/** The instance of an in-process content provider of the manifest, or null. */
	private ContentProvider localProvider(String authority) {
		// Null when no provider answers to authority.
		ContentProviderClient client = getContentResolver().acquireContentProviderClient(authority);
		if(client == null) {
			return null;
		}
		// The client is released either way; what it returned is the in-process provider object
		// itself.
		try {
			return client.getLocalContentProvider();
		} finally {
			client.close();
		}
	}

	@Override
	public MsgBus getBus(int busId) {
		// Get-or-create under the lock, so two threads asking for the same id end up sharing one
		// bus.
		synchronized(msgBuses) {
			MsgBus bus = msgBuses.get(busId);
			if(bus == null) {
				msgBuses.put(busId, bus = new SimpleMsgBus(busId));
			}
			return bus;
		}
	}

	@Override
	public StateBus.StateBusProvider mainThread() {
		return this;
	}

	@Override
	public StateBus getStateBus(int stateBusId) {
		synchronized(stateBuses) {
			StateBus bus = stateBuses.get(stateBusId);
			if(bus == null) {
				stateBuses.put(stateBusId, bus = new SimpleStateBus(stateBusId));
			}
			return bus;
		}
	}

	@Override
	public void register(StateBus bus) {
		synchronized(stateBuses) {
			// Replaces any bus already held for that id, including one that getStateBus created.
			stateBuses.put(bus.getStateBusId(), bus);
		}
	}

	@Override
	public void unregister(StateBus bus) {
		synchronized(stateBuses) {
			// Removes the entry only if it is this very bus, so unregistering an old bus leaves a
			// newer one for the same id in place.
			if(stateBuses.get(bus.getStateBusId()) == bus) {
				stateBuses.remove(bus.getStateBusId());
			}
		}
	}

	@Override
	public Object getSystemService(String name) {
		switch(name) {
			case PseudoAlertDialogAPI.BuilderFactory.SERVICE_NAME:
				synchronized(this) {
					if(dialogBuilderFactory == null) dialogBuilderFactory = new PseudoAlertDialog.BuilderFactory();
					return dialogBuilderFactory;
				}
			case "__SharedPrefs":
				synchronized(this) {
					if(sharedPrefs == null) {
						// The package's "_preferences" file, opened in the mode PrefsManager
						// picks.
						sharedPrefs = getSharedPreferences(getPackageName() + "_preferences", PrefsManager.getMode());
					}
					return sharedPrefs;
				}
			case "TypedPrefsManager": {
				// Looked up before this block; the nested call takes the same lock on this, which
				// Java allows to be taken again by the same thread.
				SharedPreferences prefs = (SharedPreferences)getSystemService("__SharedPrefs");
				synchronized(this) {
					if(prefsManager == null) {
						prefsManager = new PrefsManager(prefs);
					}
					return prefsManager;
				}
			}
			case "RestLibrary":
				synchronized(this) {
					if(library == null) {
						library = new AppSettings(getPackageName() + ".data");
					}
					return library;
				}
			case "__DbAPI":
				synchronized(this) {
					if(dbHelper == null) {
						dbHelper = new FoldersDbHelper(this);
					}
					return dbHelper;
				}
			case "__RestProvider":
				// Looked up afresh on each call, never cached here; null when the library's
				// authority has no provider in this process.
				return localProvider(((AppSettings)getSystemService("RestLibrary")).authority);
			case "MilkRestProvider":
				return localProvider(PresetAuthority.getAuthority());
			case "__NativePluginManager":
				synchronized(this) {
					if(nativePluginManager == null) {
						nativePluginManager = new NativePluginManager();
					}
					return nativePluginManager;
				}
			case "AppScannerSupport":
				synchronized(this) {
					if(appScannerSupport == null) {
						appScannerSupport = new AppScannerSupport(this);
					}
					return appScannerSupport;
				}
			case "__ThemeManager":
				synchronized(this) {
					if(themeManager == null) {
						themeManager = new SkinnableThemeManager(this);
					}
					return themeManager;
				}
			default:
				return super.getSystemService(name);
		}
	}
}
