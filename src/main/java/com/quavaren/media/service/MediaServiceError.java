/*
 * Records a playback failure as a readable message, a list of strings built from an exception and
 * each of its causes, and an optional snapshot of connectivity at failure time. Both it and its
 * nested NetworkSnapshot are Parcelable, so they can be put into a Bundle and read back elsewhere.
 * Reading must follow the field order that each writeToParcel uses.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulate playback errors. The message is a human readable message.
 * The trace lists the error and each of its causes.
 *
 * If available, the network snapshot captures the current connectivity state, represented
 * as a String.
 */
public class MediaServiceError implements Parcelable {
    @NonNull
    private final String message;
    @NonNull
    private final List<String> trace;
    @Nullable
    private final NetworkSnapshot networkSnapshot;

    /**
     * Package-private constructor. A null cause gives an immutable empty trace. Otherwise the
     * trace is filled by walking the cause chain.
     */
    MediaServiceError(@NonNull String message, @Nullable Throwable cause,
                      @Nullable NetworkSnapshot snapshot) {
        this.message = message;
        this.networkSnapshot = snapshot;

        if (cause == null) {
            this.trace = Collections.emptyList();
        } else {
            this.trace = new ArrayList<>();
            recursiveTrace(cause, trace);
        }
    }

    /**
     * Used only by CREATOR, which has already replaced null values, so the list is stored as
     * given.
     */
    private MediaServiceError(@NonNull String message, @NonNull List<String> trace,
                              @Nullable NetworkSnapshot snapshot) {
        this.message = message;
        this.trace = trace;
        this.networkSnapshot = snapshot;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public List<String> getTrace() {
        return trace;
    }

    @Nullable
    public NetworkSnapshot getNetworkSnapshot() {
        return networkSnapshot;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        // An empty trace is written as null. On the read side createStringArrayList then returns
        // null, and CREATOR turns that back into an empty list.
        dest.writeStringList(trace.isEmpty() ? null : trace);
        dest.writeParcelable(networkSnapshot, flags);
    }

    public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
        @Override
        public MediaServiceError createFromParcel(Parcel source) {
            // The reads follow the write order: message, then trace, then snapshot.
            String message = source.readString();
            List<String> trace = source.createStringArrayList();
            // A null message becomes "Parcel Failed", which keeps the getMessage result non-null.
            return new MediaServiceError(
                    message == null ? "Parcel Failed" : message,
                    trace == null ? Collections.<String>emptyList() : trace,
                    source.<NetworkSnapshot>readParcelable(NetworkSnapshot.class.getClassLoader()));
        }

        @Override
        public MediaServiceError[] newArray(int size) {
            return new MediaServiceError[size];
        }
    };

    @Override
    @NonNull
    public String toString() {
        // For example, message "Stream failed" with a connected snapshot and a trace of
        // ["java.io.IOException: timeout"] yields "Stream failed\n\tNetwork: connected
        // …\n\tjava.io.IOException: timeout".
        StringBuilder sb = new StringBuilder(message);
        if (networkSnapshot != null) {
            sb.append("\n\tNetwork: ");
            sb.append(networkSnapshot.toString());
        }
        for (String traceLine : trace) {
            sb.append("\n\t");
            sb.append(traceLine);
        }

        return sb.toString();
    }

    /**
     * Adds one line per throwable, outermost first. For example, a RuntimeException("x") wrapping
     * an IOException with no message gives ["java.lang.RuntimeException: x",
     * "java.io.IOException"].
     */
    private static void recursiveTrace(@NonNull Throwable t, @NonNull List<String> trace) {
        String message = t.getMessage();
        trace.add(t.getClass().getName() + (message != null ? ": " + message : ""));

        if (t.getCause() != null) recursiveTrace(t.getCause(), trace);
    }

    public static class NetworkSnapshot implements Parcelable {
        private static final String NO_NETWORK = "[no network]";

        private final boolean connected;
        @NonNull
        private final String networkInfo;

        /**
         * Below API 23 the active NetworkInfo is used. From API 23 on, the capabilities of the
         * active network are used. Either path falls back to disconnected with NO_NETWORK when
         * nothing is available.
         */
        NetworkSnapshot(@NonNull ConnectivityManager cm) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //noinspection deprecation
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null) {
                    connected = networkInfo.isConnected();
                    this.networkInfo = networkInfo.toString();
                } else {
                    connected = false;
                    this.networkInfo = NO_NETWORK;
                }
            } else {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities networkCapabilities =
                        network == null ? null : cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    // This counts as connected when the network declares internet capability. That
                    // capability alone does not mean the connection has been validated.
                    connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    this.networkInfo = networkCapabilities.toString();
                } else {
                    connected = false;
                    this.networkInfo = NO_NETWORK;
                }
            }
        }

        private NetworkSnapshot(boolean connected, @NonNull String networkInfo) {
            this.connected = connected;
            this.networkInfo = networkInfo;
        }

        @NonNull
        public String getNetworkInfo() {
            return networkInfo;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is stored as 1 or 0. createFromParcel reads it first and then the
            // string, in the same order.
            dest.writeInt(connected ? 1 : 0);
            dest.writeString(networkInfo);
        }

        public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
            @Override
            public NetworkSnapshot createFromParcel(Parcel source) {
                boolean connected = source.readInt() == 1;
                String networkInfo = source.readString();
                // A null string is replaced with NO_NETWORK so the non-null contract of
                // networkInfo holds.
                return new NetworkSnapshot(connected, networkInfo == null ? NO_NETWORK : networkInfo);
            }

            @Override
            public NetworkSnapshot[] newArray(int size) {
                return new NetworkSnapshot[size];
            }
        };

        @Override
        @NonNull
        public String toString() {
            // For example, a snapshot taken with no active network prints as "disconnected [no
            // network]".
            return (connected ? "connected " : "disconnected ") + networkInfo;
        }

    }
}
