/*
 * Wraps a native loader context that loads presets from a zip path and turns a bitmap into an
 * AaResult, with package lookup helpers for APK paths and asset managers. The nativeContext field
 * is filled from native code, and while it is zero both load methods return null. Bitmaps are
 * downscaled using the filterMode and maxDimension fields before they reach native_load_aa, which
 * also receives scale and sampleRatio.
 */
package com.lanvobex.milk;

import app.AaResult;
import app.BitmapSource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

public final class Loader
{
  private Context appContext;
  private PackageManager packageManager;

  protected int	   filterMode;
  protected float  scale;
  protected float  sampleRatio;
  protected int	   maxDimension;

  /**
   * Zero means no native context exists; finalize throws if this is still nonzero when the object
   * is collected.
   */
  long nativeContext; // set from native level

  public Loader(Context context)
  {
    appContext = context.getApplicationContext();
    packageManager = appContext.getPackageManager();
  }

  @Override
  protected final void finalize() throws Throwable
  {
    super.finalize();
    if (nativeContext != 0) throw new RuntimeException("Leaked native_context");
  }

  /**
   * Returns null, after logging, when the package lookup fails, for example when the package is
   * not installed.
   */
  protected final String getAPKPathForPak(String pkg)
  { // APK path
    String apk = null;
    try
    {
      apk = packageManager.getApplicationInfo(pkg, 0).publicSourceDir;
    }
    catch(Exception e)
    {
      Log.w("Loader", "", e);
    }

    return apk;
  }

  protected final AssetManager getAssetManagerForPak(String pkg)
  {
    AssetManager assets = null;
    try
    {
      assets = packageManager.getResourcesForApplication(pkg).getAssets();
    }
    catch(Exception e)
    {
      Log.w("Loader", "", e);
    }

    return assets;
  }

  /**
   * A zero loader context and a zero handle from native code both yield null; otherwise the handle
   * is wrapped in a MilkPresetRef.
   */
  public final MilkPresetRef loadPresetByUri(String zipPath, String name, int queryFlags, int decoderFlags, boolean compiled)
  {
    if (nativeContext != 0)
    {
      long nativeContext = native_load_preset_by_uri(this.nativeContext, zipPath, name, queryFlags, decoderFlags, compiled);
      if (nativeContext != 0)
      {
        return new MilkPresetRef(nativeContext);
      }
    }
    return null;
  }

  /**
   * A non-null bitmapSource replaces the bitmap argument, and the finally block releases that
   * source on every path, including the early null return.
   */
  public final AaResult loadAa(Bitmap bitmap, BitmapSource bitmapSource)
  {
    try
    {
      if (nativeContext == 0)
      {
        return null;
      }

      if (bitmapSource != null)
      {
        bitmap = bitmapSource.getBitmap();
      }

      if (bitmap != null)
      {
        bitmap = downscale(bitmap);
      }

      long nativeContext = native_load_aa(this.nativeContext, bitmap, filterMode, scale, sampleRatio);
      if (nativeContext == 0)
      {
        return null;
      }

      return new AaResult(nativeContext);
    }
    finally
    {
      if (bitmapSource != null)
      {
        bitmapSource.release();
      }
    }
  }

  /**
   * Downscale only, no upscale.
   */
  private Bitmap downscale(Bitmap bitmap)
  {
    Bitmap outBitmap = null;

    // Values of zero or below fall back to 1, so any bitmap larger than 1x1 is scaled down to 1x1.
    int maxDimension = this.maxDimension > 0 ? this.maxDimension : 1; // Must be > 0

    final boolean scale;

    try
    {
      scale = bitmap.getWidth() > maxDimension || bitmap.getHeight() > maxDimension;

  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
  		{
  		  // Hardware bitmaps are first copied to ARGB_8888, and a failed copy returns null.
  		  if (bitmap.getConfig() == Bitmap.Config.HARDWARE)
  		  {
  		    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
  		    if (bitmap == null)
  		    {
  		      return null;
  		    }
  		  }
  		}

      // The target is always maxDimension by maxDimension, so aspect ratio is not kept: with
      // maxDimension 512, a 2000x1000 bitmap becomes 512x512 while a 300x300 one is returned
      // unchanged. Filtering is on only when filterMode is 0.
      outBitmap = scale ? Bitmap.createScaledBitmap(bitmap, maxDimension, maxDimension, filterMode == 0) : bitmap;
      if (outBitmap == null)
      {
        return null;
      }
    }
    catch(OutOfMemoryError e)
    {
      return null;
    }

    return outBitmap;
  }

  static native long native_create(AssetManager am, String pkgName, String pakName, int userFlags, int screenW, int screenH, int MAX_MESH_SIZE);
  private static native long native_load_aa(long nativeContext, Bitmap bitmap, int filterMode, float scale, float sampleRatio);
  private native long native_load_preset_by_uri(long nativeContext, String zipPath, String name, int queryFlags, int decoderFlags, boolean compiled);
  static native void native_release(long nativeContext);
  static native boolean native_set_renderer_egl_context(long nativeContext, long sharedEGLContext);
}
