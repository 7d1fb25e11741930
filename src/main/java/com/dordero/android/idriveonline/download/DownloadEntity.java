package com.dordero.android.idriveonline.download;

/**
 * Progress (percent) and status ("new", "started", ...) of one queued download of DownloadService,
 * keyed by its path in the service's task map.
 */
public class DownloadEntity {

	private Integer progress;
	private String status;

	public DownloadEntity(Integer progress, String status) {
		this.progress = progress;
		this.status = status;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
