/*
 * Waveform seek bar that shows either a track's real waveform or a synthetic sine-shaped one. It
 * is enabled only when the track can be seeked, and it can snap back to the middle when idle. A
 * WaveformLoader is created only if the view starts enabled, and every lifecycle, visibility and
 * progress call is forwarded to it when it exists. State changes and formatter updates decide
 * which waveform is set, whether seeking is enabled and whether to center. firstBind is cleared
 * after the first bind, update or state-0 call, so only that first call passes false to
 * setWaveformValues or clearWaveform.
 */
package com.lanvobex.widget.player;

import app.activity.MediaTypes;
import app.activity.TitleFormatter;
import app.WaveformLoader;
import app.WaveseekBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

public class Waveseek extends WaveseekBase implements WaveformLoader.Listener {

	private final WaveformLoader loader;
	private float[] generatedWaveform;
	private boolean generatedStyle;
	private boolean waveformReady;
	private boolean firstBind = true;
	private boolean seekEnabled;
	private boolean centerWhenIdle;
	private float pendingProgress = 0.0f;

	public Waveseek(Context context, AttributeSet attrs) { super(context, attrs);
		if(isEnabled()) {
			loader = new WaveformLoader(context, this);
		} else {
			loader = null;
		}
	}

	@Override
	public final void setProgress(final float progress, final boolean gentle) {
		super.setProgress(progress, gentle);
		if(loader != null) { loader.onProgressChanged(progress, gentle); }
	}

	@Override public final void bind(TitleFormatter formatter) {
		setWaveformValues(formatter.getWaveform(), !firstBind);
		// Clearing waveformReady makes the next updateFrom rebuild or reuse the synthetic wave
		// instead of keeping the current one.
		waveformReady = false;
		firstBind = false;
	}

	@Override public final void applyProgress(float progress, boolean gentle) { super.seekTo(progress, gentle, false); }

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(loader != null) { loader.attach(this); }
	}

	@Override public void onDetachedFromWindow() {
		if(loader != null) { loader.detach(); }
		super.onDetachedFromWindow();
	}

	@Override public void onFinishTemporaryDetach() {
		if(loader != null) { loader.onResume(1); }
	}
	@Override public void onStartTemporaryDetach() {
		if(loader != null) { loader.onPause(1); }
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility);
		if(loader != null) { loader.onVisibility(visibility); }
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility);
		if(loader != null) { loader.onWindowVisibility(visibility); }
	}
	@Override public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public final void reset() { super.reset();
		if(loader != null) { loader.refresh(); }
	}

	@Override
	public final void onStateChanged(int state) { WaveformLoader loader = this.loader;
		if(loader == null) {return;}
		// State 0 clears the wave and disables seeking. Other states restore the last seekEnabled
		// value and, if no waveform is set, rebuild it from the formatter stored on the loader's
		// state bus.
		if(state == 0) { clearWaveform(!firstBind); waveformReady = false; firstBind = false; setEnabled(false); }
		else {
			setEnabled(seekEnabled);
			if(centerWhenIdle) { resetToCenter(); }
			if(currentWaveform() == null) { updateFrom((TitleFormatter) loader.stateBus.getObjectState(R.id.state_formatter2)); }
		}
	}

	@Override public final void updateFrom(TitleFormatter formatter) {
		if(formatter != null) {
			float[] wf = formatter.getWaveform();
			// A synthetic wave is used for audio, for an empty waveform array, or when there is no
			// waveform and the formatter is not ready; otherwise the formatter's own array is
			// kept.
			boolean showGenerated = (MediaTypes.isAudio(formatter.mediaType) || (wf != null && wf.length == 0) || (wf == null && !formatter.isReady()));
			if(!showGenerated) { waveformReady = false; } else {
				if(formatter.getWaveformCount() > 0) {
					if(!waveformReady) {
						boolean loop = mode == 1;
						// The cached wave is reused only if it was built for the same mode (loop
						// or not).
						float[] generated = loop == generatedStyle ? generatedWaveform : null;
						if(generated == null) {
							int samples = sampleCount(); generated = new float[samples]; generatedStyle = loop; generatedWaveform = generated;
							float factor = loop ? 1.5f : 3f;
							float amp = loop ? 0.25f : 0.33f;
							float offset = loop ? 0.25f : 0f;
							// Synthetic sine-shaped waveform, clamped to [0.01, 1]
							for(int i = 0; i < samples; i++) {
								// Non-loop mode covers 3 sine periods over the samples with peak
								// 0.33; loop mode covers 1.5 periods shifted a quarter period,
								// with peak 0.25. For 100 samples, non-loop i=0 gives
								// sin(0.094)·0.33, about 0.031.
								float value = Math.abs((float)Math.sin(((i + 0.5f) * factor / samples + offset) * Math.PI * 2)) * amp;
								if(value <= 0.01f) { value = 0.01f; } else if(value > 1.0f) { value = 1.0f; }
								generated[i] = value;
							}
						}
						// A clone is set so the cached array is not handed out.
						wf = generated.clone();
						waveformReady = true;
					} else { wf = currentWaveform(); }
				} else { wf = null; waveformReady = false; }
			}
			setWaveformValues(wf, !firstBind);
			// Seeking needs a track that is both seekable and loaded.
			seekEnabled = formatter.isSeekable() && formatter.isLoaded();
			centerWhenIdle = formatter.isCenterWhenIdle();
			setEnabled(seekEnabled);
		} else { // no formatter
			clearWaveform(!firstBind);
			seekEnabled = centerWhenIdle = waveformReady = false;
			setEnabled(false);
		}
		if(centerWhenIdle) { resetToCenter(); }
		firstBind = false;
	}

	/**
	 * Centering applies only in mode 0 and seeks to the middle, 0.5.
	 */
	private void resetToCenter() { if(mode == 0) { super.seekTo(0.5f, false, false); } }

	@Override public final void onEnabledChanged(boolean enabled) { super.onEnabledChanged(enabled);
		if(loader != null) {loader.onLayoutChanged();}
	}

}
