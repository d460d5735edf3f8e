/*
 * Owns a native handle that is destroyed at most once, either through destroy or at finalization,
 * unless detach hands it off first.
 */
package com.lanvobex.milk;

public abstract class TempNativeRef
{
  private long nativeContext;

//
// METHODS
//

  public TempNativeRef(long nativeContext)
  {
    this.nativeContext = nativeContext;
  }

  @Override
  protected void finalize() throws Throwable
  {
    if (nativeContext != 0)
    {
      destroy();
    }
    super.finalize();
  }

  @Override
  public String toString()
  {
    return super.toString() + " native_context=0x" + Long.toHexString(nativeContext);
  }

  protected static native void native_destroy(long nativeContext);

  /**
   * Clears the field before returning, so neither destroy nor finalize will free the handle the
   * caller now owns.
   */
  public final long detach()
  {
    long nativeContext = this.nativeContext;
    this.nativeContext = 0;
    return nativeContext;
  }

  public final void destroy()
  {
    if (nativeContext != 0)
    {
      native_destroy(nativeContext);
      nativeContext = 0;
    }
  }
}
