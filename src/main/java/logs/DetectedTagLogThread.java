package logs;

import android.content.Context;
import android.graphics.Bitmap;

import com.calmetix.torvovio.models.PriceTag;
import com.calmetix.torvovio.models.Product;
import com.calmetix.torvovio.models.TagInfo;
import com.calmetix.torvovio.utils.Func;
import com.calmetix.torvovio.utils.Params;

/**
 * In debug mode, saves the detected tag's image, marked with its barcode and the product's real
 * price, to the photo gallery under DCIM/DetectedTagLogs, off the detector's threads. The file is
 * named after the template id, the barcode and the time. Outside debug mode it does nothing.
 */
public class DetectedTagLogThread extends Thread {
  private final Context context;
  private final PriceTag priceTag;
  private final TagInfo tagInfo;
  private final Product product;

  public DetectedTagLogThread(Context context, PriceTag priceTag, TagInfo tagInfo, Product product) {
    this.context = context;
    this.priceTag = priceTag;
    this.tagInfo = tagInfo;
    this.product = product;
  }

  @Override
  public void run() {
    if (!Params.debugMode) return;
    Bitmap logImage = Func.generateWrongTagLog(context, tagInfo, false);
    String fileName = priceTag.id + "_" + tagInfo.barcodeModel.getRawValue() + "_" + System.currentTimeMillis();
    Func.saveToPhotos(context, logImage, "DetectedTagLogs", fileName);
  }
}
