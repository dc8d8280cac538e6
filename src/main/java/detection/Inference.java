package detection;

import android.graphics.RectF;

/** One detection of a model: an id, the label's title, the confidence and the box in the image. */
public class Inference {
    private final String id;
    private final String title;
    private final Float confidence;
    private RectF location;

    public Inference(String id, String title, Float confidence, RectF location) {
        this.id = id;
        this.title = title;
        this.confidence = confidence;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Float getConfidence() {
        return confidence;
    }

    public RectF getLocation() {
        return location;
    }

    public void setLocation(RectF location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "[" + id + "] " + title + " " + confidence + " " + location;
    }
}
