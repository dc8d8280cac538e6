// Stand-in for OpenCV Android's LoaderCallbackInterface (the OpenCV Android SDK is not served for a JVM).
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
