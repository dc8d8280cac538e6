package detection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import com.calmetix.torvovio.utils.Func;

import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an SSD-style TensorFlow Lite detection model (price tags, price glyphs) on a bitmap.
 * The model takes an inputSize x inputSize RGB image, one byte a channel when quantized, else floats
 * normalised to [-1, 1]. It answers NUM_DETECTIONS boxes (top, left, bottom, right as fractions),
 * classes, scores and a count. Line i of the label file names class i.
 */
public class TfDetector {
    private static final int NUM_DETECTIONS = 10;
    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 127.5f;

    private final ByteBuffer model;
    private final List<String> labels;
    private final int inputSize;
    private final boolean isModelQuantized;
    private final int[] intValues;
    private final ByteBuffer imgData;
    private int numThreads;
    private boolean useNNAPI;
    private Interpreter tfLite;
    private long lastInferenceTimeMs;

    private TfDetector(ByteBuffer model, List<String> labels, int inputSize, boolean isQuantized, int numThreads,
                       boolean useNNAPI) {
        this.model = model;
        this.labels = labels;
        this.inputSize = inputSize;
        this.isModelQuantized = isQuantized;
        intValues = new int[inputSize * inputSize];
        imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (isQuantized ? 1 : 4));
        imgData.order(ByteOrder.nativeOrder());
        this.numThreads = numThreads;
        this.useNNAPI = useNNAPI;
        tfLite = new Interpreter(model, options());
    }

    /**
     * Reads the model at modelPath and the label file labelFile of Func.getAppFlutterDirPath into
     * memory, so both files may be deleted once this returns.
     */
    public static TfDetector create(Context context, String modelPath, String labelFile, int inputSize,
                                    boolean isQuantized) throws IOException {
        byte[] modelBytes = Files.readAllBytes(new File(modelPath).toPath());
        ByteBuffer model = ByteBuffer.allocateDirect(modelBytes.length).order(ByteOrder.nativeOrder());
        model.put(modelBytes);
        model.rewind();

        List<String> labels = Files.readAllLines(new File(Func.getAppFlutterDirPath(context), labelFile).toPath(),
                StandardCharsets.UTF_8);

        return new TfDetector(model, labels, inputSize, isQuantized, -1, false);
    }

    /**
     * Detects on bitmap, scaled to the model's input size; the boxes are in bitmap's pixels.
     */
    public List<Inference> recognizeImage(final Bitmap bitmap) {
        Bitmap input = bitmap.getWidth() == inputSize && bitmap.getHeight() == inputSize
                ? bitmap : Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true);
        input.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);

        imgData.rewind();
        for (int pixelValue : intValues) {
            int r = (pixelValue >> 16) & 0xFF, g = (pixelValue >> 8) & 0xFF, b = pixelValue & 0xFF;
            if (isModelQuantized) {
                imgData.put((byte) r);
                imgData.put((byte) g);
                imgData.put((byte) b);
            } else {
                imgData.putFloat((r - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat((g - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat((b - IMAGE_MEAN) / IMAGE_STD);
            }
        }

        float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
        float[][] outputClasses = new float[1][NUM_DETECTIONS];
        float[][] outputScores = new float[1][NUM_DETECTIONS];
        float[] numDetections = new float[1];
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);

        long start = SystemClock.uptimeMillis();
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputMap);
        lastInferenceTimeMs = SystemClock.uptimeMillis() - start;

        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        List<Inference> inferences = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            float[] box = outputLocations[0][i];
            RectF location = new RectF(box[1] * bitmap.getWidth(), box[0] * bitmap.getHeight(),
                    box[3] * bitmap.getWidth(), box[2] * bitmap.getHeight());
            inferences.add(new Inference("" + i, labels.get((int) outputClasses[0][i]), outputScores[0][i], location));
        }
        return inferences;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
        recreateInterpreter();
    }

    public void setUseNNAPI(boolean isChecked) {
        this.useNNAPI = isChecked;
        recreateInterpreter();
    }

    public String getStatString() {
        return "Inference time: " + lastInferenceTimeMs + " ms";
    }

    /** A detector of its own (interpreter and buffers) on the same model and labels. */
    @Override
    public TfDetector clone() {
        return new TfDetector(model, labels, inputSize, isModelQuantized, numThreads, useNNAPI);
    }

    private Interpreter.Options options() {
        return new Interpreter.Options().setNumThreads(numThreads).setUseNNAPI(useNNAPI);
    }

    private void recreateInterpreter() {
        tfLite.close();
        tfLite = new Interpreter(model, options());
    }
}
