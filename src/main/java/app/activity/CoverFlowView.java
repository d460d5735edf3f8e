package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the now playing list's tracks' art as a cover flow (CoverFlowLayout built from its attrs): the
 * playing track's cover in front, its neighbours beside it, turned and smaller. A horizontal drag scrolls
 * through them and settles on the nearest. Its children are the covers that show, each bound to a list
 * position as it comes into view.
 */
public class CoverFlowView extends ViewGroup implements BaseKnobLayout.ItemProcessor, MsgBus.MsgBusSubscriber {
	private final CoverFlowLayout layout;
	private final ArrayList<KnobHost> hosts = new ArrayList<>();
	/** The list position each cover shows, -1 for none */
	private final int[] bound;
	private int first = 0, last = -1;
	private StateBus stateBus = StateBus.NOOP;
	/** The playing track (state_current_track), null without one */
	private Track track;
	/** The ids its list's entries are read by (queryTrack), by position */
	private long[] ids = new long[0];
	private TrackMetaProcessor artReader;
	private float downX;
	private boolean dragging;

	public CoverFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlowView);
		final int margin = a.getDimensionPixelSize(R.styleable.CoverFlowView_itemMargin, 0);
		final int neighbors = a.getInt(R.styleable.CoverFlowView_neighborCount, 2);
		layout = new CoverFlowLayout(neighbors, a.getFloat(R.styleable.CoverFlowView_coverSizeRatio, .8f),
				a.getInt(R.styleable.CoverFlowView_android_gravity, Gravity.CENTER_HORIZONTAL),
				a.getDimensionPixelSize(R.styleable.CoverFlowView_coverMaxSize, 0), a.getDimensionPixelSize(R.styleable.CoverFlowView_coverMinSize, 0), 0,
				0, 0, 0, 0, margin, margin, margin, margin,
				a.getFloat(R.styleable.CoverFlowView_maxRotation, 0), a.getFloat(R.styleable.CoverFlowView_sideRotation, 0),
				a.getFloat(R.styleable.CoverFlowView_itemWidthRatio, .6f), a.getFloat(R.styleable.CoverFlowView_sideScale, .6f));
		a.recycle();
		setChildrenDrawingOrderEnabled(true);
		// a cover for each item that can show: the front one and its neighbours on both sides
		bound = new int[2 * neighbors + 1];
		Arrays.fill(bound, -1);
		for (int i = 0; i < bound.length; i++) addView(new View(context));
	}

	private int count() {
		return track != null ? track.count : 0;
	}

	/** Brings the item at position to the front */
	public final void setSelection(int position) {
		layout.setSelection(Math.max(0, Math.min(count() - 1, position)), 0);
		requestLayout();
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		stateBus = StateBus.Helper.fromContextMainThOrNoop(getContext(), R.id.stateBusServiceId);
		stateBus.getStateMsgBus().subscribe(this);
		showTrack();
	}

	@Override protected void onDetachedFromWindow() {
		stateBus.getStateMsgBus().unsubscribe(this);
		stateBus = StateBus.NOOP;
		if (artReader != null) artReader.source.close();
		artReader = null;
		super.onDetachedFromWindow();
	}

	@Override public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
		if (what == R.id.state_current_track) {
			showTrack();
		} else if (what == R.id.state_album_art && track != null) {
			// the playing track's cover shows the player's art
			bound[track.position % bound.length] = -1;
			requestLayout();
		}
	}

	/** Reads a new list's entries, and brings the playing track's cover to the front */
	private void showTrack() {
		final TitleFormatter tf = stateBus.getObjectState(R.id.state_current_track);
		final Track t = tf != null ? tf.track : null;
		if (t != track && (t == null || track == null || t.npSerial != track.npSerial || t.count != track.count)) {
			ids = t != null && t.actualEntity != null ? readIds(t) : new long[0];
			Arrays.fill(bound, -1);
		}
		track = t;
		setSelection(t != null ? t.position : 0);
	}

	/** The ids of the list's entries by position, as now playing reads them from its list */
	private long[] readIds(Track t) {
		final RestProvider provider = (RestProvider)getContext().getApplicationContext().getSystemService("__RestProvider");
		try (Cursor c = provider.query(t.listUri, null, null, null, null)) {
			final long[] res = new long[c != null ? c.getCount() : 0];
			while (c != null && c.moveToNext()) {
				res[c.getPosition()] = t.actualEntity.hasEntryColumn() ? c.getLong(c.getColumnCount() - 1) : c.getLong(0);
			}
			return res;
		}
	}

	/** The embedded art of the list's track of id, null without one */
	private Bitmap loadArt(long id) {
		final RestProvider provider = (RestProvider)getContext().getApplicationContext().getSystemService("__RestProvider");
		try (Cursor c = track.actualEntity.queryTrack(provider.getReadableDatabase(), new String[] { Long.toString(id) })) {
			if (!c.moveToFirst() || !c.isNull(6) && MediaTypes.isStream(c.getInt(6))) return null;
			final String path = c.getString(0);
			if (artReader == null) artReader = new TrackMetaProcessor(getContext(), new MediaPaths.SafResolver());
			try (TagAndMeta meta = artReader.readArt(!c.isNull(6) ? c.getInt(6) : MediaTypes.detectType(getContext(), path), path)) {
				if (meta == null || !meta.hasAA()) return null;
				// decoded at about the size the player decodes the playing track's art
				final BitmapUtils.ResizeOptions opts = new BitmapUtils.ResizeOptions();
				opts.scaleWidth = opts.scaleHeight = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
				return meta.getAABitmapAndClean(opts);
			}
		}
	}

	@Override public void onViewAdded(View child) {
		super.onViewAdded(child);
		final KnobHost host = new KnobHost(false);
		host.setView(child);
		hosts.add(indexOfChild(child), host);
	}

	@Override public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		for (int i = 0; i < hosts.size(); i++) {
			if (hosts.get(i).getView() == child) hosts.remove(i--);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout.onLayout(0, 0, r - l, b - t, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		arrange();
	}

	private void arrange() {
		layout.relayout(layout.getSelectedPosition(), count(), this, true);
		for (int i = 0; i < bound.length; i++) {
			if (bound[i] >= first && bound[i] <= last) {
				hosts.get(i).apply();
			} else {
				hosts.get(i).setHidden(true);
			}
		}
		invalidate();
	}

	/** The selected item is drawn last, on top; the others by their distance from it */
	@Override protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		final int sel = layout.getSelectedPosition();
		// the farthest first: alternately from both ends of the positions around it towards the selected one
		int lo = sel - childCount / 2, hi = lo + childCount - 1;
		for (int i = 0; i < drawingPosition; i++) {
			if (sel - lo >= hi - sel) lo++; else hi--;
		}
		return Math.floorMod(sel - lo >= hi - sel ? lo : hi, childCount);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		final int count = count();
		if (count == 0) return false;
		final float extent = layout.getTotalExtent();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				dragging = true;
				layout.setTouchState(true, true);
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging && extent > 0) {
					layout.setSelection(layout.getSelectedPosition(), (event.getX() - downX) / extent);
					arrange();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					layout.setTouchState(false, false);
					final float offset = extent > 0 ? (event.getX() - downX) / extent : 0;
					// settles on the item nearest to the front
					setSelection(layout.getSelectedPosition() - Math.round(offset));
				}
				return true;
		}
		return false;
	}

	// ItemProcessor: each cover's host, bound to the position it shows; the layout's own edge knobs have no view

	@Override public KnobHost getKnobHost(BaseKnobLayout layout, int position) {
		if (position < 0 || position >= count()) return null;
		final int slot = position % bound.length;
		if (bound[slot] != position) {
			bound[slot] = position;
			bindItem(layout.renderTarget, hosts.get(slot), position);
		}
		return hosts.get(slot);
	}

	/** Shows the art of the list's track at position on the host's cover, the default art without one */
	@Override public void bindItem(Object renderTarget, KnobHost host, int position) {
		final View v = host.getView();
		if (v == null || track == null) return;
		Bitmap art = null;
		if (position == track.position) {
			final ArtWrapper playing = stateBus.getObjectState(R.id.state_album_art);
			art = playing != null ? playing.getBitmap() : null;
		} else if (position >= 0 && position < ids.length) {
			art = loadArt(ids[position]);
		}
		v.setBackground(art != null ? new BitmapDrawable(getResources(), art) : getContext().getDrawable(R.drawable.ic_stat_note_art_default));
	}

	@Override public void setVisibleRange(BaseKnobLayout layout, int first, int last) {
		this.first = first;
		this.last = last;
	}
}
