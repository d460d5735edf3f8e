/*
 * Shows a media item's tag details and wires its buttons and links to actions elsewhere in the
 * app. onCreate sets up the buttons and decides once, in a static field, whether a vendor file
 * manager can open the file's folder. onMetaLoaded fills in the artwork and play-stats rows and
 * enables buttons from the loaded metadata. Clicks and link taps set pendingAction and pendingUri
 * and call runPendingAction. onFocusChanged then sends the window bus either an edit or details
 * command (action 1) or a browse-at-uri command (action 2).
 */
package com.lanvobex.audioplayer.dialogs;

import app.activity.AppSettings;
import app.activity.BaseInfoActivity;
import app.activity.BuildFlags;
import app.activity.ColumnNames;
import app.activity.ExternalLinks;
import app.activity.ExtraSpan;
import app.activity.LinkTextBuilder;
import app.activity.MediaPaths;
import app.activity.MediaTypes;
import app.activity.PathNormalizer;
import app.activity.PatternLinker;
import app.activity.TitleFormatter;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagWriter;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.player.data.IdAndPath;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives taps on ExtraSpan links inside the tag text views through onExtraClick.
 */
public class InfoActivity extends BaseInfoActivity implements ExtraSpan.Listener{

	/**
	 * Passes the view straight to onClick, so it does the same as a normal click listener.
	 */
	public void handleOnClick(View view) {
		 onClick(view);
	}

	/**
	 * 1 means edit or show details for the file, and 2 means browse to pendingUri. onFocusChanged
	 * reads it, so it must be set before runPendingAction is called.
	 */
	private int pendingAction;
	/**
	 * Browse target for pendingAction 2, carrying a "name" query parameter when a label was
	 * tapped.
	 */
	private Uri pendingUri;

	private FastButton actionButton;
	private FastButton searchButton;
	private FastButton reloadButton;

