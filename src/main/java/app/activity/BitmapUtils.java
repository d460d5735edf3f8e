/*
 * Decodes images from a file descriptor or a byte array into bitmaps sized by a ResizeOptions, and
 * rescales bitmaps that already exist. decodeBitmap first reads only the bounds and picks a
 * power-of-two sample size. For scaleType 4 it then tries to decode straight into a bucket-sized
 * or pooled bitmap; otherwise it decodes normally and passes the result to resizeWithPool.
 * resizeWithPool draws into a pooled bitmap, or falls back to scaleBitmap, which allocates a new
 * one. ResizeOptions holds both the caller's settings and mutable scratch objects (canvas, paint,
 * rect, matrix, decode options) that every helper reuses, so two decodes sharing one instance at
 * the same time would overwrite each other's state.
 */
package app.activity;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;

final public class BitmapUtils  {

  /**
   * One-pixel bitmap that decodeBitmap returns on OutOfMemoryError when useFallback is set,
   * instead of null.
   */
  public static final Bitmap PLACEHOLDER_RGB565 = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
  public static final Bitmap PLACEHOLDER_ALPHA8 = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
  /** The answer of a decode that was cancelled, told apart from a failed one (null) */
  public static final Bitmap CANCELLED = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

  /**
   * Source of reusable bitmaps. Callers drop any immutable result, erase it when the source has
   * alpha, and reconfigure it to the exact size. A bitmap whose allocation is too small makes
   * reconfigure throw, and that bitmap is then discarded.
   */
  public static interface BitmapPool {
    public Bitmap obtain(int desiredW, int desiredH);
  }

  public static final class ResizeOptions {

    /**
     * Reused for every decode: decodeBitmap resets the in* fields it depends on and reads
     * outWidth, outHeight and outMimeType. inPreferredConfig is the caller's choice of output
     * config, and null means ARGB_8888.
     */
    public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Copied into inPurgeable and inInputShareable for the full decode only; the bounds pass
     * clears them.
     */
    public boolean purgeable;
    /**
     * scaleWidth and scaleHeight are the target size and also limit the sample size. Types seen
     * here: 1 exact size, 2 power-of-two square, 3 fit inside, 4 size buckets, 5 centered square
     * crop, 6 cover.
     */
    public int scaleWidth;
    public int scaleHeight;

    /** 0 = no need to resize */
    public int scaleType;

    /**
     * Scratch objects shared by drawInto, drawCentered, scaleBitmap and fitToBucket; the paint
     * filters the bitmap so scaled output is smoothed.
     */
    protected final Canvas canvas = new Canvas();
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected final Rect rect = new Rect();

    /**
     * When set, an OutOfMemoryError during decoding yields PLACEHOLDER_RGB565 instead of null.
     */
    public boolean useFallback;

    /**
     * Size reported by the bounds pass, before sampling; reset() sets both to 0 after a failed
     * decode.
     */
    public int originalWidth;
    public int originalHeight;

    public final FileDescriptor fileDescriptor = new FileDescriptor();

    /** pairs of width and height buckets, used for scaleType 4 */
    public int[] sizeSteps;

    /**
     * When non-null, decodes request mutable bitmaps and resizing draws into bitmaps obtained
     * here.
     */
    public BitmapPool pool;

    /**
     * Width/height ratio of the source, written by needsScaling for scaleType 2.
     */
    public float outAspect;

    /**
     * Created lazily by drawCentered and reset before each use.
     */
    protected Matrix matrix;

    public ResizeOptions() {
    }

    /**
     * Copies only the settings. sizeSteps and pool are shared references, and decodeOptions
     * (including inPreferredConfig), purgeable and the scratch objects start fresh.
     */
    public ResizeOptions(ResizeOptions uiCtx) {
      scaleWidth = uiCtx.scaleWidth;
      scaleHeight = uiCtx.scaleHeight;
      scaleType = uiCtx.scaleType;
      useFallback = uiCtx.useFallback;
      sizeSteps = uiCtx.sizeSteps;
      pool = uiCtx.pool;
    }

