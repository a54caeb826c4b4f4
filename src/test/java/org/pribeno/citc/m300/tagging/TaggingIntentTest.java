/*
 * Tests that TaggingIntent, started with a target URL, a unique id and a timeout, asks for speech
 * recognition, sends the first recognized sentence to the target, and returns the server's reply
 * and the time it took. A local HTTP server, started fresh before each test, echoes the decoded
 * query fields after a fixed pause. Any failure ends the activity cancelled.
 */
package org.pribeno.citc.m300.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TaggingIntentTest {
	private static final int PAUSE = 300;
	private HttpServer server;
	private String url;

	// Answers with the decoded query fields, one per line, after a pause.
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tag", exchange -> {
			StringBuilder body = new StringBuilder();
			// The raw query is split on "&" before decoding, so an "&" that the activity
			// percent-encodes inside the sentence stays in its field, as "麵&湯" checks.
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				body.append(URLDecoder.decode(pair, "UTF-8")).append('\n');
			}
			try {
				// The pause lets the test require TAGGINGTIME of at least 300 ms.
				Thread.sleep(PAUSE);
			} catch (InterruptedException e) {
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private TaggingIntent launch(String target, int timeout) {
		Intent intent = new Intent().putExtra(TaggingIntent.HTTPTARGET, target)
				.putExtra(TaggingIntent.UNIQUEID, "u1").putExtra(TaggingIntent.TIMEOUT, timeout);
		return Robolectric.buildActivity(TaggingIntent.class, intent).create().get();
	}

	private void speak(Activity activity, int resultCode) {
		ShadowActivity shadow = shadowOf(activity);
		Intent asked = shadow.getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList(" 牛肉 麵&湯 ", "牛肉")));
		shadow.receiveResult(asked, resultCode, heard);
		// Runs the tasks queued on the main looper, so the result is set before the assertions
		// read it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void returnsTheServersTaggingOfTheFirstSentence() {
		Activity activity = launch(url + "/tag", 5000);
		speak(activity, Activity.RESULT_OK);
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent answer = shadow.getResultIntent();
		assertEquals("queryStr=牛肉 麵&湯\nappName=愛食記\nuserID=u1\n", answer.getStringExtra(TaggingIntent.TAGGINGRESULT));
		assertTrue(Long.parseLong(answer.getStringExtra(TaggingIntent.TAGGINGTIME)) >= PAUSE);
	}

	@Test
	public void cancelsWhenNoTaggingCanBeHad() throws Exception {
		Activity cancelled = launch(url + "/tag", 5000);
		speak(cancelled, Activity.RESULT_CANCELED);
		TaggingIntent other = launch(url + "/tag", 5000);
		// An intent with no recognition results.
		other.onActivityResult(1, Activity.RESULT_OK, new Intent());
		// No context is registered at /none, so the server answers 404.
		Activity missing = launch(url + "/none", 5000);
		speak(missing, Activity.RESULT_OK);
		// This socket is never accepted or answered, so the 100 ms timeout must end the request.
		try (ServerSocket silent = new ServerSocket(0)) {
			Activity late = launch("http://127.0.0.1:" + silent.getLocalPort(), 100);
			speak(late, Activity.RESULT_OK);
			for (Activity activity : Arrays.asList(cancelled, other, missing, late)) {
				assertTrue(activity.isFinishing());
				assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
			}
		}
	}
}
