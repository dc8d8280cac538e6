package com.calmetix.torvovio.ui.detector;

import com.calmetix.torvovio.models.BarcodeModel;

/**
 * Receives the result of one barcode decode; model is null when nothing was read.
 */
public interface BarcodeResultCallback {
  void onResult(BarcodeModel model);
}
