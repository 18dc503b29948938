package com.prilaria.android.mcc.database;

import com.prilaria.android.mcc.util.DateUtil;

import java.text.DateFormat;
import java.util.Date;

//
// Class Name: MCCDBRequestBase.java
// Description: Base class for database request classes.
//
public abstract class MCCDBRequestBase {
	
	// 
	// Description: Returns string for SQL insert/update/select statements.
	// Adds quotes and escapes single quotes.
	//
	public static final String makeSQLString(String inString) {
		
		// Null becomes an empty SQL string literal. Otherwise each quote is doubled: O'Brien
		// becomes 'O''Brien'.
		String returnValue = null;
		
		if(inString == null) {
			returnValue = "''";
		} else {
			
			String replacedString = inString.replace("'", "''");
			returnValue = "\'" + replacedString + "\'";
			
		}
		
		return returnValue;
		
	}
	
	// 
	// Description: Returns string for SQL insert/update/select statements.
	// Formats date.
	//	
	public static final String makeSQLDateString(Date inDate) {
		
		// Unlike makeSQLString, a null date returns null rather than a literal, so callers must
		// handle that case.
		String returnValue = null;
		
		if(inDate != null) {
			
			DateFormat formatter = DateUtil.getDatabaseDateFormatter();
			String dbDateString = formatter.format(inDate);
			returnValue = MCCDBRequestBase.makeSQLString(dbDateString);
		}
		
		return returnValue;
		
	}

	// 
	// Description: splits the string on whitespace; the regex argument is not used
	//
	public static String[] componentsSeparatedByString(String inString, String regex) {
		
		// Splits on every single whitespace character, so leading or repeated spaces produce empty
		// components.
		return inString.split("\\s");
			
	}
	
}
