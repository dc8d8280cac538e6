package bluetooth.reader;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import bluetooth.connection.BluetoothConnection;

/** Reads what the printer sends over the open connection until its thread is interrupted or the link closes. */
public class ConnectionReader implements Runnable {
    private static final String TAG = "ConnectionReader";

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = BluetoothConnection.getCurrent().getInputStream();
            while (!Thread.currentThread().isInterrupted()) {
                int count = in.read(buffer);
                if (count < 0)
                    break;
                Log.d(TAG, "printer sent " + count + " bytes");
            }
        } catch (IOException e) {
            Log.d(TAG, "stopped reading: " + e);
        }
    }
}
