/*
 * Stand-in for the kankan wheel widget library's change listener.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	/** Called when the wheel's current item changes from oldValue to newValue (item indexes). */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
