package com.calmetix.torvovio.ui.detector;

import com.calmetix.torvovio.models.PriceModelResult;

/**
 * Receives the prices read from one price image.
 */
public interface PriceResultCallback {
  void onResult(PriceModelResult result);
}
