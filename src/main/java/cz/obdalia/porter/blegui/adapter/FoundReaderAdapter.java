/*
 * Shows an array of scanned devices as list rows, each with a label, a signal icon and a signal
 * value. setReaders() and clear() replace the whole array and call notifyDataSetChanged() so the
 * list redraws, and a null array counts as zero rows. getView() reuses row views through a
 * ViewHolder kept as the view tag.
 */
package cz.obdalia.porter.blegui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.obdalia.porter.blegui.DeviceUtils;
import cz.obdalia.porter.blegui.model.ScannedDevice;
import cz.obdalia.porter.secamcctv.R;

public class FoundReaderAdapter extends BaseAdapter {

    private Context context;
    private ScannedDevice[] readers;

    public FoundReaderAdapter(Context context) {
        this.context = context;
    }

    public ScannedDevice getReader(int index) {
        // Returns null for an index past the end or when no array is set.
        return (readers != null && index < readers.length) ? readers[index] : null;
    }

    public void clear() {
        this.readers = null;
        notifyDataSetChanged();
    }

    public void setReaders(ScannedDevice[] readers) {
        this.readers = readers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (readers != null) ? readers.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return getReader(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Paired by index with signalIcons: a row gets the icon of the first threshold its RSSI is
     * below. For example, -60 is not below -85 or -80 but is below -55, so it gets ic_signal2,
     * while -90 gets ic_signal0.
     */
    private static final int[] signalThresholds = new int[]{-85, -80, -55, -40, 0};
    private static final int[] signalIcons = new int[]{
            R.drawable.ic_signal0, R.drawable.ic_signal1, R.drawable.ic_signal2,
            R.drawable.ic_signal3, R.drawable.ic_signal4};

    static class ViewHolder {
        TextView label;
        ImageView signalIcon;
        TextView signalText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;
        // A row view is inflated only when none is handed in for reuse; its child views are looked
        // up once and kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_found_reader,
                    container, false);

            holder = new ViewHolder();
            holder.label = (TextView)convertView.findViewById(R.id.readerLabel);
            holder.signalIcon = (ImageView)convertView.findViewById(R.id.readerSignalStrengthIcon);
            holder.signalText = (TextView)convertView.findViewById(R.id.readerSignalStrength);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        ScannedDevice reader = getReader(position);
        // Falls back to the address when the name is null or empty.
        if (reader.getName() != null && !reader.getName().isEmpty()) {
            holder.label.setText(reader.getName());
        } else {
            holder.label.setText(reader.getAddress());
        }
        for (int i = 0; i < signalThresholds.length; i++) {
            if (reader.getRssi() < signalThresholds[i]) {
                holder.signalIcon.setImageDrawable(context.getResources().getDrawable(signalIcons[i]));
                break;
            }
        }
        holder.signalText.setText(String.valueOf(DeviceUtils.toDeviceValue(reader.getRssi())));

        return convertView;
    }
}
