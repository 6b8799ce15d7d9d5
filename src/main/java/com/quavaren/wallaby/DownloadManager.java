package com.quavaren.wallaby;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.data.FeedItem;

import java.io.File;

/**
 * Finds the podcast episodes that are downloaded to the app's download folder. An episode's file
 * is named after the last path segment of its media link.
 */
public class DownloadManager {
    private static final String DOWNLOAD_FOLDER = "downloads";

    private static DownloadManager _instance;

    @NonNull
    private final Context _context;
    @NonNull
    private final File _folder;

    private DownloadManager(@NonNull Context context) {
        _context = context;
        _folder = new File(context.getFilesDir(), DOWNLOAD_FOLDER);
    }

    /**
     * The one instance of the application.
     */
    @NonNull
    public static synchronized DownloadManager getInstance(@NonNull Context context) {
        Context application = context.getApplicationContext();
        if (_instance == null || _instance._context != application) {
            _instance = new DownloadManager(application);
        }
        return _instance;
    }

    /**
     * The episode's download, or null when its file is not in the download folder.
     */
    @Nullable
    public Download getDownload(@NonNull FeedItem item) {
        String fileName = Uri.parse(item.getMediaLink()).getLastPathSegment();
        if (fileName == null) return null;
        File file = new File(_folder, fileName);
        return file.isFile() ? new Download(fileName, file.getAbsolutePath()) : null;
    }

    /**
     * A downloaded episode's file.
     */
    public static class Download {
        @NonNull
        public final String fileName;
        @NonNull
        public final String filePath;

        public Download(@NonNull String fileName, @NonNull String filePath) {
            this.fileName = fileName;
            this.filePath = filePath;
        }
    }
}
