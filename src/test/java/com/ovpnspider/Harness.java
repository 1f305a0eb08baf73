package com.ovpnspider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ovpnspider.app.AppApplication;
import com.sun.net.httpserver.HttpsServer;

import de.blinkt.openvpn.api.IOpenVPNAPIService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import listserver.ListServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vpnhost.VpnHostStandIn;

/**
 * Does the host's part for the start and the tests: serves the list from a data folder through the
 * list server replacement, points the settings at it, hands the VPN host stand-in to bindService.
 */
class Harness {

    final HttpsServer listServer;
    final VpnHostStandIn vpnHost = new VpnHostStandIn();
    ActivityController<MainActivity> controller;

    Harness(File dataFolder, boolean bindVpnHost) throws Exception {
        listServer = ListServer.start(0, dataFolder);
        Application application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences(AppApplication.SETTINGS, 0).edit()
                .putString("primary_url", "https://localhost:" + listServer.getAddress().getPort() + "/list/")
                .commit();
        if (bindVpnHost)
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(MainActivity.OPENVPN_PACKAGE, IOpenVPNAPIService.class.getName()), vpnHost);
    }

    MainActivity launch() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.detail_loading).getVisibility() == View.GONE);
        return activity;
    }

    AutoListView list() {
        return controller.get().findViewById(R.id.mListView);
    }

    /** the texts of the row at a list position (1 is the first server), as the screen shows them */
    String row(int position) {
        View row = list().getAdapter().getView(position, null, list());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
            text.append(i == 0 ? "" : " | ").append(((TextView) ((ViewGroup) row).getChildAt(i)).getText());
        return text.toString();
    }

    /** the position of the row whose server has this host name */
    int position(String hostname) {
        for (int position = 1; position < list().getCount(); position++)
            if (row(position).startsWith(hostname + " "))
                return position;
        throw new AssertionError("no row for " + hostname);
    }

    void tap(int position) {
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position - 1);
        waitFor(() -> true);
    }

    /** runs the main looper, its clock and the app's threads until the condition holds */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    void stop() {
        listServer.stop(0);
    }
}
