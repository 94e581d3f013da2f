/*
 * A static front end that keeps one Capturing instance and the video settings given to
 * createCapturing. startRecord applies those settings and records to a path built from the DCIM
 * directory, while the other methods forward to the instance. createCapturing must run first,
 * because capturing starts as null and every other method dereferences it.
 */
package com.zallelin.faceavatars;

import android.app.Activity;

public class CaptureGUI {

    private static Capturing capturing = null;

    private static int videoWidth = 0;
    private static int videoHeight = 0;
    private static int videoFrameRate = 0;
    private static int videoBitRate = 0;

    /**
     * The width and height go to the constructor now, and all four values are kept for
     * initCapturing at each startRecord.
     */
    public static void createCapturing(Activity activity, int width, int height, int frame_rate, int bit_rate)
    {
        videoWidth = width;
        videoHeight = height;
        videoFrameRate = frame_rate;
        videoBitRate = bit_rate;
        capturing = new Capturing(activity, videoWidth, videoHeight);
    }

    public static void captureFrame(int texture_id){
        capturing.captureFrame(texture_id);
    }

    public static boolean isRunning(){return capturing.isRunning();}

    public static void startRecord(String file_name){

        capturing.initCapturing(videoWidth, videoHeight, videoFrameRate, videoBitRate);
        // The file name is appended to the returned directory string, with no separator added
        // here.
        capturing.startCapturing(Capturing.getDirectoryDCIM() + file_name);
    }

    public static void stopRecord(){
        capturing.stopCapturing();
    }
}
