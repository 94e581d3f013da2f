package com.beltelor.multifacetrackerlib;

/*
 * Static state that UlsCamera shares with the render side
 */
public class CamRendering {

    // Whether the native side searches for faces itself, as when the camera has no face detection
    public static boolean _find_faces = false;

    // Rotation from the camera sensor to the display, in degrees
    public static int _rotation = 0;

    // Set while a frame waits for the tracker; cleared on the camera thread after UpdateTracker
    public static volatile boolean waitForTrackerUpdate = false;
}