    @Override
    final public String toString() {
      return super.toString()
          + " scaleW=" + scaleWidth
          + " scaleH=" + scaleHeight
          + " scaleType=" + scaleType
          + " outAspect=" + outAspect
          + " originalBitmapW=" + originalWidth
          + " originalBitmapH=" + originalHeight
          + " decodeOptions outWidth=" + decodeOptions.outWidth
          + " outHeight=" + decodeOptions.outHeight;
    }

    /**
     * Clears the decode outputs so a failed decode does not leave the previous image's size
     * behind.
     */
    protected final void reset() {
      originalWidth = 0;
      originalHeight = 0;
      outAspect = 0f;
    }

    /**
     * Rejected for scaleType 2, whose two sides are passed to pickPowerOfTwo as its largest and
     * smallest square side.
     */
    public final void setSize(int size) {
      if (scaleType == 2) {
        throw new RuntimeException("bad scaleType=" + scaleType);
      }
      scaleHeight = scaleWidth = size;
    }
  }

  public static boolean isHardware(Bitmap b) {
    return isHardwareConfig(b.getConfig());
  }

  static private final boolean isHardwareConfig(Config config) {
    // Config.HARDWARE exists only from API 26, so the version is checked first and the constant is
    // never read on older systems.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && config == Bitmap.Config.HARDWARE;
  }

  /**
   * Picks the first size step that holds w x h; a step not smaller than maxW x maxH stops the
   * search and keeps maxW x maxH. If no step fits, the last step is used.
   */
  static final private void fitToBucket(int w, int h, int[] sizeSteps, int maxW, int maxH,
      Rect rect) {
    // Steps come in width/height pairs, so an empty or odd-length array is rejected. Example with
    // steps {256,256, 512,512, 1024,1024} and a max of 800x600: 300x200 skips 256 and fits 512,
    // giving 512x512. For 700x500, 1024 is reached and is not smaller than 800, so 800x600 is
    // kept.
    if (sizeSteps.length == 0 || sizeSteps.length % 2 != 0) {
      throw new RuntimeException();
    }
    int maxW_ = maxW;
    int maxH_ = maxH;
    for (int i = 0; i < sizeSteps.length; i += 2) {
      maxW_ = sizeSteps[i];
      maxH_ = sizeSteps[i + 1];
      if (w <= maxW_ && h <= maxH_) {
        break;
      }
      if (maxW_ >= maxW || maxH_ >= maxH) {
        maxW_ = maxW;
        maxH_ = maxH;
        break;
      }
    }
    // Only right and bottom are written; callers read only those two.
    rect.bottom = maxH_;
    rect.right = maxW_;
  }

  /**
   * Null and unlisted configs such as ARGB_8888 count as 4 bytes.
   */
  public static int bytesPerPixel(Bitmap.Config config) {
    int w = 4;
    if (config == null) {
      return w;
    }
    switch (config) {
    case ALPHA_8:
      w = 1;
      break;
    case ARGB_4444:
      w = 2;
      break;
    case RGB_565:
      w = 2;
      break;
    case RGBA_F16:
      w = 8;
      break;
    default:
    }
    return w;
  }

  /**
   * The square side is the shorter source side capped by the larger target side, so it never
   * exceeds the source. Example: source 300x500 with scale 200x400 gives min(300, 400) = 300.
   */
  static final private int computeMaxSide(ResizeOptions uiCtx, int w, int h) {
    int maxSide = Math.max(uiCtx.scaleWidth, uiCtx.scaleHeight);
    int minSide = Math.min(w, h);
    int side = Math.min(minSide, maxSide);
    return side;
  }

