// Stand-in for the OpenVPN for Android remote API (a separate host app): only the members the app calls.
package de.blinkt.openvpn.api;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    void startVPN(String inlineConfig);
    void disconnect();
    void registerStatusCallback(IOpenVPNStatusCallback callback);
}
