package com.mivivio.android;

/**
 * A page of a pager that is told when it becomes the selected page.
 */
public interface Pageable {

	void onPageSelected();
}
