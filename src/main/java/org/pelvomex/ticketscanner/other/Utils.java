/*
 * Static helpers: one parses ISO-style timestamps with a numeric offset into a Date, one maps a
 * remote URL to a flat file name in the app cache, one joins strings with commas, and one converts
 * an EXIF orientation to the degrees used by BaseResizingTask.
 */
package org.pelvomex.ticketscanner.other;

import android.content.Context;
import android.media.ExifInterface;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utils {
	
	public static Date parseDateString(String dateString) {
		// expected format: 2013-01-17T20:30:00.000+05:30
		String[] spd = dateString.split("[-:TZ+.]");

		if (spd.length != 9)
			return new Date(0);


		GregorianCalendar gc = new GregorianCalendar(
				Integer.parseInt(spd[0]), // year
				Integer.parseInt(spd[1]) - 1, // month
				Integer.parseInt(spd[2]), // day
				Integer.parseInt(spd[3]), // hour
				Integer.parseInt(spd[4]), // minute
				Integer.parseInt(spd[5])); // second
		
		// The fields are read as UTC wall time, and the offset is removed below.
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		gc.setTimeZone(timeZone);
		
		long retTime = gc.getTimeInMillis(); 
		retTime += Integer.parseInt(spd[6]); /* ms */
		// For "+05:30", 330 minutes (19,800,000 ms) are subtracted to reach UTC. A "-" offset
		// still splits into nine fields and is added instead.
		if (dateString.contains("+"))
			retTime -= (Integer.parseInt(spd[7]) * 60 + Integer.parseInt(spd[8])) * 60 * 1000;
		else
			retTime += (Integer.parseInt(spd[7]) * 60 + Integer.parseInt(spd[8])) * 60 * 1000;
		
		return new Date(retTime);
	}
	
	public static String convertRemoteUriToLocal(Context context, String originalUri) {
		// URL punctuation becomes tokens, so the result is one file name with no slashes.
		String url2 = originalUri.replace(":", "_X_");
	    url2 = url2.replace("/", "_Y_");
	    url2 = url2.replace("?", "_Z_");
	    url2 = url2.replace("&", "_A_");
	    url2 = url2.replace("=", "_B_");
	    url2 = url2.replace("%", "_C_");
	    // Long names become the hash, which may be negative, followed by the last 64 characters,
	    // which keeps file names bounded.
	    if (url2.length() > 64)
	    	url2 = url2.hashCode() + url2.substring(url2.length() - 64);
	    String localPath = context.getCacheDir().getAbsolutePath() + "/" + url2;
		// Only the cache-directory part can still contain "//" here.
		localPath = localPath.replace("//", "/");
		return localPath;
	}
	
	public static String joinElementsWithCommaSeparator(String[] elements) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            // A comma is added only once the builder is non-empty, so leading empty strings add no
            // separator: {"", "a", "b"} gives "a,b".
            if (builder.length() > 0)
                builder.append(",");
            builder.append(elements[i]);
        }
        return builder.toString();
    }
	
	public static float exifOrientationToDegrees(int exifOrientation) {
		// Only the three rotation constants map to non-zero angles. Flipped and unknown
		// orientations give 0.
		return exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
				? 90
				: exifOrientation == ExifInterface.ORIENTATION_ROTATE_180
						? 180
						: exifOrientation == ExifInterface.ORIENTATION_ROTATE_270
								? 270
								: 0;
	}
}
