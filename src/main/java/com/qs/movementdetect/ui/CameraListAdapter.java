/*
 * Lists picture descriptions in a screen hosted by AddPictureActivity. Each row shows the
 * description, colored by whether the picture is necessary, and may show a status link. The link
 * opens ViewerActivity when a picture URL exists, or ViewSampleActivity when only a sample exists.
 * The row at selectedPosition is highlighted. Tapping a title calls the host activity's
 * rowSelected, so the Activity passed in must be an AddPictureActivity.
 */
package com.qs.movementdetect.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.PictureDesc;

import java.util.ArrayList;

public class CameraListAdapter extends BaseAdapter {
	private ArrayList<PictureDesc> data;
	private Activity mContext;
	private LayoutInflater mInflater;
	/**
	 * Passed through to ViewerActivity as the "rrid" extra.
	 */
	private int rrid;
	private int status;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;
	static class ViewHolder {
		TextView title;
		TextView status;
		RelativeLayout item;
	}

	private boolean isPad;
	private boolean editable;
	public CameraListAdapter(Activity context,
			ArrayList<PictureDesc> data, int status, int rrid, boolean editable) {
		this.mContext = context;
		isPad = Utils.isPad(mContext);
		this.data = data;
		this.rrid = rrid;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.status = status;
		this.editable = editable;
	}

	/**
	 * Replaces the list reference, so later clicks and counts use the new list.
	 */
	public void updateData(ArrayList<PictureDesc> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public PictureDesc getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Does not redraw by itself. The highlight moves only on the next getView, for example after
	 * notifyDataSetChanged.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(
					R.layout.camera_list_row, parent, false);
			
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.tv);
			holder.status = (TextView) v.findViewById(R.id.tv_status);
			holder.item = (RelativeLayout) v.findViewById(R.id.item);
			v.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) v.getTag();
		AQuery q = new AQuery(v);
		final PictureDesc desc = data.get(position);
		String name = desc.getDescription();
		// Rows with getNeccessary() above 0 get magenta titles; the rest get black.
		if(desc.getNeccessary() > 0)
			holder.title.setTextColor(0xffff00ff);
		else
			holder.title.setTextColor(0xff000000);
		holder.title.setText(name);
		holder.status.setTextColor(mContext.getResources().getColor(R.color.blue));
		
		// Rows with NEW_PICTURE_DESC_CODE never show a status link.
		if (desc.getDesccode() != AddPictureActivity.NEW_PICTURE_DESC_CODE){
			holder.status.setVisibility(View.VISIBLE);
			// The viewer receives the whole list plus this index, and its result returns to the
			// activity under REQUEST_VIEW_PIC.
			if (desc.picture != null
					&& !TextUtils.isEmpty(desc.picture.getPictureurl())) {
					holder.status.setText("查看");
					holder.status.setTextColor(mContext.getResources().getColor(R.color.green));
					holder.status.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,
									ViewerActivity.class);
							intent.putExtra("rrid", rrid);
							intent.putExtra("index", position);
							intent.putExtra("picDescList", data);
							intent.putExtra("editable", editable);
							mContext.startActivityForResult(intent,
									AddPictureActivity.REQUEST_VIEW_PIC);
						} 
					});
			} else if(!TextUtils.isEmpty(desc.getSample())){
				holder.status.setText("示例");
				holder.status.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The list can be replaced by updateData after this row was bound, so a
						// stale position is ignored.
						if(position > data.size() -1)
							return;
						Intent intent = new Intent(mContext,
								ViewSampleActivity.class);
						intent.putExtra("desc", data.get(position).getDescription());
						intent.putExtra("sample", data.get(position).getSample());
						mContext.startActivity(intent);
					}
				});
			} else {
			    // With neither a picture nor a sample, the link is hidden so a recycled row
			    // doesn't keep an old one.
			    holder.status.setVisibility(View.GONE);
            }
		} else {
			holder.status.setVisibility(View.GONE);
		}

		// Both branches set the background because rows are recycled and could otherwise keep an
		// old highlight.
		if(selectedPosition == position){
			q.id(holder.item).background(R.drawable.selected_background);
		}else{
			q.id(holder.item).background(R.color.white);
		}
		

		// The cast fails with ClassCastException if the hosting Activity is not an
		// AddPictureActivity.
		q.id(holder.title).clicked(new View.OnClickListener(){

			@Override 
			public void onClick(View v) {
				((AddPictureActivity)mContext).rowSelected(position);
			}
			
		});
		return v;
	}

}