	@Override
	public void onBusMsg(MsgBus bus, int msg, int flags1, int flags2, Object obj) {
		super.onBusMsg(bus, msg, flags1, flags2, obj);
		switch(msg) {
			case R.id.msg_play_item_list_changed:
				// Reloads only when bit 0 of flags1 is set; other changes to the play list are
				// ignored here.
				if((flags1 & 1) != 0){
					reload();
				}
			 	break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns before any view lookup, so the button fields stay null when the activity is
		// redirected.
		if (isRedirected()) return;
		setTitle(R.string.title_tags);

		actionButton = (FastButton) findViewById(R.id.but_action);
		actionButton.setTextRes(R.string.but_write);
		actionButton.setOnClickListener(this);

		searchButton = (FastButton) findViewById(R.id.but_search);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(this);
		searchButton.setTextRes(R.string.but_search);

		reloadButton = (FastButton) findViewById(R.id.but_reload);
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(this);
		reloadButton.setTextRes(R.string.but_reload);
		// Streams have no local folder, so the open-location check is skipped for them.
		if (!MediaTypes.isStream(mediaType)) {
			// Specific file managers
			boolean openFileLocation;
			// The cached result of the check: 0 means not yet checked, 1 means a vendor file
			// manager resolved, and -1 means none. The package-manager lookup therefore runs at
			// most once per process.
			int st = fileManagerMode;
			if(st != 0){
				openFileLocation = st == 1;
			} else if(BuildFlags.isSamsung){
				final Intent i = new Intent();
				i.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
				if(i.resolveActivity(getPackageManager()) != null){
					fileManagerMode = 1;
					openFileLocation = true;
				} else {
					fileManagerMode = -1;
					openFileLocation = false;
				}
			} else if(BuildFlags.isMeizu){
				final Intent i = new Intent();
				i.setClassName("com.meizu.filemanager", "com.meizu.flyme.filemanager.activity.FileManagerActivity");
				if(i.resolveActivity(getPackageManager()) != null){
					fileManagerMode = 1;
					openFileLocation = true;
				} else {
					fileManagerMode = -1;
					openFileLocation = false;
				}
			} else if(BuildFlags.isMi){
				final Intent i = new Intent();
				i.setClassName("com.mi.android.globalFileexplorer", "com.android.fileexplorer.FileExplorerTabActivity");
				if(i.resolveActivity(getPackageManager()) != null){
					fileManagerMode = 1;
					openFileLocation = true;
				} else {
					fileManagerMode = -1;
					openFileLocation = false;
				}
			} else {
				fileManagerMode = -1;
				openFileLocation = false;
			}

			// The button stays hidden for paths that MediaPaths.isAtPath accepts, even when a file
			// manager was found.
			if(openFileLocation && !MediaPaths.isAtPath(filePath)){
				View openLocBut = findViewById(R.id.but_open_file_location);
				openLocBut.setOnClickListener(this);
				openLocBut.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Turns the file path into a clickable folder link plus the plain file name, and underlines
	 * every other non-empty field. Streams and empty text are returned unchanged.
	 */
	@Override
	public final CharSequence formatText(CharSequence text, TextView tv) {
		if (!Utils.isEmpty(text) && !MediaTypes.isStream(mediaType)) {
			switch(tv.getId()) {
				case R.id.fl_file:
					// Content paths and item id -2 keep the plain path; the break falls out of the
					// switch to return text unchanged.
					if(MediaPaths.isContentPath(filePath) || itemId == -2L) break;

					tv.setMovementMethod(LinkMovementMethod.getInstance());
					final SpannableStringBuilder link = new SpannableStringBuilder();
					String txt = text.toString();
					String dir = PathNormalizer.getParent(txt);
					// Strips a trailing slash so that appending '/' below never doubles it. For
					// example, "/sdcard/Music/" plus "a.mp3" gives "/sdcard/Music/a.mp3".
					if (dir.endsWith("/"))
						dir = dir.substring(0, dir.length() - 1);

					final AppSettings settings = AppSettings.from(this);

					// The bundle carries the full path and the settings uri; onExtraClick reads
					// them back to build the browse target when the folder part is tapped.
					Bundle b = new Bundle();
					b.putString("name", txt);
					b.putParcelable("uri", settings.getUri());
					Utils.appendSpan(link, dir, new ExtraSpan(b));

					link.append('/');
					link.append(PathNormalizer.getName(txt));
					return link;
				default:
					return Utils.appendSpan(new SpannableStringBuilder(), text, new UnderlineSpan());
			}
		}
		return text;
	}

	@Override
	public final void onMetaLoaded(TagAndMeta meta, long size, TitleFormatter tf, String tn, Stats stats, Callback callback) {
		super.onMetaLoaded(meta, size, tf, tn, stats, callback);
		// Kept so the search button can build its query from the latest metadata.
		tagMeta = meta;

		boolean remote = MediaTypes.isStream(mediaType);
		if (meta != null) {
			// show art size and type
			final TextView tv = (TextView) findViewById(R.id.aart_size);
			// Streams and paths accepted by isAtPath get no artwork row at all, not even a "no
			// art" message.
			if(remote || MediaPaths.isAtPath(filePath)){
				tv.setVisibility(View.GONE);
				findViewById(R.id.aaart_holder).setVisibility(View.GONE);
			}
			else {
				if (meta.hasAA()) {
					int[] aasize = new int[1];
					BitmapFactory.Options opts = meta.getAAOpts(aasize);
					String type = "";
					if (!Utils.isEmpty(opts.outMimeType)) {
						// Keeps only the subtype of the MIME type, upper-cased; for example,
						// "image/jpeg" becomes "JPEG". A value without '/' leaves the type empty.
						int typeN = opts.outMimeType.indexOf('/');
						if (typeN != -1)
							type = opts.outMimeType.substring(typeN + 1).toUpperCase(Locale.ROOT);
					}
					final String text;
					// The dimensions are shown only when decoding reported both; otherwise a
					// size-only string from aasize[0] is used.
					if (opts.outWidth > 0 && opts.outHeight > 0) {
						text = opts.outWidth + "x" + opts.outHeight + " " + type + " " + getString(R.string.info_asize, aasize[0]);
					} else {
						text = getString(R.string.info_art, Integer.toString(aasize[0])) + " " + type;
					}
					tv.setText(text);
				} else {
					tv.setText(getString(R.string.info_no_art));
				}
			}
		}

		// "Play stats"
		if(stats != null){
			((TextView) findViewById(R.id.stats_count)).setText(String.valueOf(stats.count));
			// A zero time stamp means the item was never played and is shown as "-". Otherwise it
			// shows relative time such as "5 min. ago".
			if(stats.lastModified != 0) {
				((TextView) findViewById(R.id.stats_last)).setText(
					DateUtils.getRelativeTimeSpanString(stats.lastModified, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE));
			}else{
				((TextView) findViewById(R.id.stats_last)).setText("-");
			}
		}else{
			// Hides the whole stats section when no stats were loaded.
			findViewById(R.id.stats_holder).setVisibility(View.GONE);
		}

		// disable buttons if no meta info is extracted
		actionButton.setEnabled(meta != null && TagWriter.supportsTagWrite(mediaType)
			&& (!MediaPaths.isContentPath(filePath) && !MediaPaths.isAtPath(filePath)) || remote || hasExtraInfo);

		// For streams the action button edits the stream URL instead of writing tags;
		// onFocusChanged follows the same split.
		if(remote){
			actionButton.setTextRes(R.string.but_edit);
		}
		searchButton.setEnabled(meta != null || hasExtraInfo);
		reloadButton.setEnabled(meta != null || hasExtraInfo);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.but_action:
				// Sets the action before runPendingAction so that onFocusChanged handles it as
				// action 1.
				pendingAction = 1;
				runPendingAction();
				break;
			case R.id.but_reload:
				// Dispatches the forced artwork refresh 100 ms later, after runPendingAction has
				// run.
				rootView.postDelayed(new Runnable(){
					@Override
					public void run(){
						MsgBus.Helper.fromContextOrThrow(InfoActivity.this, R.id.bus_window).dispatch(this,
							R.id.cmd_force_refresh_artwork, 0, 0, new IdAndPath(itemId, filePath));
					}
				}, 100);
				runPendingAction();
				break;
			// Document paths are first resolved to a file path through SafResolver, so that a
			// parent folder can be passed to the file manager. If resolution fails, the original
			// path is used.
			case R.id.but_open_file_location:
				try{
					String path = filePath;
					if(path == null) break;

					if (MediaPaths.isDocumentPath(path)) {
						try (final MediaPaths.SafResolver safResolver = new MediaPaths.SafResolver()) {
							Uri uri = safResolver.getDocUriForPath(this, path);
							if (uri != null) {
								String resolvedPath = safResolver.getPathFromUri(this, uri, false);
								if (resolvedPath != null)
									path = resolvedPath;
							}
						}
					}

					final File file = new File(path);
					File folder = file.getParentFile();

					final Intent intent = new Intent();
					// The same vendor order as in onCreate. Any other device returns from onClick
					// without starting anything.
					if(BuildFlags.isSamsung){
						intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
						intent.putExtra("samsung.myfiles.intent.extra.START_PATH", folder.getAbsolutePath());
					} else if(BuildFlags.isMeizu){
						intent.setClassName("com.meizu.filemanager", "com.meizu.flyme.filemanager.activity.FileManagerActivity");
						intent.setData(Uri.fromFile(folder));
					} else if(BuildFlags.isMi){
						intent.setClassName("com.mi.android.globalFileexplorer", "com.android.fileexplorer.FileExplorerTabActivity");
						intent.setData(Uri.fromFile(folder));
					} else{
						// Ends the whole onClick here rather than only leaving the switch.
						return;
					}

					if(intent.resolveActivity(getPackageManager()) != null){
						startActivity(intent);
					}
				}catch(Throwable th){
					Log.e("InfoActivity", "", th);
				}
				break;
			// Builds a free-text query of artist, title (or file name) and album, with dashes and
			// underscores replaced by spaces. For example, artist "Foo-Bar", title "a_b" and album
			// "X" give "Foo Bar a b X".
			case R.id.but_search:
				final TagAndMeta meta = tagMeta;
				if (meta != null) {
					Pattern p = Pattern.compile("[\\-_]");

					final StringBuilder q = new StringBuilder();
					if (!TextUtils.isEmpty(meta.artist))
						q.append(p.matcher(meta.artist).replaceAll(" "));

					if (!TextUtils.isEmpty(meta.title)) {
						if (q.length() > 0) q.append(" ");
						q.append(p.matcher(meta.title).replaceAll(" "));
					} else {
						// Fall back to the file name without extension
						if (q.length() > 0) q.append(" ");
						// The file name is URI-decoded and its extension removed: "track-01.mp3"
						// becomes "track 01". The check dotPos > 0 keeps a name that starts with a
						// dot, such as ".mp3", whole.
						String name = Uri.decode(PathNormalizer.getName(filePath));
						final int dotPos = name.lastIndexOf('.');
						if (dotPos != -1 && dotPos > 0)
							name = name.substring(0, dotPos);

						q.append(p.matcher(name).replaceAll(" "));
					}

					if (!TextUtils.isEmpty(meta.album)) {
						if (q.length() > 0) q.append(" ");
						q.append(p.matcher(meta.album).replaceAll(" "));
					}

					// The unmodified album and artist go into their own extras, while the query
					// holds the cleaned text. The chooser lets the user pick any app that handles
					// media search.
					final Intent search = new Intent();
					search.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
					search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (!TextUtils.isEmpty(meta.album)) {
						search.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, meta.album);
					}
					if (!TextUtils.isEmpty(meta.artist))
						search.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, meta.artist);

					search.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE);
					search.putExtra(SearchManager.QUERY, q.toString());
					startActivity(Intent.createChooser(search, q.toString()));
				}
				break;
			case R.id.but_open_in_app: {
				// Launches the app the file belongs to, passing the file's document uri if any
				final String path = filePath;
				// Only paths that MediaPaths.isAtPath accepts have a provider app to open; all
				// other paths do nothing.
				if (path != null && MediaPaths.isAtPath(path)) {
					try {
						final ApplicationInfo appInfo = MediaPaths.getProviderApplicationInfo(this, path);
						if (appInfo != null) {
							final Intent intent = new Intent(Intent.ACTION_MAIN).setPackage(appInfo.packageName);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.putExtra("src", "info_tags");
							intent.putExtra("pak", getPackageName());
							// Pins the launcher activity found for the package, if any, so that
							// the intent targets that component directly.
							final ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
							if (resolveInfo != null) {
								intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
									resolveInfo.activityInfo.name));
							}
							try (final MediaPaths.SafResolver safResolver = new MediaPaths.SafResolver()) {
								Uri uri = safResolver.getDocUriForPath(this, path);
								if (uri != null)
									intent.setData(uri);
							}
							// If the app rejects the document uri, the launch is retried with the
							// same intent but no data.
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								intent.setData(null);
								startActivity(intent);
							}
						}
						runPendingAction();
					} catch (Throwable th) {
						Log.e("InfoActivity", "", th);
					}
				}
				break;
			}
			// Taps on the artist or album text browse the matching library section, filtered by
			// the displayed text.
			case R.id.fl_artist:
			case R.id.fl_album:
				final CharSequence linkText = ((TextView) v).getText();
				final boolean link = Utils.hasText(linkText);
				Uri contentUri = null;
				if(link){
					AppSettings settings = AppSettings.from(this);
					// The cases fall through on purpose; each one fills contentUri only while it
					// is still null. So fl_artist resolves to the artists uri and fl_album to the
					// albums uri, and later cases do not overwrite them.
					switch(v.getId()){
						case R.id.fl_artist:
							if(contentUri == null){
								contentUri = settings.artists.getUri();
							}
						case R.id.fl_album_artist:
							if(contentUri == null){
								contentUri = settings.albumArtists.getUri();
							}
						case R.id.fl_genre:
							if(contentUri == null){
								contentUri = settings.genres.getUri();
							}
						case R.id.fl_playlist:
							if(contentUri == null){
								contentUri = settings.playlists.getUri();
							}
						case R.id.fl_album:
							if(contentUri == null){
								contentUri = settings.albums.getUri();
							}
					}
				}
				// The uri gets the tapped text as a "name" query parameter before being handed
				// over as pending action 2.
				if(link && contentUri != null){
					Uri uri = contentUri.buildUpon().appendQueryParameter("name", linkText.toString())
					 .build();
					pendingAction = 2;
					pendingUri = uri;
					runPendingAction();
				}
				break;
			}
	}

	/**
	 * Splits tag text into links and plain separators, using a regex that PatternLinker builds
	 * from the section settings. With a link group, group 1 is the link and group 2 is the data;
	 * without one, group 1 is the data.
	 */
	@Override
	public final void linkifyText(String tagText, TextView tagTextView, String sectionText, String sectionPattern,
	 String linkPattern, Uri uri){

		// Empty text is shown as it is, with no movement method and no link.
		if(Utils.isEmpty(tagText)) {
			tagTextView.setText(tagText);
			return;
		}

		final LinkTextBuilder ssb = new LinkTextBuilder();
		tagTextView.setMovementMethod(LinkMovementMethod.getInstance());

		if(!Utils.isEmpty(sectionText)){
			final PatternLinker pl = new PatternLinker(sectionText, sectionPattern, linkPattern);
			final Matcher matcher = pl.matcher;
			if(matcher != null){
				matcher.reset(tagText);

				final boolean hasLinkGroup = pl.hasGroup;

				boolean linkMatched;
				int matchEnd;
				int pos = 0;
				// pos marks how far tagText has been copied into ssb. Each match moves it to the
				// match end.
				while(matcher.find()){
					linkMatched = false;
					matchEnd = matcher.end();
					int start = matcher.start();
					if(hasLinkGroup){
						int groupStart = matcher.start(1);
						int groupEnd = matcher.end(1);
						if(groupStart != -1 && groupEnd != -1){
							// Plain text before the link group is copied only when the match does
							// not start at index 0.
							if(groupStart > pos && start > 0){
								ssb.append(tagText, pos, groupStart);
							}

							// The label is cleaned with Utils.cleanLabel before it becomes a link
							// to uri.
							CharSequence linkText = Utils.cleanLabel(tagText.substring(groupStart, groupEnd));
							PatternLinker.appendLink(ssb, linkText, uri);

							linkMatched = true;

							pos = groupEnd;
						}
					}

					int dataGroup = hasLinkGroup ? 2 : 1;
					int dataStart = matcher.start(dataGroup);
					int dataEnd = matcher.end(dataGroup);
					// A data group that did not take part means the pattern did not fit. Any text
					// before this match is linked, unless a link was already added for it, and
					// parsing stops.
					if(dataStart == -1 || dataEnd == -1){
						// not parsed correctly, break out
						if(!linkMatched && start > pos){
							PatternLinker.appendLink(ssb, tagText.substring(pos, start), uri);
						}

						break;
					}
					// When the link group was already linked, the rest of the match from the group
					// end is copied as plain text. Otherwise, the text between the previous match
					// and this one is linked, and the match itself is plain. For example, "A; B"
					// with a match at 1 to 3 yields the link "A", then "; ".
					if(hasLinkGroup && linkMatched){
						if(matchEnd > pos){
							ssb.append(tagText, pos, matchEnd);
						}
					}else{
						if(start > pos){
							PatternLinker.appendLink(ssb, tagText.substring(pos, start), uri);
						}

						ssb.append(tagText, start, matchEnd);
					}

					pos = matchEnd;
				}
			}
		}

		// If nothing was produced (no section text, no pattern or no match), the whole tag becomes
		// a single ExtraSpan link carrying its text and uri.
		if(ssb.length() == 0){
			Bundle b = new Bundle();
			b.putString("name", tagText);
			b.putParcelable("uri", uri);
			Utils.appendSpan(ssb, tagText, new ExtraSpan(b));
		}

		if (ssb.length() > 0){
			tagTextView.setText(ssb);
		} else {
			tagTextView.setText(tagText);
		}
	}

	/**
	 * Turns a tapped span into a browse target. With name "Rock", the result is the stored uri
	 * plus "?name=Rock"; with an empty name, the stored uri is used unchanged.
	 */
	@Override
	public final void onExtraClick(ExtraSpan span) {
		Bundle b = span.bundle;
		Uri contentUri = b.getParcelable("uri");
		String text = b.getString("name");

		if(Utils.isEmpty(text)){
			pendingUri = contentUri;
		}else{
			Uri.Builder builder = contentUri.buildUpon();
			builder.appendQueryParameter("name", text);
			pendingUri = builder.build();
		}

		pendingAction = 2;
		runPendingAction();
	}

	@Override
	public final void onFocusChanged(boolean hasFocus) {
		super.onFocusChanged(hasFocus);
		if (pendingAction == 1) {
			if(MediaTypes.isStream(mediaType)){
				if(itemId != 0){
				 	final Bundle b = new Bundle();
					b.putString("dialog_title", getString(R.string.but_edit));
					b.putString("dialog_default_text", filePath);
					b.putString("dialog_text_regex", "^http[s]?://[\\w\\d.-]{6,}.*");
					b.putBoolean("dialog_check_exists", false);
					b.putBoolean("dialog_default_text_versioning", false);
					b.putString("dialog_ok_button", getString(R.string.but_ok));
					b.putBoolean("dialog_edit_mode", true);
					Uri uri = AppSettings.from(this).filesEntity.getUri();
					// If the column key comes back null, no edit dialog is launched.
					String key = ColumnNames.removePrefixThroughDot("folder_files.name");
					if(key != null){
						b.putString("dialog_edit_field", key);
						final ContentValues values = new ContentValues();
						ExternalLinks.launch(this, "dialogs.EditNameActivity", 0, 0, new UriAndIds(uri,
							new long[]{itemId}, values, b));
					}
				}
			}else{
				MsgBus.Helper
				 .fromContextOrThrow(this, R.id.bus_window)
				 .dispatch(this, R.id.cmd_show_audiofile_details, 0, 0, new IdAndPath(itemId, filePath));
			}
			runPendingAction();
		} else if(pendingAction == 2){
			MsgBus.Helper
			 .fromContextOrThrow(getApplicationContext(), R.id.bus_window)
			 .dispatch(this, R.id.cmd_show_audiobrowser_at_uri, 0, 0, pendingUri);
		}
	}

	/**
	 * Static, so the file-manager check is shared by all instances of this activity and survives
	 * recreation within the process.
	 */
	private static int fileManagerMode;
}
