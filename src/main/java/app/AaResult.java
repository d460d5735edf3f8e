package app;

import com.lanvobex.milk.TempNativeRef;

/**
 * The visualizer renderer's handle of a loaded album-art texture.
 */
public final class AaResult extends TempNativeRef {
	public AaResult(long nativeContext) {
		super(nativeContext);
	}
}
