/*
 * Dialog for picking a serving size as a whole number, a fraction and a unit type, then handing
 * the result to a listener. init loads the layout, wires the buttons and fills three spinners:
 * whole numbers come from IntegerCursor, fractions and unit types from resource arrays, each
 * preselected from the starting size and unit. On OK the whole-number text and fraction text are
 * joined and parsed into the new size, which goes to the listener with the selected unit; OK and
 * Cancel both dismiss.
 */
package com.prilaria.android.mcc.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.prilaria.android.mcc.R;

public class MCCServingSizeDialog extends Dialog implements View.OnClickListener {
	
	private static final String TAG = "EDH::BaseApplication::MCC::ServingSizeDialog";
	
	private Spinner mcc_pickfraction;
	private Spinner mcc_pickunits;
	private Spinner mcc_pickunittype;
	private Button mcc_okButton;
	private Button mcc_cancelButton;
	
	/**
	 * One cursor backs every row of the whole-number spinner, repositioned for each row it shows.
	 */
	private Cursor myCursor = new IntegerCursor();
	private float myServingSize;
	/**
	 * One-element array because the ArrayAdapter used for a fixed unit takes an array of items.
	 */
	private String[] myServingUnit = new String[1];
	
    // call back to the invoker of this class
    private OnServingSizeSetListener myCallBack = null;
    
    /**
     * Without a listener, OK only dismisses the dialog.
     */
    public MCCServingSizeDialog(Context context, float servingSize, String servingUnit) {
    	super(context);
    	init(servingSize, servingUnit);
    }
    
    public MCCServingSizeDialog(Context context, OnServingSizeSetListener callBack, float servingSize, String servingUnit) {
	        super(context);
	        myCallBack = callBack;
	        init(servingSize, servingUnit);
    }
	 
	public void onClick(View v) {
		Log.d(TAG, "::onClick");
		switch (v.getId()) {
			case R.id.mcc_okButton:
				// The size is read back from the spinners only when there is a listener to receive
				// it.
				if(myCallBack != null) {
					updateServingSizeFromSliders();
					myCallBack.onServingSizeSet(this, myServingSize, mcc_pickunittype.getSelectedItem().toString());
				}
				// falls through to dismiss
				
			case R.id.mcc_cancelButton:
				dismiss();
				break;
		}
	}
    
    private void init(float servingSize, String servingUnit) {
    		// set the layout for this dialog
    		setContentView(R.layout.mcc_servingsize);
    		
    		// Default the serving size
    		myServingSize = servingSize;
    		// Stored before loadSpinners, which reads both values to preselect the spinners.
    		myServingUnit[0] = servingUnit;
    		
    		// Get a handle to the ok button
    		mcc_okButton = (Button) findViewById(R.id.mcc_okButton);
    		mcc_okButton.setOnClickListener(this);
    		
    		// Get a handle to the cancel button
    		mcc_cancelButton = (Button) findViewById(R.id.mcc_cancelButton);
    		mcc_cancelButton.setOnClickListener(this);
    		
    		// Do the spinners
    		loadSpinners();
    }
    
    private void loadSpinners() {
    	Log.d(TAG, "::loadSpinners()");

    	// Load the whole numbers units 
    	mcc_pickunits = (Spinner) findViewById(R.id.mcc_pickunits);   	
    	// SimpleCursorAdapter needs a column named _id, which is why the cursor's only column uses
    	// that name; its value is shown in text1.
    	String[] from = { IntegerCursor.COLUMN_NAME };
    	int[] to = { android.R.id.text1 };

    	SimpleCursorAdapter unitsArrayAdapter = 
    		new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_item, myCursor, from, to);
    	unitsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mcc_pickunits.setAdapter(unitsArrayAdapter);
    	mcc_pickunits.setPrompt("Units");
    	// Example: a size of 2.5 selects row 2, whose value is 2, since row positions equal the
    	// numbers shown; sizes of 32767 or more have no row.
    	int baseSize = (int)myServingSize;    	
    	mcc_pickunits.setSelection(baseSize);
    	
    	// Load the fractional units
    	mcc_pickfraction = (Spinner) findViewById(R.id.mcc_pickfraction); 
    	ArrayAdapter<CharSequence> fractionArrayAdapter = 
    			ArrayAdapter.createFromResource(getContext(), R.array.serving_unit_fraction_array, android.R.layout.simple_spinner_item);
    	fractionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mcc_pickfraction.setAdapter(fractionArrayAdapter);
    	mcc_pickfraction.setPrompt("Sub Units");
    	// The remainder, 0.5 in that example, is matched by exact float equality against the
    	// parsed values array, whose order must match the display array; with no exact match the
    	// first fraction stays selected.
    	float fraction = myServingSize - baseSize;
    	if(fraction > 0) {
    		String[] fractionStringValues = getContext().getResources().getStringArray(R.array.serving_unit_fraction_array_values);
    		for(int position=0; position<fractionStringValues.length; position++) {
    			Float test = Float.parseFloat(fractionStringValues[position]);
    			if(test == fraction) {
    				mcc_pickfraction.setSelection(position);
    				break;
    			}
    		}
    	}  
    	    	
