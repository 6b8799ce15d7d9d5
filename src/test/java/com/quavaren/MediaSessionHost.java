/*
 * Replaces the session service through a Robolectric shadow of MediaSessionManager. Each
 * createSession builds a SessionRecord whose two dynamic proxies implement ISession for the
 * session side and ISessionController for controllers. Session setters store their value under the
 * name of the controller getter that reads it, then push the matching change callback to every
 * registered controller callback. Other controller calls are routed by name to the session's
 * ISessionCallback, with this process's pid and uid inserted. The shared proxy helper supplies the
 * binder, identity and default primitive results for both proxies.
 */
package com.quavaren;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Android system's media session service, which Robolectric leaves out: a session's
 * controllers reach its callback, and what the session publishes reaches the controllers. It is
 * registered for every test in robolectric.properties.
 */
public final class MediaSessionHost {
    /**
     * Lists the controller method names whose ISessionCallback counterpart doesn't follow the
     * on+CapitalizedName rule used in onController; for example, skipToQueueItem is delivered to
     * onSkipToTrack.
     */
    private static final Map<String, String> CALLBACK_NAMES = new HashMap<>();

    static {
        CALLBACK_NAMES.put("skipToQueueItem", "onSkipToTrack");
        CALLBACK_NAMES.put("sendCustomAction", "onCustomAction");
        CALLBACK_NAMES.put("sendCommand", "onCommand");
    }

    private MediaSessionHost() {
    }

