/*
 * Declares scroll offset, scroll-to-item and item count queries for a scene layout.
 */
package app.activity;

public interface SceneScroller extends SceneLayoutBase {

	public void setScrollOffset(int offset);

	public boolean scrollToItem(final boolean focusFirst, final int position);

	public int hasScrollableItems();

	public int getItemCount();

}
