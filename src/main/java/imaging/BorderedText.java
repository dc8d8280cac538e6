package imaging;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import java.util.Vector;

/**
 * White text over a thick black outline, so it stays readable on any camera image.
 */
public class BorderedText {
  private final Paint interiorPaint;
  private final Paint exteriorPaint;
  private final float textSize;

  public BorderedText(final float textSize) {
    interiorPaint = new Paint();
    interiorPaint.setTextSize(textSize);
    interiorPaint.setColor(Color.WHITE);
    interiorPaint.setStyle(Style.FILL);

    exteriorPaint = new Paint();
    exteriorPaint.setTextSize(textSize);
    exteriorPaint.setColor(Color.BLACK);
    exteriorPaint.setStyle(Style.FILL_AND_STROKE);
    exteriorPaint.setStrokeWidth(textSize / 8);

    this.textSize = textSize;
  }

  public void setTypeface(Typeface typeface) {
    interiorPaint.setTypeface(typeface);
    exteriorPaint.setTypeface(typeface);
  }

  /** Draws the lines upwards from posY: the last line sits at posY, each one text size apart. */
  public void drawLines(Canvas canvas, final float posX, final float posY, Vector<String> lines) {
    for (int i = 0; i < lines.size(); i++) {
      float y = posY - textSize * (lines.size() - i - 1);
      canvas.drawText(lines.get(i), posX, y, exteriorPaint);
      canvas.drawText(lines.get(i), posX, y, interiorPaint);
    }
  }
}
