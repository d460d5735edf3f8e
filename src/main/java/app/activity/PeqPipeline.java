package app.activity;

/**
 * The EQ pipeline's hooks for device-specific helpers such as PeqPipelineHelperSamsung.
 */
public final class PeqPipeline {
	/**
	 * Called in this order for each output session: prepare, apply, then release and reset before the next prepare.
	 */
	public interface PipelineListener {
		/** Returns 0 when prepared. */
		int prepare(String packageName, int fxSessionId);
		void apply(int audioSessionId);
		void release();
		void reset();
	}
}
