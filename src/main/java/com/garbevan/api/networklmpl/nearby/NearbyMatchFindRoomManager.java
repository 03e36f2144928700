/*
 * Scans for nearby Bluetooth devices and collects the rooms they advertise, by name, for a
 * listener. startFindRoom clears earlier results and starts discovery, or first asks for Bluetooth
 * to be enabled; if it had to ask, startFindRoom must be called again once Bluetooth is on. The
 * receiver asks each found device for its service UUIDs over SDP, keeps the ones that offer
 * NearbyManager.myUUID, and asks NearbyManager for their room name. Each discovery round that
 * finishes starts a new one until stopFindRoom clears isFinding; after that, the next finished
 * round reports onEndFindRoom.
 */
package com.garbevan.api.networklmpl.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class NearbyMatchFindRoomManager {
    /**
     * Gets onUpdateFindRooms and onEndFindRoom; the receiver calls onEndFindRoom without a null
     * check, so set this before a discovery round can finish while not finding.
     */
    private NearbyMatchFindRoomManagerListener mListener;
    private static final String ACTION_UUID_UNDER_LEVEL_15 = "android.bleutooth.device.action.UUID";
    private static final String ACTION_UUID_OVER_LEVEL_15 = "android.bluetooth.device.action.UUID";
    private static final String EXTRA_UUID = "android.bluetooth.device.extra.UUID";
    /**
     * True from a successful startFindRoom until stopFindRoom; while true, each finished discovery
     * round starts another.
     */
    private boolean isFinding;
    /**
     * Set when discovery could not start because Bluetooth was off, so the next startFindRoom runs
     * again even though isFinding is already true.
     */
    private boolean isWaitingForEnable;
    private BluetoothAdapter btAdapter = null;
    
    public NearbyMatchFindRoomManager() {
        btAdapter = BluetoothController.getBluetoothAdapter();
        isFinding = false;
        isWaitingForEnable = false;
    }
    
    public void setNearbyMatchFindRoomManagerListener(NearbyMatchFindRoomManagerListener listener) {
        this.mListener = listener;
    }
    
    /**
     * The receiver is unregistered here only when the adapter is not discovering; otherwise it
     * stays registered until the finished broadcast unregisters it. Unregistering a receiver that
     * is not registered throws, and that is only logged.
     */
    public void stopFindRoom() {
        PNLog.d(LogFilter.LOCAL_MATCH, "Stop Discovery.");
        if (!btAdapter.isDiscovering()) {
            try {
        		GarbevanController.getInstance().getAppContext().unregisterReceiver(receiver);
        	} catch (Exception e) {
        		PNLog.w(e.getMessage());
        	}
        }
        cancelDiscovery(btAdapter);
        isFinding = false;
    }
    
    public boolean isFinding() {
        return isFinding;
    }
    
    /**
     * Room name to device name; filled only when a room name lookup succeeds.
     */
    private HashMap<String, String> roomNames = new HashMap<String, String>();
    /**
     * Device name to device; filled as soon as a device shows the matching UUID, so both maps are
     * keyed by getName() and a second device with the same name is skipped.
     */
    private HashMap<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    
    /**
     * Return device of room name
     */
    public BluetoothDevice getDevice(String roomName) {
        // Two lookups: room name to device name, then device name to device; null if the room is
        // unknown.
        return devices.get(roomNames.get(roomName));
    }
    
    public synchronized void startFindRoom() {
        StringBuffer buf = new StringBuffer();
        buf.append("isFindRoom should be false. "+isFinding()+"\n");
        buf.append("isWaitingForEnable should be true. "+isWaitingForEnable);
        PNLog.d(LogFilter.LOCAL_MATCH, buf.toString());
        // Runs when no search is active, or when an earlier call stopped to wait for Bluetooth.
        // Example: with Bluetooth off, the first call sets both flags true, and the second call
        // gets past this check only because isWaitingForEnable is true.
        if (!isFinding() || isWaitingForEnable) {
            roomNames.clear();
            devices.clear();
            isFinding = true;
            isWaitingForEnable = false;
            StartFindRoomImpl();
        }
    }
    
    private void cancelDiscovery(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        } else {
            PNLog.w("BluetoothAdapter isn't discovering.");
        }
    }
    
    /**
     * Either asks for Bluetooth to be enabled and returns with isWaitingForEnable set, or
     * registers the receiver for four broadcasts and starts one discovery round; the receiver
     * calls this again after each round.
     */
    private synchronized void StartFindRoomImpl() {
        PNLog.d(LogFilter.LOCAL_MATCH, "BluetoothAdapter should be enabled. "+btAdapter.isEnabled());
        if (!btAdapter.isEnabled()) {
            GarbevanController.getInstance().getIntentManager().ensureBluetoothEnabled();
            isWaitingForEnable = true;
        } else {
            // Stops any discovery still running so that startDiscovery begins a new round.
            cancelDiscovery(btAdapter);
            Context context = GarbevanController.getInstance().getAppContext();
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            context.registerReceiver(receiver, new IntentFilter(ACTION_UUID_OVER_LEVEL_15));
            context.registerReceiver(receiver, new IntentFilter(ACTION_UUID_UNDER_LEVEL_15));
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            btAdapter.startDiscovery();
        }
    }
    
    /**
     * Handles the whole search: a found device triggers a UUID fetch, a UUID result may add a
     * device and start a room name lookup, and a finished round unregisters this receiver and
     * either restarts or ends the search.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                printBluetoothDevice(device);
                fetchUuidsWithSdp(device);
            } else if (ACTION_UUID_OVER_LEVEL_15.equals(action) || ACTION_UUID_UNDER_LEVEL_15.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra(EXTRA_UUID);
                // Skips devices already recorded under the same name, and UUID broadcasts with no
                // UUID array.
                if ((device != null) && (!devices.containsKey(device.getName())) && (uuidExtra != null)) {
                    for (Parcelable uuid : uuidExtra) {
                        if (uuid.toString().equals(NearbyManager.myUUID.toString())) {
                            PNLog.d(LogFilter.LOCAL_PAIRING, "Start getRoomNameThread.");
                            devices.put(device.getName(), device);
                            getRoomName(device);
                            // Stops at the first matching UUID so each device gets at most one
                            // room name lookup per broadcast.
                            return;
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                PNLog.d(LogFilter.LOCAL_MATCH, "Discovery finished");
                cancelDiscovery(btAdapter);
                try {
                    GarbevanController.getInstance().getAppContext().unregisterReceiver(receiver);
                } catch (Exception e) {
                    PNLog.w(e.getMessage());
                }
                // stopFindRoom clears isFinding, so reaching this point after a stop ends the
                // search instead of starting a new round.
                if (isFinding()) {
                    StartFindRoomImpl();
                } else {
                	mListener.onEndFindRoom();
                }
            }
        }
    };
    
    /**
     * Fetch UUIDs with SDP(Service Discovery Protocol)
     */
    private synchronized void fetchUuidsWithSdp(BluetoothDevice btDevice) {
        try {
            // Only unknown devices are queried; the result comes back later as one of the UUID
            // broadcasts handled by the receiver.
            if ( (btDevice != null) && (!devices.containsKey(btDevice.getName())) ) {
                // fetchUuidsWithSdp is looked up by reflection and returns whether the request
                // started; any reflection or invocation failure is only printed.
                Class clazz = Class.forName("android.bluetooth.BluetoothDevice");
                Method method = clazz.getMethod("fetchUuidsWithSdp");
                if ((Boolean)method.invoke(btDevice)) {
                    PNLog.i(LogFilter.LOCAL_MATCH, "[Fetch] "+btDevice.getName()+"'s UUIDs.");
                } else {
                    PNLog.w("Failed fetchUuidsWithSdp.");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Get RoomName from BluetoothDevice
     */
    private void getRoomName(BluetoothDevice device) {
        // Runs asynchronously through NearbyManager; its result lands in roomNames, or removes the
        // device on failure.
        NearbyManager manager = GarbevanController.getInstance().getNearbyManager();
        manager.getRoomNameFromDevice(device, new NearbyManager.GetRoomNameFromDeviceListener() {
            @Override
            public void onSuccess(BluetoothDevice device, final String roomName) {
                PNLog.d(LogFilter.LOCAL_PAIRING, "onSuccess is called in getRoomName. "+roomName);
                // Maps the room to the device's name, so getDevice can resolve it through devices.
                roomNames.put(roomName, device.getName());
                // Posts to the main thread handler so the listener is called there, each time with
                // a new copy of every room name found so far.
                manager.mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onUpdateFindRooms(new ArrayList<String>(roomNames.keySet()));
                    }
                });
            }
            
            @Override
            public void onFailure(BluetoothDevice device) {
                PNLog.d(LogFilter.LOCAL_PAIRING, "onFailure is called in getRoomName.");
                // Dropping the device lets a later UUID broadcast for it pass the containsKey
                // check and try again.
                devices.remove(device.getName());
            }
        });
    }
    
    /**
     * For debug
     */
    private void printBluetoothDevice(BluetoothDevice device) {
        // Builds the log line only when LOCAL_MATCH logging is enabled; a bond state other than
        // the three listed adds no label.
        if (LogFilter.LOCAL_MATCH.IsEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("## Device found");
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                buf.append("(NONE) : ");
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                buf.append("(BONDING) : ");
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                buf.append("(BONDED) : ");
            }
            buf.append(device.getName());
            PNLog.d(LogFilter.LOCAL_MATCH, buf.toString());
        }
    }
    
    
}
