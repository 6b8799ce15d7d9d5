/*
 * Represents one timed entry with text, links and optional start and stop times, convertible to
 * and from an org.json JSONObject with short keys. toJson writes the same keys the JSON
 * constructor reads, so an item survives a round trip. Items sort by start time through compareTo
 * and expose the title as their share text.
 */
package com.quavaren.wallaby.data;

import androidx.annotation.NonNull;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeItem implements Comparable<TimeItem>, Shareable {

    private static final String JSON_ID = "id";
    private static final String JSON_TITLE = "t";
    private static final String JSON_SUBTITLE = "s";
    private static final String JSON_CONTENT = "c";
    private static final String JSON_IMAGE_LINK = "i";
    private static final String JSON_LINK = "l";
    private static final String JSON_DATE_START = "dt";
    private static final String JSON_DATE_STOP = "dp";

    private final String _id;
    private final String _title;
    private final String _subtitle;
    private final String _content;
    private final String _imageLink;
    private final String _link;
    private final Date _startTime;
    /**
     * The only non-final field, changed through setStopTime after construction.
     */
    private Date _stopTime;

    public TimeItem(String id, String title, String subtitle, String content, String imageLink, String link, Date startTime, Date stopTime) {
        _id = id;
        _title = title;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _link = link;
        _startTime = startTime;
        _stopTime = stopTime;
    }

    public TimeItem(JSONObject obj) throws JSONException {
        // The id is required: getString throws JSONException when it is missing, while the other
        // text keys fall back to null through optString.
        _id = obj.getString(JSON_ID);
        _title = obj.optString(JSON_TITLE, null);
        _subtitle = obj.optString(JSON_SUBTITLE, null);
        _content = obj.optString(JSON_CONTENT, null);
        _imageLink = obj.optString(JSON_IMAGE_LINK, null);
        _link = obj.optString(JSON_LINK, null);
        // Times are stored as epoch milliseconds; a missing key leaves the date null.
        _startTime = obj.has(JSON_DATE_START) ? new Date(obj.getLong(JSON_DATE_START)) : null;
        _stopTime = obj.has(JSON_DATE_STOP) ? new Date(obj.getLong(JSON_DATE_STOP)) : null;
    }

    /**
     * putOpt skips null values, so absent optional fields produce no key, matching the optString
     * defaults on the way back in. Dates are written as getTime() milliseconds, e.g. a start of
     * 1000 ms becomes "dt": 1000.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put(JSON_ID, _id);
            obj.putOpt(JSON_TITLE, _title);
            obj.putOpt(JSON_SUBTITLE, _subtitle);
            obj.putOpt(JSON_CONTENT, _content);
            obj.putOpt(JSON_IMAGE_LINK, _imageLink);
            obj.putOpt(JSON_LINK, _link);
            if (_startTime != null) {
                obj.put(JSON_DATE_START, _startTime.getTime());
            }
            if (_stopTime != null) {
                obj.put(JSON_DATE_STOP, _stopTime.getTime());
            }
            return obj;
        } catch (JSONException ignored) {
            return null;
        }
    }

    @Override
    public int compareTo(@NonNull TimeItem other) {
        // Both items need a non-null start time. Titles break ties only when the start time is not
        // epoch zero and both titles are non-null. Otherwise equal start times compare as equal.
        int compare = _startTime.compareTo(other._startTime);
        if (compare == 0 && _startTime.getTime() != 0 && _title != null && other._title != null) {
            compare = _title.compareTo(other._title);
        }
        return compare;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getContent() {
        return _content;
    }

    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getStopTime() {
        return _stopTime;
    }

    public void setStopTime(Date stopTime) {
        _stopTime = stopTime;
    }

    /**
     * Shareable text: the short and full messages are both the title, and no subject is supplied.
     */
    @Override
    public String getShortMessage() {
        return _title;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getSubject() {
        return null;
    }
}
