/*
 * Stand-in for the kankan wheel widget library's array adapter: one item per array element.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < items.length) {
			// A null element reads as the text "null" here, while the kankan adapter calls
			// toString on it and throws.
			return String.valueOf(items[index]);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
