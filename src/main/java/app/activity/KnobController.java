package app.activity;

/**
 * Drives a knob layout.
 */
public interface KnobController {
	/** A layout that tells which items are near the center, for previews */
	interface PreviewSource {
		void fillPreviewInfo(BaseKnobLayout.PreviewView.PreviewInfo info);

		/** @return true if a second info was filled */
		boolean fillPreviewInfos(BaseKnobLayout.PreviewView.PreviewInfo[] infos);
	}
}
