/*
 * Runs speech recognition on creation, sends the top recognized phrase to a remote tagging service
 * in a background task, and returns the tagging text plus both durations as the activity result.
 * onCreate takes the target address, user id and timeout from intent extras and starts
 * recognition. onActivityResult launches the Tagging task, and onPostExecute routes to success or
 * fail, either of which finishes the activity. The four timestamp fields carry timing across these
 * steps.
 */
package org.pribeno.citc.m300.tagging;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaggingIntent extends Activity {
	private class Tagging extends AsyncTask <String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			RemoteAdapter remote = new RemoteAdapter();
			// params must hold the address, user id and query text in that order, as passed by
			// onActivityResult.
			return remote.getLUTagging(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			endTagging = System.currentTimeMillis();
			// Null means the request threw; an empty response body still counts as success.
			if(result == null) {
				fail();
			}else {
				success(result);
			}
			super.onPostExecute(result);
		}
	} 
	
	// Adjustable parameters
	public static String HTTPTARGET	= "http";
	public static String UNIQUEID	= "userid";
	public static String TIMEOUT	= "timeout";
	// Return Parameters
	public static String TAGGINGRESULT	= "result";
	public static String STTTIME	= "stttime";
	public static String TAGGINGTIME	= "taggingtime";
	
	private String ip = "";
	private String userid = "";
	/**
	 * Milliseconds that onActivityResult waits on the task before cancelling it; replaced by the
	 * TIMEOUT extra when present.
	 */
	private int timeout = 1000;
	/**
	 * Request code that onActivityResult matches; a result under any other code is treated as
	 * failure.
	 */
	private int GOOGLE_STT_CODE = 466453;
	private long startSTT = 0;
	private long endSTT = 0;
	private long startTagging = 0;
	private long endTagging = 0;
	
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      
	      // Default target, used unless the HTTPTARGET extra is supplied.
	      ip = "http://nlp.example:9000/v1/getEatTag";
	      userid = Settings.Secure.getString(getApplicationContext().getContentResolver(), 
	      					Settings.Secure.ANDROID_ID); 
	      
	      Bundle bundle = this.getIntent().getExtras();
	      if(bundle == null) {
	    	  //Do Nothing;
	      }else {
	    	  if(bundle.containsKey(HTTPTARGET)) {
	    		  ip = bundle.getString(HTTPTARGET);
	    	  }
	    	  
	    	  if(bundle.containsKey(UNIQUEID)) {
	    		  userid = bundle.getString(UNIQUEID);
	    	  }
	    	  
	    	  if(bundle.containsKey(TIMEOUT)) {
	    		  timeout = bundle.getInt(TIMEOUT);
	    	  }
	    	  
		}
	      
	      Log.i("Tagging" , "IP = "+ip);
	      Log.i("Tagging" , "userid ="+userid);
	      
	      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		  intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		  intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"請說出...");
		  intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,5);
		  startSTT = System.currentTimeMillis();
		  startActivityForResult(intent , GOOGLE_STT_CODE);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode != GOOGLE_STT_CODE) {
			Log.d("TAGGING" , "不是語音辨識");
			fail();
		}else if(resultCode != RESULT_OK){
        	Log.e("TAGGING" , "語音辨識失敗");
        	fail();
        }else {
        	
        	Tagging tagging = new Tagging();
        	
    		try {
        		List<String> results=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        		
        		StringBuilder result = new StringBuilder();
        		// Only the first of up to five recognition hypotheses is sent.
        		result.append(results.get(0));
        		Log.i("TAGGING", result.toString().trim());
    			
				endSTT = System.currentTimeMillis();
				startTagging = System.currentTimeMillis();
				
				// get() blocks this thread for up to timeout ms; on timeout the task is cancelled
				// and fail() runs. If the task finishes in time, onPostExecute runs afterwards on
				// the main thread and calls success or fail.
				tagging.execute(ip , userid ,result.toString().trim()).get(timeout , TimeUnit.MILLISECONDS);
				
			} catch (InterruptedException e) {
				Log.d("TAGGING" , "InterruptedException");
				fail();
			} catch (ExecutionException e) {
				Log.d("TAGGING" , "ExecutionException");
				fail();
			}catch(TimeoutException ex ) {
				tagging.cancel(true);
				Log.d("TAGGING" , "Task has benn canceled");
				fail();
			}

        }
	}
	
	private void fail() {
		// Returns RESULT_CANCELED with an intent that has no extras.
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);
		finish();
	}
	
	private void success(String result) {
		Intent intent = new Intent();
		intent.putExtra(TAGGINGRESULT, result);
		// Durations are sent as decimal millisecond strings; for example, a start of 1000 and an
		// end of 3500 give "2500".
		intent.putExtra(STTTIME, ""+(endSTT-startSTT));
		intent.putExtra(TAGGINGTIME, ""+(endTagging-startTagging));
		setResult(RESULT_OK , intent);
		finish();
	}
}
