package com.beltelor.multifacetrackerlib;

import android.app.Activity;
import android.view.OrientationEventListener;

/*
 * Follows the device's rotation from its orientation sensor, rounded to the nearest quarter turn
 */
public class DeviceRotationDetector extends OrientationEventListener {

    private volatile int mRotationDegree = 0;

    public DeviceRotationDetector(Activity activity) {
        super(activity);
        enable();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The last known rotation stays while the device lies flat.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Example: 44 gives 0, 46 gives 90 and 350 gives 360, which is 0.
        mRotationDegree = (orientation + 45) / 90 * 90 % 360;
    }

    // Current rotation of the device: 0, 90, 180 or 270 degrees
    public int getRotationDegree() {
        return mRotationDegree;
    }
}