    /** Creates sessions in this process. */
    @Implements(MediaSessionManager.class)
    public static class SessionManagerShadow extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
            // Each new session gets its own SessionRecord. Only the ISession proxy is returned;
            // controllers reach the record through that proxy's getController.
            return new SessionRecord(callback, tag).session;
        }
    }

    /** Leaves MediaController as the platform has it, talking to the session's controller binder. */
    @Implements(MediaController.class)
    public static class ControllerShadow {
    }

    /**
     * Holds one session's state: the app's callback, the registered controller callbacks, and the
     * last value of each property, keyed by the name of the controller getter that returns it.
     */
    private static final class SessionRecord {
        final ISessionCallback callback;
        final String tag;
        final String packageName = RuntimeEnvironment.getApplication().getPackageName();
        /**
         * Copy-on-write, so a callback that registers or unregisters while publish is iterating
         * doesn't break the loop.
         */
        final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        final Map<String, Object> values = new HashMap<>();
        /**
         * Field initializers run before the constructor body, so callback and tag are still null
         * here. The handlers only read those fields later, once a call arrives.
         */
        final ISession session = proxy(ISession.class, this::onSession);
        final ISessionController controller = proxy(ISessionController.class, this::onController);

        SessionRecord(ISessionCallback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        Object onSession(Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setMetadata":
                    // Stores args[0] under getMetadata, so a later getMetadata returns it, then
                    // calls onMetadataChanged on each registered controller callback.
                    return publish("getMetadata", "onMetadataChanged", args[0]);
                case "setPlaybackState":
                    return publish("getPlaybackState", "onPlaybackStateChanged", args[0]);
                case "setQueueTitle":
                    return publish("getQueueTitle", "onQueueTitleChanged", args[0]);
                case "setExtras":
                    return publish("getExtras", "onExtrasChanged", args[0]);
                case "resetQueue":
                    // Clears the stored queue to null and tells the controllers that the queue
                    // changed.
                    return publish("getQueue", "onQueueChanged", null);
                case "getBinderForSetQueue":
                    // The queue arrives through this binder. Once the whole list is received, it
                    // is published as a ParceledListSlice, the type getQueue hands back. publish's
                    // checked exception is wrapped because the consumer cannot throw it.
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, queue -> {
                        try {
                            publish("getQueue", "onQueueChanged", new ParceledListSlice<>(queue));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    });
                case "setFlags":
                    // The Integer argument is narrowed to int and widened to long so that a Long
                    // is stored; returning an Integer from the proxy for a long-returning getFlags
                    // would fail with ClassCastException.
                    values.put("getFlags", (long) (int) args[0]);
                    return null;
                case "setRatingType":
                case "setLaunchPendingIntent":
                    // Stored without notifying the controllers; they read these values only when
                    // they ask.
                    values.put(method.getName().equals("setRatingType") ? "getRatingType" : "getLaunchPendingIntent", args[0]);
                    return null;
                case "destroySession":
                    // Stores a "destroyed" entry that no getter ever reads, and calls the
                    // argument-less onSessionDestroyed on every controller.
                    return publish("destroyed", "onSessionDestroyed", null);
                default:
                    // Unhandled session calls return null, which proxy turns into false or 0 when
                    // the method returns a primitive.
                    return null;
            }
        }

        Object onController(Method method, Object[] args) throws Exception {
            String name = method.getName();
            switch (name) {
                case "registerCallback":
                    // args[0] is the caller's package and args[1] is the callback itself.
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    // Callbacks are matched by binder, since the caller may pass a different
                    // object that wraps the same callback.
                    listeners.removeIf(listener -> listener.asBinder() == ((ISessionControllerCallback) args[0]).asBinder());
                    return null;
                case "getPackageName":
                    return packageName;
                case "getTag":
                    return tag;
                case "getSessionInfo":
                    return new Bundle();
                case "sendMediaButton":
                    // Forwarded as an ACTION_MEDIA_BUTTON intent carrying the KeyEvent from
                    // args[1], with this process's pid and uid as the caller's.
                    callback.onMediaButtonFromController(packageName, Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.view.KeyEvent) args[1]));
                    return true;
                default:
                    // Getters return the last published or set value; a getter that was never set
                    // gives null, or 0 or false for a primitive return.
                    if (name.startsWith("get")) return values.get(name);
                    // A transport call names its caller's package first; the callback takes the
                    // caller's pid and uid after it.
                    String target = CALLBACK_NAMES.getOrDefault(name, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                    for (Method callbackMethod : ISessionCallback.class.getMethods()) {
                        // The count check picks the callback that takes the two extra ids: a call
                        // play(pkg) has one argument and matches a three-parameter onPlay(pkg,
                        // pid, uid).
                        if (callbackMethod.getName().equals(target) && callbackMethod.getParameterCount() == args.length + 2) {
                            Object[] callbackArgs = new Object[args.length + 2];
                            callbackArgs[0] = args[0];
                            callbackArgs[1] = Process.myPid();
                            callbackArgs[2] = Process.myUid();
                            // Copies args[1..] after pid and uid; for args [pkg, pos] this gives
                            // [pkg, pid, uid, pos].
                            System.arraycopy(args, 1, callbackArgs, 3, args.length - 1);
                            callbackMethod.invoke(callback, callbackArgs);
                        }
                    }
                    return null;
            }
        }

        Object publish(String getter, String callbackName, Object value) throws Exception {
            values.put(getter, value);
            for (ISessionControllerCallback listener : listeners) {
                for (Method method : ISessionControllerCallback.class.getMethods()) {
                    if (method.getName().equals(callbackName)) {
                        // Every method with that name is invoked: with no argument when it takes
                        // none, as onSessionDestroyed does, and otherwise with the value.
                        method.invoke(listener, method.getParameterCount() == 0 ? new Object[0] : new Object[] {value});
                    }
                }
            }
            return null;
        }
    }

    interface Handler {
        /**
         * Receives every proxied call except asBinder, hashCode, equals and toString, which proxy
         * answers itself.
         */
        Object handle(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        // One Binder per proxy, returned by every asBinder call, so comparing binders is the same
        // as comparing proxies; unregisterCallback relies on this.
        Binder binder = new Binder();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            // Proxy passes null args for a method with no parameters; the empty array spares the
            // handlers a null check.
            Object[] arguments = args != null ? args : new Object[0];
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == arguments[0];
                case "toString":
                    return type.getSimpleName() + Arrays.toString(arguments);
                default:
                    try {
                        Object result = handler.handle(method, arguments);
                        // A proxy handler that returns null for a primitive return type makes the
                        // proxy throw NullPointerException, so null is mapped to that type's zero.
                        if (result == null && method.getReturnType() == boolean.class) return false;
                        if (result == null && method.getReturnType() == int.class) return 0;
                        if (result == null && method.getReturnType() == long.class) return 0L;
                        return result;
                    } catch (InvocationTargetException e) {
                        // Unwraps exceptions thrown by the reflective callback calls, so the
                        // caller sees the callback's own exception rather than
                        // InvocationTargetException.
                        throw e.getCause();
                    }
            }
        });
    }
}
