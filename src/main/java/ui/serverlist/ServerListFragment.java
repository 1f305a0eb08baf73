/*
 * Shows a pull-to-refresh list of OpenVPN servers, fetched as gzip-compressed JSON over HTTPS that
 * trusts a keystore shipped as a raw resource, and starts or stops a VPN connection when a row is
 * tapped. Fetches run on background threads: fetchServers fills the shared synchronized servers
 * list, putting a cached last-connected server first, UDP entries in directly and TCP entries
 * after a socket probe, and then a numbered message goes to handler, which rebuilds or refreshes
 * the adapter on the UI thread. Tapping a row stores its 1-based position in preferences, writes
 * the decoded config to a file and hands off to MainActivity. Later status updates, arriving as
 * handler message 4 or through statusCallback, use that stored position to find the entry to
 * relabel and, on CONNECTED, save it to a compressed cache file whose path setCacheKey sets.
 */
package ui.serverlist;

import model.ServerEntry;

import adapter.ServerAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ovpnspider.AutoListView;
import com.ovpnspider.MainActivity;
import com.ovpnspider.R;
import com.ovpnspider.app.AppApplication;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import dialog.WarningDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server List Fragment
 */
public class ServerListFragment extends Fragment implements
        AutoListView.OnRefreshListener {

    /**
     * Holds ServerEntry objects typed as Object. The synchronized wrapper serializes the adds made
     * at the same time by TCP probe threads in fetchServers with reads on the UI thread. Index 0
     * is the cached last-connected server when one was loaded.
     */
    List<Object> servers = Collections.synchronizedList(new ArrayList<Object>());
    AutoListView listView;
    ServerAdapter adapter;
    TextView emptyText;
    ProgressBar loadingBar;
    /**
     * Serves both as the suffix of the server-list URL and as the preferences key under which the
     * tapped row position is stored; set from the "text" argument in onCreate or by setCacheKey.
     */
    String key;
    /**
     * Path of the deflate-compressed serialized ServerEntry. It stays null until setCacheKey runs,
     * and loading or saving then fails inside their own catch blocks.
     */
    private String cacheFilePath;
    private SharedPreferences prefs;
    private ProgressDialog connectDialog;
    /**
     * Last raw state name received, written by handler code 4 and by statusCallback.
     */
    private String status = "DISCONNECTED";
    protected MainActivity mainActivity;
    private String configName;
    /**
     * When true, the status loops start resetting labels from index 1; handler clears it whenever
     * the activity's resetSkipFirst is set.
     */
    private boolean skipFirst = false;

    static private String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * HTTP client whose https scheme uses an SSL socket factory built from a bundled keystore, so
     * the trust anchors come from that store rather than the system.
     */
    public class PinnedHttpClient extends DefaultHttpClient {

        final Context appContext;

        public PinnedHttpClient(Context context, HttpParams params) {

            // Assigned before any request: the base client builds its connection manager lazily on
            // first use, and that path reads appContext through createSslFactory.
            this.appContext = context;
            // Carries the connect and socket timeouts that fetchServers sets.
            super.setParams(params);
        }

        private SSLSocketFactory createSslFactory() {

            try {
                // BKS is the Bouncy Castle keystore format that Android loads natively.
                KeyStore trusted = KeyStore.getInstance("BKS");
                InputStream in = appContext.getResources()
                        .openRawResource(R.raw.appcobber_store);
                try {
                    // The password comes from AppApplication; the finally block closes the
                    // resource stream even when load throws.
                    trusted.load(in, AppApplication.getKeystorePassword().toCharArray());
                } finally {
                    in.close();
                }

                SSLSocketFactory factory = new SSLSocketFactory(trusted);
                factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                return factory;

            } catch (Exception e) {
                // Wraps any keystore failure in AssertionError, which is an Error rather than an
                // Exception, so the catch (Exception) blocks in fetchServers do not intercept it.
                throw new AssertionError(e);
            }
        }

        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            registry.register(new Scheme("https", createSslFactory(), 443));

            // SingleClientConnManager manages one connection at a time, matching the single GET
            // made per client instance in fetchServers.
            return new SingleClientConnManager(getParams(), registry);
        }
    }

    private static final byte[] base64Alphabet =
            new byte[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
                    'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'};

    /**
     * Reverse lookup indexed by ASCII code: -1 marks a character outside the alphabet, otherwise
     * the entry is the 6-bit value, e.g. 'a' maps to 26 and '/' to 63.
     */
    private static final byte[] base64Decode = new byte[128];

    static {
        // Filling with -1 first leaves only the 64 alphabet characters with real values; '=' stays
        // -1.
        for (int i = 0; i < 128; i++) base64Decode[i] = -1;
        for (int i = 'A'; i <= 'Z'; i++) base64Decode[i] = (byte) (i - 'A');
        for (int i = 'a'; i <= 'z'; i++) base64Decode[i] = (byte) (i - 'a' + 26);
        for (int i = '0'; i <= '9'; i++) base64Decode[i] = (byte) (i - '0' + 26 + 26);
        base64Decode['+'] = 62;
        base64Decode['/'] = 63;
    }

    /**
     * Decodes the base64 config and reads the port from its first "remote host port" line; the
     * pattern needs CRLF around that line, and with no match 443 is returned. Both groups are
     * lazy, so "remote h 1194 udp" puts "1194 udp" in group 2, and parseInt then throws
     * NumberFormatException, which reaches the generic catch in fetchServers.
     */
    private int parsePort(String data) {
        byte[] buf = decodeBase64(data);

        Pattern pattern = Pattern.compile("\r\nremote (.*?) (.*?)\r\n");
        Matcher matcher = pattern.matcher(new String(buf));
        if (matcher.find())
            return Integer.parseInt(matcher.group(2));
        else
            return 443;
    }

    /**
     * Returns the text after "proto " on a CRLF-delimited line, e.g. "tcp" for "\r\nproto
     * tcp\r\n". The "udp" default makes fetchServers list the server without probing it.
     */
    private String parseProto(String data) {
        byte[] buf = decodeBase64(data);

        Pattern pattern = Pattern.compile("\r\nproto (.*?)\r\n");
        Matcher matcher = pattern.matcher(new String(buf));
        if (matcher.find())
            return matcher.group(1);
        else
            return "udp";
    }

    /**
     * Strips characters outside the alphabet except '=', sizes the output from the padding,
     * decodes every full group but the last in the loop, then decodes the last group by its
     * padding. For "TWE=" the length is 4, and one '=' gives (4/4-1)*3+2 = 2 bytes. T=19, W=22,
     * E=4 yield 76|1 = 77 and 353 cast to a byte = 97, i.e. "Ma". The stripped input needs at
     * least two characters and is treated as a multiple of four long.
     */
    public static byte[] decodeBase64(String inString) {
        String input = stripInvalidBase64(inString);
        byte[] output = null;


        // Two '=' mean the last group carries one byte, e.g. "QQ==" gives (1-1)*3+1 = 1 byte.
        if (input.charAt(input.length() - 2) == '=') {
            output = new byte[(input.length() / 4 - 1) * 3 + 1];
        } else if (input.charAt(input.length() - 1) == '=') {
            output = new byte[(input.length() / 4 - 1) * 3 + 2];
        } else {
            output = new byte[input.length() / 4 * 3];
        }

        int outputPtr = 0;

        // Stops before the final four characters so the padded group never goes through this
        // three-byte step; for a 4-character input the body does not run at all.
        for (int ptr = 0; ptr < input.length() - 4; ) {
            byte b1 = base64Decode[input.charAt(ptr++)];
            byte b2 = base64Decode[input.charAt(ptr++)];
            byte b3 = base64Decode[input.charAt(ptr++)];
            byte b4 = base64Decode[input.charAt(ptr++)];

            // Four 6-bit values pack into three bytes: all of b1 with b2's top two bits, b2's low
            // four with b3's top four, b3's low two with all of b4.
            output[outputPtr++] = (byte) ((b1 << 2) | (b2 >> 4));
            output[outputPtr++] = (byte) ((b2 << 4) | (b3 >> 2));
            output[outputPtr++] = (byte) ((b3 << 6) | b4);
        }

        if (input.charAt(input.length() - 2) == '=') {
            byte b1 = base64Decode[input.charAt(input.length() - 4)];
            byte b2 = base64Decode[input.charAt(input.length() - 3)];

            // With two '=' only b1 and b2 carry data; the '=' positions are never looked up.
            output[output.length - 1] = (byte) ((b1 << 2) | (b2 >> 4));
        } else if (input.charAt(input.length() - 1) == '=') {

            byte b1 = base64Decode[input.charAt(input.length() - 4)];
            byte b2 = base64Decode[input.charAt(input.length() - 3)];
            byte b3 = base64Decode[input.charAt(input.length() - 2)];

            output[output.length - 2] = (byte) ((b1 << 2) | (b2 >> 4));
            output[output.length - 1] = (byte) ((b2 << 4) | (b3 >> 2));
        } else {

            byte b1 = base64Decode[input.charAt(input.length() - 4)];
            byte b2 = base64Decode[input.charAt(input.length() - 3)];
            byte b3 = base64Decode[input.charAt(input.length() - 2)];
            byte b4 = base64Decode[input.charAt(input.length() - 1)];

            output[output.length - 3] = (byte) ((b1 << 2) | (b2 >> 4));
            output[output.length - 2] = (byte) ((b2 << 4) | (b3 >> 2));
            output[output.length - 1] = (byte) ((b3 << 6) | b4);
        }


        return output;
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that built
     * the fragment. Background fetches and status callbacks reach the views only by posting codes
     * 0 to 5 here.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                // getActivity() is null after detach; the exception that follows is caught at the
                // bottom and only printed.
                MainActivity activity = (MainActivity) getActivity();
                if (activity.resetSkipFirst) {
                    skipFirst = false;
                }
                switch (msg.what) {
                    // Code 0: repaints the current list without replacing the adapter.
                    case 0:
                        if (servers.size() > 0)
                            emptyText.setVisibility(View.GONE);
                        else
                            emptyText.setVisibility(View.VISIBLE);

                        adapter.notifyDataSetChanged();
                        break;
                    // Code 1: sent after a pull-to-refresh or when the tab reappears with data;
                    // binds a new adapter over the same list and ends the refresh animation
                    // through finishLoading.
                    case 1:
                        loadingBar.setVisibility(View.VISIBLE);
                        listView.setLoadEnable(false);
                        adapter = new ServerAdapter(activity, servers);
                        listView.setAdapter(adapter);
                        listView.setResultSize(servers.size());
                        adapter.notifyDataSetChanged();
                        listView.finishLoading();
                        loadingBar.setVisibility(View.GONE);
                        if (servers.size() > 0)
                            emptyText.setVisibility(View.GONE);
                        else
                            emptyText.setVisibility(View.VISIBLE);
                        break;
                    // Code 2: sent after the first fetch for a tab that became visible with an
                    // empty list; binds the adapter without setResultSize or finishLoading.
                    case 2:
                        loadingBar.setVisibility(View.VISIBLE);
                        listView.setLoadEnable(false);
                        adapter = new ServerAdapter(activity, servers);
                        listView.setAdapter(adapter);
                        loadingBar.setVisibility(View.GONE);
                        if (servers.size() > 0)
                            emptyText.setVisibility(View.GONE);
                        else
                            emptyText.setVisibility(View.VISIBLE);
                        break;
                    // Code 3: obj is a localized status from getStatusText. The waiting text
                    // re-shows the dialog, the connected text retitles and then dismisses it, and
                    // any other text only updates its message. connectDialog exists only after
                    // onCreateView, so code 3 before that fails inside the catch.
                    case 3:
                        if (msg.obj.equals(getResources().getString(R.string.WAIT))) {
                            connectDialog.dismiss();
                            connectDialog.setTitle(R.string.connecting_to_vpn);
                            connectDialog.setMessage(getResources().getString(R.string.WAIT));
                            connectDialog.show();
                        } else if (msg.obj.equals(getResources().getString(R.string.CONNECTED))) {
                            connectDialog.setTitle("VPN Connected, Enjoy!");
                            connectDialog.setMessage((String) msg.obj);
                            try {
                                Thread.sleep(4);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            connectDialog.dismiss();
                        } else {
                            connectDialog.setMessage((String) msg.obj);
                        }
                        break;
                    // Code 4: obj is a raw state name such as "CONNECTED"; the steps match
                    // statusCallback.newStatus.
                    case 4:
                        String statusText = (String) msg.obj;
                        status = statusText;
                        if (servers.size() == 0)
                            return;
                        // The stored value is the 1-based row position saved by ItemClickListener;
                        // -1 means no row was tapped under this key.
                        int savedPosition = prefs.getInt(key, -1);
                        if (savedPosition < 0)
                            return;
                        int first = 0;
                        if (skipFirst)
                            first = 1;

                        // Resets each entry from first onward to "Connect" so that only the
                        // selected one shows a live state.
                        for (int i = first; i < servers.size(); i++) {
                            ServerEntry tmp = (ServerEntry) servers.get(i);
                            tmp.setStatus("Connect");

                        }

                        int size = servers.size();

                        // Clamps to the list size: saved 5 with 3 servers gives sIdx 3 and index
                        // 2. Saved 0 gives index -1, which throws, and the method returns.
                        int sIdx = savedPosition > size ? size : savedPosition;

                        ServerEntry entry;
                        try {
                            if (skipFirst)
                                entry = (ServerEntry) servers.get(sIdx - 1);
                            else
                                entry = (ServerEntry) servers.get(sIdx - 1);

                        } catch (Exception e) {
                            return;
                        }
                        final String statusTextFinal = getStatusText(statusText);
                        if (statusText.equals("CONNECTED")) {
                            // Saving on CONNECTED makes the next fetchServers put this server at
                            // index 0 and drop its duplicate from the JSON.
                            saveServer(entry);
                        }
                        entry.setStatus(statusTextFinal);
                        // Code 0 is queued before code 3, so the list repaints before the dialog
                        // text changes.
                        new Thread(new Runnable() {
                            public void run() {
                                handler.obtainMessage(0).sendToTarget();
                                Message.obtain(handler, 3, statusTextFinal).sendToTarget();

                            }
                        }).start();
                        break;

                    // Code 5: shows the empty-state view with a fresh adapter over the current
                    // list.
                    case 5:
                        loadingBar.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        listView.setLoadEnable(false);
                        adapter = new ServerAdapter(activity, servers);
                        listView.setAdapter(adapter);
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Removes every .ovpn file under the temp directory tree before a new config is written.
     */
    private void deleteOvpnFiles() {
        deleteFilesWithSuffix(getTempDir(), ".ovpn");
    }

    /**
     * Recurses into subdirectories; returns at once for a null, missing or non-directory root.
     */
    private void deleteFilesWithSuffix(File parentDir, String suffix) {
        if (parentDir == null || !parentDir.exists() || !parentDir.isDirectory())
            return;
        for (File file : parentDir.listFiles()) {
            if (file.isDirectory())
                deleteFilesWithSuffix(file, suffix);
            else if (file.getName().endsWith(suffix))
                file.delete();
        }
    }

    /**
     * Keeps only the characters isBase64Char accepts, so line breaks and spaces inside a config
     * string are dropped before decoding.
     */
    private static String stripInvalidBase64(String original) {
        StringBuffer output = new StringBuffer();
        int len = original.length();
        for (int i = 0; i < len; i++)
            if (isBase64Char((byte) original.charAt(i))) output.append(original.charAt(i));
        return output.toString();
    }

    /**
     * '=' is accepted as padding; any other byte is valid only if its ASCII entry in base64Decode
     * is not -1.
     */
    private static boolean isBase64Char(byte b) {
        if (b == '=')
            return true;
        else if (b >= 0 && b < 128)
            return (base64Decode[b] != -1);
        else
            return false;
    }

    /**
     * Finds the system temp directory by creating and deleting a throwaway file and taking its
     * parent; returns null if the file cannot be created.
     */
    public static File getTempDir() {

        File tmp = null;
        try {
            File tempFile = File.createTempFile("test", null);
            tempFile.delete();
            tmp = tempFile.getParentFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return tmp;
    }

    /**
     * Maps an OpenVPN state name to its localized display string; names not listed fall to
     * VPN_default, and a null name makes the string switch throw NullPointerException.
     */
    private String getStatusText(String text) {
        String status = "";
        switch (text) {
            case "ASSIGN_IP":
                status = getResources().getString(R.string.ASSIGN_IP);
                break;
            case "VPN_GENERATE_CONFIG":
                status = getResources().getString(R.string.VPN_GENERATE_CONFIG);
                break;
            case "CONNECTING":
                status = getResources().getString(R.string.CONNECTING);
                break;
            case "RESOLVE":
                status = getResources().getString(R.string.RESOLVE);
                break;
            case "GET_CONFIG":
                status = getResources().getString(R.string.GET_CONFIG);
                break;
            case "AUTH":
                status = getResources().getString(R.string.AUTH);
                break;
            case "WAIT":
                status = getResources().getString(R.string.WAIT);
                break;
            case "SIGINT":
                status = getResources().getString(R.string.SIGINT);
                break;
            case "DISCONNECTED":
                status = getResources().getString(R.string.DISCONNECTED);
                break;
            case "EXITING":
                status = getResources().getString(R.string.EXITING);
                break;
            case "RECONNECTING":
                status = getResources().getString(R.string.RECONNECTING);
                break;
            case "TCP_CONNECT":
                status = getResources().getString(R.string.TCP_CONNECT);
                break;
            case "CONNECTED":
                status = getResources().getString(R.string.CONNECTED);
                break;
            case "CONNECTRETRY":
                status = getResources().getString(R.string.CONNECTRETRY);
                break;
            case "NOPROCESS":
                status = getResources().getString(R.string.NOPROCESS);
                break;
            case "ADD_ROUTES":
                status = getResources().getString(R.string.ADD_ROUTES);
                break;
            default:
                status = getResources().getString(R.string.VPN_default);
        }
        return status;

    }

    /**
     * Blocking network call, run from worker threads. It returns with the list unchanged if
     * AppApplication has no instance, the status is not 200, or the body is empty; otherwise
     * servers is rebuilt before it returns.
     */
    private void fetchServers() {

        AppApplication application = AppApplication.getInstance();
        HttpClient httpClient = null;
        if (application == null) {
            return;
        }

        HttpParams params = new BasicHttpParams();
        // 5 s to open the connection, 2.5 s of silence allowed between reads.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(params,
                timeoutConnection);
        int timeoutSocket = 2500;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        try {
            // If building with the application instance throws, the activity's application context
            // is tried instead.
            httpClient = new PinnedHttpClient(application, params);
        } catch (Exception e) {
            httpClient = new PinnedHttpClient(mainActivity.getApplicationContext(), params);

        }

        // AppApplication picks the base URL and key is appended, e.g. the base followed by
        // "random" when no argument was given.
        boolean usePrimaryUrl = AppApplication.usePrimaryUrl();
        String url;
        if (usePrimaryUrl)
            url = AppApplication.getPrimaryUrl() + key;
        else
            url = AppApplication.getFallbackUrl() + key;

        HttpGet method = new HttpGet(url);

        // Only gzip is decoded below; a body in any other encoding makes gunzip throw, and the
        // generic catch turns that into a warning dialog.
        method.setHeader("Connection", "close");
        method.setHeader("Accept-Encoding", "gzip, deflate");
        // Sends the platform's default agent string from the http.agent property.
        method.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                System.getProperty("http.agent"));

        try {
            HttpResponse response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == statusCode) {
                HttpEntity entity = response.getEntity();

                InputStream inputStream;
                inputStream = entity.getContent();

                byte[] unzipped = gunzip(inputStream);
                JSONArray array = null;

                String jsonStr = new String(unzipped);
                // An empty body leaves the previous list as it was.
                if (jsonStr.isEmpty())
                    return;
                array = new JSONArray(jsonStr);
                // Clearing and then loading the cache puts the saved server, if any, at index 0;
                // ip is "" when nothing is cached.
                servers.clear();
                String ip = loadSavedServer();
                final int length = array.length();
                // Probe threads are collected so the method can join them and return only after
                // every TCP entry has been added.
                ArrayList<Thread> probes = new ArrayList<Thread>();
                for (int i = 0; i < length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    final ServerEntry entry = new ServerEntry();
                    // Skips the JSON entry whose ip matches the cached one so it is not listed
                    // twice. A missing field in a kept entry throws JSONException and ends
                    // parsing.
                    if (ip.isEmpty() || !ip.equals(object.getString("ip")) ) {

                        entry.setHostname(object.getString("hostname"));
                        entry.setCountryLong(object.getString("countrylong"));
                        entry.setCountryShort(object.getString("countryshort"));
                        entry.setIp(object.getString("ip"));
                        entry.setUptime(object.getInt("uptime"));
                        entry.setScore(object.getInt("score"));
                        entry.setSpeed(object.getInt("speed"));
                        entry.setPing(object.getInt("ping"));
                        entry.setConfigData(object
                                .getString("openvpn_configdata"));
                        entry.setProto(parseProto(object
                                .getString("openvpn_configdata")));
                        entry.setPort(parsePort(object
                                .getString("openvpn_configdata")));
                        // "Connect" is the idle label that the status handling also resets entries
                        // to.
                        entry.setStatus("Connect");
                        entry.setServerStatus("Server Status: unkown");

                        // UDP entries are added in JSON order on this thread. TCP entries are
                        // added by their probe threads in completion order, so they can interleave
                        // with later UDP entries.
                        if (entry.getProto().equalsIgnoreCase("UDP"))
                            servers.add(entry);

                        else {

                            // probe the TCP server with a non-blocking connect before listing it
                            Thread probe = new Thread(new Runnable() {

                                public void run() {
                                    int timeCount = 0;
                                    // try-with-resources closes the channel on every path,
                                    // including exceptions.
                                    try (SocketChannel sc = SocketChannel.open()) {
                                        // Non-blocking, so connect returns at once and
                                        // finishConnect can be polled with a bound.
                                        sc.configureBlocking(false);
                                        InetSocketAddress isa = new InetSocketAddress(
                                                entry.getIp(), entry.getPort());

                                        if (sc.connect(isa)) {
                                            sc.close();
                                        } else {
                                            try {
                                                // Polls for about one second at most, with two 500
                                                // ms sleeps. A refused connection makes
                                                // finishConnect throw, which lands in the outer
                                                // catch.
                                                while (!sc.finishConnect()
                                                        && timeCount < 2) {
                                                    timeCount++;
                                                    Thread.sleep(500);
                                                }
                                                sc.close();
                                            } catch (Exception e) {
                                                throw e;
                                            }

                                        }

                                        // timeCount is 2 only when both waits were used. Each path
                                        // adds the entry once, labelled unreachable, Alive or
                                        // unkown.
                                        if (timeCount == 2) {
                                            entry.setServerStatus("Server Status: unreachable");
                                            servers.add(entry);
                                        } else {
                                            entry.setServerStatus("Server Status: Alive");
                                            servers.add(entry);
                                        }
                                    } catch (Exception e) {
                                        entry.setServerStatus("Server Status: unkown");
                                        servers.add(entry);
                                    }
                                }
                            });
                            probe.start();
                            probes.add(probe);
                        }
                    }

                }
                // Joining here means the handler message posted after fetchServers sees every
                // probed entry.
                for (Thread probe : probes)
                    probe.join();
            }
        } catch (JSONException e) {

        } catch (Exception e) {
            // Network, gzip or port-parsing failures show warning dialog 1; if mainActivity is
            // null or the dialog cannot be shown, that error is printed as well. A JSONException,
            // caught just above, is ignored and keeps the entries already added.
            try {
                WarningDialog.create(1).show(mainActivity.getSupportFragmentManager(), "Warning!");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole gzip stream into memory in 4096-byte chunks and closes both streams. Any
     * failure, checked or not, is rethrown unchanged through sneakyRethrow.
     */
    public static byte[] gunzip(InputStream inputStream) {
        try (InputStream compressed = inputStream;
             GZIPInputStream gzipStream = new GZIPInputStream(compressed)) {
            ByteArrayOutputStream unzippedStream = new ByteArrayOutputStream();

            byte[] byteData = new byte[4096];

            for (int c = gzipStream.read(byteData); c != -1; c = gzipStream.read(byteData))
                unzippedStream.write(byteData, 0, c);

            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // data.
            unzippedStream.close();

            return unzippedStream.toByteArray();
        } catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }

    /**
     * Throws the given Throwable without wrapping it: the unchecked cast to T lets a checked
     * exception pass undeclared, and the RuntimeException return type only lets callers write
     * throw sneakyRethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Pull-to-refresh callback from AutoListView. The fetch runs off the UI thread, and code 1 is
     * posted when it finishes, including after an early return.
     */
    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            public void run() {
                fetchServers();
                handler.obtainMessage(1).sendToTarget();
            }
        }).start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Any Activity host is cast to MainActivity; a different host type throws
            // ClassCastException here.
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Replaces the calling thread's StrictMode policy with one that permits all disk and
        // network operations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        Bundle args = getArguments();
        // Without arguments the key falls back to "random", which then serves as both URL suffix
        // and preferences key.
        key = args != null ? args.getString("text") : "random";

        // The preferences file "TEST" holds the last tapped position for each key.
        prefs = this.getActivity()
                .getSharedPreferences("TEST", Context.MODE_PRIVATE);
        mainActivity = (MainActivity) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout is not attached to container here.
        View layout = LayoutInflater.from(getActivity()).inflate(
                R.layout.news_fragment, null);
        listView = layout.findViewById(R.id.mListView);
        emptyText = layout.findViewById(R.id.item_textview);
        loadingBar = layout.findViewById(R.id.detail_loading);
        loadingBar.setVisibility(View.VISIBLE);
        // A tap starts or stops a VPN, and a pull goes to onRefresh.
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnRefreshListener(this);
        adContainer = layout.findViewById(R.id.native_ad_unit);


        MainActivity activity = (MainActivity) getActivity();


        // Dialog reused by handler code 3 for connection progress.
        connectDialog = new ProgressDialog(activity);

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach, so the warning path in fetchServers throws on it and only prints the
        // error.
        mainActivity = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private LinearLayout adContainer;

    /**
     * On becoming visible, an empty list triggers a background fetch followed by code 2; otherwise
     * code 1 rebinds the existing data. This can run before onCreateView, and then the handler's
     * view access fails inside its catch.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (servers == null || servers.size() == 0) {
                new Thread(new Runnable() {
                    public void run() {
                        fetchServers();
                        handler.obtainMessage(2).sendToTarget();
                    }
                }).start();
            } else {
                handler.obtainMessage(1).sendToTarget();
            }

        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Reads the deflate-compressed serialized ServerEntry from cacheFilePath, resets its label,
     * appends it to servers and returns its ip. Any failure, including a null path or a missing
     * file, returns "".
     */
    public String loadSavedServer() {
        try (FileInputStream file = new FileInputStream(cacheFilePath);
             ObjectInputStream ois = new ObjectInputStream(new InflaterInputStream(file))) {
            ServerEntry entry = (ServerEntry) ois.readObject();
            entry.setStatus("Connect");
            servers.add(entry);
            return entry.getIp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setCacheKey(String key) {
        this.key = key;
        // The File is concatenated as its path, so key "jp" gives the temp directory path followed
        // by "/jp.bin".
        cacheFilePath = getTempDir() + "/" + key + ".bin";
    }

    /**
     * Overwrites the cache file with one serialized entry inside deflate compression, the format
     * loadSavedServer reads back; errors are printed and ignored.
     */
    void saveServer(ServerEntry entry) {
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new DeflaterOutputStream(new FileOutputStream(cacheFilePath)))) {
            oos.writeObject(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An entry in an active state is stopped on tap; any other entry has its config written to a
     * file and a VPN start requested through MainActivity.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long rowId) {
            // Rows without a tag are ignored.
            if (view.getTag() == null)
                return;
            // Row positions are 1-based against servers: position 1 is servers[0].
            final ServerEntry entry = (ServerEntry) servers.get(position - 1);
            MainActivity activity = (MainActivity) getActivity();
            // Set on every tap, so the activity holds the handler of the fragment whose row was
            // tapped last.
            activity.statusHandler = handler;
            // commit writes synchronously, so status updates that follow read this position.
            prefs.edit().putInt(key, position).commit(); // keep current server
            // Compared with localized strings because an entry's status holds getStatusText output
            // once a status has arrived.
            if (entry.getStatus().equals(getResources().getString(R.string.CONNECTED))
                    || entry.getStatus().equals(getResources().getString(R.string.CONNECTRETRY))
                    || entry.getStatus().equals(getResources().getString(R.string.CONNECTING)) ||
                    entry.getStatus().equals(getResources().getString(R.string.TCP_CONNECT)) ||
                    entry.getStatus().equals(getResources().getString(R.string.RECONNECTING)) ||
                    entry.getStatus().equals(getResources().getString(R.string.WAIT))) {
                try {
                    activity.stopVpn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marked disconnected at once; code 0 repaints the row.
                entry.setStatus(getResources().getString(R.string.DISCONNECTED));
                handler.obtainMessage(0).sendToTarget();
            } else {

                final ServerEntry selected;
                if (skipFirst)
                    selected = (ServerEntry) servers.get(position - 1);
                else
                    selected = (ServerEntry) servers.get(position - 1);

                String data = selected.getConfigData();
                // The config goes to the activity's cache directory as hostname_countryShort.ovpn,
                // e.g. host "vpn1" in "JP" gives vpn1_JP.ovpn.
                activity.configFilePath = activity.getCacheDir().getAbsolutePath() + "//" + selected.getHostname() + "_" +
                        selected.getCountryShort() + ".ovpn";
                configName = selected.getHostname() + "_" + selected.getCountryShort();
                // Removes .ovpn files under the temp directory tree before the new config is
                // written to the cache directory.
                deleteOvpnFiles();
                try (FileOutputStream fos = new FileOutputStream(activity.configFilePath)) {
                    // A decode or write failure shows warning dialog 3 and ends the tap without
                    // starting anything.
                    fos.write(decodeBase64(data));

                } catch (Exception e) {
                    try {
                        WarningDialog.create(3).show(getFragmentManager(), "Warning!");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                    return;
                }
                SharedPreferences pref = activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                // The counter goes up on every start. When its value mod 3 is 2 (2, 5, 8, ...),
                // the connection goes through connectSelected with configName, otherwise through
                // startVpn(2). With no stored value, the first three taps use startVpn, startVpn,
                // connectSelected.
                int id = pref.getInt("id31", 0);
                if (id % 3 == 2) {
                    pref.edit().putInt("id31", id + 1).commit();
                    activity.configName = configName;
                    activity.connectSelected();
                } else {
                    pref.edit().putInt("id31", id + 1).commit();
                    try {
                        // A RemoteException from startVpn shows warning dialog 2.
                        activity.startVpn(2);
                    } catch (RemoteException e) {
                        try {
                            WarningDialog.create(2).show(getFragmentManager(), "Warning!");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    private boolean flag = false;
    /**
     * OpenVPN status callback with the same lookup as handler code 4. It changes only the entry
     * objects and leaves all view work to handler through codes 0 and 3.
     */
    private IOpenVPNStatusCallback statusCallback = new IOpenVPNStatusCallback.Stub() {

        @Override
        public void newStatus(String uuid, String state, String message,
                              String level) {

            status = state;
            if (servers.size() == 0)
                return;
            // The 1-based position stored by the last tap; -1 means no row was selected under this
            // key.
            int savedPosition = prefs.getInt(key, -1);
            if (savedPosition < 0)
                return;
            int first = 0;
            if (skipFirst)
                first = 1;

            for (int i = first; i < servers.size(); i++) {
                ServerEntry tmp = (ServerEntry) servers.get(i);
                tmp.setStatus("Connect");

            }

            int size = servers.size();

            // Same clamp as code 4: a saved position past the end selects the last entry, and 0
            // makes get throw and return.
            int sIdx = savedPosition > size ? size : savedPosition;

            ServerEntry entry;
            try {
                if (skipFirst)
                    entry = (ServerEntry) servers.get(sIdx - 1);
                else
                    entry = (ServerEntry) servers.get(sIdx - 1);

            } catch (Exception e) {
                return;
            }
            final String statusText = getStatusText(state);
            if (state.equals("CONNECTED")) {
                // Saving on CONNECTED puts this server first on the next fetch.
                saveServer(entry);
            }
            entry.setStatus(statusText);
            new Thread(new Runnable() {
                public void run() {
                    handler.obtainMessage(0).sendToTarget();
                    Message.obtain(handler, 3, statusText).sendToTarget();

                }
            }).start();

        }
    };

}
