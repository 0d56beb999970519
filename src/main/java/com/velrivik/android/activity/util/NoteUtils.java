package com.velrivik.android.activity.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NoteUtils {

	/**
	 * Removes every tag, then deletes &nbsp;, tabs and line breaks without inserting spaces. A
	 * null argument returns null.
	 */
	public static String getTextDescription(String html){
		String regTag = "<[^>]+>";
		String regSpace = "&nbsp;|\t|\r|\n"; 
		
		if(html!=null)
		{
			html = html.replaceAll(regTag, "");
			html = html.replaceAll(regSpace, "");
		}
		
		return html;
	}
	
	
	/**
	 * Returns null if formatting throws, for example when cal is null.
	 */
	public static String getDateString(Calendar cal){
		String dateFormat = "yyyy-MM-dd HH:mm";
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		String dateString = null;
		try{		
			dateString = df.format(cal.getTime());
		}catch(Exception e)
		{
			
		}
		return dateString;
	}
	
	
}
