/*
 * Backs a ListView of messages, each with a time and a direction. Rows are only appended, in
 * order, and never removed. Sent messages are drawn left-aligned and received ones right-aligned.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britelix.ucam_twz.R;

import java.util.ArrayList;
import java.util.List;

public class GPCamRemoteMsgAdapter  extends BaseAdapter {
	private Context	mContext;

	private LayoutInflater mLayoutInflater;
	private List<RemoteMsgItem> mFileListItems;

	/**
	 * bsend marks a sent message; false means received.
	 */
	class RemoteMsgItem {
		String	msg;
		String	time;
		boolean	bsend;
	}

	public GPCamRemoteMsgAdapter(Context c) {
		mFileListItems = new ArrayList<RemoteMsgItem>();
		this.mContext = c;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mFileListItems.size();
	}

	/**
	 * Appends and refreshes the list; notifyDataSetChanged must run on the UI thread.
	 */
	public void addItem(String msg, String time, boolean bsend) {
		RemoteMsgItem	item = new RemoteMsgItem();
		item.msg = msg;
		item.time = time;
		item.bsend = bsend;

		mFileListItems.add(item);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return mFileListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions work as ids because rows are only appended, so an existing row's position
		// never changes.
		return position;
	}

	static class ViewHolder {
		TextView mtvMsg;
		TextView mtvTime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		// Inflates with attachToRoot false, so the ListView adds the row itself, and caches the
		// text views in the tag for recycled rows.
		if ( convertView == null ) {
			view = mLayoutInflater.inflate(R.layout.activity_gpcam_remote_msgitem, parent, false);
			holder = new ViewHolder();
			holder.mtvMsg = (TextView) view.findViewById(R.id.msg);
			holder.mtvTime = (TextView) view.findViewById(R.id.time);
			view.setTag(holder);
		}
		else{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		RemoteMsgItem listItem = (RemoteMsgItem) getItem(position);
		if ( listItem != null ) {
			holder.mtvMsg.setText(listItem.msg);
			holder.mtvTime.setText(listItem.time);
			// Gravity is set on both branches so that a recycled row never keeps the previous
			// row's alignment.
			if ( listItem.bsend ) {
				holder.mtvMsg.setGravity(Gravity.LEFT);
				holder.mtvTime.setGravity(Gravity.LEFT);
			}
			else {
				holder.mtvMsg.setGravity(Gravity.RIGHT);
				holder.mtvTime.setGravity(Gravity.RIGHT);
			}
		}

		return view;
	}
}
