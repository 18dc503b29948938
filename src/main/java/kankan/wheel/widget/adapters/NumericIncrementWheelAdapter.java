package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Numeric Wheel adapter.
 */
public class NumericIncrementWheelAdapter extends AbstractWheelTextAdapter {
	
	/** The default min value */
	private static final int DEFAULT_MIN_VALUE = 0; 
	
	/** The default max value */
	public static final int DEFAULT_MAX_VALUE = 9;

	/** the min value */
	private int minValue;
	
	/** the max value */
	private int maxValue;
	
	private int increment;
	
	/** the format string */
	private String format;
	
	/**
	 * Constructor
	 * @param context the current context
	 */
	public NumericIncrementWheelAdapter(Context context, int increment) {
		this(context, increment, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	/**
	 * Constructor
	 * @param context the current context
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 */
	public NumericIncrementWheelAdapter(Context context, int increment, int minValue, int maxValue) {
		this(context, increment, minValue, maxValue, null);
	}
	
	/**
	 * Constructor
	 * @param context the current context
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 * @param format the format string
	 */
	public NumericIncrementWheelAdapter(Context context, int increment, int minValue, int maxValue, String format) {
		super(context);
		
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
		this.increment = increment;
	}

	@Override
	public CharSequence getItemText(int index) {

		CharSequence valueForItem = null;

		// An out-of-range index yields null instead of throwing.
		if (index >= 0 && index < getItemsCount()) {
			// Item n is min + n * increment. The format string, when set, receives this int.
			int value = minValue + (this.increment * index);
			valueForItem = (format != null) ? String.format(format, value) : Integer.toString(value);
		}
			

		return valueForItem;
	}

	public int getItemValue(int index) {

		// An out-of-range index returns the min value.
		int value = minValue;

		if (index >= 0 && index < getItemsCount())
			value = minValue + (this.increment * index);

		return value;
	}

	@Override
	public int getItemsCount() {
		
		// Example: min 0, max 9, increment 2 gives 9 / 2 + 1 = 5 items (0, 2, 4, 6, 8). The
		// division truncates, so max may not be reachable. An increment of 0 throws
		// ArithmeticException.
		return ((maxValue - minValue) / this.increment) + 1;
	}

	public int getMinValue() {
		
		return minValue;
	}

	public int getMaxValue() {
		
		return maxValue;
	}
	
	

}
