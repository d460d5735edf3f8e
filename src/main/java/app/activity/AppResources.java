/*
 * Republishes ids from the generated R class as constants in nested classes named like R's own
 * (attr, id, layout, style, styleable), so code reads them as AppStrings.id.extra and so on. Each
 * constant is assigned straight from R, so a renamed or removed resource stops the build here.
 */
package app.activity;

import com.lanvobex.audioplayer.R;

/**
 * Handles on the app's generated resource classes, and its resource ids under the names that the preference
 * classes use.
 */
public final class AppResources {
	private AppResources() {}

	public static final class ResourceIds {
		public static R.styleable styleables;
		public static R.id ids;

		private ResourceIds() {}
	}

	public static final class AppStrings {
		public static final class attr {
			public static final int preferenceChildPaddingStart = R.attr.preferenceChildPaddingStart;
		}

		public static final class id {
			public static final int preference_child_padding_start_id = R.id.preference_child_padding_start_id;
			public static final int switchWidget = R.id.switchWidget;
			public static final int extra = R.id.extra;
			public static final int tags = R.id.tags;
		}

		public static final class layout {
			/**
			 * The field name differs in case from the resource it holds, preference_sw_switch.
			 */
			public static final int preference_sw_Switch = R.layout.preference_sw_switch;
			public static final int preference_sw_extra = R.layout.preference_sw_extra;
			public static final int tag_list_preference = R.layout.tag_list_preference;
		}

		public static final class style {
			public static final int message_RestartRequired = R.style.message_RestartRequired;
			public static final int Tag_General = R.style.Tag_General;
		}

		public static final class styleable {
			/**
			 * This is R's own attribute array; the three index constants below are positions in
			 * it, used on the TypedArray that obtainStyledAttributes returns for it.
			 */
			public static final int[] TagListPreference = R.styleable.TagListPreference;
			public static final int TagListPreference_entries = R.styleable.TagListPreference_entries;
			public static final int TagListPreference_values = R.styleable.TagListPreference_values;
			public static final int TagListPreference_disableValue = R.styleable.TagListPreference_disableValue;
		}
	}
}
