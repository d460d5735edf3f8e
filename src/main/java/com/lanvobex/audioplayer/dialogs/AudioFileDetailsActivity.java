package com.lanvobex.audioplayer.dialogs;

import app.activity.AppSettings;
import app.activity.BaseActivity;
import app.activity.MediaTypes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.SoLoader;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.audioplayer.scanner.TagWriter;

/**
 * The details of an audio file that the window shows on cmd_show_audiofile_details (the extras "id" and "path"): the
 * file's tags, read through TagReader, to edit. Save writes them into the file through TagWriter, then has the library
 * read the file's tags again (its row marked unread, and the tag scan started), so the library shows them.
 */
public class AudioFileDetailsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AudioFileDetails";
	/** TagReader: lyrics, so that writing keeps them */
	private static final int SCAN_BITS = 0x10;
	private static final int[] FIELDS = { R.id.fl_title, R.id.fl_artist, R.id.fl_album, R.id.fl_album_artist, R.id.fl_genre, R.id.fl_year, R.id.fl_track };

	private long itemId;
	private String filePath;
	private int mediaType;
	private TagAndMeta tags;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemId = getIntent().getLongExtra("id", 0);
		filePath = getIntent().getStringExtra("path");
		setTitle(R.string.title_edit_tags);
		setContentView(R.layout.edit_tags);
		if(filePath == null || !SoLoader.isLoaded()) {
			finish();
			return;
		}
		mediaType = MediaTypes.detectType(this, filePath);
		try(TagReader reader = new TagReader(this)) {
			reader.scan(filePath, null, mediaType, SCAN_BITS);
			tags = reader.tagAndMeta.copyAndReset();
		}
		final String[] values = { tags.title, tags.artist, tags.album, tags.albumArtist, tags.genre,
				tags.year > 0? Integer.toString(tags.year) : null, tags.getTrack() > 0? Integer.toString(tags.getTrack()) : null };
		for(int i = 0; i < FIELDS.length; i++) {
			((TextView)findViewById(FIELDS[i])).setText(values[i]);
		}
		findViewById(R.id.but_save).setOnClickListener(this);
	}

	private String field(int id) {
		final String s = ((TextView)findViewById(id)).getText().toString().trim();
		return s.isEmpty()? null : s;
	}

	/** The field's number, 0 when empty, -1 when it isn't a number */
	private static int number(String s) {
		try {
			return s != null? Integer.parseInt(s) : 0;
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public void onClick(View v) {
		final TagAndMeta t = tags;
		final int year = number(field(R.id.fl_year));
		final int trackNumber = number(field(R.id.fl_track));
		if(year < 0 || trackNumber < 0) {
			// a mistyped number is refused: writing 0 would delete the file's tag
			Toast.makeText(this, year < 0? R.string.info_year_not_number : R.string.info_track_not_number, Toast.LENGTH_LONG).show();
			return;
		}
		t.setTags(field(R.id.fl_title), field(R.id.fl_artist), field(R.id.fl_album_artist), field(R.id.fl_album), field(R.id.fl_genre),
				t.comment, t.composer, t.lyrics, t.cueSheet, t.getDisc() * 1000 + trackNumber, year);
		if(!TagWriter.native_write_tags(filePath, mediaType, t)) {
			Log.w(TAG, "not written path=" + filePath);
			Toast.makeText(this, R.string.info_tags_not_written, Toast.LENGTH_LONG).show();
			return;
		}
		if(itemId > 0) {
			final ContentValues unread = new ContentValues();
			unread.put("tag_status", 0);
			getContentResolver().update(ContentUris.withAppendedId(AppSettings.from(this).filesEntity.getUri(), itemId), unread, null, null);
			ScanDispatcherService.startTagScan(getApplicationContext(), "tags written", false, false, 0);
		}
		Toast.makeText(this, R.string.info_tags_written, Toast.LENGTH_SHORT).show();
		finish();
	}
}
