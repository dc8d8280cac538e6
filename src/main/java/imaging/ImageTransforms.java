package imaging;

import android.graphics.Matrix;

/**
 * Geometry between the camera frame and its crops, and the conversion of the camera's NV21
 * preview frames to ARGB pixels.
 */
public class ImageTransforms {
  // 2^18 - 1: the colour channels are computed with 10 fraction bits above 8 bits of value.
  private static final int MAX_CHANNEL_VALUE = 262143;

  private ImageTransforms() {}

  /**
   * Converts an NV21 frame (a full-size Y plane, then interleaved V and U at half size in both
   * directions) to ARGB_8888 pixels, BT.601 with Y in 16..235. output holds width * height values.
   */
  public static void convertYUV420SPToARGB8888(byte[] input, int width, int height, int[] output) {
    final int frameSize = width * height;
    for (int j = 0, yp = 0; j < height; j++) {
      int uvp = frameSize + (j >> 1) * width;
      int u = 0;
      int v = 0;
      for (int i = 0; i < width; i++, yp++) {
        int y = 0xff & input[yp];
        if ((i & 1) == 0) {
          v = 0xff & input[uvp++];
          u = 0xff & input[uvp++];
        }
        output[yp] = yuvToRgb(y, u, v);
      }
    }
  }

  private static int yuvToRgb(int y, int u, int v) {
    y = (y - 16) < 0 ? 0 : (y - 16);
    u -= 128;
    v -= 128;
    // 1.164, 1.596, 0.813, 0.391 and 2.018, times 1024
    int y1192 = 1192 * y;
    int r = y1192 + 1634 * v;
    int g = y1192 - 833 * v - 400 * u;
    int b = y1192 + 2066 * u;
    r = r > MAX_CHANNEL_VALUE ? MAX_CHANNEL_VALUE : (r < 0 ? 0 : r);
    g = g > MAX_CHANNEL_VALUE ? MAX_CHANNEL_VALUE : (g < 0 ? 0 : g);
    b = b > MAX_CHANNEL_VALUE ? MAX_CHANNEL_VALUE : (b < 0 ? 0 : b);
    return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
  }

  /**
   * Returns a matrix that maps a srcWidth x srcHeight frame onto a dstWidth x dstHeight target,
   * turned by applyRotation degrees (a multiple of 90) about the centre. Without
   * maintainAspectRatio each axis is scaled to fill the target; with it, the larger of the two
   * factors is used on both axes, so the frame covers the target and the overflow is cut off.
   */
  public static Matrix getTransformationMatrix(
      final int srcWidth,
      final int srcHeight,
      final int dstWidth,
      final int dstHeight,
      final int applyRotation,
      final boolean maintainAspectRatio) {
    final Matrix matrix = new Matrix();

    if (applyRotation != 0) {
      // Rotate about the centre of the frame.
      matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
      matrix.postRotate(applyRotation);
    }

    // A quarter turn swaps the frame's width and height.
    final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
    final int inWidth = transpose ? srcHeight : srcWidth;
    final int inHeight = transpose ? srcWidth : srcHeight;

    if (inWidth != dstWidth || inHeight != dstHeight) {
      final float scaleFactorX = dstWidth / (float) inWidth;
      final float scaleFactorY = dstHeight / (float) inHeight;
      if (maintainAspectRatio) {
        final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
        matrix.postScale(scaleFactor, scaleFactor);
      } else {
        matrix.postScale(scaleFactorX, scaleFactorY);
      }
    }

    if (applyRotation != 0) {
      // Move the centre to the centre of the target.
      matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
    }
    return matrix;
  }
}
