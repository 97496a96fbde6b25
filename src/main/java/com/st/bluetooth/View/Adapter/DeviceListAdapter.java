/*
 * Shows discovered devices in a RecyclerView, one row per DeviceItem with its name, address and a
 * connect button. The adapter reads rows straight from the list it was given, so changes to that
 * list appear once the owner calls notifyDataSetChanged. A row's connect button calls
 * MainActivity.connectDevice with that row's position, so the context passed in must be that
 * activity.
 */
package com.st.bluetooth.View.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.st.bluetooth.Model.DeviceItem;
import com.st.bluetooth.View.MainActivity;
import com.st.smartplug.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private Context context;
    private List<DeviceItem> deviceList;

    public DeviceListAdapter(Context context, List<DeviceItem> myDataset) {
        this.context = context;
        deviceList = myDataset;
    }

    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_device, parent, false);
        // The holder receives the list cast to ArrayList, so the list given to the constructor
        // must be an ArrayList.
        ViewHolder vh = new ViewHolder(v,context,(ArrayList<DeviceItem>)deviceList);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        //get item position from device list.
        DeviceItem device=deviceList.get(position);

        // A device with no name still gets a row, labelled n/a.
        if (device.getDeviceName() != null) {
            holder.txtHeader.setText(device.getDeviceName());
        } else {
            holder.txtHeader.setText("n/a");
        }
        holder.txtAddress.setText(device.getDeviceAddress());
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        public Button btnConnect;

        public View layout;
        public TextView txtHeader;
        public TextView txtAddress;

        public boolean clicked = false;
        public int clickPosition;

        public ViewHolder(View v,final Context context,ArrayList<DeviceItem> dl) {
            super(v);
            // This writes the enclosing adapter's deviceList field, and the value written is the
            // same list the adapter passed in.
            deviceList=dl;
            txtHeader = v.findViewById(R.id.device_name);
            txtAddress = v.findViewById(R.id.device_address);
            btnConnect = v.findViewById(R.id.btn_connect);
            // The position is read when the button is pressed, not when the row was bound, so it
            // follows rows that have moved since binding.
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)context).connectDevice(getAdapterPosition());
                    clicked = true;
                    clickPosition=getAdapterPosition();
                }
            });
            clicked = false;
        }

    }
}
