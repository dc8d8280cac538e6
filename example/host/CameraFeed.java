package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's camera for the detector screen under Robolectric, whose ShadowCamera is the
 * device: a picture, as the user would see it on the portrait screen, becomes the NV21 preview
 * frames the back camera delivers (its sensor lies a quarter turn from the screen), handed to the
 * preview callback of the camera the screen holds open.
 */
public final class CameraFeed {
    private CameraFeed() {
    }

    public static Bitmap load(String path) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture == null) throw new IllegalArgumentException("Not an image: " + path);
        return picture;
    }

    /** Delivers one frame showing picture to the camera that activity holds open. */
    public static void show(Activity activity, Bitmap picture) {
        Camera camera = openCamera(activity);
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            throw new IllegalStateException("No camera preview on " + activity.getClass().getSimpleName());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(toNv21(toSensorFrame(picture, size.width, size.height)));
    }

    /** The camera the screen holds in its field "camera" (CameraActivity's), null when closed. */
    private static Camera openCamera(Activity activity) {
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("camera");
                field.setAccessible(true);
                return (Camera) field.get(activity);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Delivers a frame showing picture every 100 ms, the main looper running in between, until
     * done holds; false if timeoutMs passed first.
     */
    public static boolean showUntil(Activity activity, Bitmap picture, BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            show(activity, picture);
            if (DartSide.waitFor(done, 100)) return true;
        }
        return false;
    }

    /** The picture turned a quarter left and fitted, centred on white, into a width x height frame. */
    static Bitmap toSensorFrame(Bitmap picture, int width, int height) {
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        Bitmap turned = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), turn, true);
        float scale = Math.min(width / (float) turned.getWidth(), height / (float) turned.getHeight());
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        Matrix fit = new Matrix();
        fit.postScale(scale, scale);
        fit.postTranslate((width - turned.getWidth() * scale) / 2, (height - turned.getHeight() * scale) / 2);
        canvas.drawBitmap(turned, fit, null);
        return frame;
    }

    /** NV21 (BT.601, Y in 16..235): the Y plane, then V and U of each 2x2 block, from its top-left pixel. */
    static byte[] toNv21(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                nv21[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    nv21[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
