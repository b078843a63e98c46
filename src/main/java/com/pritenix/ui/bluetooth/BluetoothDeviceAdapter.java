/*
 * Renders each BluetoothDeviceItem as a row showing its name and address, using the row layout
 * given to the constructor. Row views are reused, and their TextView lookups are cached in a
 * ViewHolder kept in the view's tag.
 */
package com.pritenix.ui.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritenix.comm.R;

import java.util.List;

public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDeviceItem> {
    private Context context = null;
    private int layoutResource = 0;

    public BluetoothDeviceAdapter(Context context, int layoutResource, List<BluetoothDeviceItem> items) {
        super(context, layoutResource, items);
        this.context = context;
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view. Passing false keeps the row
        // from being attached to the parent, which the ListView does itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.nameView = (TextView) convertView.findViewById(R.id.textName);
            vh.addressView = (TextView) convertView.findViewById(R.id.textAddress);
            convertView.setTag(vh);
        }

        // Recycled rows already carry their holder, so findViewById runs once per inflated row.
        ViewHolder vh = (ViewHolder) convertView.getTag();
        if (vh != null) {
            vh.device = getItem(position);
            if (vh.device != null) {
                vh.nameView.setText(vh.device.name);
                vh.addressView.setText(vh.device.address);
            }
        }
        return convertView;
    }

    /**
     * Per-row cache of the two text views and the item last bound to the row.
     */
    private class ViewHolder {
        protected TextView nameView;
        protected TextView addressView;
        protected BluetoothDeviceItem device;
    }
}