    	// Load the serving unit type
    	ArrayAdapter<CharSequence> unitTypeArrayAdapter = null;
    	mcc_pickunittype = (Spinner) findViewById(R.id.mcc_pickunittype);    	    	
    	// A given unit becomes the only choice and the spinner is disabled, so the listener gets
    	// back the same unit.
    	if(myServingUnit[0] != null && myServingUnit[0].length() != 0) {
    		unitTypeArrayAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, myServingUnit);
    		mcc_pickunittype.setEnabled(false);
    	}
    	else {
    		unitTypeArrayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.serving_unit_type_array, android.R.layout.simple_spinner_item);			
    	}
    	unitTypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    	
    	mcc_pickunittype.setAdapter(unitTypeArrayAdapter);
    	mcc_pickunittype.setPrompt("Set Category");  

    	// Without a given unit, preselect the default unit type
    	if(myServingUnit[0] == null || myServingUnit[0].length() == 0) {
    		// With no given unit, the entry equal to the default unit string is selected; if none
    		// matches, the first stays selected.
    		String searchString = getContext().getString(R.string.serving_unit_default);
    		int count = mcc_pickunittype.getCount();
    		for(int position = 0; position < count; position++) {
    			Object item = mcc_pickunittype.getItemAtPosition(position);
    			String test = item.toString();
    			if(searchString.equals(test)) {
    				mcc_pickunittype.setSelection(position);
    				break;
    			}
    		}
    	}	
    	
    	setTitle("Set Serving Size");
    }
    
    private void updateServingSizeFromSliders() {
    	
    	// Fractional
    	String[] fractions = getContext().getResources().getStringArray(R.array.serving_unit_fraction_array_values);
		// Position 0 adds no text whatever its value, so the result is then the whole number
		// alone.
		int fractionIndex = mcc_pickfraction.getSelectedItemPosition();
		String fractionText = (fractionIndex == 0) ? "" : fractions[fractionIndex];
		
		// Whole    	
		Cursor c = (Cursor)mcc_pickunits.getSelectedItem();
		// The selected item is the cursor moved to that row, so column 0 gives the whole number as
		// text; since the strings are joined, each fraction value must read as a decimal tail
		// after it, e.g. ".5" after "2" gives "2.5".
		String servingSizeText = c.getString(0);

		// Put them together;
		servingSizeText += fractionText;
		// Convert to float
		myServingSize = Float.parseFloat(servingSizeText);
		Log.d(TAG, "::updateServingSizeFromSliders() -- value = " + Float.toString(myServingSize));
	}

    
    /*
     * Call back interface to caller
     */
    public interface OnServingSizeSetListener {
        void onServingSizeSet(MCCServingSizeDialog view, float servingSize, String servingUnit);
    }
    
    
    /*
     * Cursor whose single column holds the row position, giving the
     * whole numbers 0 .. MAX_COUNT - 1.
     */
    private class IntegerCursor extends AbstractCursor {
    	
    	/**
    	 * Row the cursor was last moved to; every getter returns it, whatever column is asked for.
    	 */
    	private int cursorIndex = 0;
    	private String[] columnNames = { COLUMN_NAME };
    	public static final String COLUMN_NAME = "_id";
    	
    	@Override
    	public int getCount() {
    		// Short.MAX_VALUE rows, so positions run from 0 to 32766.
    		return MAX_COUNT;
    	}
    	
		@Override
		public double getDouble(int column) {
			return cursorIndex;
		}

		@Override
		public float getFloat(int column) {
			return cursorIndex;
		}

		@Override
		public int getInt(int column) {
			return cursorIndex;
		}

		@Override
		public long getLong(int column) {
			return cursorIndex;
		}

		@Override
		public short getShort(int column) {
			return (short)cursorIndex;
		}

		@Override
		public String getString(int column) {
			return Integer.toString(cursorIndex);
		}

		@Override
		public boolean isNull(int column) {
			// Only column 0 exists, so any other index reports null.
			if(column != 0) 
				return true;
			return false;
		}
		
		@Override
		public String[] getColumnNames() { return columnNames; } 
		
		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			// AbstractCursor calls this on each move; returning true accepts every position.
			cursorIndex = newPosition;
			return true;
		}
		
		private static final int MAX_COUNT = Short.MAX_VALUE;
    }
}
