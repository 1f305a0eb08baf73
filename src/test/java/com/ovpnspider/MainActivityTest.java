/*
 * Drives MainActivity end to end under Robolectric. Each test writes servers.json into a temporary
 * folder and starts the Harness, which serves that file over HTTPS and optionally binds a VPN
 * host. It then launches the activity and checks the rows, dialogs and files the app produces. Row
 * positions start at 1 because the list header takes position 0, so list counts are one more than
 * the number of servers. The saved-server file is deleted before and after every test so an
 * earlier connection cannot reorder the next list.
 */
package com.ovpnspider;

import static com.ovpnspider.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.ovpnspider.app.AppApplication;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ui.serverlist.ServerListFragment;
import vpnhost.VpnHostStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final List<AutoCloseable> sockets = new ArrayList<>();
    /**
     * The file that remembers the connected server, named from the list key, i.e. servers.bin in
     * the fragment's temp folder.
     */
    private final File savedServer = new File(ServerListFragment.getTempDir(), MainActivity.LIST_KEY + ".bin");
    private Harness harness;

    @Before
    public void forgetSavedServer() {
        savedServer.delete();
    }

    @After
    public void stop() throws Exception {
        if (harness != null)
            harness.stop();
        for (AutoCloseable socket : sockets)
            socket.close();
        savedServer.delete();
    }

    /**
     * Uses CRLF line ends and one remote line. The row's proto and port are read from this text:
     * the first test finds "udp <port>" in the address line, and that port appears nowhere but
     * here.
     */
    private static String config(String proto, int port) {
        return "client\r\ndev tun\r\nproto " + proto + "\r\nremote 127.0.0.1 " + port + "\r\nnobind\r\n";
    }

    /**
     * Every server gets the same country, ping and speed, so rows differ only by host name,
     * address and config. The config is Base64-encoded without line wraps under
     * openvpn_configdata.
     */
    private static JSONObject server(String hostname, String ip, String config) throws Exception {
        return new JSONObject().put("hostname", hostname).put("countrylong", "Japan").put("countryshort", "JP")
                .put("ip", ip).put("uptime", 100).put("score", 200).put("speed", 3000).put("ping", 40)
                .put("openvpn_configdata", Base64.encodeToString(config.getBytes(), Base64.NO_WRAP));
    }

    private void serve(JSONObject... servers) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject server : servers)
            array.put(server);
        // The list server reads this file on every request, so rewriting it changes what the next
        // fetch returns.
        Files.write(new File(data.getRoot(), MainActivity.LIST_KEY + ".json").toPath(), array.toString().getBytes());
    }

    private MainActivity launch(JSONObject... servers) throws Exception {
        serve(servers);
        harness = new Harness(data.getRoot(), true);
        return harness.launch();
    }

    /**
     * Opens a server socket with a backlog of 1 that never accepts. The requested number of
     * non-blocking connects are started to fill its queue, and the tests expect a server on such a
     * port to show as unreachable. The 200 ms sleep lets those connects settle before the port is
     * used.
     */
    private int listeningPort(int waitingConnections) throws Exception {
        ServerSocket socket = new ServerSocket(0, 1);
        sockets.add(socket);
        for (int i = 0; i < waitingConnections; i++) {
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
            sockets.add(channel);
        }
        Thread.sleep(200);
        return socket.getLocalPort();
    }

    /**
     * Binds a free port and closes it at once, so nothing listens there afterwards.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A row's last text, after the final " | ", is its connect state, so this waits until that
     * text matches.
     */
    private void waitForRowState(int position, String shown) {
        waitFor(() -> harness.row(position).endsWith("| " + shown));
    }

    /**
     * Requires the latest alert to carry the title "Warning!" before returning it, so callers then
     * compare its message.
     */
    private static AlertDialog warning() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning!", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Four servers cover the probe cases. tcp on a listening port shows Alive, and tcp on a port
     * whose queue is full shows unreachable. Both the udp server and tcp on a closed port show
     * "unkown". The udp row is compared in full to pin the row layout.
     */
    @Test
    public void loadsTheListWithProtoPortAndProbedStatus() throws Exception {
        int alive = listeningPort(0);
        int silent = listeningPort(4);
        int closed = closedPort();
        MainActivity activity = launch(
                server("udp-one", "127.0.0.1", config("udp", alive)),
                server("tcp-alive", "127.0.0.2", config("tcp", alive)),
                server("tcp-silent", "127.0.0.3", config("tcp", silent)),
                server("tcp-closed", "127.0.0.4", config("tcp", closed)));

        // Expects 5 rows: four servers plus the header.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.LIST_KEY) instanceof ServerListFragment);
        // item_textview is the empty-list text, which must stay hidden once servers load.
        assertEquals(View.GONE, activity.findViewById(R.id.item_textview).getVisibility());
        assertEquals(5, harness.list().getCount());
        assertEquals("udp-one (Japan) | 127.0.0.1  udp " + alive + " | Ping 40 ms, speed 3000 bit/s"
                + " | Server Status: unkown | Connect", harness.row(harness.position("udp-one")));
        assertTrue(harness.row(harness.position("tcp-alive")).contains("tcp " + alive + " | Ping 40 ms, speed 3000 bit/s | Server Status: Alive"));
        assertTrue(harness.row(harness.position("tcp-silent")).contains("Server Status: unreachable"));
        assertTrue(harness.row(harness.position("tcp-closed")).contains("Server Status: unkown"));
    }

    /**
     * 300 tcp servers point at the same full queue, so their probes end at about the same time.
     * The count must be 301 on the first load and on each of three relaunches, and Harness.launch
     * destroys the previous activity before each one.
     */
    @Test
    public void everyTcpServerIsListedWhenTheirProbesEndTogether() throws Exception {
        int silent = listeningPort(4);
        JSONObject[] servers = new JSONObject[300];
        for (int i = 0; i < servers.length; i++)
            servers[i] = server("tcp-" + i, "127.0.0.1", config("tcp", silent));
        launch(servers);
        assertEquals(servers.length + 1, harness.list().getCount());
        for (int load = 0; load < 3; load++) {
            harness.launch();
            assertEquals(servers.length + 1, harness.list().getCount());
        }
    }

    /**
     * An empty array leaves only the header (count 1) and shows the empty text.
     */
    @Test
    public void emptyListShowsTheEmptyText() throws Exception {
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_textview).getVisibility());
        assertEquals(1, harness.list().getCount());
    }

    /**
     * The list server is stopped after the settings point at its port, so the fetch fails. The
     * list warning appears and the empty text stays visible.
     */
    @Test
    public void unreachableListServerWarns() throws Exception {
        serve(server("one", "127.0.0.1", config("udp", 1194)));
        harness = new Harness(data.getRoot(), true);
        harness.listServer.stop(0);
        MainActivity activity = harness.launch();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.warning_list), shadowOf(warning()).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_textview).getVisibility());
    }

    /**
     * The running server's URL becomes the fallback, the primary points at a closed port, and
     * use_primary_url is off. A listed fallback-one row therefore shows the fallback was fetched.
     */
    @Test
    public void fallbackUrlIsFetchedWhenPrimaryIsOff() throws Exception {
        serve(server("fallback-one", "127.0.0.1", config("udp", 1194)));
        harness = new Harness(data.getRoot(), true);
        AppApplication.getInstance().getSharedPreferences(AppApplication.SETTINGS, 0).edit()
                .putString("fallback_url", AppApplication.getPrimaryUrl())
                .putString("primary_url", "https://localhost:" + closedPort() + "/list/")
                .putBoolean("use_primary_url", false).commit();
        harness.launch();

        assertTrue(harness.row(1).startsWith("fallback-one (Japan)"));
    }

    /**
     * The list is rewritten after the first load. Dragging from y 10 to y 400 covers 390 px, which
     * exceeds 60 dp at any density up to 6.5. The refresh then replaces the one server with two
     * (count 3 with the header).
     */
    @Test
    public void pullingTheHeaderDownLoadsTheListAgain() throws Exception {
        launch(server("before", "127.0.0.1", config("udp", 1194)));
        serve(server("after-1", "127.0.0.1", config("udp", 1194)), server("after-2", "127.0.0.2", config("udp", 1195)));

        AutoListView list = harness.list();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 100, 400, 0));

        waitFor(() -> list.getCount() == 3 && harness.row(2).startsWith("after-2"));
        assertTrue(harness.row(1).startsWith("after-1"));
    }

    /**
     * Tapping row 2 writes its config to configFilePath and hands the same text to the VPN host.
     * The row then shows WAIT, the AUTH, GET_CONFIG and ASSIGN_IP texts in turn, and CONNECTED.
     * Meanwhile a progress dialog titled connecting_to_vpn is shown, which closes retitled "VPN
     * Connected, Enjoy!". Row 1 keeps "Connect", so only the tapped row changes.
     */
    @Test
    public void tapConnectsAndShowsEachState() throws Exception {
        String config = config("udp", 1194);
        MainActivity activity = launch(server("first", "127.0.0.1", config("udp", 1195)), server("second", "127.0.0.2", config));

        harness.tap(2);
        assertEquals(config, new String(Files.readAllBytes(new File(activity.configFilePath).toPath())));
        assertEquals(config, harness.vpnHost.startedConfig);

        waitForRowState(2, activity.getString(R.string.WAIT));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.connecting_to_vpn), shadowOf(progress).getTitle().toString());
        for (String state : new String[]{"AUTH", "GET_CONFIG", "ASSIGN_IP"}) {
            // Each state name is also a string resource name, so the shown text is looked up by
            // that name.
            String shown = activity.getString(activity.getResources().getIdentifier(state, "string", activity.getPackageName()));
            waitForRowState(2, shown);
        }
        waitForRowState(2, activity.getString(R.string.CONNECTED));
        waitFor(() -> !progress.isShowing());
        assertEquals("VPN Connected, Enjoy!", shadowOf(progress).getTitle().toString());
        assertTrue(harness.row(1).endsWith("| Connect"));
    }

    /**
     * A second tap disconnects a row that is connected and also one still in WAIT. In the WAIT
     * case the test waits past the whole run of connect states, CONNECT_STATES.length times
     * STATE_INTERVAL_MS. This shows that no later state replaces DISCONNECTED.
     */
    @Test
    public void tapOnTheConnectedOrConnectingRowDisconnects() throws Exception {
        MainActivity activity = launch(server("only", "127.0.0.1", config("udp", 1194)));
        harness.tap(1);
        waitForRowState(1, activity.getString(R.string.CONNECTED));
        harness.tap(1);
        assertTrue(harness.row(1).endsWith("| " + activity.getString(R.string.DISCONNECTED)));

        harness.tap(1);
        waitForRowState(1, activity.getString(R.string.WAIT));
        harness.tap(1);
        long later = SystemClock.uptimeMillis() + VpnHostStandIn.CONNECT_STATES.length * VpnHostStandIn.STATE_INTERVAL_MS;
        waitFor(() -> SystemClock.uptimeMillis() > later);
        assertTrue(harness.row(1).endsWith("| " + activity.getString(R.string.DISCONNECTED)));
    }

    /**
     * A connection writes the saved-server file. On the next load that server comes first and is
     * not listed twice: second, then first, three rows with the header.
     */
    @Test
    public void connectedServerIsListedFirstOnceOnTheNextLoad() throws Exception {
        MainActivity activity = launch(server("first", "127.0.0.1", config("udp", 1194)),
                server("second", "127.0.0.2", config("udp", 1195)));
        harness.tap(2);
        waitForRowState(2, activity.getString(R.string.CONNECTED));
        assertTrue(savedServer.isFile());

        harness.launch();
        assertEquals(3, harness.list().getCount());
        assertTrue(harness.row(1).startsWith("second (Japan)"));
        assertTrue(harness.row(2).startsWith("first (Japan)"));
    }

    /**
     * After three taps on different rows, configName is "three_JP", the host name and short
     * country joined by an underscore. The third server's config is also the one that reached the
     * VPN host.
     */
    @Test
    public void everyThirdConnectGoesThroughConnectSelected() throws Exception {
        String third = config("udp", 1196);
        MainActivity activity = launch(server("one", "127.0.0.1", config("udp", 1194)),
                server("two", "127.0.0.2", config("udp", 1195)), server("three", "127.0.0.3", third));
        harness.tap(1);
        harness.tap(2);
        harness.tap(3);

        assertEquals("three_JP", activity.configName);
        assertEquals(third, harness.vpnHost.startedConfig);
        waitForRowState(3, activity.getString(R.string.CONNECTED));
    }

    /**
     * Without binding the VPN host, the service never connects, so the tap ends with the VPN
     * warning's message.
     */
    @Test
    public void tapWithoutTheVpnServiceWarns() throws Exception {
        serve(server("one", "127.0.0.1", config("udp", 1194)));
        harness = new Harness(data.getRoot(), false);
        MainActivity activity = harness.launch();

        harness.tap(1);
        assertEquals(activity.getString(R.string.warning_vpn), shadowOf(warning()).getMessage().toString());
    }

    /**
     * A slash in the host name sends the config file into a folder that does not exist, so writing
     * fails. The config warning appears and nothing reaches the VPN host.
     */
    @Test
    public void configThatCannotBeWrittenWarns() throws Exception {
        MainActivity activity = launch(server("no-such-folder/one", "127.0.0.1", config("udp", 1194)));

        harness.tap(1);
        assertEquals(activity.getString(R.string.warning_config), shadowOf(warning()).getMessage().toString());
        assertEquals(null, harness.vpnHost.startedConfig);
    }
}
