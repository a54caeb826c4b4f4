/*
 * Builds a GET request from a base address, the URL-encoded query text, a fixed encoded app name
 * and the user id, then reads the whole response body as one string.
 */
package org.pribeno.citc.m300.tagging;

import android.util.Log;

import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class RemoteAdapter {
	public String getLUTagging(String ip , String userid , String input) {
		String retVal = null;
		
		try {
			String httpCmd = new StringBuilder(String.valueOf(ip))
					.append("?queryStr=")
					.append(URLEncoder.encode(input , "UTF-8")).append("&appName=")
					.append(URLEncoder.encode("愛食記" , "UTF-8"))
					.append("&userID=").append(userid)
					.toString();

			
			Log.i("REMOTE", "HTTP = " + httpCmd);
			URL url = new URL(httpCmd);
			// The \\A delimiter makes next() return the entire stream as a single token, so an
			// empty body yields "" while any exception leaves the result null.
			Scanner s =new Scanner(url .openStream()).useDelimiter("\\A");
			retVal = s.hasNext() ? s.next() : "";
			s.close();
			Log.i("REMOTE" , retVal);
		}catch(FileNotFoundException ex) {
			Log.d("REMOTE" , "File Not Found!");
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		return retVal;
	}
}
