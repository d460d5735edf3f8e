package com.lanvobex.milk;

/**
 * The visualizer renderer's handle of a loaded preset.
 */
public final class MilkPresetRef extends TempNativeRef
{
  public MilkPresetRef(long nativeContext)
  {
    super(nativeContext);
  }
}
