package app.activity;

/**
 * A skin whose options can be set: its options' settings keys start with prefix; themeType and themeId name it for
 * the theme manager.
 */
public final class SkinSet {
	public final String prefix;
	public final int themeType;
	public final int themeId;
	public final int titleRes;
	public final SkinOption[] options;

	public SkinSet(String prefix, int themeType, int themeId, int titleRes, SkinOption... options) {
		this.prefix = prefix;
		this.themeType = themeType;
		this.themeId = themeId;
		this.titleRes = titleRes;
		this.options = options;
	}
}
