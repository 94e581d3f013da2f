/*
 * Stand-in for the native face tracker and Unity render plug-in that UlsCamera loads as
 * ulsCppTracker_unity_lite and ulsCppTracker_native_lite; the build compiles this file into both.
 * It holds only the natives that the Java code calls. The activation is a licence check that this
 * stand-in always refuses; the other calls do nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_beltelor_multifacetrackerlib_UlsCamera_Tracker_1Initialize(
        JNIEnv *env, jclass cls, jobject asset_mgr, jstring base_path, jstring active_key,
        jstring active_pkg, jint max_tracks) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_beltelor_multifacetrackerlib_UlsCamera_Tracker_1AddFaces(
        JNIEnv *env, jclass cls, jintArray faces, jint num_of_ints) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_beltelor_multifacetrackerlib_UlsCamera_UpdateTracker(
        JNIEnv *env, jclass cls, jint preview_width, jint preview_height, jboolean can_find_faces,
        jint rotation, jbyteArray pixels, jboolean facing_rear) {
}

JNIEXPORT void JNICALL Java_com_beltelor_multifacetrackerlib_UlsCamera_RequestRenderCallback(
        JNIEnv *env, jclass cls, jint msg) {
}
