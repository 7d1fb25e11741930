package com.dordero.android.idriveonline.upload;

import app.upload3.UploadEntry;

/**
 * Progress and status ("new", ...) of one file in an upload service's task map. The pair is
 * UploadEntry's; the status is its label.
 */
public class UploadEntity extends UploadEntry {

    public UploadEntity(Integer progress, String status) {
        super(progress, status);
    }

    public String getStatus() {
        return getLabel();
    }

    public void setStatus(String status) {
        setLabel(status);
    }
}
