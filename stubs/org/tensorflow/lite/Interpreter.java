// Stand-in for TensorFlow Lite's Interpreter (TensorFlow Lite cannot run off a phone). It reads no model:
// it takes its input as a square RGB image with one byte a channel (the quantized input of the app's
// models) and reports each dark region on the light background as one detection, in the SSD output
// layout: locations [1][N][4] as top, left, bottom, right normalised to the image, classes [1][N]
// (always 0: it cannot recognise classes), scores [1][N] and the count [1]. The score is the share of
// its box that the region fills: 1.0 for a solid dark box, less for an outline.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    /** Below this luminance (0-255) a pixel counts as dark. */
    private static final int DARK = 128;

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }
    }

    private ByteBuffer model;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        model = byteBuffer;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (model == null) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        ByteBuffer input = (ByteBuffer) inputs[0];
        int side = (int) Math.round(Math.sqrt(input.capacity() / 3.0));
        boolean[] dark = new boolean[side * side];
        for (int i = 0; i < dark.length; i++) {
            int r = input.get(i * 3) & 0xff, g = input.get(i * 3 + 1) & 0xff, b = input.get(i * 3 + 2) & 0xff;
            dark[i] = (r * 299 + g * 587 + b * 114) / 1000 < DARK;
        }
        float[][][] locations = (float[][][]) outputs.get(0);
        float[][] classes = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] count = (float[]) outputs.get(3);

        int found = 0;
        int[] stack = new int[dark.length];
        for (int start = 0; start < dark.length && found < locations[0].length; start++) {
            if (!dark[start]) continue;
            // Flood fill (4-neighbours) of one dark region, clearing it as it goes
            int minX = side, minY = side, maxX = -1, maxY = -1, size = 0, area = 0;
            stack[size++] = start;
            dark[start] = false;
            while (size > 0) {
                int at = stack[--size];
                area++;
                int x = at % side, y = at / side;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? at - 1 : -1, x < side - 1 ? at + 1 : -1, y > 0 ? at - side : -1, y < side - 1 ? at + side : -1};
                for (int n : next) {
                    if (n >= 0 && dark[n]) {
                        dark[n] = false;
                        stack[size++] = n;
                    }
                }
            }
            locations[0][found] = new float[]{(float) minY / side, (float) minX / side, (float) (maxY + 1) / side, (float) (maxX + 1) / side};
            classes[0][found] = 0;
            scores[0][found] = (float) area / ((maxX - minX + 1) * (maxY - minY + 1));
            found++;
        }
        count[0] = found;
    }

    @Override
    public void close() {
        model = null;
    }
}
