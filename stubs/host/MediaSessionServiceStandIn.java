/*
 * Host stand-in, for the tests and the start only: Android's system media session service, which
 * Robolectric leaves as a no-op. install() puts it behind a context's MediaSessionManager. Each
 * session keeps the metadata, playback state and queue it is given and pushes them to the
 * registered controller callbacks; its controller serves them back and routes each transport call
 * x(pkg, args...) to the session's callback onX(pkg, pid, uid, args...).
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaSessionServiceStandIn {

    private static final Map<String, String> CALLBACK_NAMES = Map.of(
            "sendCustomAction", "onCustomAction",
            "sendCommand", "onCommand",
            "skipToQueueItem", "onSkipToTrack");

    private interface Calls {
        Object call(String name, Object[] args) throws Exception;
    }

    public static void install(Context context) throws ReflectiveOperationException {
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(context.getSystemService(MediaSessionManager.class), proxy(ISessionManager.class,
                (name, args) -> name.equals("createSession")
                        ? new Session((String) args[0], (ISessionCallback) args[1], (String) args[2]).mSession
                        : null));
    }

    private static final class Session {
        private final String mPackage;
        private final String mTag;
        private final ISessionCallback mCallback;
        private final List<ISessionControllerCallback> mControllerCallbacks = new CopyOnWriteArrayList<>();
        private final ISessionController mController = proxy(ISessionController.class, this::onController);
        private final ISession mSession = proxy(ISession.class, this::onSession);

        private MediaMetadata mMetadata;
        private PlaybackState mState;
        private List<MediaSession.QueueItem> mQueue;

        Session(String pkg, ISessionCallback callback, String tag) {
            mPackage = pkg;
            mCallback = callback;
            mTag = tag;
        }

        /**
         * Session calls other than these, such as setActive or setExtras, are dropped and answer
         * null or zero, so nothing of them reaches controllers, unlike Android's service, which
         * records them and pushes extras changes to controllers.
         */
        private Object onSession(String name, Object[] args) throws Exception {
            switch (name) {
                case "getController":
                    return mController;
                case "setMetadata":
                    mMetadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback cb : mControllerCallbacks)
                        cb.onMetadataChanged(mMetadata);
                    break;
                case "setPlaybackState":
                    mState = (PlaybackState) args[0];
                    for (ISessionControllerCallback cb : mControllerCallbacks)
                        cb.onPlaybackStateChanged(mState);
                    break;
                case "resetQueue":
                    setQueue(null);
                    break;
                case "getBinderForSetQueue":
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, this::setQueue);
                case "destroySession":
                    for (ISessionControllerCallback cb : mControllerCallbacks)
                        cb.onSessionDestroyed();
                    break;
            }
            return null;
        }

        private void setQueue(List<MediaSession.QueueItem> queue) {
            mQueue = queue;
            try {
                for (ISessionControllerCallback cb : mControllerCallbacks)
                    cb.onQueueChanged(queueSlice());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private ParceledListSlice<MediaSession.QueueItem> queueSlice() {
            return mQueue == null ? null : new ParceledListSlice<>(mQueue);
        }

        private Object onController(String name, Object[] args) throws Exception {
            switch (name) {
                case "registerCallback":
                    mControllerCallbacks.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    mControllerCallbacks.remove(args[0]);
                    return null;
                case "getMetadata":
                    return mMetadata;
                case "getPlaybackState":
                    return mState;
                case "getQueue":
                    return queueSlice();
                case "getPackageName":
                    return mPackage;
                case "getTag":
                    return mTag;
                case "sendMediaButton":
                    // This process's own pid and uid are passed on, whereas Android's service
                    // passes those of the calling controller.
                    mCallback.onMediaButtonFromController(mPackage, Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
            }
            String target = CALLBACK_NAMES.getOrDefault(name,
                    "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            for (Method method : ISessionCallback.class.getMethods()) {
                if (method.getName().equals(target) && method.getParameterCount() == args.length + 2) {
                    Object[] callArgs = new Object[args.length + 2];
                    callArgs[0] = args[0];
                    callArgs[1] = Process.myPid();
                    callArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                    return method.invoke(mCallback, callArgs);
                }
            }
            return null;
        }
    }

    /**
     * A binder interface whose calls go to calls; asBinder gives a local Binder that hands the
     * proxy back, and a call that answers null gives its return type's zero.
     */
    @SuppressWarnings("unchecked")
    private static <T extends IInterface> T proxy(Class<T> type, Calls calls) {
        Binder binder = new Binder();
        T proxy = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Object[] given = args == null ? new Object[0] : args;
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "equals":
                    return self == given[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName();
            }
            Object result = calls.call(method.getName(), given);
            Class<?> returned = method.getReturnType();
            if (result != null || !returned.isPrimitive() || returned == void.class)
                return result;
            return returned == boolean.class ? Boolean.FALSE : Array.get(Array.newInstance(returned, 1), 0);
        });
        binder.attachInterface(proxy, type.getName());
        return proxy;
    }
}
