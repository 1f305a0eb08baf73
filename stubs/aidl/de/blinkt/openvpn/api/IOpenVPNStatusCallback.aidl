// Stand-in for the OpenVPN for Android remote API (a separate host app): only the member the app calls.
package de.blinkt.openvpn.api;

oneway interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level);
}
