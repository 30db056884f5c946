/*
 * Bound service that opens PDF documents for clients using a Messenger protocol and keeps each
 * open document in a static map under a random UUID key. An OPEN message supplies either a file
 * path ("ff") or a ParcelFileDescriptor ("fd"). The reply is OPENED with the page count, the key
 * and an optional outline, or ERROR. The key is then passed to getInputStream to get a page
 * rendered as PNG bytes, and a CLOSE message removes the entry and releases its core. On API 17
 * and later, binding requires a "verify" PendingIntent created by one of three listed packages.
 */
package com.selvalix.android.flapps.pdf;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

import org.acra.ACRA;
import org.apache.commons.io.IOUtils;

public class Viewer extends Service {

	public static final int OPEN = 21;
	public static final int OPENED = 50;
	public static final int CLOSE = 51;
	public static final int ERROR = 90;
	/**
	 * Entries stay in this map until a CLOSE with their key arrives, whether or not the client is
	 * still bound. Because the map is static, it is shared by every instance of the service.
	 */
	private static HashMap<String, Object> documents = new HashMap<String, Object>();

	/**
	 * Returns null when the key is unknown or rendering fails; failures are reported silently to
	 * ACRA instead of being thrown. Locking on the core makes concurrent renders of the same
	 * document run one at a time.
	 */
	public static InputStream getInputStream(String key, int page) {

		InputStream iss = null;

		try {

			Object obj = documents.get(key);

			if (obj instanceof MuPDFCore) {

				synchronized (obj) {
					MuPDFCore mu = (MuPDFCore) obj;
					PointF r = mu.getPageSize(page);
					Bitmap b = mu.drawPage(page, (int) r.x, (int) r.y, 0, 0, (int) r.x, (int) r.y);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The whole PNG is built in memory before the stream is returned, so memory
					// use grows with the page's pixel size.
					b.compress(Bitmap.CompressFormat.PNG, 100, baos);
					iss = new ByteArrayInputStream(baos.toByteArray());
				}

			}

		} catch (Throwable e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}

		return iss;

	}

	class CommandHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = null;
			switch (msg.what) {
			case OPEN:

				try {

					data = msg.getData();
					ParcelFileDescriptor pfd = data.getParcelable("fd");
					String path = data.getString("ff");
					boolean requestOutline = data.getBoolean("requestOutline");
					String outline = null;
					MuPDFCore mu = null;
					
					// With no path, the descriptor's whole content is read into memory. The stream
					// and the descriptor are both closed before parsing, even if the read throws.
					if (path == null) {
						System.out.println("Opening using file descriptor.");
						InputStream is = new FileInputStream(pfd.getFileDescriptor());
						byte[] bytes;
						try {
							bytes = IOUtils.toByteArray(is);
						} finally {
							is.close();
							pfd.close();
						}
						mu = new MuPDFCore(Viewer.this, bytes);
					} else {
						System.out.println("Opening using direct file.");
						mu = new MuPDFCore(Viewer.this, path);
					}
					
					// Outline entries are joined with "~~~~~"
					if (mu.hasOutline() && requestOutline) {
						OutlineItem[] items = mu.getOutline();
						if (items != null) {
							StringBuffer sb = new StringBuffer();
							for (OutlineItem oi : items) {
								if (sb.length()>0) {
									sb.append("~~~~~");
								}
								sb.append(oi.get());
							}
							outline = sb.toString();
						}
					}
					
					// Each OPEN creates a new key, so opening the same file twice produces two
					// independent entries that must each be closed.
					String key = UUID.randomUUID().toString();
					documents.put(key, mu);
					
					Bundle response = new Bundle();
					response.putInt("pages", mu.countPages());
					if (outline != null) {
						response.putString("outline", outline);
					}
					response.putString("key", key);
					Message message = Message.obtain(null, OPENED, 0, 0);
					message.setData(response);
					msg.replyTo.send(message);

				} catch (Throwable e) {
					// Any failure is reported to ACRA and answered with an ERROR message that
					// carries no data. If that reply cannot be delivered, the failure is ignored.
					ACRA.getErrorReporter().handleSilentException(e);
					Message message = Message.obtain(null, ERROR, 0, 0);
					try {
						msg.replyTo.send(message);
					} catch (RemoteException e1) {
					}
				}

				break;
				
			case CLOSE:
				
				try {

					data = msg.getData();
					String key = data.getString("key");
					
					Object obj = documents.get(key);
					// The entry is removed before it is destroyed. An unknown or repeated key is a
					// no-op, because get returns null and the instanceof check fails.
					documents.remove(key);
					
					if (obj instanceof MuPDFCore) {
						MuPDFCore mu = (MuPDFCore) obj;
						mu.onDestroy();
					}
				
				} catch (Throwable e) {
					ACRA.getErrorReporter().handleSilentException(e);
				}

				break;				
			}
		}
	}

	Messenger mMessenger = new Messenger(new CommandHandler());

	// Only Floating Apps packages may bind, verified through the creator of the "verify" PendingIntent
	@Override
	@SuppressLint("NewApi")
	public IBinder onBind(Intent intent) {
		boolean bind = true;

		// getCreatorPackage needs API 17, so the check runs only there. A missing extra or a null
		// creator throws inside the try, and the catch refuses the bind.
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				PendingIntent pi = intent.getParcelableExtra("verify");
				String creator = pi.getCreatorPackage();
				if (!creator.equals("com.selvalix.android.flapps") && !creator.equals("com.selvalix.android.flappsfull") && !creator.equals("com.selvalix.android.flappsauto")) {
					bind = false;
				}
			} catch (Exception e) {
				bind = false;
			}
		}

		return bind ? mMessenger.getBinder() : null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

}
