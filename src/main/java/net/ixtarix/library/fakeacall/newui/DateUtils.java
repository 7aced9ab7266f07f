/*
 * Converts between Date and text in a fixed pattern with a numeric zone offset, and formats dates
 * for display. Parsing does not throw on bad text: it logs the error and uses the current time
 * instead.
 */
package net.ixtarix.library.fakeacall.newui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

	private static final String TAG = "DateUtils";

	public static Date parseDate(String datestring) {

		String format = "yyyy-MM-dd'T'HH:mm:ssZ";

		Date date;

		SimpleDateFormat parser = new SimpleDateFormat(format);

		try {
			date = parser.parse(datestring);
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
			date = new Date();
		}

		return date;

	}
	
	public static String stringFromDate(Date date)
	{
		
		String format = "yyyy-MM-dd'T'HH:mm:ssZ";
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		String output = formatter.format(date);
		return output;
		
	}

	/**
	 * Parses the stored text with parseDate and formats only the date part in the device's locale
	 * format. Text that cannot be parsed shows today's date.
	 */
	public static String readableDateFromSQL(Context c, String date) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
		return dateFormat.format(DateUtils.parseDate(date));
	}

	/**
	 * A null date gives an empty string. The time is formatted in GMT, as its label says.
	 */
	public static String getPagingParamString(Date dt) {
		// The quoted parts are literal, so the output always ends in the text GMT; the setTimeZone
		// call below makes the digits agree with it.
		String format = "EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'";

		String dtstring = "";
		if (dt == null) {
			dtstring = "";
		} else {
			SimpleDateFormat formatparser = new SimpleDateFormat(format);
			formatparser.setTimeZone(TimeZone.getTimeZone("GMT"));
			Log.i("date utitls", "paging date: " + formatparser.format(dt));

			dtstring = formatparser.format(dt);
		}
		return dtstring;
	}
}