  /**
   * Returns a bitmap whose allocation has the bucket size but whose dimensions are reconfigured to
   * w x h, shrunk to the bucket if needed; returns null if that reconfigure fails.
   */
  private final static Bitmap createReusableBitmap(int w, int h, ResizeOptions ctx, Config config,
      boolean hasAlpha) {

    fitToBucket(w, h, ctx.sizeSteps, ctx.scaleWidth, ctx.scaleHeight, ctx.rect);
    final int fitW = ctx.rect.right;
    final int fitH = ctx.rect.bottom;

    Bitmap resultBitmap = null;
    if (ctx.pool != null) {
      resultBitmap = ctx.pool.obtain(fitW, fitH);
      // An immutable bitmap can be neither reconfigured nor decoded into.
      if (resultBitmap != null && !resultBitmap.isMutable()) {
        resultBitmap = null;
      }
      if (resultBitmap != null && hasAlpha) {
        // Clears old pixels so they cannot show through transparent areas of the new image.
        resultBitmap.eraseColor(0);
      }
    }

    if (resultBitmap == null) {
      // Allocated at the full bucket size so a later reconfigure to a smaller size fits in its
      // memory.
      resultBitmap = Bitmap.createBitmap(fitW, fitH, config);
    }

    // shrink to the bucket, keeping the aspect ratio
    if (w > fitW || h > fitH) {
      // Example: 1000x500 into a 512x512 bucket gives h = 512/1000*500 + 0.5 = 256 and w = 512.
      if (w > h) {
        h = (int) (fitW / (double) w * h + 0.5);
        w = fitW;
      } else {
        w = (int) (fitH / (double) h * w + 0.5);
        h = fitH;
      }
    }

    try {
      // Throws IllegalArgumentException when the new size needs more bytes than the bitmap holds.
      resultBitmap.reconfigure(w, h, config);
    } catch (IllegalArgumentException e) {
      Log.e("BitmapUtils", "", e);
      resultBitmap = null;
    }
    return resultBitmap;
  }

  /**
   * Hardware configs skip the pool entirely. scaleType 4 uses a bucket bitmap, and other types use
   * a pooled bitmap of scaleWidth x scaleHeight, or computeMaxSide squared for type 5. If no
   * usable target is found, scaleBitmap allocates a new one.
   */
  final static private Bitmap resizeWithPool(Bitmap sourceBitmap, int w, int h, ResizeOptions uiCtx,
      Config config, boolean recycleSrcIfNeeded) {
    Bitmap resultBitmap = null;

    if (!isHardwareConfig(config)) {
      if (uiCtx.scaleType == 4) {
        resultBitmap = createReusableBitmap(w, h, uiCtx, config, sourceBitmap.hasAlpha());
      } else if (uiCtx.pool != null) {
        int resultW;
        int resultH;
        if (uiCtx.scaleType == 5) {
          resultH = resultW = computeMaxSide(uiCtx, w, h);
        } else {
          resultW = uiCtx.scaleWidth;
          resultH = uiCtx.scaleHeight;
        }
        Config preferredConfig = uiCtx.decodeOptions.inPreferredConfig;
        if (preferredConfig == null) {
          preferredConfig = Bitmap.Config.ARGB_8888;
        }

        resultBitmap = uiCtx.pool.obtain(resultW, resultH);
        if (resultBitmap != null && !resultBitmap.isMutable()) {
          resultBitmap = null;
        }

        if (resultBitmap != null) {
          if (sourceBitmap.hasAlpha()) {
            resultBitmap.eraseColor(0);
          }
          try {
            resultBitmap.reconfigure(resultW, resultH, config);
          } catch (IllegalArgumentException e) {
            Log.e("BitmapUtils", "", e);
            resultBitmap = null;
          }
        }
      }
      // Only a mutable bitmap can back a Canvas.
      if (resultBitmap != null && resultBitmap.isMutable()) {
        if (uiCtx.scaleType == 5) {
          drawCentered(resultBitmap, sourceBitmap, uiCtx);
        } else {
          drawInto(resultBitmap, sourceBitmap, uiCtx);
        }
        // The source is recycled only when it is not itself the result.
        if (recycleSrcIfNeeded && resultBitmap != sourceBitmap) {
          sourceBitmap.recycle();
        }
        return resultBitmap;
      }
    }

    resultBitmap = scaleBitmap(sourceBitmap, uiCtx);
    // scaleBitmap can return the source unchanged, so identity is checked before recycling.
    if (recycleSrcIfNeeded && resultBitmap != sourceBitmap) {
      sourceBitmap.recycle();
    }

    return resultBitmap;
  }

