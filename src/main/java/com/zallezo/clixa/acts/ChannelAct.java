/*
 * Copies the app's channel map into a sorted local list at creation and hands that list to
 * ChannelAdapter; the adapter reads each row's other names through getNamesForId, which scans the
 * app's shared otherNames list on every call. Editing goes out to OtherNameAct with the channel's
 * id and name. Any OK result reloads otherNames in the app before the rows are redrawn.
 */
package com.zallezo.clixa.acts;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallezo.clixa.App;
import com.zallezo.clixa.KeyValue;
import com.zallezo.clixa.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the selected Roku's channels sorted by name, each with its other names; a tap edits the
 * other names in OtherNameAct.
 */
public class ChannelAct extends AppCompatActivity
{
	private App app;
	private ChannelAdapter adapter;
	/**
	 * A snapshot filled once in onCreate; later changes to app.channels do not reach it.
	 */
	private List<KeyValue> channels = new ArrayList<KeyValue>();

	/**
	 * The other names stored for one channel id, in stored order.
	 */
	public List<String> getNamesForId(String id)
	{
		// A linear pass over every stored pair, so a channel with no other names gets an empty
		// list.
		List<String> names = new ArrayList<String>();
		for(KeyValue kv : app.otherNames)
		{
			if(id.equals(kv.getKey()))
				names.add(kv.getValue());
		}
		return names;
	}

	public void editOtherName(KeyValue channel)
	{
		Intent intent = new Intent(this, OtherNameAct.class);
		intent.putExtra("appId", channel.getKey());
		intent.putExtra("appName", channel.getValue());
		// onActivityResult does not check this request code; any OK result triggers the reload.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = ((App)getApplication());
		setContentView(R.layout.ch_act);
		channels.addAll(app.channels.values());
		// KeyValue's own ordering decides the row order.
		Collections.sort(channels);
		RecyclerView list = findViewById(R.id.lstChannels);
		list.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ChannelAdapter(this, channels);
		list.setAdapter(adapter);
	}

	/**
	 * Saved other names are loaded again, then the rows show them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK)
		{
			app.new OtherNamesLoadTask()
			{
				@Override
				protected void onPostExecute(List<KeyValue> result)
				{
					// The task's own post-step runs first, and the redraw after it makes the rows
					// read the reloaded names.
					super.onPostExecute(result);
					adapter.notifyDataSetChanged();
				}
			}.execute();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
