/*
 * Keeps the latest peer list, replaced whole on each update, and shows each peer as one text row
 * built from the list_item layout and VideoAdapter's holder; a click hands that row's
 * WifiP2pDevice to the listener fixed at construction.
 */
package nextcode.iplayer2.adapter;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextcode.iplayer2.R;

/**
 * Lists the Wi-Fi Direct peers by name. A tap picks the device.
 */
public class DeviceAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder>
{
    private final List<WifiP2pDevice> devices = new ArrayList<>();
    private final OnDeviceClickListener listener;

    public DeviceAdapter(OnDeviceClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Replaces the rows with the latest peer list.
     */
    public void setDevices(WifiP2pDeviceList list)
    {
        // Clearing first drops peers that have vanished, and the whole set is redrawn since any
        // row may have changed; the argument must not be null.
        devices.clear();
        devices.addAll(list.getDeviceList());
        notifyDataSetChanged();
    }

    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The list_item layout's root has to be a TextView for this cast to succeed.
        return new VideoAdapter.ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoAdapter.ViewHolder holder, int position)
    {
        // The device is captured at bind time, so a click reports the peer this row was last bound
        // to.
        final WifiP2pDevice device = devices.get(position);

        holder.textView.setText(device.deviceName);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onDeviceSelected(device);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return devices.size();
    }

    public interface OnDeviceClickListener
    {
        void onDeviceSelected(WifiP2pDevice device);
    }
}
