/*
 * Iterates preset names produced by a native iterator handle, which is obtained from the
 * directory, zip or compiled-preset factory methods. Each next call returns a String from native
 * code. The handle must be released through close, which finalize also calls when the iterator was
 * leaked.
 */
package com.lanvobex.milk;

import android.util.Log;

import java.util.Iterator;

final public class NativePresetNamesIterator implements Iterator, AutoCloseable
{
  public long nativeContext;

//
// METHODS
//

  public static native NativePresetNamesIterator native_get_dir_names_iterator(String dirPath, boolean recursive);
  public static native NativePresetNamesIterator native_get_zip_names_iterator(String zipPath, String dirPath, boolean recursive);
  public static native NativePresetNamesIterator native_get_compiled_names_iterator(boolean recursive);
  public static native String[] native_get_found_zips(long nativeContext);
  private static native boolean native_has_next(long nativeContext);
  public static native String native_next(long nativeContext);
  private static native boolean native_verify(long nativeContext);
  private static native void native_release(long nativeContext);

  /**
   * Rejects any handle that native verification does not accept, before storing it.
   */
  public NativePresetNamesIterator(long nativeContext)
  {
    if (!native_verify(nativeContext))
    {
      throw new IllegalArgumentException("bad native_context=0x" + Long.toHexString(nativeContext));
    }

    this.nativeContext = nativeContext;
  }

  @Override
  protected final void finalize() throws Throwable
  {
    if (nativeContext != 0)
    {
      Log.e("NativePresetNameIterator", "leaked=" + this, new Exception());
      close();
    }
    super.finalize();
  }

  @Override
  public final boolean hasNext()
  {
    return native_has_next(nativeContext);
  }

  /**
   * Yields the String from native_next, typed as Object because the iterator is raw.
   */
  @Override
  public final Object next()
  {
    return native_next(nativeContext);
  }

  @Override
  public final void remove()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Zeroing the handle after release makes repeated calls harmless and stops finalize from
   * releasing it again.
   */
  @Override
  public final void close()
  {
    if (nativeContext != 0)
    {
      native_release(nativeContext);
      nativeContext = 0;
    }
  }
}
