/*
 * Holds the title, artist and art URL of the playing song as an immutable value, read from media
 * session metadata. Any of the three may be null, and equality and hashing cover all three.
 */
package com.quavaren.media;

import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * The song that is playing, as the media session's metadata gives it. Songs are equal by value.
 */
public class Song {
    @Nullable
    private final String _title;
    @Nullable
    private final String _artist;
    @Nullable
    private final String _artUrl;

    public Song(@Nullable String title, @Nullable String artist, @Nullable String artUrl) {
        _title = title;
        _artist = artist;
        _artUrl = artUrl;
    }

    /**
     * Takes the title, the artist and the art URI of the metadata.
     */
    @NonNull
    public static Song createFromMediaMetadata(@NonNull MediaMetadataCompat metadata) {
        // Missing keys give null fields. The art URI key is read as the art URL, which is where
        // MediaService puts a request's imageUrl extra.
        return new Song(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
    }

    @Nullable
    public String getTitle() {
        return _title;
    }

    @Nullable
    public String getArtist() {
        return _artist;
    }

    @Nullable
    public String getArtUrl() {
        return _artUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Song, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Song that = (Song) o;
        return Objects.equals(_title, that._title) && Objects.equals(_artist, that._artist)
                && Objects.equals(_artUrl, that._artUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal songs share a hash, and null
        // fields are allowed.
        return Objects.hash(_title, _artist, _artUrl);
    }
}
