// Stand-in for the MuPDF engine's Java binding, whose native library no registry serves here:
// it opens, measures, draws and outlines PDF documents with Apache PDFBox instead.
package com.selvalix.android.flapps.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

public class MuPDFCore {

	private final PDDocument doc;
	private final PDFRenderer renderer;

	public MuPDFCore(Context context, String path) throws IOException {
		this(PDDocument.load(new File(path)));
	}

	public MuPDFCore(Context context, byte[] data) throws IOException {
		this(PDDocument.load(data));
	}

	private MuPDFCore(PDDocument doc) {
		this.doc = doc;
		this.renderer = new PDFRenderer(doc);
	}

	public int countPages() {
		return doc.getNumberOfPages();
	}

	public PointF getPageSize(int page) {
		PDPage p = doc.getPage(page);
		PDRectangle box = p.getCropBox();
		boolean turned = p.getRotation() % 180 != 0;
		return new PointF(turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
	}

	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) throws IOException {
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(java.awt.Color.WHITE);
		g.translate(-patchX, -patchY);
		renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
		g.dispose();
		int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
		return Bitmap.createBitmap(pixels, patchW, patchH, Bitmap.Config.ARGB_8888);
	}

	public boolean hasOutline() {
		PDOutlineNode outline = doc.getDocumentCatalog().getDocumentOutline();
		return outline != null && outline.hasChildren();
	}

	public OutlineItem[] getOutline() throws IOException {
		List<OutlineItem> items = new ArrayList<OutlineItem>();
		flatten(doc.getDocumentCatalog().getDocumentOutline(), 0, items);
		return items.toArray(new OutlineItem[0]);
	}

	private void flatten(PDOutlineNode node, int level, List<OutlineItem> items) throws IOException {
		for (PDOutlineItem item : node.children()) {
			PDPage page = item.findDestinationPage(doc);
			items.add(new OutlineItem(level, item.getTitle(), page == null ? -1 : doc.getPages().indexOf(page)));
			flatten(item, level + 1, items);
		}
	}

	public void onDestroy() {
		IOUtils.closeQuietly(doc);
	}
}
