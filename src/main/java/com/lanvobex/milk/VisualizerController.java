package com.lanvobex.milk;

import app.AaResult;
import app.activity.PresetInfo;
import app.activity.PresetNowPlaying;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvobex.audioplayer.SoLoader;
import com.lanvobex.milk.scanner.MilkScanService;

import java.io.File;

/**
 * The visualizer's controller, run on the renderer's thread: it keeps the preset list and the current preset
 * (PresetNowPlaying) and loads the current preset and album art into the renderer (Loader).
 */
public final class VisualizerController
{
  private static final int MAX_MESH_SIZE = 192;

  public final PresetNowPlaying presets;
  private final Loader loader;
  private MilkPresetRef presetRef;

  /** mode: how the visualizer moves on to the next preset (0 only when asked, up to 3). */
  public VisualizerController(Context context, int mode, int screenW, int screenH)
  {
    presets = new PresetNowPlaying(context, mode, Thread.currentThread());
    loader = new Loader(context);
    loader.maxDimension = 512;
    loader.scale = 1f;
    loader.sampleRatio = 1f;
    if (SoLoader.isLoaded())
    {
      loader.nativeContext = Loader.native_create(context.getAssets(), context.getPackageName(), null, 0, screenW, screenH, MAX_MESH_SIZE);
    }
  }

  /** Opens a preset list uri (at a preset when it ends with one's id). Returns PresetNowPlaying's result. */
  public int open(Uri uri)
  {
    return load(presets.applyUri(uri, false));
  }

  public int next(boolean auto)
  {
    return load(presets.moveToNext(auto));
  }

  public int importPreset(String fragment, String data)
  {
    return load(presets.importPreset(fragment, data));
  }

  public boolean setMode(int mode)
  {
    final boolean reloaded = presets.setModeAndReload(mode);
    if (reloaded) load(1);
    return reloaded;
  }

  /** The renderer's handle of the current preset, null when none is loaded. */
  public MilkPresetRef getPresetRef()
  {
    return presetRef;
  }

  public AaResult loadAa(Bitmap bitmap)
  {
    return loader.loadAa(bitmap, null);
  }

  private int load(int res)
  {
    final PresetInfo p = presets.currentPreset;
    if (res > 0 && p != null)
    {
      final String dir = Uri.parse(p.containerUri).getPath();
      final MilkPresetRef ref;
      switch (p.containerType)
      {
        case MilkScanService.TYPE_ZIP:
          ref = loader.loadPresetByUri(dir, p.fragment, 0, 0, false);
          break;
        case MilkScanService.TYPE_COMPILED:
          ref = loader.loadPresetByUri(null, p.fragment, 0, 0, true);
          break;
        default:
          ref = loader.loadPresetByUri(null, new File(dir, p.fragment).getPath(), 0, 0, false);
      }
      if (presetRef != null) presetRef.destroy();
      presetRef = ref;
    }
    return res;
  }

  public void release()
  {
    if (presetRef != null) presetRef.destroy();
    presetRef = null;
    if (loader.nativeContext != 0)
    {
      Loader.native_release(loader.nativeContext);
      loader.nativeContext = 0;
    }
    presets.closeCursor();
  }
}
