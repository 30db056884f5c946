/*
 * Tests Viewer, a bound service that speaks through Messengers. onBind accepts only an intent
 * whose "verify" PendingIntent comes from one of three host packages. send posts one request and
 * collects the reply on the main looper. OPEN returns a key, which both the static getInputStream
 * and CLOSE then use. The last two tests point the manifest's "hockeyapp_url" at a local
 * HockeyAppServer and check how HockeySender behaves with and without a reachable server.
 */
package com.selvalix.android.flapps.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.selvalix.tools.hockeyapp.HockeySenderFactory;

import hockeyapp.HockeyAppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.acra.sender.SenderService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/**
	 * Filled by the reply handler on the main looper; send removes the first entry.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private Viewer viewer;

	@Before
	public void create() {
		viewer = Robolectric.buildService(Viewer.class).create().get();
	}

	private Intent verified(String creator) {
		// The PendingIntent serves as a token: the shadow sets its creator package, which decides
		// whether onBind accepts the intent.
		PendingIntent pi = PendingIntent.getBroadcast(viewer, 0, new Intent("verify"), PendingIntent.FLAG_IMMUTABLE);
		shadowOf(pi).setCreatorPackage(creator);
		return new Intent().putExtra("verify", pi);
	}

	private Message send(int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		// Replies are handled on the main looper, so the idleMainLooper call below delivers them
		// before send returns.
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				// The copy is needed because the looper recycles the original message once
				// handleMessage returns.
				replies.add(Message.obtain(reply));
			}
		});
		new Messenger(viewer.onBind(verified("com.selvalix.android.flapps"))).send(msg);
		ShadowLooper.idleMainLooper();
		// Gives null when the service sent no reply.
		return replies.isEmpty() ? null : replies.remove(0);
	}

	private String open() throws Exception {
		Bundle data = new Bundle();
		data.putString("ff", RenderServiceTest.makePdf().getPath());
		return send(Viewer.OPEN, data).getData().getString("key");
	}

	@Test
	public void bindsOnlyForHostApps() {
		assertNotNull(viewer.onBind(verified("com.selvalix.android.flapps")));
		assertNotNull(viewer.onBind(verified("com.selvalix.android.flappsfull")));
		assertNotNull(viewer.onBind(verified("com.selvalix.android.flappsauto")));
		// The package must match exactly: a name that only starts with an accepted name is
		// refused, and an intent without a token gets null.
		assertNull(viewer.onBind(verified("com.selvalix.android.flapps.other")));
		assertNull(viewer.onBind(new Intent()));
	}

	@Test
	public void opensByPathAndByDescriptor() throws Exception {
		File pdf = RenderServiceTest.makePdf();
		Bundle byPath = new Bundle();
		byPath.putString("ff", pdf.getPath());
		byPath.putBoolean("requestOutline", true);
		Message opened = send(Viewer.OPEN, byPath);
		assertEquals(Viewer.OPENED, opened.what);
		assertEquals(2, opened.getData().getInt("pages"));
		// Only a request with requestOutline gets the flattened outline, while the descriptor
		// request below gets null.
		assertEquals(RenderServiceTest.OUTLINE, opened.getData().getString("outline"));

		Bundle byDescriptor = new Bundle();
		byDescriptor.putParcelable("fd", ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
		opened = send(Viewer.OPEN, byDescriptor);
		assertEquals(2, opened.getData().getInt("pages"));
		assertNull(opened.getData().getString("outline"));
	}

	@Test
	public void rendersPageOfOpenDocument() throws Exception {
		// Page index 1 is the second page; an unknown key gives null rather than throwing.
		RenderServiceTest.assertSecondPage(ImageIO.read(Viewer.getInputStream(open(), 1)));
		assertNull(Viewer.getInputStream("unknown", 1));
	}

	@Test
	public void closeReleasesDocument() throws Exception {
		String key = open();
		Bundle data = new Bundle();
		data.putString("key", key);
		send(Viewer.CLOSE, data);
		// After CLOSE the key no longer yields a page.
		assertNull(Viewer.getInputStream(key, 1));
	}

	private static void pointAt(HockeyAppServer hockeyApp) {
		Application app = RuntimeEnvironment.getApplication();
		// Edits the installed package's meta-data, where HockeySender later looks up the URL
		// through getApplicationInfo.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("hockeyapp_url", hockeyApp.url());
	}

	@Test(expected = ReportSenderException.class)
	public void failedPostThrowsSoAcraKeepsReport() throws Exception {
		// Port 0 lets the system pick a free port; stopping the server before the send leaves the
		// URL pointing at a closed port, so the post fails.
		HockeyAppServer hockeyApp = new HockeyAppServer(0);
		hockeyApp.stop();
		pointAt(hockeyApp);
		// An empty report leaves every field absent, so the log holds only labels; the null
		// configuration is never read by create.
		new HockeySenderFactory().create(viewer, null).send(viewer, new CrashReportData());
	}

	@Test
	public void reportsUnreadableDocumentToHockeyApp() throws Exception {
		HockeyAppServer hockeyApp = new HockeyAppServer(0);
		try {
			pointAt(hockeyApp);
			File bad = File.createTempFile("bad", ".pdf");
			Files.write(bad.toPath(), "no pdf".getBytes("UTF-8"));
			Bundle data = new Bundle();
			data.putString("ff", bad.getPath());
			assertEquals(Viewer.ERROR, send(Viewer.OPEN, data).what);

			// Robolectric only records started services, so the test takes the service intent from
			// the application and runs SenderService itself.
			Robolectric.buildService(SenderService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
			// Polls for about 10 seconds at most, because the crash reaches the server only after
			// the test thread has moved on.
			for (int i = 0; i < 200 && hockeyApp.crashes.isEmpty(); i++) {
				Thread.sleep(50);
			}
			assertEquals(1, hockeyApp.crashes.size());
			String raw = hockeyApp.crashes.get(0);
			assertTrue(raw, raw.contains("Package: com.selvalix.android.flapps.pdf\nVersion: 12\n"));
			// The stack trace must show the IOException that came from loading a file that is not
			// a PDF.
			assertTrue(raw, raw.contains("IOException"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			hockeyApp.stop();
		}
	}
}
