package com.quavaren.wallaby.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One item of an RSS feed: a podcast episode.
 */
public class FeedItem {
    @NonNull
    private final String _title;
    @NonNull
    private final String _mediaLink;
    @Nullable
    private final String _imageLink;

    public FeedItem(@NonNull String title, @NonNull String mediaLink, @Nullable String imageLink) {
        _title = title;
        _mediaLink = mediaLink;
        _imageLink = imageLink;
    }

    @NonNull
    public String getTitle() {
        return _title;
    }

    /**
     * The URL of the item's audio.
     */
    @NonNull
    public String getMediaLink() {
        return _mediaLink;
    }

    @Nullable
    public String getImageLink() {
        return _imageLink;
    }
}
