// Stand-in for the MuPDF binding's outline entry: one bookmark of a document.
package com.selvalix.android.flapps.pdf;

public class OutlineItem {

	public final int level;
	public final String title;
	public final int page;

	OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}

	public String get() {
		return level + "~" + page + "~" + title;
	}
}
