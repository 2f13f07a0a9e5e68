/*
 * Fills a ListView row for each RokuDevice with a radio button, name, serial and address, reusing
 * inflated rows through a view holder kept in the row's tag. The selected device lives in default
 * shared preferences under SEL_DEV_IP and SEL_DEV_NAME. Tapping a radio button writes both and
 * redraws the list, and each bind checks the button only when the stored IP equals that device's
 * host. Tapping the text area asks DeviceAct to edit the device at that position.
 */
package com.zallezo.clixa.acts;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zallezo.clixa.R;
import com.zallezo.clixa.RokuDevice;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<RokuDevice> {
	private final DeviceAct activity;
	private final LayoutInflater inflater;
	private final List<RokuDevice> devices;
	private final int layoutRes;

	public DeviceAdapter(Context context, int layoutResourceId, List<RokuDevice> objects) {
		super(context, layoutResourceId, objects);
		// The context must be a DeviceAct, or this cast throws ClassCastException.
		activity = (DeviceAct) context;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutRes = layoutResourceId;
		devices = objects;
	}

	static class DeviceViewHolder {
		RadioButton selectButton;
		View layoutTexts;
		TextView nameText;
		TextView serialText;
		TextView addressText;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);

			holder = new DeviceViewHolder();
			holder.selectButton = convertView.findViewById(R.id.dSel);
			holder.layoutTexts = convertView.findViewById(R.id.lytTexts);
			holder.nameText = convertView.findViewById(R.id.dName);
			holder.serialText = convertView.findViewById(R.id.dSNum);
			holder.addressText = convertView.findViewById(R.id.dAdrs);

			// Set once per inflated row. It reads the device from the button's tag, which each
			// bind replaces, so a recycled row still acts on its current device.
			holder.selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RokuDevice selected = (RokuDevice) v.getTag();
					// commit writes synchronously, so the rebind triggered by notifyDataSetChanged
					// already sees the new IP and every other row's button turns off.
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("SEL_DEV_IP", selected.getHost()).putString("SEL_DEV_NAME", selected.getName()).commit();
					notifyDataSetChanged();
				}
			});

			// Registered only when the row is first inflated, since the same view is reused
			// afterwards.
			activity.registerForContextMenu(holder.layoutTexts);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		holder.selectButton.setTag(devices.get(position));
		// A device with a null host is never checked, because equals(null) is false.
		holder.selectButton.setChecked(PreferenceManager.getDefaultSharedPreferences(activity).getString("SEL_DEV_IP", "").equals(devices.get(position).getHost()));

		holder.nameText.setText(devices.get(position).getName() == null ? "-" : devices.get(position).getName());
		// A null uuid marks a manually added device; otherwise the serial is shown after its
		// label.
		holder.serialText.setText(devices.get(position).getUuid() == null ? activity.getString(R.string.manually_added) : activity.getString(R.string.serial_no) + devices.get(position).getUuid());
		holder.addressText.setText(devices.get(position).getHost() == null ? activity.getString(R.string.ip_not_found)  : activity.getString(R.string.ip_adrs) + devices.get(position).getHost());

		// Replaced on every bind because it captures position. Keeping the first listener would
		// edit the wrong device once the row is recycled.
		holder.layoutTexts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.editDevice(position);
			}
		});
		return convertView;
	}
}
