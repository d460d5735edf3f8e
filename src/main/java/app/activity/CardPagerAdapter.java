package app.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.lanvobex.audioplayer.widgetpackcommon.R;

/**
 * The style cards of BaseWidgetConfigure: one card a style, each showing the widget's preview for that style.
 */
public class CardPagerAdapter extends PagerAdapter {
	/** The cards shown now, by position. */
	public final SparseArray<CardHolder> cards = new SparseArray<>();
	private int count;
	private BaseWidgetConfigure configure;

	public CardPagerAdapter(FragmentManager fm, int count) {
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ViewGroup root = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.wc_card, container, false);
		container.addView(root);
		final CardHolder holder = new CardHolder(root);
		cards.put(position, holder);
		configure = configureOf(container.getContext());
		configure.refreshCard(position, holder, true);
		return holder;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(((CardHolder) object).root);
		if (cards.get(position) == object) cards.remove(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((CardHolder) object).root == view;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every card is rebuilt after a change, so a deleted style's card goes.
		return POSITION_NONE;
	}

	/**
	 * Takes the count from the styles of the configure screen and refreshes the pager.
	 */
	public void notifyChanged() {
		if (configure != null) count = configure.styles.size();
		notifyDataSetChanged();
	}

	/**
	 * Drops the cards shown and builds them again.
	 */
	public void clear() {
		cards.clear();
		notifyDataSetChanged();
	}

	private static BaseWidgetConfigure configureOf(Context context) {
		while (!(context instanceof BaseWidgetConfigure) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (BaseWidgetConfigure) context;
	}
}
