// Stand-in for ML Kit's BarcodeScanning (ML Kit cannot run off a phone): its client decodes with ZXing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
