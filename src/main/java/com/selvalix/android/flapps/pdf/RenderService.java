/*
 * Renders one page of the PDF named by the PDF_INPUT extra to a PNG file on a background thread,
 * then announces the result with a RENDERDONE broadcast. Each start command gets its own thread
 * and its own MuPDFCore, and that core is released in finally. The broadcast carries the page
 * count, an error flag, the input and output paths, and whether an outline file (the output path
 * plus ".outline") was written. Without PDF_INPUT the service stops itself and sends no broadcast.
 */
package com.selvalix.android.flapps.pdf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.IBinder;

import java.io.FileOutputStream;

public class RenderService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		if (intent.getStringExtra("PDF_INPUT") == null) {
			stopSelf();
		} else {		
			new Thread(new Runnable() {
				@Override
				public void run() {
									
					boolean wasError = false;
					int pageCount = 0;
					String outline = null;
					MuPDFCore mu = null;
					try {
						
						// The page index defaults to 1 when PDF_PAGE is absent and is passed
						// unchanged to getPageSize and drawPage.
						int page = intent.getIntExtra("PDF_PAGE", 1);
						mu = new MuPDFCore(RenderService.this, intent.getStringExtra("PDF_INPUT"));	
						
						// Outline entries are joined with "~~~~~"
						if (mu.hasOutline()) {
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
						
						pageCount = mu.countPages();
				        PointF r = mu.getPageSize(page);
				        // The patch starts at 0,0 and has the full page size, so the whole page is
				        // drawn. For example, a page size of 595.3 by 841.9 becomes a 595 by 841
				        // bitmap after the int casts.
				        Bitmap b = mu.drawPage(page, (int)r.x, (int)r.y, 0,0, (int)r.x, (int)r.y);
						FileOutputStream png = new FileOutputStream(intent.getStringExtra("PDF_OUTPUT"));
						b.compress(Bitmap.CompressFormat.PNG, 100, png);
						png.close();
						
						if (outline != null) {
							FileOutputStream fos = new FileOutputStream(intent.getStringExtra("PDF_OUTPUT") + ".outline");
							fos.write(outline.getBytes("UTF-8"));
							fos.close();
						}
						
					} catch (Exception e) {
						// The broadcast is still sent after a failure, with PDF_ERROR true.
						// pageCount stays 0 if the failure happened before countPages.
						e.printStackTrace();
						wasError = true;
					} finally {
						if (mu != null) {
							mu.onDestroy();
						}
					}
					
					Intent bcIntent = new Intent("com.selvalix.android.flapps.pdf.RENDERDONE");
					
					bcIntent.putExtra("PDF_PAGES", pageCount);
					bcIntent.putExtra("PDF_ERROR", wasError);	
					bcIntent.putExtra("PDF_INPUT", intent.getStringExtra("PDF_INPUT"));
					bcIntent.putExtra("PDF_OUTPUT", intent.getStringExtra("PDF_OUTPUT"));
					
					// Only a flag is broadcast here; the outline text itself exists only in the
					// .outline file.
					bcIntent.putExtra("PDF_OUTLINE", (outline != null));
					
					sendBroadcast(bcIntent);
					
				}
			}).start();

		}
		
		// With START_NOT_STICKY, the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
}
