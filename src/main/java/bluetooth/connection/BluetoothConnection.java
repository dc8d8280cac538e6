package bluetooth.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** The RFCOMM (serial port profile) link to the printer; the last one created is the open one. */
public class BluetoothConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothConnection current;

    private boolean secure;

    private BluetoothSocket socket;

    public static BluetoothConnection create() {
        current = new BluetoothConnection();
        return current;
    }

    public static BluetoothConnection getCurrent() {
        return current;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    // Opens the socket to the device at once, so isConnected answers right after
    public void setDevice(BluetoothDevice device) throws IOException {
        socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        if (socket != null)
            socket.close();
    }
}
