/*
 * Feeds a ListView from a list of servers: getCount and getItem read that list directly, and
 * getView fills one server_item row per element with five texts built from a ServerEntry. A row is
 * inflated only when no recycled view is offered. Its five TextViews are found once and kept in a
 * ViewHolder stored as the row's tag, so a reused row skips the findViewById lookups. The list is
 * typed List<Object>, but getView casts every element to ServerEntry.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ovpnspider.R;

import java.util.List;

import model.ServerEntry;

/**
 * Rows of the server list
 */
public class ServerAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * Kept as the caller's own list object, so elements the caller adds or replaces are what
     * getCount and getView see next.
     */
    private final List<Object> servers;

    public ServerAdapter(Activity activity, List<Object> servers) {
        this.activity = activity;
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names the same server only while the list keeps
        // its order.
        return position;
    }

    static class ViewHolder {
        TextView name;
        TextView address;
        TextView speed;
        TextView serverStatus;
        TextView status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.server_item, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.server_name);
            holder.address = convertView.findViewById(R.id.server_address);
            holder.speed = convertView.findViewById(R.id.server_speed);
            holder.serverStatus = convertView.findViewById(R.id.server_status);
            holder.status = convertView.findViewById(R.id.connect_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServerEntry entry = (ServerEntry) servers.get(position);
        holder.name.setText(entry.getHostname() + " (" + entry.getCountryLong() + ")");
        holder.address.setText(entry.getIp() + "  " + entry.getProto() + " " + entry.getPort());
        holder.speed.setText("Ping " + entry.getPing() + " ms, speed " + entry.getSpeed() + " bit/s");
        holder.serverStatus.setText(entry.getServerStatus());
        holder.status.setText(entry.getStatus());
        return convertView;
    }
}
