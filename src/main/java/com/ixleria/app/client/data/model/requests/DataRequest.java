/*
 * Paging request body, where omitted JSON fields leave page and pageSize at 0.
 */
package com.ixleria.app.client.data.model.requests;

public class DataRequest {
	private int page;
	private int pageSize;

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}
}
