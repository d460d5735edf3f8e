/*
 * Exposes the app's SQLite-backed library through Android's ContentProvider interface. Query,
 * insert, update, delete, getType and openFile each resolve the URI through appSettings.findMatch
 * into a match code and an entity. When the entity implements one of the entity interfaces it does
 * the work itself; otherwise a switch on the match code picks a table. URIs with no match go to
 * fallbackProvider when one is set. Database connections come from the DbProvider looked up in
 * onCreate, and call() separately reads and writes shared preferences through Bundles.
 */
package com.lanvobex.audioplayer.rest;

import app.activity.AppSettings;
import app.activity.ColumnNames;
import app.activity.DbProvider;
import app.activity.DeletableEntity;
import app.activity.Entities.DeleteEntity;
import app.activity.Entities.FileEntity;
import app.activity.Entities.InsertEntity;
import app.activity.Entities.SelectEntity;
import app.activity.Entities.UpdateEntity;
import app.activity.Entity;
import app.activity.FolderFilesTable;
import app.activity.ListEntity;
import app.activity.PlaylistsTable;
import app.activity.QueryEntity;
import app.activity.UriMatch;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanvobex.poweramp.player.PowerampAPI;
import com.lanvobex.utils.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class RestProvider extends ContentProvider implements DbProvider {
	/**
	 * Set in onCreate and dereferenced without a null check by getType, insert, delete, query,
	 * update, openFile and grantUri.
	 */
	public AppSettings appSettings;
	/**
	 * Not assigned anywhere in this class; when set from outside, it receives insert, delete,
	 * query and update calls for URIs that findMatch cannot resolve.
	 */
	public ContentProvider fallbackProvider;
	
	/**
	 * Accepts "count" or "offset,count", where each part is digits and/or ? placeholders with
	 * optional spaces, e.g. " 20 , 10 " or "?,?".
	 */
	private static final Pattern LIMIT_PATTERN = Pattern.compile("\\s*[\\d\\?]+\\s*(,\\s*[\\d\\?]+\\s*)?");
	/**
	 * Comes from the "__DbAPI" service; both database getters return null while this is null, and
	 * every operation checks for that.
	 */
	private DbProvider dbProvider;
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db;
		if((db = getWritableDatabase()) == null) {
			Log.e("RestProvider", "no db", new Exception());

			throw new OperationApplicationException("no db");
		}
		// The whole batch runs in one transaction, so all operations commit together; if any
		// throws, setTransactionSuccessful is skipped and endTransaction rolls everything back. A
		// delete inside the batch sees the open transaction and joins it.
		db.beginTransactionNonExclusive();
		try {
			ContentProviderResult[] r = super.applyBatch(operations);
			db.setTransactionSuccessful();
			
			return r;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db;
		if((db = getWritableDatabase()) == null) {
			Log.e("RestProvider", "no db", new Exception());
			throw new RuntimeException("no db");
		}
		// The base bulkInsert calls insert once per value, so wrapping it here commits all rows
		// together or none.
		db.beginTransactionNonExclusive();
		try {
			int r = super.bulkInsert(uri, values);
			
			db.setTransactionSuccessful();
			return r;
		} finally{
			db.endTransaction();
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Only "preference" and "set_preference" are handled; a null or any other method returns
		// null, and arg is never read.
		if(method == null) {
			return null;
		}
		switch(method) {
			case "preference": return handlePreference(extras);
			case "set_preference": return handleSetPreference(extras);
		}
		return null;
	}
	
	/**
	 * With null args every stored preference is returned; otherwise only the keys named in args,
	 * with values read from storage (the values in args are ignored). Keys missing from storage or
	 * holding another type, such as a string set, are left out of the result.
	 */
	private Bundle handlePreference(Bundle args) {
		Log.i("RestProvider", "handleCallPreference from=" + getCallingPackage() + " extras=" + Utils.dumpBundle(args, false));

		Bundle r;
		SharedPreferences settings = (SharedPreferences) getContext().getApplicationContext().getSystemService("__SharedPrefs");
		Map<String, ?> map = settings.getAll();
		Iterable<String> keys = args == null ? map.keySet() : args.keySet();
		r = new Bundle();
		for(String key : keys) {
			Object val = map.get(key);
			if(val instanceof Boolean) {
				r.putBoolean(key, (Boolean) val);
			} else if(val instanceof String) {
				r.putString(key, (String) val);
			} else if(val instanceof Integer) {
				r.putInt(key, (Integer) val);
			} else if(val instanceof Long) {
				r.putLong(key, (Long) val);
			} else if(val instanceof Float) {
				r.putFloat(key, (Float) val);
			}
		}
		return r;
	}

	/**
	 * Writes each extra whose key names a field of PowerampAPI.Settings.Preferences, using that
	 * field's type, and returns the values stored before the write so the caller can restore them.
	 * Null or empty extras return null with nothing written.
	 */
	private Bundle handleSetPreference(Bundle extras) {
		Log.i("RestProvider", "handleCallSetPreference from=" + getCallingPackage() + " extras=" + Utils.dumpBundle(extras, false));

		if(extras == null || extras.size() < 1) {
			return null;
		}
		try {
			SharedPreferences settings = (SharedPreferences) getContext().getApplicationContext().getSystemService("__SharedPrefs");
			Map<String, ?> map = settings.getAll();
			Set<String> keys = extras.keySet();
			Bundle priorState = new Bundle();
			SharedPreferences.Editor editor = settings.edit();
			for(String key : keys) {
				Object val = extras.get(key);
				Object priorVal = map.get(key);
				// A key with no such field, or a value that does not cast to the field's type,
				// throws here and is logged and skipped while other keys still apply. A key with
				// no prior value and a primitive type is still written, but the unboxing of the
				// null prior value throws, so it is missing from priorState.
				try {
					// The value type is taken from the matching field declared in PowerampAPI.Settings.Preferences
					Class type = PowerampAPI.Settings.Preferences.class.getDeclaredField(key).getType();
					if(type == boolean.class) {
						editor.putBoolean(key, (Boolean) val);
						priorState.putBoolean(key, (Boolean) priorVal);
					} else if(type == String.class) {
						editor.putString(key, (String) val);
						priorState.putString(key, (String) priorVal);
					} else if(type == int.class) {
						editor.putInt(key, (Integer) val);
						priorState.putInt(key, (Integer) priorVal);
					} else if(type == long.class) {
						editor.putLong(key, (Long) val);
						priorState.putLong(key, (Long) priorVal);
					} else if(type == float.class) {
						editor.putFloat(key, (Float) val);
						priorState.putFloat(key, (Float) priorVal);
					}
				} catch(Throwable th) {
					Log.e("RestProvider", th.getMessage());
				}
			}
			// apply() commits all queued puts together in the background, so priorState is
			// returned before the write reaches storage.
			editor.apply();
			return priorState;
		} catch(Throwable th) {
			Log.e("RestProvider", "", th);
		}
		return null;
	}

	@Override
	public final SQLiteDatabase getReadableDatabase() {
		return dbProvider != null ? dbProvider.getReadableDatabase() : null;
	}
	
	@Override
	public String getType(Uri uri) {
		// Only a FileEntity match can supply a MIME type, from getMimeType for the match code. A
		// null uri, no match, any other entity, no database or a null type all give the generic
		// row type.
		if(uri != null) {
			UriMatch<Entity> match = appSettings.findMatch(uri);
			if(match != null) {
				Entity entity = Utils.unwrap(match.getEntity());
				if(entity instanceof FileEntity) {
					SQLiteDatabase db = getWritableDatabase();
					if(db != null) {
						String type = ((FileEntity)entity).getMimeType(match.getCode());
						if(type != null) {
							return type;
						}
					}
				}
			}
		}
		return "vnd.android.cursor.item/vnd.lanvobex.row";
	}

	/******************************** WRITE OPS -> ALWAYS use writable connection !!! *************************/

	@Override
	public final SQLiteDatabase getWritableDatabase() {
		return dbProvider != null ? dbProvider.getWritableDatabase() : null;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _values) {
		Uri uri = Utils.unwrap(_uri);
		ContentValues values = Utils.unwrap(_values);
		UriMatch<Entity> match = appSettings.findMatch(uri);
		if(match == null) {
			if(fallbackProvider != null) {
				return fallbackProvider.insert(uri, values);
			}
			Log.e("RestProvider", "delete FAIL no match uri=" + uri);
			return null;
		}

		final int m = match.getCode();
		final Entity entity = match.getEntity();

		final SQLiteDatabase db;
		if((db = getWritableDatabase()) == null) {
			Log.e("RestProvider", "no db", new Exception());
			return null;
		}

		long rowId;
		// An InsertEntity inserts and returns the row id itself; otherwise only two match codes
		// map straight to a table, and any other code throws IllegalArgumentException.
		if(entity instanceof InsertEntity) {
			rowId = ((InsertEntity)entity).insert(this, db, uri, values);
		} else {
			switch(m) {
				case 268435857: {
					rowId = db.insert("storages", null, values);
					break;
				}
				case 268436356: {
					rowId = db.insert("reverb_presets", null, values);
					break;
				}
				default: {
					Log.e("RestProvider", "Unknown URI " + uri);
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
			}
		}
		// A row id of 0 or below, including -1 from a failed db.insert, returns null without
		// notifying. On success observers of uri are told, and id 7 is returned as uri with "7"
		// appended as its last path segment.
		if(rowId > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, rowId);
		} else {
			return null;
		}
	}

	/**
	 * Puts arg in front so it binds to the leading "_id=?" or "playlist_id=?" placeholder ahead of
	 * the caller's where arguments. For example, ("a","b") with "5" gives ("5","a","b"), and null
	 * or empty gives ("5"); the input array is left unchanged.
	 */
	private static String[] prependArg(final String[] a, final String arg) {
		int n;
		final String[] newArgs;
		if(a != null && (n = a.length) != 0) {
			newArgs = new String[n + 1];
			System.arraycopy(a, 0, newArgs, 1, n);
		} else {
			newArgs = new String[1];
		}
		newArgs[0] = arg;
		return newArgs;
	}

	@Override
	public int delete(Uri _uri, String where, String[] whereArgs) {
		Uri uri = Utils.unwrap(_uri);
		UriMatch<Entity> match = appSettings.findMatch(uri);
		if(match == null) {
			if(fallbackProvider != null) {
				return fallbackProvider.delete(uri, where, whereArgs);
			}
			Log.e("RestProvider", "delete FAIL no match uri=" + uri);
			return 0;
		}

		final int m = match.getCode();
		final Entity entity = match.getEntity();

		final SQLiteDatabase db;
		if((db = getWritableDatabase()) == null) {
			Log.e("RestProvider", "no db", new Exception());
			return 0;
		}
		
		int count;
		// When a caller such as applyBatch already holds a transaction, delete joins it and leaves
		// commit or rollback to that caller. Otherwise it opens its own, which rolls back if the
		// delete throws.
		boolean inline = true;
		if(!db.inTransaction()) {
			db.beginTransactionNonExclusive(); // support for grouped changes
			inline = false;
		}
		try {
			// DeletableEntity also receives the match code, while DeleteEntity gets only the
			// where; an entity implementing both takes this first branch.
			if(entity instanceof DeletableEntity) {
				count = ((DeletableEntity)entity).delete(db, m, where, whereArgs);
			} else if(entity instanceof DeleteEntity) {
				count = ((DeleteEntity)entity).delete(db, where, whereArgs);
			} else {
				switch(m) {
					case 268435466: {
						count = FolderFilesTable.delete(db, where, whereArgs);
						break;
					}
					case 268435556: {
						count = PlaylistsTable.delete(db, where, whereArgs);
						break;
					}
					case 268435756: {
						count = db.delete("eq_presets", where, whereArgs);
						break;
					}
					case 268435857: {
						count = db.delete("storages", where, whereArgs);
						break;
					}
					case 268436356: {
						count = db.delete("reverb_presets", where, whereArgs);
						break;
					}
					// The id from path segment 1 comes first and the caller's where is
					// parenthesised, so its OR terms stay inside the id filter; where "name=?"
					// gives "reverb_presets._id=? AND (name=?)".
					case 805307269: {
						count = db.delete("reverb_presets", "reverb_presets._id=?" + (where == null ? "" : " AND (" + where + ")"),
								prependArg(whereArgs, ColumnNames.getPathSegment(1, uri)));
						break;
					}
					default: {
						throw new IllegalArgumentException("Unknown URI " + uri);
					}
				}
			}
			if(!inline) {
				db.setTransactionSuccessful();
			}
		} finally {
			if(!inline) {
				db.endTransaction();
			}
		}
		// Observers are told only when rows were removed; when joined to an outer transaction,
		// this happens before that transaction commits.
		if(count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
	
	/**
	 * Runs sql without bind arguments through rawQuery, so it uses the writable connection and
	 * returns null when there is none.
	 */
	public Cursor queryRawSql(final String sql) {
		return rawQuery(sql, null);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		// Both services are looked up by name and onCreate returns true regardless; if the
		// DbProvider lookup yields null, every database getter returns null afterwards.
		dbProvider = (DbProvider)context.getSystemService("__DbAPI");
		appSettings = (AppSettings)context.getSystemService("RestLibrary");
		return true;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri _uri, String mode) throws FileNotFoundException {
		// Every failure (null uri, no match, a non-file entity, no database) surfaces as
		// FileNotFoundException, the type openFile declares. On success the FileEntity opens the
		// descriptor and gets this provider.
		if(_uri == null) {
			throw new FileNotFoundException("uri=" + _uri + " mode=" + mode);
		}
		UriMatch<Entity> match = appSettings.findMatch(_uri);
		if(match == null) {
			throw new FileNotFoundException("uri=" + _uri + " mode=" + mode);
		}

		Entity entity = Utils.unwrap(match.getEntity());
		if(!(entity instanceof FileEntity)) {
			throw new FileNotFoundException("uri=" + _uri + " mode=" + mode + " entity=" + entity);
		}
		if(getWritableDatabase() == null) {
			Log.e("RestProvider", "no db", new Exception());
			throw new FileNotFoundException("uri=" + _uri + " mode=" + mode + " entity=" + entity);
		}
		
		return ((FileEntity)entity).openFile(this, _uri, mode);
	}

	public final boolean grantUri(String uri) {
		try {
			// The string argument is passed as the package that receives the grant, and the
			// authority value as the Uri granted read and write access. Any throwable is logged
			// and yields false.
			getContext().grantUriPermission(uri, appSettings.getAuthority(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			return true;
		} catch(Throwable th) {
			Log.w("RestProvider", "", th);
		}
		return false;
	}

	/**
	 * Reads go through the writable connection here as well; with no database this returns null
	 * rather than throwing.
	 */
	public final Cursor rawQuery(String query, String[] selectionArgs) {
		final SQLiteDatabase db;
		if((db = getWritableDatabase()) == null) {
			Log.e("RestProvider", "no db", new Exception());
			return null;
		}
		return db.rawQuery(query, selectionArgs);
	}

	/******************************** READ OPS -> use readable connection !!! *************************/

	@Override
	public Cursor query(Uri _uri, String[] _projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Uri uri = Utils.unwrap(_uri);

		UriMatch<Entity> match = appSettings.findMatch(Utils.unwrap(uri));
		if(match == null) {
			if(fallbackProvider != null) {
				return fallbackProvider.query(uri, _projection, selection, selectionArgs, sortOrder);
			}
			Log.e("RestProvider", "query FAIL to match uri=" + uri, new Exception());
			return null;
		}

		final int m = match.getCode();
		final Entity entity = Utils.unwrap(match.getEntity());

		final SQLiteDatabase db;
		if((db = getReadableDatabase()) == null) {
			Log.e("RestProvider", "query=" + uri + " no db", new Exception());
			return null;
		}
		// The upper 4 bits of the match code select the entity kind
		if((m & 0xf0000000) == 0x30000000) {
			// The SelectEntity fills the builder and adds its own bind arguments to lArgs first,
			// and the caller's selectionArgs are appended after them, so its placeholders must
			// come first in the SQL. A null builder yields a null cursor, and the "lim" and "shs"
			// parameters are not applied on this path.
			SelectEntity selectEntity = (SelectEntity)entity;
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			int code = m;
			final ArrayList<String> lArgs = new ArrayList<>();
			String[] projection = _projection == null ? selectEntity.getDefaultColumns(code) : _projection;
			qb = selectEntity.buildQuery(qb, uri, code, lArgs, projection);

			final Cursor cursor;
			if(qb != null) {
				if(selectionArgs != null) {
					for(String arg : selectionArgs) {
						lArgs.add(arg);
					}
				}
				String[] args = lArgs.toArray(new String[lArgs.size()]);

				cursor = qb.query(db, projection, selection, args, null, null, sortOrder, null);
			} else {
				cursor = null;
			}
			return cursor;
		}

		String limit = uri.getQueryParameter("lim");
		String sort = uri.getQueryParameter("shs");

		// "1" or "h" replaces the given sort order with the list entity's own one
		if("1".equals(sort) || "h".equals(sort)) {
			// For a non-list entity this sets sortOrder to null, so queryTable falls back to the
			// entity's default sort in query[1].
			sortOrder = entity instanceof ListEntity ? ((ListEntity)entity).getSortOrder() : null;
		}

		Cursor c = queryTable(db, new SQLiteQueryBuilder(), uri, entity, m, _projection, selection, selectionArgs, sortOrder, limit);

		return c;
	}

	/**
	 * The entity fills qb, args and query[] with its group by, default sort, default limit and
	 * having. The caller's sort and limit override those defaults, while the selection and
	 * arguments are merged with the entity's.
	 */
	private Cursor queryTable(SQLiteDatabase db, SQLiteQueryBuilder qb, Uri uri, Entity entity, int m, String[] _projection, String selection, String[] selectionArgs,
			String sortOrder, String limit) {
		// group by, sort order, limit, having
		final String[] query = new String[4];
		String[] defaultColumns = null;

		final ArrayList<String> args;
		args = new ArrayList<String>();
		
		// A non-empty "flt" value creates qsb for the entity to write a filter clause into; an
		// empty one becomes null so no filter is built.
		String filterQuery = uri.getQueryParameter("flt");
		StringBuilder qsb;
		if(!Utils.isEmpty(filterQuery)) {
			qsb = new StringBuilder();
		} else {
			filterQuery = null;
			qsb = null;
		}
		// For example, m = 0x20000005 masks to 0x20000000 and takes the ListEntity path without a
		// filter. A type of 0 only accepts code 22, which goes to filesTable with the filter. Any
		// other type, such as 0x40000000, leaves defaultColumns null and returns null below.
		final int type = m & 0xf0000000;
		if(type != 0) {
			if(type == 0x10000000) {
				defaultColumns = ((QueryEntity)entity).getColumns(db, uri, qb, filterQuery, qsb, args, query);
			} else if(type == 0x20000000) {
				defaultColumns = ((ListEntity)entity).getColumns(db, uri, qb, args, query);
			}
		} else {
			switch(m) {
				case 22: {
					defaultColumns = appSettings.filesTable.getColumns(uri, qb, filterQuery, qsb, args, query, false);
					break;
				}
				default: {
					Log.e("RestProvider", "Unknown match=" + m + " uri=" + uri, new Exception());
					return null;
				}
			}
		}

		if(defaultColumns == null) {
			Log.e("RestProvider", "query() defaultColumn == null");
			return null;
		}

		// The entity's filter comes first and the caller's selection is parenthesised after it,
		// e.g. "title LIKE ?" plus "year=?" gives "title LIKE ? AND (year=?)". The arguments below
		// follow the same order.
		if(qsb != null && qsb.length() > 0) {
			if(selection != null) {
				qsb.append(" AND (").append(selection).append(')');
			}
			selection = qsb.toString();
		}
		// If the entity added no arguments, the caller's selectionArgs pass through unchanged.
		if(args.size() > 0) {
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					args.add(arg);
				}
			}
			selectionArgs = args.toArray(new String[args.size()]);
		}

		String[] projection;
		if(_projection == null) {
			projection = defaultColumns;
		} else {
			projection = _projection;
		}

		if(sortOrder == null) {
			sortOrder = query[1];
		}
		if(limit == null) {
			limit = query[2];
		}

		// An "offset,count" limit is appended to the order clause
		if(limit != null && limit.indexOf(',') != -1) {
			// For example, limit "20,10" with sortOrder "title" becomes order "title LIMIT 20,10"
			// with a null limit, and with no sort order it becomes "1 LIMIT 20,10". A value such
			// as "5,x" throws, while a plain "10" skips this block. qsb was already copied into
			// selection, so clearing it does not change the selection.
			if(LIMIT_PATTERN.matcher(limit).matches()) {
				if(qsb == null) {
					qsb = new StringBuilder();
				} else {
					qsb.setLength(0);
				}
				qsb.append(sortOrder == null ? "1" : sortOrder).append(" LIMIT ").append(limit);
				sortOrder = qsb.toString();
				limit = null;
			} else {
				throw new IllegalArgumentException("invalid LIMIT clauses:" + limit);
			}
		}
		final Cursor cursor;
		try {
			// query[0] is the group-by clause and query[3] the having clause, as filled in by the
			// entity.
			cursor = qb.query(db, projection, selection, selectionArgs, query[0], query[3], sortOrder, limit);
		} catch(RuntimeException ex) {
			throw ex;
		}
		return cursor;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, String where, String[] whereArgs) {
		// A null uri returns 0 without touching the database.
		int affected = 0;

		if(uri != null) {
			UriMatch<Entity> match = appSettings.findMatch(uri);
			if(match == null) {
				if(fallbackProvider != null) {
					return fallbackProvider.update(uri, values, where, whereArgs);
				}
				Log.e("RestProvider", "update FAIL no match uri=" + uri);
				return 0;
			}

			final int m = match.getCode();
			final Entity entity = match.getEntity();

			final SQLiteDatabase db;
			if((db = getWritableDatabase()) == null) {
				Log.e("RestProvider", "no db", new Exception());
				return 0;
			}

			if(entity instanceof UpdateEntity) {
				// Null values skip the UpdateEntity call and return 0, and this branch sends no
				// change notification from here.
				if(values != null) {
					affected = ((UpdateEntity)entity).update(this, db, uri, values, where, whereArgs);
				}
			} else {
				switch(m) {
					case 400: {
						try {
							Class<?> syncCl = Class.forName("com.lanvobex.audioplayer.Sync");
							synchronized(syncCl) {
								syncCl.getDeclaredMethod("native_acquire", String.class).invoke(null, "r");
								syncCl.getDeclaredMethod("native_release", Object.class, Integer.TYPE).invoke(null, values, 0);
								affected = 0;
							}
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
						break;
					}
					case 268435466: {
						affected = db.update("folders", values, where, whereArgs);
						break;
					}
					case 268435486:
					case 268435499:
					case 268435504:
					case 268435506:
					case 268435509:
					case 268435511:
					case 268435514: {
						affected = db.update("folder_files", values, where, whereArgs);
						break;
					}
					case 268435556: {
						affected = db.update("playlists", values, where, whereArgs);
						break;
					}
					case 268435558: {
						// The playlist id from path segment 1 is bound first, and the caller's
						// where is parenthesised after it.
						affected = db.update("playlist_entries", values,
								"playlist_entries.playlist_id=?" + (where == null ? "" : " AND (" + where + ")"), prependArg(whereArgs, ColumnNames.getPathSegment(1, uri)));
						break;
					}
					case 268435776: {
						affected = db.update("genres", values, where, whereArgs);
						break;
					}
					case 268435956:
						affected = db.update("artists", values, where, whereArgs);
						break;
					case 268435976:
						affected = db.update("album_artists", values, where, whereArgs);
						break;
					case 268436056:
						affected = db.update("composers", values, where, whereArgs);
						break;
					case 268436356: {
						affected = db.update("reverb_presets", values, where, whereArgs);
						break;
					}
					case 805306399: {
						// Here the row id comes from the last path segment, while the reverb and
						// playlist cases take segment 1 through prependArg.
						affected = db.update("folder_files", values, ColumnNames.buildWhereEquals(where, "folder_files._id", ColumnNames.getLastPathSegment(uri)), whereArgs);
						break;
					}
					case 805307269: {
						affected = db.update("reverb_presets", values, "reverb_presets._id=?"
								+ (where == null ? "" : " AND (" + where + ")"), prependArg(whereArgs, ColumnNames.getPathSegment(1, uri)));
						break;
					}
					default: {
						throw new IllegalArgumentException("Unknown URI " + uri + " match=" + m);
					}
				}
				// Observers are told only when rows changed, so code 400, which leaves affected at
				// 0, never notifies.
				if(affected > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
		}
		return affected;
	}
}
