// Stand-in for OpenCV Android's BaseLoaderCallback (the OpenCV Android SDK is not served for a JVM):
// a failed status is logged, where the SDK shows an error dialog.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) Log.e("OpenCVLoader/BaseLoaderCallback", "OpenCV loading failed, status " + status);
    }
}
