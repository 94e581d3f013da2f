/*
 * A started service that owns one recording session, built from the consent result code and grant
 * that newIntent packs into its start intent. The first start command creates and starts the
 * session, and later commands are ignored because of the running flag. The session's end callback
 * stops the service, and onDestroy tears the session down. Binding is refused.
 */
package com.dorlevan.p8reorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

public final class HuaweiRecordService extends Service {
    /**
     * Extra keys shared by newIntent, which writes them, and onStartCommand, which reads them.
     */
    private static final String EXTRA_RESULT_CODE = "result-code";
    private static final String EXTRA_DATA        = "data";

    /**
     * Set on the first command and never cleared, so repeated starts of the same instance never
     * create a second session.
     */
    private boolean running;
    private RecordingSession recordingSession;
    private final RecordingSession.Listener listener = new RecordingSession.Listener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        // The session calls this when preparing the recorder fails or when the projection stops.
        // stopSelf leads to onDestroy.
        @Override
        public void onEnd() {
            stopSelf();
        }
    };

    static Intent newIntent(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, HuaweiRecordService.class);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_DATA, data);
        return intent;
    }

    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
        Log.d("HP", "Start Service");
        if (!running) {
            Log.d("HP", "Starting UP");
            running = true;
            int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
            Intent data = intent.getParcelableExtra(EXTRA_DATA);
            // 0 is both the default for a missing extra and the value of RESULT_CANCELED, so a
            // cancelled or absent result is rejected.
            if (resultCode == 0 || data == null) {
                throw new IllegalStateException("Result code or data missing.");
            }
            recordingSession = new RecordingSession(this, listener, resultCode, data);
            recordingSession.startRecording();
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // restart never delivers a null intent here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // destroy stops recording only if it is running.
        recordingSession.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(@NonNull Intent intent) {
        throw new AssertionError("Not supported.");
    }
}
