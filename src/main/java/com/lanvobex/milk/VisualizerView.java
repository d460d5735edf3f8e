package com.lanvobex.milk;

import app.activity.PresetAuthority;
import app.activity.PresetInfo;
import app.activity.TitleFormatter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

/**
 * The now playing screen's visualizer. While attached it runs a VisualizerController on a thread of its own, the
 * renderer's: it opens the preset list of MilkRestProvider there, moves to the next preset on a tap and, as the
 * visualizer's mode (presetMode) says, when the player's track changes (state_current_track of the service state bus),
 * and releases the controller when detached. The renderer is the stand-in of stubs/native/milk.c, which draws nothing,
 * so the view draws a plain placeholder with the current preset's name (also its content description).
 */
public class VisualizerView extends View implements View.OnClickListener, MsgBus.MsgBusSubscriber
{
  private final int mode;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private HandlerThread thread;
  private Handler renderer;
  /** Used on the renderer's thread only */
  private VisualizerController controller;
  private StateBus stateBus = StateBus.NOOP;
  private long trackId;
  private CharSequence text;

  public VisualizerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VisualizerView);
    mode = a.getInt(R.styleable.VisualizerView_presetMode, 1);
    a.recycle();
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    text = context.getText(R.string.visualizer_no_presets);
    setContentDescription(text);
    setOnClickListener(this);
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    thread = new HandlerThread("visualizer");
    thread.start();
    renderer = new Handler(thread.getLooper());
    final Context context = getContext();
    final DisplayMetrics dm = getResources().getDisplayMetrics();
    renderer.post(() -> {
      controller = new VisualizerController(context, mode, dm.widthPixels, dm.heightPixels);
      show(controller.open(Uri.withAppendedPath(PresetAuthority.contentUri, "milk_presets")));
    });
    stateBus = StateBus.Helper.fromContextMainThOrNoop(context, R.id.stateBusServiceId);
    stateBus.getStateMsgBus().subscribe(this);
    trackId = currentTrackId();
  }

  @Override
  protected void onDetachedFromWindow()
  {
    stateBus.getStateMsgBus().unsubscribe(this);
    stateBus = StateBus.NOOP;
    renderer.post(() -> {
      controller.release();
      controller = null;
    });
    thread.quitSafely();
    renderer = null;
    super.onDetachedFromWindow();
  }

  private long currentTrackId()
  {
    final TitleFormatter tf = stateBus.getObjectState(R.id.state_current_track);
    return tf != null ? tf.track.fileId : 0;
  }

  /** A tap: the next preset */
  @Override
  public void onClick(View v)
  {
    next(false);
  }

  /** Another track: the next preset, when the mode moves on by itself */
  @Override
  public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj)
  {
    if (what == R.id.state_current_track)
    {
      final long id = currentTrackId();
      if (id != 0 && trackId != 0 && id != trackId) next(true);
      if (id != 0) trackId = id;
    }
  }

  private void next(final boolean auto)
  {
    if (renderer != null) renderer.post(() -> show(controller.next(auto)));
  }

  /** On the renderer's thread: shows the current preset after a move that succeeded */
  private void show(int res)
  {
    final PresetInfo p = controller.presets.currentPreset;
    if (res > 0 && p != null)
    {
      final String name = p.name;
      post(() -> {
        text = name;
        setContentDescription(name);
        invalidate();
      });
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    canvas.drawColor(0xFF263238);
    canvas.drawText(text, 0, text.length(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
  }
}
