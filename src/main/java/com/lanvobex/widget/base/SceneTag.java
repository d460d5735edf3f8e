package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.activity.Behaviors;

import com.lanvobex.audioplayer.R;

/**
 * A layout tag that gives the view before it (or the one its forId names) params for the scenes it
 * lists: {@code <SceneTag app:scene="@id/x" android:visibility="visible"/>} after the view in a scene
 * layout. The view's state at that point is kept as its params outside any scene (tag scene_default).
 */
public final class SceneTag implements Behaviors {
	public SceneTag(Context context, AttributeSet attrs, View parent) {
		final SceneParams.SceneViewParams p = new SceneParams.SceneViewParams(parent, -1, attrs, 0, 0, true);
		final View v = p.view;
		if ((p.flags & 0x800) != 0 && parent instanceof FastLayout) {
			p.toLP = new FastLayout.FastLayoutParams(context, attrs, 0, 0);
		}
		if (!(v.getTag(R.id.scene_default) instanceof SceneParams.SceneViewParams)) {
			final SceneParams.SceneViewParams def = new SceneParams.SceneViewParams(v);
			def.reset();
			v.setTag(R.id.scene_default, def);
		}
		p.defaultParams = (SceneParams.SceneViewParams)v.getTag(R.id.scene_default);
		// the ids stop at the first missing one (the array is shared, slots after it are stale)
		for (int id : p.sceneIds) {
			if (id == -1) break;
			v.setTag(id, p);
		}
	}
}
