/*
 * Tests RenderService, which is driven only by intent extras and reports back with a broadcast.
 * makePdf builds a small two-page document with a bookmark tree, and ViewerTest reuses both it and
 * assertSecondPage. start delivers one start command. awaitDone polls the recorded broadcasts for
 * up to about 10 seconds and returns the first one.
 */
package com.selvalix.android.flapps.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderServiceTest {

	/**
	 * Expected flattened outline: each entry is level~page~title, giving Chapter at level 0 on
	 * page 0 and Section at level 1 on page 1, joined by a run of tildes.
	 */
	static final String OUTLINE = "0~0~Chapter~~~~~1~1~Section";

	// Two pages, 200x100 and 300x400 points, the second black on its left half; "Section" nests in "Chapter"
	static File makePdf() throws IOException {
		File file = File.createTempFile("doc", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(200, 100)));
			PDPage second = new PDPage(new PDRectangle(300, 400));
			doc.addPage(second);
			// The rectangle is 150 of the page's 300 points wide, so the fill, black by default,
			// covers the left half.
			try (PDPageContentStream content = new PDPageContentStream(doc, second)) {
				content.addRect(0, 0, 150, 400);
				content.fill();
			}
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			PDOutlineItem chapter = bookmark("Chapter", doc.getPage(0));
			outline.addLast(chapter);
			// Adding Section under Chapter rather than under the outline root gives it level 1.
			chapter.addLast(bookmark("Section", second));
			doc.save(file);
		}
		return file;
	}

	private static PDOutlineItem bookmark(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		item.setDestination(page);
		return item;
	}

	static void assertSecondPage(BufferedImage png) {
		// The render is expected at one pixel per point, so 300 by 400 points give 300 by 400
		// pixels.
		assertEquals(300, png.getWidth());
		assertEquals(400, png.getHeight());
		// Both colours must be opaque: (10, 200) lies in the filled half and (290, 200) in the
		// unpainted half, which must come out white rather than transparent.
		assertEquals(0xFF000000, png.getRGB(10, 200));
		assertEquals(0xFFFFFFFF, png.getRGB(290, 200));
	}

	private static Service start(String input, File output) {
		// PDF_PAGE 1 is zero-based and selects the 300 by 400 page; a null output file passes a
		// null path extra.
		return Robolectric.buildService(RenderService.class, new Intent().putExtra("PDF_INPUT", input).putExtra("PDF_PAGE", 1)
				.putExtra("PDF_OUTPUT", output == null ? null : output.getPath())).create().startCommand(0, 1).get();
	}

	private static Intent awaitDone() throws InterruptedException {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Up to 200 rounds of 50 ms; if nothing arrives, sent.get(0) below throws and the test
		// fails.
		for (int i = 0; i < 200 && sent.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals("com.selvalix.android.flapps.pdf.RENDERDONE", sent.get(0).getAction());
		return sent.get(0);
	}

	@Test
	public void rendersPageAndOutline() throws Exception {
		File output = File.createTempFile("page", ".png");
		File input = makePdf();
		start(input.getPath(), output);
		Intent done = awaitDone();
		// The default of true makes a missing extra fail, just as a reported error would.
		assertFalse(done.getBooleanExtra("PDF_ERROR", true));
		assertEquals(2, done.getIntExtra("PDF_PAGES", 0));
		assertTrue(done.getBooleanExtra("PDF_OUTLINE", false));
		assertSecondPage(ImageIO.read(output));
		// The outline is read from a file named after the PNG with ".outline" appended, decoded as
		// UTF-8.
		assertEquals(OUTLINE, new String(Files.readAllBytes(new File(output + ".outline").toPath()), "UTF-8"));
		// On Linux, /proc/self/fd lists this process's open descriptors, so no entry may resolve
		// to the input PDF.
		for (File fd : new File("/proc/self/fd").listFiles()) { // the document is closed
			assertFalse(input.getCanonicalFile().equals(fd.getCanonicalFile()));
		}
	}

	@Test
	public void reportsErrorForFileThatIsNoPdf() throws Exception {
		File input = File.createTempFile("bad", ".pdf");
		Files.write(input.toPath(), "no pdf".getBytes("UTF-8"));
		start(input.getPath(), File.createTempFile("page", ".png"));
		// The default of false means only an explicit error flag passes.
		assertTrue(awaitDone().getBooleanExtra("PDF_ERROR", false));
	}

	@Test
	public void stopsWithoutInput() {
		assertTrue(shadowOf(start(null, null)).isStoppedBySelf());
	}
}
