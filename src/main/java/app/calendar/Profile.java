package app.calendar;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One calendar event. The fields keep general names; what each holds is noted beside it.
 * Unset numbers stay null, so String.valueOf writes them as "null".
 */
public class Profile implements Serializable {
	public String email = null; // _ID of the event (or its identifier in events.xml)
	public String nickname = null; // ACCOUNT_TYPE
	public String status = null; // ACCOUNT_NAME, written as the calendar title
	public String fullName = null; // the event title
	public String phone = null; // the location
	public String avatar = null; // the description (notes)
	public String title = null; // the time zone
	public String description = null; // the RRULE
	public String summary = null; // HAS_ALARM
	public long createdTime = 0; // the start, in milliseconds
	public long updatedTime = 0; // the end, in milliseconds
	public String token = null; // CALENDAR_ID (calendarType)
	public String version = null; // ALL_DAY (isAllDay)
	public Integer count = null; // the frequency of the rule: 0 daily, 1 weekly, 2 monthly, 3 yearly
	public Integer total = null; // the interval of the rule
	public String syncNote = null; // BYDAY of the rule
	public String syncStatus = null; // BYMONTHDAY of the rule (byDate)
	public ArrayList<String> tags = null; // the reminder offsets in minutes
	public ArrayList<String> items = null; // the reminder methods, paired with tags by index

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public String getSyncNote() {
		return syncNote;
	}

	public void setSyncNote(String syncNote) {
		this.syncNote = syncNote;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public ArrayList<String> getItems() {
		return items;
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	/** The events.xml name of description. */
	public String getRrule() {
		return description;
	}

	public void setRrule(String value) {
		this.description = value;
	}

	/** The events.xml name of syncNote. */
	public String getByDay() {
		return syncNote;
	}

	public void setByDay(String value) {
		this.syncNote = value;
	}

	/** The events.xml name of syncStatus. */
	public String getByDate() {
		return syncStatus;
	}

	public void setByDate(String value) {
		this.syncStatus = value;
	}
}
