/*
 * Carries one queue entry across processes and into the media session. As a Parcelable it travels
 * in COMMAND_SET_QUEUE's extras, and toMediaQueueItem and fromMediaQueueItem convert it to and
 * from the session's queue item. MediaDescriptionCompat has no field for the downloaded copy, so
 * the copy rides in the description's extras under its own key. Instances are immutable.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One item of the playback queue: the remote URI, a downloaded copy when there is one, and what
 * the listener sees of it.
 */
public class QueueItem implements Parcelable {
    /**
     * Key of the local copy in the description's extras, written by toMediaQueueItem and read by
     * fromMediaQueueItem.
     */
    private static final String EXTRA_LOCAL_URI = "localUri";

    @NonNull
    private final Uri _uri;
    @Nullable
    private final String _localUri;
    @Nullable
    private final String _title;
    @Nullable
    private final String _imageUrl;
    @Nullable
    private final String _mediaId;

    public QueueItem(@NonNull Uri uri, @Nullable String localUri, @Nullable String title,
                     @Nullable String imageUrl, @Nullable String mediaId) {
        _uri = uri;
        _localUri = localUri;
        _title = title;
        _imageUrl = imageUrl;
        _mediaId = mediaId;
    }

    /**
     * For an item that has no downloaded copy.
     */
    public QueueItem(@NonNull Uri uri, @Nullable String title, @Nullable String imageUrl, @Nullable String mediaId) {
        this(uri, null, title, imageUrl, mediaId);
    }

    /**
     * Reads back an item that {@link #toMediaQueueItem(long)} put in the session's queue.
     */
    @NonNull
    public static QueueItem fromMediaQueueItem(@NonNull MediaSessionCompat.QueueItem item) {
        MediaDescriptionCompat description = item.getDescription();
        Bundle extras = description.getExtras();
        Uri iconUri = description.getIconUri();
        // A description without a media URI gives Uri.EMPTY, which keeps the URI non-null; a
        // missing icon or title gives null.
        return new QueueItem(description.getMediaUri() != null ? description.getMediaUri() : Uri.EMPTY,
                extras != null ? extras.getString(EXTRA_LOCAL_URI) : null,
                description.getTitle() != null ? description.getTitle().toString() : null,
                iconUri != null ? iconUri.toString() : null,
                description.getMediaId());
    }

    /**
     * The item as the session's queue holds it.
     */
    @NonNull
    public MediaSessionCompat.QueueItem toMediaQueueItem(long id) {
        Bundle extras = new Bundle(1);
        extras.putString(EXTRA_LOCAL_URI, _localUri);
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(_mediaId)
                .setMediaUri(_uri)
                .setTitle(_title)
                .setIconUri(_imageUrl != null ? Uri.parse(_imageUrl) : null)
                .setExtras(extras)
                .build();
        // MediaService passes the item's index as the id.
        return new MediaSessionCompat.QueueItem(description, id);
    }

    @NonNull
    public Uri getUri() {
        return _uri;
    }

    @Nullable
    public String getLocalUri() {
        return _localUri;
    }

    @Nullable
    public String getTitle() {
        return _title;
    }

    @Nullable
    public String getImageUrl() {
        return _imageUrl;
    }

    @Nullable
    public String getMediaId() {
        return _mediaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in constructor order, which createFromParcel must read back in the same order.
        dest.writeParcelable(_uri, flags);
        dest.writeString(_localUri);
        dest.writeString(_title);
        dest.writeString(_imageUrl);
        dest.writeString(_mediaId);
    }

    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel(Parcel source) {
            Uri uri = source.readParcelable(Uri.class.getClassLoader());
            // Arguments are evaluated left to right, so the four strings come back as localUri,
            // title, imageUrl and mediaId, matching writeToParcel. A null URI becomes Uri.EMPTY.
            return new QueueItem(uri != null ? uri : Uri.EMPTY, source.readString(), source.readString(),
                    source.readString(), source.readString());
        }

        @Override
        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };
}
