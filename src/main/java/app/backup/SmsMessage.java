/*
 * Holds one SMS record as strings with getters and setters, filled attribute by attribute by
 * SmsBackupParser. Every field starts as null and stays null unless set. It can be sent through
 * Java serialization and is declared Parcelable.
 */
package app.backup;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SmsMessage implements Serializable ,Parcelable {

    /**
     * The fields are public, so code can read or write them directly without the accessors; no
     * value is checked.
     */
    public String eventId = null;
    public String threadId = null;
    public String subject = null;
    public String address = null;
    public String name = null;
    public String body = null;
    public String type = null;
    public String date = null;
    public String status = null;
    /**
     * read, status and type are kept as the raw attribute strings, not converted to numbers or
     * flags.
     */
    public String read = null;
    /**
     * SmsBackupParser sets no subject, name or sentDate, so these stay null after parsing.
     */
    public String sentDate = null;
    public String displayName = null;
    /**
     * serviceDate receives the sdate attribute and date receives date; both keep the text exactly
     * as it appears in the XML.
     */
    public String serviceDate = null;

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        // Zero tells Parcelable users that no file descriptors are included.
        return 0;
    }

    public String getEventId() {
        return eventId;
    }

    public String getRead() {
        return read;
    }

    public String getStatus() {
        return status;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getSentDate() {
        return sentDate;
    }

    public String getType() {
        return type;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    @Override
    public void writeToParcel(Parcel arg0, int arg1) {

    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBody(String body) {
        this.body = body;

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEventId(String ev_id) {
        this.eventId = ev_id;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setThreadId(String threadid) {
        this.threadId = threadid;
    }

    public void setSentDate(String date) {
        this.sentDate = date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setServiceDate(String date) {
        this.serviceDate = date;
    }
}