  /**
   * Returns false when the source is already a square of either target side. Otherwise it writes a
   * square of pickPowerOfTwo on the longer side into rect_tmp and records the aspect. Example:
   * 800x600 with sides 1024/256 gives 1024x1024 and an aspect of 1.333.
   */
  final static private boolean needsScaling(ResizeOptions ctx, int w, int h, Rect rect_tmp) {
    final int bucketW = ctx.scaleWidth;
    final int bucketH = ctx.scaleHeight;
    boolean isScalingNeeded;
    if ((w == bucketW && h == bucketW) || (w == bucketH && h == bucketH)) {
      // already perfect fit
      isScalingNeeded = false;
    } else {
      isScalingNeeded = true;
      int scaledSide;
      float aspect;
      if (w == h) {
        // square
        scaledSide = pickPowerOfTwo(w, bucketW, bucketH);
        aspect = 1f;
      } else {
        aspect = w / (float) h;
        scaledSide = h > w ? pickPowerOfTwo(h, bucketW, bucketH) : pickPowerOfTwo(w, bucketW,
            bucketH);
      }
      ctx.outAspect = aspect;
      rect_tmp.left = rect_tmp.top = 0;
      rect_tmp.bottom = scaledSide;
      rect_tmp.right = scaledSide;
    }
    return isScalingNeeded;
  }

  /**
   * Keeps the input bitmap and does not recycle it. On OutOfMemoryError it asks for collection and
   * returns null.
   */
  final static public Bitmap resize(Bitmap bitmap, ResizeOptions resizeOptions) {
    Bitmap resized = null;
    try {
      resized = resizeWithPool(bitmap, bitmap.getWidth(), bitmap.getHeight(), resizeOptions,
          resizeOptions.decodeOptions.inPreferredConfig, false);
    } catch (OutOfMemoryError e) {
      System.gc();
      System.runFinalization();
      Log.e("BitmapUtils", "", e);
    }
    return resized;
  }

