package app.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.rest.RestProvider;

import java.util.ArrayList;

/**
 * The play queue: tracks in queue order, the queue entry id last. An insert appends a track (folder_file_id)
 * at the end, stamped with the time it was queued.
 */
public class QueueEntity extends FilesEntity implements Entities.InsertEntity, DeletableEntity {
	public QueueEntity(Uri uri) {
		super(uri, "queue INNER JOIN folder_files ON folder_files._id=queue.folder_file_id LEFT JOIN folders ON folders._id=folder_files.folder_id",
				null, "queue.sort", "queue._id");
	}

	@Override
	public String getSortOrder() {
		return "queue.shuffle_order";
	}

	/** Column 1 is whether the entry was played since it was queued */
	@Override
	public String[] getColumns(SQLiteDatabase db, Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder where, ArrayList<String> args, String[] clauses) {
		String[] columns = super.getColumns(db, uri, qb, filter, where, args, clauses).clone();
		columns[1] = "folder_files.played_at>=queue.created_at";
		return columns;
	}

	@Override
	public long insert(RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if(!v.containsKey("created_at")) {
			v.put("created_at", System.currentTimeMillis());
		}
		if(!v.containsKey("sort")) {
			v.put("sort", ColumnNames.queryLongSafely("QueueEntity", db, "SELECT IFNULL(MAX(sort), 0) + 1 FROM queue"));
		}
		return db.insert("queue", null, v);
	}

	@Override
	public int delete(SQLiteDatabase db, int code, String where, String[] whereArgs) {
		return db.delete("queue", where, whereArgs);
	}

	/** Fills stats with {played, total}: the queued tracks played since they were queued, and all queued tracks. */
	public static void fillStats(RestProvider provider, int[] stats) {
		stats[0] = stats[1] = 0;
		Cursor c = provider.rawQuery("SELECT SUM(folder_files.played_at >= queue.created_at), COUNT(*) FROM queue"
				+ " INNER JOIN folder_files ON folder_files._id=queue.folder_file_id", null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					stats[0] = c.getInt(0);
					stats[1] = c.getInt(1);
				}
			} finally {
				c.close();
			}
		}
	}
}
