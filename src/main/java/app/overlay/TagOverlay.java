/*
 * Draws detected price tags over a camera preview, each as a tinted box with status text in the
 * label language of the page. processResults stores the page parameters and rebuilds the tracked
 * list from the latest detections. draw, called separately with a Canvas, rebuilds the
 * frame-to-screen matrix from the values given to setPreviewParameters and paints every tracked
 * tag. updateTrackedTags copies the matrix built by the most recent draw, so draw must run before
 * results are mapped. The three public mutators lock on the instance, so a rebuild and a repaint
 * never interleave.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;

import com.calmetix.torvovio.models.TagInfo;
import com.calmetix.torvovio.models.TagInfoStatus;
import com.calmetix.torvovio.models.label_control_page_parameters.LabelControlPageParameters;
import com.calmetix.torvovio.utils.Func;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import enums.DetectionType;
import imaging.BorderedText;
import imaging.ImageTransforms;

public class TagOverlay {
    // Also caps how many tags are tracked at once.
    private static final int[] palette = {
            Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE,
            Color.parseColor("#55FF55"), Color.parseColor("#FFA500"), Color.parseColor("#FF8888"),
            Color.parseColor("#AAAAFF"), Color.parseColor("#FFFFAA"), Color.parseColor("#55AAAA"),
            Color.parseColor("#AA33AA"), Color.parseColor("#0D0068")
    };

    /**
     * Confidence and screen rectangle of every mapped detection from the last update, including
     * those later rejected as too small to track.
     */
    final List<Pair<Float, RectF>> screenRects = new LinkedList<>();
    private final Queue<Integer> freeColors = new LinkedList<>();
    private final List<TrackedTag> trackedTags = new LinkedList<>();
    /**
     * minNeighbors and neighborDistance drive hasEnoughNeighbors; the distance is in
     * detection-frame pixels, since it is compared against inference locations before any mapping.
     */
    public int minNeighbors = 5;
    public int neighborDistance = 50;
    /**
     * Tags that hasEnoughNeighbors scans; a tag that is itself in this list counts as its own
     * neighbor.
     */
    public ArrayList<TagInfo> allTags = new ArrayList<>();
    public int maxTrackedCount = 0;
    LabelControlPageParameters pageParameters;
    private final Paint paint = new Paint();
    private final float textSizePx;
    private final BorderedText borderedText;
    private Matrix screenMatrix;
    private int previewWidth;
    private int previewHeight;
    private int sensorOrientation;

    public TagOverlay(final Context context) {
        for (final int color : palette) {
            freeColors.add(color);
        }
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7.5f);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeMiter(100);

        // Converts 18 dp to pixels for the current display, e.g. 36 px at a density of 2.
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
    }

    /**
     * Fills the box in the tag's color at alpha 160 of 255, so the preview stays visible
     * underneath; zero corner radii give a plain rectangle.
     */
    private void drawBackground(Canvas canvas, TrackedTag trackedTag, RectF trackedPos) {
        Paint fillPaint = new Paint();
        fillPaint.setColor(trackedTag.tagInfo.color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(160);

        canvas.drawRoundRect(trackedPos, 0, 0, fillPaint);
    }

    private void drawOutline(Canvas canvas, TrackedTag trackedTag, RectF trackedPos) {
        final Paint boxPaint = new Paint();
        boxPaint.setColor(trackedTag.tagInfo.color);
        boxPaint.setStrokeWidth(4);
        boxPaint.setStyle(Paint.Style.STROKE);

        canvas.drawRoundRect(trackedPos, 0, 0, boxPaint);
    }

    /**
     * Shows text only for PRICE_IS_WRONG: a red read-again prompt until the wrong-price count
     * reaches the threshold, then the expected and detected prices.
     */
    private void drawPriceStatus(Canvas canvas, TrackedTag trackedTag, RectF trackedPos) {
        if (trackedTag.tagInfo.status != TagInfoStatus.PRICE_IS_WRONG) return;
        String str = pageParameters.getLabelControlLang().getReadAgain();
        Paint textPaint = new Paint();
        textPaint.setColor(Color.RED);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (trackedTag.tagInfo.wrongPriceControlCount >= TagInfo.WRONG_PRICE_CONTROL_THRESHOLD) {
            String price = Func.getCurrencyFormat(trackedTag.tagInfo.localProduct.price);
            textPaint.setColor(Color.GREEN);
            textPaint.setTextSize(15);
            // All lines are centered horizontally on the box and placed up from its bottom; for a
            // bottom of 500 the baselines are 410 (label, green), 460 (expected price, large
            // green) and 480 (detected price, white).
            canvas.drawText(pageParameters.getLabelControlLang().getCasePrice(), trackedPos.left + (trackedPos.right - trackedPos.left) / 2, trackedPos.bottom - 90, textPaint);
            textPaint.setTextSize(45);
            canvas.drawText(price, trackedPos.left + (trackedPos.right - trackedPos.left) / 2, trackedPos.bottom - 40, textPaint);

            textPaint.setTextSize(15);
            textPaint.setColor(Color.WHITE);
            str = pageParameters.getLabelControlLang().getDetectedPrice() + ": " + Func.getCurrencyFormat(trackedTag.tagInfo.price);
            canvas.drawText(str, trackedPos.left + (trackedPos.right - trackedPos.left) / 2, trackedPos.bottom - 20, textPaint);
            return;
        }
        textPaint.setTextSize(22);
        canvas.drawText(str, trackedPos.left + (trackedPos.right - trackedPos.left) / 2, trackedPos.bottom - 40, textPaint);
    }

    /**
     * Shows text only for UNDEFINED tags, and only when enough neighbors surround them; the checks
     * run in order, so only the first missing step (template, barcode, then price) is reported.
     */
    private void drawTemplateStatus(Canvas canvas, TrackedTag trackedTag, RectF trackedPos) {
        if (trackedTag.tagInfo.status != TagInfoStatus.UNDEFINED) return;
        String text = "";
        if (hasEnoughNeighbors(trackedTag.tagInfo)) {
            if (trackedTag.tagInfo.numberOfTemplatesFound == 0) text = pageParameters.getLabelControlLang().getTemplateNotFound();
            else if (trackedTag.tagInfo.barcodeModel == null) text = pageParameters.getLabelControlLang().getBarcodeNotRead();
            else if (trackedTag.tagInfo.price == null) text = pageParameters.getLabelControlLang().getPriceNotRead();
        }

        Paint textPaint = new Paint();
        textPaint.setTextSize(22);
        textPaint.setColor(Color.RED);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // With no message the split yields one empty word, so a single blank line is drawn.
        String[] words = text.split(" ");

        // Wraps the message onto a new line after every few words.
        int lineOffset = 0;
        String line = "";
        for (int i = 0; i < words.length; i++) {
            line = line + words[i] + " ";

            // The flush happens after words at indices 3, 6, 9 and so on, so the first line holds
            // four words and later lines three; a five-word message draws words 0–3, then word 4
            // one 22 px line lower.
            if (i % 3 == 0 && i != 0) {
                canvas.drawText(line, trackedPos.left + (trackedPos.right - trackedPos.left) / 2, trackedPos.bottom + lineOffset - 50, textPaint);
                lineOffset += 22;
                line = "";
            }
        }
        canvas.drawText(line, trackedPos.left + (trackedPos.right - trackedPos.left) / 2, trackedPos.bottom + lineOffset - 50, textPaint);
    }

    /**
     * Shows read-again until productNotFoundControlCount reaches the limit, then switches to the
     * product-not-found message.
     */
    private void drawProductNotFound(Canvas canvas, TrackedTag trackedTag, RectF trackedPos) {
        if (trackedTag.tagInfo.status != TagInfoStatus.NOT_FOUND_PRODUCT) return;

        String str = pageParameters.getLabelControlLang().getReadAgain();
        Paint textPaint = new Paint();
        textPaint.setTextSize(22);
        textPaint.setColor(Color.RED);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (trackedTag.tagInfo.productNotFoundControlCount >= TagInfo.PRODUCT_NOT_FOUND_CONTROL_COUNT) {
            str = pageParameters.getLabelControlLang().getProductNotFound();
        }
        canvas.drawText(str, trackedPos.left + (trackedPos.right - trackedPos.left) / 2, trackedPos.bottom - 50, textPaint);
    }

    /**
     * Rebuilds the tracked list from scratch on every call, with no matching against earlier
     * frames; any detection type other than MULTIPLE_TAG breaks out at once and leaves the list
     * empty.
     */
    private void updateTrackedTags(final List<TagInfo> results, DetectionType detectionType) {
        final List<Pair<Float, TagInfo>> rectsToTrack = new LinkedList<Pair<Float, TagInfo>>();

        screenRects.clear();
        final Matrix rgbFrameToScreen = new Matrix(getScreenMatrix());

        for (final TagInfo potential : results) {
            if (detectionType != DetectionType.MULTIPLE_TAG) break;
            if (potential.inference.getLocation() == null) continue;
            if (!potential.canBeShowOnTheScreen) continue;

            final RectF detectionFrameRect = new RectF(potential.inference.getLocation());

            final RectF detectionScreenRect = new RectF();
            // Uses the matrix from the last draw, copied at the start so later draws don't change
            // it mid-loop.
            rgbFrameToScreen.mapRect(detectionScreenRect, detectionFrameRect);

            Log.v("tensorflow", "Result! Frame: " + potential.inference.getLocation() + " mapped to screen:" + detectionScreenRect);
            screenRects.add(new Pair<>(potential.inference.getConfidence(), detectionScreenRect));

            // The 16 px minimum is checked on the frame rectangle, not the mapped one, after the
            // rectangle has already been recorded in screenRects.
            if (detectionFrameRect.width() < 16 || detectionFrameRect.height() < 16) {
                Log.w("tensorflow", "Degenerate rectangle! " + detectionFrameRect);
                continue;
            }

            rectsToTrack.add(new Pair<>(potential.inference.getConfidence(), potential));
        }

        trackedTags.clear();
        if (rectsToTrack.isEmpty()) {
            Log.v("tensorflow", "Nothing to track, aborting.");
            return;
        }

        for (final Pair<Float, TagInfo> potential : rectsToTrack) {
            if (detectionType != DetectionType.MULTIPLE_TAG) break;
            final TrackedTag trackedObject = new TrackedTag();
            trackedObject.confidence = potential.first;
            trackedObject.frame = new RectF(potential.second.inference.getLocation());
            trackedObject.label = "";
            trackedObject.tagInfo = potential.second;
            trackedTags.add(trackedObject);

            // Stops at palette.length tags, 15 with the current palette.
            if (trackedTags.size() >= palette.length) {
                break;
            }
        }
    }

    // Counts the tags whose top-left corner lies within neighborDistance of this tag's corner.
    public boolean hasEnoughNeighbors(TagInfo t) {
        // Tags without an inference never qualify.
        if (t.inference == null) return false;
        try {
            float x = t.inference.getLocation().left;
            float y = t.inference.getLocation().top;
            int neighborCount = 0;
            for (TagInfo tagInfo : allTags) {
                float cx = tagInfo.inference.getLocation().left;
                float cy = tagInfo.inference.getLocation().top;
                // Strict bounds make a square window: with a distance of 50, corners at (100,100)
                // and (149,120) match, but (150,100) doesn't.
                if (x > cx - neighborDistance && x < cx + neighborDistance && y > cy - neighborDistance && y < cy + neighborDistance)
                    neighborCount++;
            }

            // True for minNeighbors matches or more.
            return neighborCount >= minNeighbors;
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    /**
     * Scales the preview to fit the canvas while keeping its aspect ratio, swapping width and
     * height when the sensor is at 90 or 270 degrees. For a 640x480 preview at 90 degrees on a
     * 1080x1920 canvas, the candidate scales are 1920/640 = 3.0 and 1080/480 = 2.25; the minimum,
     * 2.25, gives a 1080x1440 target.
     */
    public synchronized void draw(final Canvas canvas) {
        final boolean rotated = sensorOrientation % 180 == 90;
        final float multiplier =
                Math.min(
                        canvas.getHeight() / (float) (rotated ? previewWidth : previewHeight),
                        canvas.getWidth() / (float) (rotated ? previewHeight : previewWidth));
        int width = (int) ((rotated ? previewHeight : previewWidth) * multiplier);
        int height = (int) ((rotated ? previewWidth : previewHeight) * multiplier);

        screenMatrix =
                ImageTransforms.getTransformationMatrix(
                        previewWidth,
                        previewHeight,
                        width,
                        height,
                        sensorOrientation,
                        false);

        // Each status method returns early unless the status matches, and the three statuses
        // differ, so at most one of them writes text; text is drawn after the fill so it sits
        // above it.
        for (final TrackedTag trackedTag : trackedTags) {
            // Works on a copy so the stored frame stays in detection-frame coordinates for the
            // next draw.
            final RectF trackedPos = new RectF(trackedTag.frame);
            getScreenMatrix().mapRect(trackedPos);

            drawOutline(canvas, trackedTag, trackedPos);
            drawBackground(canvas, trackedTag, trackedPos);
            drawTemplateStatus(canvas, trackedTag, trackedPos);
            drawPriceStatus(canvas, trackedTag, trackedPos);
            drawProductNotFound(canvas, trackedTag, trackedPos);
        }
    }

    /**
     * Returns the matrix built by the last draw; it is null until draw has run once.
     */
    public Matrix getScreenMatrix() {
        return screenMatrix;
    }

    /**
     * The stored values take effect at the next draw, which rebuilds the matrix from them.
     */
    public synchronized void setPreviewParameters(int previewWidth, int previewHeight, int sensorOrientation) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.sensorOrientation = sensorOrientation;
    }

    /**
     * Stores the page parameters first, because the draw methods read their label texts.
     */
    public synchronized void processResults(final List<TagInfo> results, LabelControlPageParameters pageParameters, DetectionType detectionType) {
        Log.i("tensorflow", "Processing " + results.size() + " results");
        this.pageParameters = pageParameters;
        updateTrackedTags(results, detectionType);
    }

    /**
     * One tag chosen for display; frame holds detection-frame coordinates and is mapped to the
     * screen on each draw.
     */
    private static class TrackedTag {
        RectF frame;
        float confidence;
        String label;
        TagInfo tagInfo;
    }
}
