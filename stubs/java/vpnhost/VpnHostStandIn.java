/*
 * Stand-in for the VPN host, the OpenVPN for Android app that the real API service belongs to.
 * It runs no VPN and tunnels nothing: given a config to start, it reports OpenVPN's connection
 * states one after another to every registered status callback, and on disconnect the end of the
 * connection. The start and the tests hand it to bindService as the host would.
 */
package vpnhost;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.util.ArrayList;
import java.util.List;

public class VpnHostStandIn extends IOpenVPNAPIService.Stub {

    public static final String[] CONNECT_STATES = {"WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "CONNECTED"};
    public static final long STATE_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IOpenVPNStatusCallback> callbacks = new ArrayList<>();
    /** the config text of the last start, as the host received it */
    public String startedConfig;

    @Override
    public void startVPN(String inlineConfig) {
        startedConfig = inlineConfig;
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < CONNECT_STATES.length; i++) {
            String state = CONNECT_STATES[i];
            handler.postDelayed(() -> report(state), i * STATE_INTERVAL_MS);
        }
    }

    @Override
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> report("DISCONNECTED"));
    }

    @Override
    public void registerStatusCallback(IOpenVPNStatusCallback callback) {
        callbacks.add(callback);
    }

    private void report(String state) {
        for (IOpenVPNStatusCallback callback : callbacks) {
            try {
                callback.newStatus("stand-in", state, state, "LEVEL_" + state);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
