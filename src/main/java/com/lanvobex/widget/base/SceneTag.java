package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.activity.Behaviors;
import app.activity.SceneBuilder;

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
		p.defaultParams = SceneBuilder.defaultsOf(v);
		// the ids stop at the first missing one
		for (int id : p.sceneIds) {
			if (id == -1) break;
			v.setTag(id, p);
		}
	}
}
