// Stand-in for OpenCV Android's Utils (the OpenCV Android SDK is not served for a JVM): copies pixels
// between a Bitmap and a Mat of the openpnp OpenCV build as the SDK does (RGBA, 8 bits a channel).
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Fills mat with bitmap's pixels as a CV_8UC4 RGBA Mat of the same size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) Color.red(pixels[i]);
            rgba[i * 4 + 1] = (byte) Color.green(pixels[i]);
            rgba[i * 4 + 2] = (byte) Color.blue(pixels[i]);
            rgba[i * 4 + 3] = (byte) Color.alpha(pixels[i]);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (width != bmp.getWidth() || height != bmp.getHeight() || mat.depth() != CvType.CV_8U
                || (channels != 1 && channels != 3 && channels != 4))
            throw new CvException("matToBitmap: the Mat must be 8-bit with 1, 3 or 4 channels and the bitmap's size");
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int at = i * channels;
            if (channels == 1) {
                int gray = data[at] & 0xff;
                pixels[i] = Color.argb(255, gray, gray, gray);
            } else {
                pixels[i] = Color.argb(channels == 4 ? data[at + 3] & 0xff : 255,
                        data[at] & 0xff, data[at + 1] & 0xff, data[at + 2] & 0xff);
            }
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
