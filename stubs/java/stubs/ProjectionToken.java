// Stand-in for the projection token that Android's screen-capture consent screen hands back: an
// IMediaProjection under MediaProjectionManager.EXTRA_MEDIA_PROJECTION. It lets video (not audio
// or secure video) be projected, records whether it was started and stopped, and tells the
// projection's owner when it stops.
package stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

public class ProjectionToken extends IMediaProjection.Stub {
    public boolean started;
    public boolean stopped;
    private IMediaProjectionCallback callback;

    // The consent screen's answer when the user allows the capture.
    public Intent consentResult() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
    }

    @Override public void start(IMediaProjectionCallback callback) { started = true; this.callback = callback; }
    // As the system does, whoever stops the projection, its owner is told.
    @Override public void stop() throws RemoteException { stopped = true; callback.onStop(); }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public int getTaskId() { return -1; }
    @Override public void setTaskId(int id) { }
    @Override public boolean isValid() { return started && !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
