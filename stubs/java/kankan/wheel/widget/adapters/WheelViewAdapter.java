/*
 * Stand-in for the kankan wheel widget library's adapter: the items a WheelView shows, as text.
 */
package kankan.wheel.widget.adapters;

/**
 * The library's version supplies item views and data observers, not text.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	CharSequence getItemText(int index);
}
