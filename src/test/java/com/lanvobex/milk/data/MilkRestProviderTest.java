/*
 * Tests the content provider behind the preset tables, running in-process under Robolectric. setUp
 * writes rows straight into the library database, bypassing the provider. The tests then read and
 * change those rows only through the ContentResolver. Between them they cover the query parameters
 * flt, lim, adv and ncu, lookup by row id, the table of built-in presets, change notifications and
 * a refused update.
 */
package com.lanvobex.milk.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.activity.DbProvider;
import app.activity.PresetAuthority;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MilkRestProviderTest {
	private ContentResolver cr;
	private Uri presets;

	/** A preset folder with three presets and the built-in set with one, in the library database. */
	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		presets = Uri.withAppendedPath(PresetAuthority.contentUri, "milk_presets");
		// The rows go in through the database that the app exposes as the "__DbAPI" service, so
		// the provider sees them as existing data.
		SQLiteDatabase db = ((DbProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO milk_preset_containers (_id, uri, type, name) VALUES (1, 'dir:///presets', 20, 'Presets'), (2, 'compiled:', 1, 'Built-in')");
		// The shuffle_order values 0, 1, 2, 3 fall on Drift, Cells, Bloom, Aurora, which is the
		// order the adv query expects. Rating is never set here, so the update test relies on its
		// default being 0.
		db.execSQL("INSERT INTO milk_presets (_id, parent_id, fragment, name, author, shuffle_order) VALUES"
				+ " (1, 1, 'b.milk', 'Bloom', 'Ann', 2), (2, 1, 'a.milk', 'Aurora', 'Bob', 3), (3, 1, 'c.milk', 'Cells', 'Ann', 1),"
				+ " (4, 2, 'd.milk', 'Drift', null, 0)");
		// Ensures the resolver reaches the same provider instance the app registers as
		// "MilkRestProvider", so each query runs in this process.
		assertSame(app.getSystemService("MilkRestProvider"), cr.acquireContentProviderClient(presets).getLocalContentProvider());
	}

	private List<String> names(Uri uri) {
		List<String> res = new ArrayList<>();
		try(Cursor c = cr.query(uri, null, null, null, null)) {
			assertNotNull(uri.toString(), c);
			while(c.moveToNext()) {
				// Each row must carry its id both as the first and as the last column.
				assertEquals(c.getLong(0), c.getLong(c.getColumnCount() - 1));
				res.add(c.getString(1));
			}
		}
		return res;
	}

	@Test
	public void listsPresets() {
		assertEquals(List.of("Aurora", "Bloom", "Cells", "Drift"), names(presets));
		// Only Bloom and Cells have the author Ann, so the lowercase filter "ann" has to match
		// regardless of case.
		assertEquals(List.of("Bloom", "Cells"), names(presets.buildUpon().appendQueryParameter("flt", "ann").build()));
		// The limit cuts the name-ordered list after its first two entries.
		assertEquals(List.of("Aurora", "Bloom"), names(presets.buildUpon().appendQueryParameter("lim", "2").build()));
		// the advanced mode plays in shuffle order
		assertEquals(List.of("Drift", "Cells", "Bloom", "Aurora"), names(presets.buildUpon().appendQueryParameter("adv", "3").build()));
		// An id appended to the path returns that one row.
		assertEquals(List.of("Cells"), names(Uri.withAppendedPath(presets, "3")));
		// Only Drift belongs to container 2, the built-in set, so this table lists it alone.
		assertEquals(List.of("Drift"), names(Uri.withAppendedPath(PresetAuthority.contentUri, "compiled_milk_presets")));
	}

	@Test
	public void updatesRowsAndNotifies() {
		ContentValues v = new ContentValues();
		v.put("rating", 5);
		Uri preset = Uri.withAppendedPath(presets, "2");
		// The selection rating=0 matches because the inserted row never had a rating set.
		assertEquals(1, cr.update(preset, v, "rating=?", new String[] { "0" }));
		// A plain update sends exactly one notification, and it is for the row's own uri, not the
		// table's.
		assertEquals(List.of(preset), shadowOf(cr).getNotifiedUris().stream().map(n -> n.uri).toList());
		// "ncu=1" updates without a notification
		assertEquals(4, cr.update(presets.buildUpon().appendQueryParameter("ncu", "1").build(), v, null, null));
		assertEquals(1, shadowOf(cr).getNotifiedUris().size());
		try(Cursor c = cr.query(preset, new String[] { "rating" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(5, c.getInt(0));
		}
		try {
			// This table of built-in presets refuses updates with an IllegalArgumentException.
			cr.update(Uri.withAppendedPath(PresetAuthority.contentUri, "compiled_milk_presets"), v, null, null);
			fail();
		} catch(IllegalArgumentException expected) {
		}
	}
}
