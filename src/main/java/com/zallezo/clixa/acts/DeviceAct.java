/*
 * Binds DeviceAdapter directly to the app's shared devices list and publishes it as
 * app.deviceAdapter while the screen is open; onDestroy clears that reference. Every menu action
 * and every dialog save becomes a DeviceTask. The task changes the database through DeviceDao off
 * the main thread, rescans with RokuFinder, then redraws the list and toasts the device count. The
 * selected device's IP is kept in the SEL_DEV_IP preference, and its value at creation is
 * remembered, so closing the screen reconnects only when the selection changed.
 */
package com.zallezo.clixa.acts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.clixa.App;
import com.zallezo.clixa.R;
import com.zallezo.clixa.RokuDevice;
import com.zallezo.clixa.RokuFinder;
import com.zallezo.clixa.db.DeviceDao;

/**
 * Lists the found and saved Roku devices, picks the selected one, and adds, edits, deletes and
 * clears saved devices; each change is followed by a rescan.
 */
public class DeviceAct extends AppCompatActivity
{
	/**
	 * Actions for DeviceTask: RESCAN skips the database, SAVE and DELETE change one device, and
	 * any other action that reaches the database step clears all saved devices.
	 */
	private static final int RESCAN = 0;
	private static final int SAVE = 1;
	private static final int DELETE = 2;
	private static final int CLEAR = 3;

	private App app;
	private DeviceAdapter adapter;
	private ListView deviceList;
	private String selectedOnOpen;
	/**
	 * List position captured when the context menu opens and read back when an item is chosen; it
	 * is -1 until a menu has opened.
	 */
	private int contextPosition = -1;

	/**
	 * Renames a device; one added by hand (no serial) also gets a new IP.
	 */
	public void editDevice(int position)
	{
		// The object taken from the shared list is edited in place, and that same object is then
		// saved.
		final RokuDevice device = app.devices.get(position);
		showDeviceDialog(R.string.edit_device, device, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				device.setName(dialogText(dialog, R.id.edtName));
				// A null UUID marks a device added by hand; for a found device the IP field is
				// hidden and its text is ignored.
				if(device.getUuid() == null)
					device.setLocation(dialogText(dialog, R.id.edtIp));
				new DeviceTask(SAVE, device).execute();
			}
		});
	}

	private void addDevice()
	{
		showDeviceDialog(R.string.add_device, null, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// A new device always gets a null UUID, which is the same mark that editDevice and
				// showDeviceDialog use for a hand-added device.
				new DeviceTask(SAVE, new RokuDevice(null, dialogText(dialog, R.id.edtIp), dialogText(dialog, R.id.edtName))).execute();
			}
		});
	}

	/**
	 * The IP field shows only for a new device or one added by hand.
	 */
	private void showDeviceDialog(int title, RokuDevice device, DialogInterface.OnClickListener onSave)
	{
		// Inflated without a parent view, because the AlertDialog takes the view through setView.
		View view = LayoutInflater.from(this).inflate(R.layout.dev_edit_dlg, null);
		if(device != null)
		{
			((EditText)view.findViewById(R.id.edtName)).setText(device.getName());
			((EditText)view.findViewById(R.id.edtIp)).setText(device.getHost());
			if(device.getUuid() != null)
				view.findViewById(R.id.edtIp).setVisibility(View.GONE);
		}
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setView(view)
		.setPositiveButton(R.string.save, onSave)
		.setNegativeButton(R.string.cancel, null)
		.show();
	}

	private String dialogText(DialogInterface dialog, int id)
	{
		// Reads the field from the dialog given to the click listener. The text is trimmed, so a
		// name made only of spaces is saved with nothing in it.
		return ((EditText)((AlertDialog)dialog).findViewById(id)).getText().toString().trim();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = ((App)getApplication());
		setContentView(R.layout.dev_act);
		// Remembered so it can be compared with the selection when the screen closes.
		selectedOnOpen = PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_IP", null);
		adapter = new DeviceAdapter(this, R.layout.dev_list_itm, app.devices);
		deviceList = findViewById(R.id.lstDevices);
		deviceList.setAdapter(adapter);
		// Set after the list is bound and cleared again in onDestroy.
		app.deviceAdapter = adapter;
	}

	/**
	 * The channels belong to the selected Roku, so they are loaded again when it changed.
	 */
	@Override
	protected void onDestroy()
	{
		app.deviceAdapter = null;
		String selected = PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_IP", null);
		// A cleared selection (null) does not reconnect, and reselecting the same IP does not
		// either.
		if(selected != null && !selected.equals(selectedOnOpen))
			app.connectSelectedDevice();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.dev_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.mnuAddDevice:
				addDevice();
				return true;
			case R.id.mnuRescan:
				new DeviceTask(RESCAN, null).execute();
				return true;
			case R.id.mnuClearDevices:
				new DeviceTask(CLEAR, null).execute();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Stores which row opened the menu, because onContextItemSelected needs the position and
		// this code does not take it from the chosen item.
		contextPosition = deviceList.getPositionForView(v);
		getMenuInflater().inflate(R.menu.dev_ctx_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The list can change between opening the menu and choosing an item, since each DeviceTask
		// rescans. An out-of-range position therefore falls through to the default handling.
		if(contextPosition < 0 || contextPosition >= app.devices.size())
			return super.onContextItemSelected(item);
		switch(item.getItemId())
		{
			case R.id.mnuEditDevice:
				editDevice(contextPosition);
				return true;
			case R.id.mnuDeleteDevice:
				new DeviceTask(DELETE, app.devices.get(contextPosition)).execute();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Applies one change to the saved devices, if any, then rescans and shows the new list.
	 */
	private class DeviceTask extends AsyncTask<Void, Void, Void>
	{
		private final int action;
		private final RokuDevice device;

		DeviceTask(int action, RokuDevice device)
		{
			this.action = action;
			this.device = device;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// RESCAN goes straight to the scan; every other action changes the database first.
			if(action != RESCAN)
			{
				DeviceDao dao = new DeviceDao(DeviceAct.this);
				try
				{
					dao.open();
					if(action == SAVE)
						dao.saveDevice(device);
					else if(action == DELETE)
						dao.deleteDevice(device);
					else
						dao.clearDevices();
				}
				catch (Exception e)
				{
					// A database failure is only logged, and the rescan below still runs.
					Log.e("QR_ALEXA", "DeviceAct.DeviceTask", e);
				}
				finally
				{
					// Runs whether or not the change succeeded.
					dao.close();
				}
			}
			(new RokuFinder()).updateDevices(app);
			// The rescan above runs for every action, even after a failed change; onPostExecute
			// then reports the count of app.devices.
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Back on the main thread: redraws the shared list and toasts how many devices it now
			// holds.
			adapter.notifyDataSetChanged();
			Toast.makeText(DeviceAct.this, getString(R.string.roku_devices_toast, app.devices.size()), Toast.LENGTH_SHORT).show();
		}
	}
}
