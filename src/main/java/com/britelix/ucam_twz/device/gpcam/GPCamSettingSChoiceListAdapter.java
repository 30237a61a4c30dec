/*
 * Backs a single-choice dialog list whose rows pair a display name with the value sent to the
 * device. setChoice marks one index and clears all the others, and getChoice returns the first
 * marked row or null. Each row shows its state through the selected state of a radio image.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;

import java.util.ArrayList;
import java.util.List;

public class GPCamSettingSChoiceListAdapter extends BaseAdapter {
	private Context	mContext;

	private LayoutInflater mLayoutInflater;
	private List<SingleChoiceItem> mFileListItems;

	class SingleChoiceItem {
		String	name;	//this is menu word for show on dialog, like 5min
		String	value;	//this is data word for set to dvr, like 5
		boolean	bchoice;
	}

	public GPCamSettingSChoiceListAdapter(Context c) {
		mFileListItems = new ArrayList<SingleChoiceItem>();
		this.mContext = c;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mFileListItems.size();
	}

	/**
	 * Does not clear other rows, so several rows can be marked until setChoice runs; getChoice
	 * then returns the first of them.
	 */
	public void addItem(String name, String value, boolean bchoice) {
		SingleChoiceItem	item = new SingleChoiceItem();
		item.bchoice = bchoice;
		item.name = name;
		item.value = value;

		mFileListItems.add(item);
		notifyDataSetChanged();
	}

	/**
	 * An index outside the list clears every row; for example, -1 makes getChoice return null.
	 */
	public void setChoice(int index) {
		for ( int i = 0; i < mFileListItems.size(); i++ ) {
			SingleChoiceItem listItem = mFileListItems.get(i);
			if ( i == index ) {
				listItem.bchoice = true;
			}
			else {
				listItem.bchoice = false;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Linear scan from the top, so the earliest marked row wins.
	 */
	public SingleChoiceItem getChoice() {
		for ( int i = 0; i < mFileListItems.size(); i++ ) {
			SingleChoiceItem listItem = mFileListItems.get(i);
			if ( listItem.bchoice ) {
				return listItem;
			}
		}

		return null;
	}

	@Override
	public Object getItem(int position) {
		return mFileListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//listView need this for speed
	static class ViewHolder {
		TextView mName;
		ImageView	mRadio;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		if ( convertView == null ) {
			view = mLayoutInflater.inflate(R.layout.dialog_singlechoice_item, parent, false);
			holder = new ViewHolder();
			holder.mName = (TextView) view.findViewById(R.id.name);
			holder.mRadio = (ImageView) view.findViewById(R.id.radio);
			view.setTag(holder);
		}
		else{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// Resets the radio first because a recycled row may still show the previous row's
		// selection.
		holder.mRadio.setSelected(false);
		SingleChoiceItem listItem = (SingleChoiceItem) getItem(position);
		if ( listItem != null ) {
			holder.mName.setText(listItem.name);
			holder.mRadio.setSelected(listItem.bchoice);
		}

		return view;
	}
}
