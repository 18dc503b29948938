/*
 * Stand-in for the kankan wheel widget library's base for text adapters.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected AbstractWheelTextAdapter(Context context) {
	}
}
