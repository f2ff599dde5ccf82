/*
 * Feeds Photo entries to a list widget. It sorts the caller's list in place with
 * PhotoComparatorByDate and keeps that same list, so changes made by the owner appear after
 * notifyDataSetChanged. Rows show the cached image and, in PhotoFragment's edit mode, a mark on
 * selected photos.
 */
package com.nornerix.wifiendoscope.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nornerix.wifiendoscope.PhotoFragment;
import com.nornerix.wifiendoscope.R;
import com.nornerix.wifiendoscope.bean.Photo;
import com.nornerix.wifiendoscope.util.PhotoComparatorByDate;
import com.nornerix.wifiendoscope.util.Util;

import java.util.Collections;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {

	private List<Photo> p_list;
	private Context mContext;
	
	/**
	 * The context is cast to Activity in getView to get its inflater, so it must be an Activity.
	 */
	public PhotoAdapter(Context c, List<Photo> list) {
		mContext = c;
		p_list = list;
		Collections.sort(p_list, new PhotoComparatorByDate());
	}
	
	@Override
	public int getCount() {
		return p_list.size();
	}

	@Override
	public Object getItem(int position) {
		return p_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated for every position; convertView is ignored.
		View v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_del_photo, null);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		ImageView state = (ImageView) v.findViewById(R.id.state);

		Photo p = p_list.get(position);
		img.setImageBitmap(Util.getImgFromCache(p.filepath));
		
		if (PhotoFragment.editflag){
			if (p.delstate){
				state.setVisibility(View.VISIBLE);
			}
		}
		
		return v;
	}

}
