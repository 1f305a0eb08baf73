/*
 * Hosts the server list fragment and drives OpenVPN for Android through its bound AIDL service.
 * onCreate reuses or adds the fragment under the tag "servers", then binds the service. Once the
 * service connects, the status callback forwards each state to statusHandler as message 4.
 * startVpn reads the .ovpn file at configFilePath and passes its text to startVPN; connectSelected
 * first builds that path from configName inside the cache folder. statusHandler and configName are
 * not assigned in this class, so states reach the screen only after some other code sets the
 * handler.
 */
package com.ovpnspider;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.fragment.app.FragmentActivity;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import dialog.WarningDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import ui.serverlist.ServerListFragment;

/**
 * The server list screen, joined to the OpenVPN for Android remote API
 */
public class MainActivity extends FragmentActivity {

    /** the list the screen fetches, also the name of the remembered server's file */
    public static final String LIST_KEY = "servers";
    /**
     * The bind intent is limited to this package, so only that app's service can answer it.
     */
    static final String OPENVPN_PACKAGE = "de.blinkt.openvpn";

    public boolean resetSkipFirst;
    public Handler statusHandler;
    public String configFilePath;
    public String configName;

    private ServerListFragment serverList;
    private IOpenVPNAPIService vpnService;

    /**
     * Remote callbacks arrive on a binder thread, so this only posts: the state string becomes the
     * obj of message 4. The handler is read once into a local so the null check and the send use
     * the same value.
     */
    private final IOpenVPNStatusCallback statusCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) {
            Handler handler = statusHandler;
            if (handler != null)
                handler.obtainMessage(4, state).sendToTarget();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            vpnService = IOpenVPNAPIService.Stub.asInterface(binder);
            try {
                if (vpnService != null)
                    vpnService.registerStatusCallback(statusCallback);
            } catch (RemoteException e) {
                // A failed registration leaves the service treated as unbound, so startVpn then
                // refuses with a RemoteException.
                vpnService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation the fragment manager restores the fragment under the same tag, so it
        // is looked up first rather than added a second time.
        serverList = (ServerListFragment) getSupportFragmentManager().findFragmentByTag(LIST_KEY);
        if (serverList == null) {
            serverList = new ServerListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, serverList, LIST_KEY).commitNow();
        }
        serverList.setCacheKey(LIST_KEY);

        Intent intent = new Intent(IOpenVPNAPIService.class.getName()).setPackage(OPENVPN_PACKAGE);
        // vpnService stays null until onServiceConnected runs, so a connect attempt before then
        // ends in the RemoteException path.
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the list's view exists from here on: showing the screen loads the list
        serverList.setUserVisibleHint(true);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    public void startVpn(int requestCode) throws RemoteException {
        if (vpnService == null)
            throw new RemoteException("OpenVPN for Android is not bound");
        try {
            // The config text itself, not its path, goes to the service, decoded with the platform
            // default charset.
            vpnService.startVPN(new String(Files.readAllBytes(Paths.get(configFilePath))));
        } catch (IOException e) {
            // I/O failures become RemoteException so callers deal with one failure type.
            // connectSelected turns either kind into warning 2.
            throw new RemoteException(e.toString());
        }
    }

    public void connectSelected() {
        // For example configName three_JP gives <cache dir>/three_JP.ovpn. If no file is there,
        // the read fails and warning 2 is shown.
        configFilePath = getCacheDir().getAbsolutePath() + "/" + configName + ".ovpn";
        try {
            startVpn(2);
        } catch (RemoteException e) {
            WarningDialog.create(2).show(getSupportFragmentManager(), "Warning!");
        }
    }

    public void stopVpn() throws RemoteException {
        vpnService.disconnect();
    }
}