  /**
   * The descriptor takes precedence; dataBytes is read only when it is null.
   */
  final static private Bitmap decodeFrom(FileDescriptor dataFd, byte[] dataBytes,
      BitmapFactory.Options buCtx) {
    if (dataFd != null) {
      return BitmapFactory.decodeFileDescriptor(dataFd, null, buCtx);
    } else {
      return BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, buCtx);
    }
  }

  /**
   * Two passes: first bounds only, then the real decode. On failure the size outputs in fo are
   * reset and null is returned.
   */
  final static public Bitmap decodeBitmap(FileDescriptor dataFd, byte[] dataBytes,
      ResizeOptions fo) {
    Bitmap bitmap = null;
    boolean isResizeNeeded = true;

    final BitmapFactory.Options buCtx = fo.decodeOptions;
    try {
      // The options object outlives a single call, so inBitmap, density scaling and sample size
      // from a previous decode are cleared here.
      buCtx.inPurgeable = false;
      buCtx.inInputShareable = false;
      buCtx.inScaled = false;
      buCtx.inBitmap = null;
      buCtx.inJustDecodeBounds = true;
      buCtx.outWidth = 0;
      buCtx.inDensity = 0;
      buCtx.inTargetDensity = 0;
      buCtx.inScreenDensity = 0;

      buCtx.inScaled = false;
      buCtx.inSampleSize = 0;

      // bounds-only pass
      decodeFrom(dataFd, dataBytes, buCtx);

      int w = 0;
      int h = 0;

      // An outWidth still at 0 after the bounds pass means the data could not be read as an image.
      if (buCtx.outWidth == 0) {
        fo.reset();
        return null;
      }

      if (buCtx.outMimeType != null && buCtx.outMimeType.contains("wbmp")) {
        fo.reset();
        Log.e("BitmapUtils",
            "ignoring wbmp format due to the https://codereview.chromium.org/377443007/ bug");
        return null;
      }

      fo.originalWidth = buCtx.outWidth;
      fo.originalHeight = buCtx.outHeight;

      // Turned off so the next decodeFrom produces pixels.
      buCtx.inJustDecodeBounds = false;

      if (buCtx.outWidth > 0 && buCtx.outHeight > 0) {
        w = fo.scaleWidth;
        h = fo.scaleHeight;
        buCtx.inPurgeable = buCtx.inInputShareable = fo.purgeable;

        // Example: 4000x3000 with a target of 1000x700. The halves 2000x1500 pass, giving sample
        // 2; then 1000x750 pass, giving 4; then 500x375 fail, so the sample is 4 and the result
        // about 1000x750. With both targets at 0 the sample stays 1.
        int halfW = buCtx.outWidth >> 1;
        int halfH = buCtx.outHeight >> 1;
        int newSampleSize = 1;

        // largest power of 2 that keeps both sides at least as big as the requested size
        while ((w > 0 || h > 0) && halfW >= w && halfH >= h) {
          newSampleSize <<= 1;
          halfW >>= 1;
          halfH >>= 1;
        }
        buCtx.inSampleSize = newSampleSize;
      } else {
        return null;
      }

      if (!(buCtx.inSampleSize > 0)) {
        return null;
      }
      // Mutable results can later be handed back to the pool and reused; hardware bitmaps cannot
      // be mutable.
      if (fo.pool != null && !isHardwareConfig(buCtx.inPreferredConfig)) {
        buCtx.inMutable = true;
      }
      int desiredW = (buCtx.outWidth / buCtx.inSampleSize);
      int desiredH = (buCtx.outHeight / buCtx.inSampleSize);

      final Config config;
      if (buCtx.inPreferredConfig != null) {
        config = buCtx.inPreferredConfig;
      } else {
        config = Bitmap.Config.ARGB_8888;
      }
      // Only ARGB_8888 is treated as carrying alpha, which decides whether a reused bitmap is
      // erased first.
      boolean hasAlpha = config == Bitmap.Config.ARGB_8888;
      Bitmap bitmapReusable = null;
      // decode straight into the bucket size, no resize afterwards
      boolean decodeIntoTarget = false;
      if (fo.scaleType == 4) {
        if (isHardwareConfig(buCtx.inPreferredConfig)) {
          // Hardware bitmaps are immutable, reusing them is not supported.
          buCtx.inBitmap = null;
          // Hardware decodes cannot reuse a bitmap, so the decoder scales through the ratio
          // inTargetDensity/inDensity instead. Example: desired 1000x750 in a 512x512 bucket gives
          // 512/1000, so 512x384.
          fitToBucket(desiredW, desiredH, fo.sizeSteps, fo.scaleWidth, fo.scaleHeight, fo.rect);
          final int fitW = fo.rect.right;
          final int fitH = fo.rect.bottom;

          if (fitW < desiredW || fitH < desiredH) {
            buCtx.inScaled = true;
            if (desiredW > desiredH) {
              buCtx.inTargetDensity = fitW;
              buCtx.inDensity = desiredW;
            } else {
              buCtx.inTargetDensity = fitH;
              buCtx.inDensity = desiredH;
            }
          }
          decodeIntoTarget = true;
        } else {
          bitmapReusable = createReusableBitmap(desiredW, desiredH, fo, config, hasAlpha);
          if (bitmapReusable != null) {
            buCtx.inBitmap = bitmapReusable;
            // Same density trick, sized to the reusable bitmap's reconfigured dimensions.
            if (bitmapReusable.getWidth() < desiredW || bitmapReusable.getHeight() < desiredH) {
              // reusable bitmap is smaller than result bitmap
              buCtx.inScaled = true;
              if (desiredW > desiredH) {
                buCtx.inTargetDensity = bitmapReusable.getWidth();
                buCtx.inDensity = desiredW;
              } else {
                buCtx.inTargetDensity = bitmapReusable.getHeight();
                buCtx.inDensity = desiredH;
              }
              // Example: desired 1000x750 in a 512x384 reusable bitmap. The factor is 0.512,
              // giving 512x384, which fits. When rounding makes the product larger, inDensity++
              // lowers the factor slightly.
              float scaleFactor = buCtx.inTargetDensity / (float) buCtx.inDensity;
              int scaledW = (int) (Math.round(fo.originalWidth / (float) buCtx.inSampleSize)
                  * scaleFactor + 0.5f);
              int scaledH = (int) (scaleFactor
                  * Math.round(fo.originalHeight / (float) buCtx.inSampleSize) + 0.5f);
              // rounding would overflow the reusable bitmap: scale down a little more
              if (scaledW * scaledH > bitmapReusable.getWidth()
                  * bitmapReusable.getHeight()) {
                buCtx.inDensity++;
              }
            }
            decodeIntoTarget = true;
          }
        }
      }
      if (decodeIntoTarget) {
        try {
          // setDensity(0) drops the density the decoder assigned from inTargetDensity, so later
          // drawing does not rescale the bitmap again.
          bitmap = decodeFrom(dataFd, dataBytes, buCtx);
          buCtx.inBitmap = null;
          if (bitmap != null) {
            desiredW = bitmap.getWidth();
            desiredH = bitmap.getHeight();
            bitmap.setDensity(0);
          }
          isResizeNeeded = false;
        } catch (IllegalArgumentException e) {
          // decoding into the given bitmap failed: decode again below without it
        } finally {
          // The scaling fields are cleared so the plain decode below runs unscaled if this attempt
          // threw.
          buCtx.inBitmap = null;
          buCtx.inScaled = false;
          buCtx.inDensity = buCtx.inTargetDensity = 0;
        }
      }
      if (isResizeNeeded) {
        // Runs when no target decode was tried or it threw IllegalArgumentException; the result
        // has only the sample-size reduction.
        bitmap = decodeFrom(dataFd, dataBytes, buCtx);
        if (bitmap != null) {
          desiredW = bitmap.getWidth();
          desiredH = bitmap.getHeight();
        }
      }
      if (bitmap == null) {
        fo.reset();
        return null;
      }

      // scaleType 0 keeps the sampled bitmap as it is; otherwise the sampled source is recycled
      // once the resize result differs from it.
      if (isResizeNeeded && fo.scaleType != 0) {
        bitmap = resizeWithPool(bitmap, desiredW, desiredH, fo, config, true);
      }

      if (bitmap != null) {
        // Builds drawing caches ahead of the first draw.
        bitmap.prepareToDraw();
        return bitmap;
      }
      fo.reset();
      return null;
    } catch (OutOfMemoryError e) {
      System.gc();
      System.runFinalization();
      Log.e("BitmapUtils", "scaleW=" + fo.scaleWidth + " scaleH=" + fo.scaleHeight, e);
      if (fo.useFallback) {
        fo.reset();
        bitmap = PLACEHOLDER_RGB565;
      }
      return bitmap;
    } catch (Throwable e) {
      Log.e("BitmapUtils", "", e);
      return bitmap;
    }
  }

  final static public Bitmap decodeBytes(byte[] srcBytes, ResizeOptions fo) {
    if (srcBytes == null || srcBytes.length == 0) {
      Log.e("BitmapUtils", "got null binary");
      return null;
    }
    return decodeBitmap(null, srcBytes, fo);
  }

  /**
   * Reads only the header into fresh options. Null or unreadable input leaves outWidth at 0,
   * because the NullPointerException is caught too.
   */
  final static public BitmapFactory.Options decodeBounds(byte[] srcBytes) {
    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    bitmapOptions.inJustDecodeBounds = true;
    bitmapOptions.outWidth = 0;
    bitmapOptions.outHeight = 0;
    bitmapOptions.outMimeType = null;
    try {
      BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length, bitmapOptions);
    } catch (Throwable e) {
      Log.e("BitmapUtils", "", e);
    }
    return bitmapOptions;
  }

  /**
   * Stretches the whole source over the whole result without keeping its aspect; the result takes
   * the source density.
   */
  private static final void drawInto(Bitmap resultBitmap, Bitmap bitmap, ResizeOptions uiCtx) {
    if (uiCtx.scaleWidth <= 0) {
      throw new IllegalArgumentException("scaleW must be > 0");
    }
    if (uiCtx.scaleHeight <= 0) {
      throw new IllegalArgumentException("scaleH must be > 0");
    }
    {
      Rect rect = uiCtx.rect;
      rect.left = rect.top = 0;
      rect.right = resultBitmap.getWidth();
      rect.bottom = resultBitmap.getHeight();
      resultBitmap.setDensity(bitmap.getDensity());
      Canvas canvas = uiCtx.canvas;

      canvas.setBitmap(resultBitmap);
      canvas.drawBitmap(bitmap, null, rect, uiCtx.paint);
      canvas.setBitmap(null);
    }
  }

  /**
   * Draws center-crop version of bitmap onto another bitmap.
   */
  private static final void drawCentered(Bitmap resultBitmap, Bitmap bitmap,
      ResizeOptions uiCtx) {
    if (uiCtx.scaleWidth <= 0 || uiCtx.scaleHeight <= 0) {
      throw new IllegalArgumentException("scaleW/H must be > 0 buCtx=" + uiCtx);
    }
    // A software canvas cannot read hardware pixels, so a mutable ARGB_8888 copy is drawn instead.
    if (isHardwareConfig(bitmap.getConfig())) {
      bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    {
      final float scale_centered;
      final float deltaX;
      final float deltaY;
      resultBitmap.setDensity(bitmap.getDensity());
      Canvas imageCanvas = uiCtx.canvas;
      Matrix matrix = uiCtx.matrix;
      if (matrix == null) {
        matrix = uiCtx.matrix = new Matrix();
      } else {
        matrix.reset();
      }

      final int bitmap_W = bitmap.getWidth();
      final int bitmap_H = bitmap.getHeight();
      final int resultBitmap_W = resultBitmap.getWidth();
      final int resultBitmap_H = resultBitmap.getHeight();
      // scales down only, never up
      if (bitmap_W * resultBitmap_H > bitmap_H * resultBitmap_W) {
        scale_centered = Math.min(1f, resultBitmap_H / (float) bitmap_H);
        deltaX = (resultBitmap_W - bitmap_W * scale_centered) * 0.5f;
        deltaY = 0;
      } else {
        scale_centered = Math.min(1f, resultBitmap_W / (float) bitmap_W);
        deltaX = 0;
        deltaY = (resultBitmap_H - bitmap_H * scale_centered) * 0.5f;
      }
      matrix.setScale(scale_centered, scale_centered);
      // The offset is rounded to whole pixels.
      matrix.postTranslate(Math.round(deltaX), Math.round(deltaY));
      imageCanvas.setBitmap(resultBitmap);
      imageCanvas.drawBitmap(bitmap, matrix, uiCtx.paint);

      imageCanvas.setBitmap(null);
    }
  }

  /**
   * Halves maxSide down to minSide until it is close to wOrH; returns minSide if none fits.
   */
  final static private int pickPowerOfTwo(int wOrH, int maxSide, int minSide) {
    if (maxSide < minSide) {
      throw new RuntimeException("max=" + maxSide + " < min=" + minSide);
    }
    if (minSide <= 0) {
      throw new RuntimeException("min=" + minSide + " < 1");
    }
    int scaledSide = maxSide;
    while (scaledSide >= minSide) {
      if (wOrH >= scaledSide) {
        return scaledSide;
      }
      if (wOrH > (scaledSide >> 1) + (scaledSide >> 4)) {
        return scaledSide;
      }
      scaledSide = scaledSide >> 1;
    }
    return minSide;
  }

  /**
   * Scales the bitmap according to the scale type of the options.
   */
  static final public Bitmap scaleBitmap(Bitmap bitmap, ResizeOptions uiCtx) {
    if (uiCtx.scaleWidth <= 0) {
      throw new IllegalArgumentException("scaleW must be > 0");
    }
    if (uiCtx.scaleHeight <= 0) {
      throw new IllegalArgumentException("scaleH must be > 0");
    }

    Config config;
    if (uiCtx.decodeOptions.inPreferredConfig != null) {
      config = uiCtx.decodeOptions.inPreferredConfig;
    } else {
      config = Bitmap.Config.ARGB_8888;
    }
    // The result is drawn on a software canvas, so a hardware config becomes ARGB_8888.
    if (isHardwareConfig(config)) {
      config = Bitmap.Config.ARGB_8888;
    }
    Rect rect = uiCtx.rect;
    final int bitmap_W = bitmap.getWidth();
    final int bitmap_H = bitmap.getHeight();
    if (uiCtx.scaleType == 5) {
      final int side = computeMaxSide(uiCtx, bitmap_W, bitmap_H);
      // A zero side (an empty source or target) returns the source unchanged.
      if (side > 0) {
        Bitmap resultBitmap = Bitmap.createBitmap(side, side, config);
        if (resultBitmap != null) {
          drawCentered(resultBitmap, bitmap, uiCtx);
          bitmap = resultBitmap;
        }
      }
      return bitmap;
    }

    Config bitmapConfig = bitmap.getConfig();
    final int newBitmapW;
    final int newBitmapH;
    if (uiCtx.scaleType == 1) {
      rect.left = rect.top = 0;
      rect.right = uiCtx.scaleWidth;
      rect.bottom = uiCtx.scaleHeight;
      newBitmapW = rect.right;
      newBitmapH = rect.bottom;
    } else if (uiCtx.scaleType == 2) {
      if (!needsScaling(uiCtx, bitmap_W, bitmap_H, rect) && config == bitmapConfig) {
        return bitmap;
      }
      newBitmapW = rect.right;
      newBitmapH = rect.bottom;
    } else if (uiCtx.scaleType == 3) {
      // fitInside
      if (bitmap_W <= uiCtx.scaleWidth && bitmap_H <= uiCtx.scaleHeight
          && config == bitmapConfig) {
        return bitmap;
      }
      // Example: 1000x500 into 400x400 gives a scale of 0.4, so 400x200.
      float scale_fitInside = Math.min(uiCtx.scaleWidth / (float) bitmap_W,
          uiCtx.scaleHeight / (float) bitmap_H);

      rect.right = (int) (bitmap_W * scale_fitInside + 0.5f);
      rect.bottom = (int) (bitmap_H * scale_fitInside + 0.5f);
      rect.left = rect.top = 0;
      newBitmapW = rect.right;
      newBitmapH = rect.bottom;
    } else if (uiCtx.scaleType == 6) {
      // centerCrop
      float scale_centerCrop = Math.max(uiCtx.scaleWidth / (float) bitmap_W,
          uiCtx.scaleHeight / (float) bitmap_H);
      rect.right = (int) (bitmap_W * scale_centerCrop + 0.5f);
      rect.bottom = (int) (bitmap_H * scale_centerCrop + 0.5f);
      rect.left = rect.top = 0;
      newBitmapW = rect.right;
      newBitmapH = rect.bottom;
    } else if (uiCtx.scaleType == 4) {
      rect.left = rect.top = 0;
      rect.right = uiCtx.scaleWidth;
      rect.bottom = uiCtx.scaleHeight;
      newBitmapW = rect.right;
      newBitmapH = rect.bottom;
    } else {
      throw new RuntimeException("bad scaleType=" + uiCtx.scaleType);
    }
    if (isHardwareConfig(bitmapConfig)) {
      // hardware bitmaps cannot be drawn on a software canvas
      bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
    Bitmap bmDestination = Bitmap.createBitmap(newBitmapW, newBitmapH, config);
    Canvas imageCanvas = uiCtx.canvas;
    bmDestination.setDensity(bitmap.getDensity());
    imageCanvas.setBitmap(bmDestination);
    imageCanvas.drawBitmap(bitmap, null, rect, uiCtx.paint);
    imageCanvas.setBitmap(null);
    return bmDestination;
  }

  /**
   * One-line debug text; a null bitmap gives "null".
   */
  final static public String describe(Bitmap bitmap) {
    return bitmap == null ? "null"
        : "b=" + bitmap
            + " w=" + bitmap.getWidth()
            + " h=" + bitmap.getHeight()
            + " config=" + bitmap.getConfig()
            + " dens=" + bitmap.getDensity()
            + " bytes=" + bitmap.getByteCount()
            + " rowBytes=" + bitmap.getRowBytes()
            + " hasAlpha=" + bitmap.hasAlpha()
            + " hasMipMap=" + bitmap.hasMipMap()
            + " mutable=" + bitmap.isMutable()
            + " recycled=" + bitmap.isRecycled()
        ;
  }

}
