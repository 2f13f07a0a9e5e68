/*
 * Shows each channel as a RecyclerView row, with its value as the app name and, beneath it, the
 * other names the activity holds for its key. Rows are built in onCreateViewHolder and filled in
 * onBindViewHolder. A tap on a row's container goes through ChannelClickListener back to the
 * activity, carrying the KeyValue at that position. The adapter keeps the list reference it is
 * given and reads it both when binding and when a click arrives.
 */
package com.zallezo.clixa.acts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallezo.clixa.KeyValue;
import com.zallezo.clixa.R;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

	private ChannelAct activity;
	private List<KeyValue> channels;

	public ChannelAdapter(ChannelAct activity, List<KeyValue> channels) {
		this.activity = activity;
		this.channels = channels;
	}

	/**
	 * Joins the names with ", " and then cuts the trailing separator, so ["A","B"] gives "A, B, "
	 * and then "A, B". An empty list leaves "" and falls back to the no-other-names string. A
	 * single empty name does the same, because its ", " is not longer than two.
	 */
	private String formatOtherNames(String channelId) {
		List<String> otherNames = activity.getNamesForId(channelId);
		String names = "";
		for (String name : otherNames) {
			names = names + name + ", ";
		}
		return names.length() > 2 ? names.substring(0, names.length()-2) : activity.getString(R.string.no_other_names);
	}

	@Override
	public int getItemCount() {
		return channels.size();
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id.
		return position;
	}

	@Override
	public void onBindViewHolder(ChannelViewHolder holder, int position) {
		KeyValue kv = channels.get(position);
		holder.appNameText.setText(kv.getValue());
		holder.otherNamesText.setText(formatOtherNames(kv.getKey()));
	}

	@Override
	public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(R.layout.ch_list_itm, parent, false);
		return new ChannelViewHolder(view, new ChannelViewHolder.ChannelClickListener() {
			@Override
			public void onItemClick(int position) {
				// channels is read at click time, so the item clicked is the one now at that
				// position; a row with no position (being updated or removed) is ignored.
				if (position != RecyclerView.NO_POSITION)
					activity.editOtherName(channels.get(position));
			}
		});
	}

	/**
	 * Looks up the row's views once. The click listener reports getAdapterPosition at tap time, so
	 * a recycled holder reports the row it currently shows.
	 */
	public static class ChannelViewHolder extends RecyclerView.ViewHolder {
		public final TextView otherNamesText;
		public final TextView appNameText;
		public final View container;

		public ChannelViewHolder(View view, final ChannelClickListener listener) {
			super(view);
			container = view.findViewById(R.id.lytChannel);
			appNameText = view.findViewById(R.id.txtAppName);
			otherNamesText = view.findViewById(R.id.txtOtherNames);
			container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					listener.onItemClick(getAdapterPosition());
					}
				});
		}

		public interface ChannelClickListener {
			void onItemClick(int position);
		}
	}
}
