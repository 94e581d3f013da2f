/*
 * Asks the user for screen-capture consent and, once it is granted, starts the recording service
 * with the returned grant. Call launches this activity. onCreate stores the instance in static
 * fields, clears any earlier grant and opens the system consent screen. onActivityResult then
 * either passes the grant to the service or just closes. The static fields let the static
 * stopRecord reach the latest activity and grant, and it acts only after a grant has been stored.
 */
package com.dorlevan.p8reorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class HuaweiPRecorder extends Activity {

    /**
     * These statics link the static entry points to the instance. onCreate sets them and
     * overwrites them on every launch, so they always refer to the newest activity.
     */
    private static HuaweiPRecorder mInstance;
    public static  Activity mParentActivity;
    public static Activity mThisActivity;
    private static Intent  mIntent;

    /**
     * The request code passed to startActivityForResult; onActivityResult matches it to tell the
     * consent reply apart from other results.
     */
    private static final int CREATE_SCREEN_CAPTURE = 4242;

    private String TAG = "HP";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Activity Result");

        switch (requestCode)
        {
            case CREATE_SCREEN_CAPTURE:
                try {
                    if(resultCode == Activity.RESULT_OK) {
                        Log.d(TAG,"Acquired permission to screen capture. ");
                        // Storing the grant is what lets stopRecord act later.
                        mIntent = data;
                        // finish() only schedules closing, so the next line can still use this
                        // context to start the service.
                        mThisActivity.finish();
                        // The service rejects a start with a zero result code or null data, so
                        // RESULT_OK and a non-null grant are required here.
                        mThisActivity.startService(HuaweiRecordService.newIntent(mThisActivity.getApplicationContext(), Activity.RESULT_OK, mIntent));
                    }
                    else {
                        Log.d(TAG,"Failed to acquire permission to screen capture.");
                        mThisActivity.finish();
                    }
                }
                catch(Exception ex)  {
                    ex.printStackTrace();
                }
                break;
            // Any other request code simply closes the activity.
            default :
                mThisActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mInstance = this;
        mThisActivity = this;

        // Cleared so that a grant from an earlier launch does not let stopRecord act before this
        // launch's consent returns.
        mIntent = null;

        Log.d(TAG, "OnCreate SDK Version = "+ Integer.toString(Build.VERSION.SDK_INT));

        // MediaProjection exists only from Lollipop (API 21), so older devices close at once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d("HP", "Android version is too low.");
            finish();
            return;
        }
        else {
            Log.d("HP", "Trying to init record");
        }

        try {
            MediaProjectionManager projectionManager = (MediaProjectionManager) mThisActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Without the projection service no consent screen can be shown, so the activity
            // closes.
            if (projectionManager != null) {
                Intent intent = projectionManager.createScreenCaptureIntent();
                mThisActivity.startActivityForResult(intent, CREATE_SCREEN_CAPTURE);
            } else {
                finish();
            }
        }
        catch (Exception e) {
            Log.d("HP", e.getMessage());
            finish();
        }
    }

    /**
     * Opens this activity on top of the caller and remembers the caller in mParentActivity.
     */
    public static void Call(Activity _activity) {

        Log.d("HP", "Call Activity");
        Intent myIntent = new Intent(_activity, HuaweiPRecorder.class);
        _activity.startActivity(myIntent);
        mParentActivity = _activity;
    }

    /**
     * Only logs, and only when a grant is held; recording itself starts from onActivityResult.
     */
    public static void startRecord() {
        if(mIntent != null) {
            Log.d("HP", "Trying to start record, Activity: " + mThisActivity.toString());
        }
    }

    public static void stopRecord() {
        if(mIntent != null) {
            Log.d("HP", "Trying to stop record, Activity: " + mThisActivity.toString());
            // stopService matches the service by component, so the zero code and null data do not
            // matter here. The service's onDestroy then ends the session.
            mThisActivity.stopService(HuaweiRecordService.newIntent(mThisActivity.getApplicationContext(), 0, null));
        }
    }
}
