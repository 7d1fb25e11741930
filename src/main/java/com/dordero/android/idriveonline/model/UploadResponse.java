package com.dordero.android.idriveonline.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Model Class for the reply of evs/postFile: {@code <tree message="SUCCESS"><item .../></tree>}.
 */
@Root(name = "tree", strict = false)
public class UploadResponse {

	@Attribute(name = "message", required = false)
	private String message;

	@Attribute(name = "desc", required = false)
	private String desc;

	@ElementList(inline = true, entry = "item", required = false)
	private List<UploadedFile> items;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDesc() {
		return desc;
	}

	public List<UploadedFile> getItems() {
		return items;
	}

	public void setItems(List<UploadedFile> items) {
		this.items = items;
	}
}
