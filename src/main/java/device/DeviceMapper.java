package device;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

/** A Bluetooth device as the map the Dart side receives. */
public class DeviceMapper {
    public static HashMap<String, Object> map(BluetoothDevice device) {
        HashMap<String, Object> map = new HashMap<>();
        String name = device.getName();
        map.put("name", name == null ? "Unknown" : name);
        map.put("address", device.getAddress());
        return map;
    }
}
