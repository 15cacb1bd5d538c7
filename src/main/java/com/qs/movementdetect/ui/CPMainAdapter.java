/*
 * Binds a list of detect records to ListView rows. Each row shows plate, plate type, VIN, detect
 * type, owner, fuel type and a time, plus a slanted badge whose label and color come from the
 * record's status and, above 700, its qualified value. Rows are recycled through a ViewHolder
 * stored as the view tag, so every field and visibility is set again on each bind. Some failed
 * records also get a button that opens PunishActivity with the record. setDetectStautus replaces a
 * code-to-label map and redraws the list.
 */
package com.qs.movementdetect.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.widget.SlantedTextView;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicFilterDetectStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CPMainAdapter extends BaseAdapter {
    protected static final String TAG = "CPMainAdapter";
    private Context mContext;
    private List<DetectRecord> data;
    private static LayoutInflater inflater = null;
    private Map<Integer, String> detectStatus = new HashMap<Integer, String>();

    /**
     * Clearing first drops codes from an earlier list. If a code repeats, the later label wins.
     * The method returns this so it can be chained after construction.
     */
    public CPMainAdapter setDetectStautus(List<DicFilterDetectStatus> list) {
        detectStatus.clear();
        for (DicFilterDetectStatus stautus : list) {
            detectStatus.put(stautus.getCode(), stautus.getLabel());
        }
        notifyDataSetChanged();
        return this;
    }

    public CPMainAdapter(Context context, List<DetectRecord> list) {
        mContext = context;
        data = list;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are never asked for a position.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view  = inflater.inflate(R.layout.cp_main_list_adapter, null);
        }

        // A recycled view already carries its holder, so the findViewById lookups run once per
        // inflated row.
        ViewHolder holder = (ViewHolder) view.getTag();

        if(holder == null) {
            holder = new ViewHolder();
            holder.platenumber = (TextView) view.findViewById(R.id.plate_number);
            holder.companyname = (TextView) view.findViewById(R.id.companyname);
            holder.veh_platetype = (TextView) view.findViewById(R.id.veh_platetype);
            holder.tv_detect_method = (TextView) view.findViewById(R.id.tv_detect_method);
            holder.start_time = (TextView) view.findViewById(R.id.start_time);
            holder.veh_vin = (TextView) view.findViewById(R.id.veh_vin);
            holder.iv_edit = (SlantedTextView) view.findViewById(R.id.iv_edit);
            holder.icon = (ImageView) view.findViewById(R.id.iv_list_icon);
            holder.veh_fueltype = (TextView) view.findViewById(R.id.veh_fueltype);
            holder.btn_punish = (Button) view.findViewById(R.id.btn_punish);
            holder.veh_detecttype = (TextView) view.findViewById(R.id.veh_detecttype);
            view.setTag(holder);
        }

        DetectRecord dv = data.get(position);
        // Both visibilities are reset on every bind. Otherwise a recycled row could keep a hidden
        // badge or a punish button from the record it showed before.
        holder.iv_edit.setVisibility(View.VISIBLE);
        holder.btn_punish.setVisibility(View.GONE);

        // Status 200, 500 and 700 each get a fixed badge, and anything above 700 is graded by
        // qualified. Every other value, such as 300 or 600, hides the badge.
        if(dv.status != 200) {
            if(dv.status == 500) {
                    holder.iv_edit.setSlantedBackgroundColor(mContext.getResources().getColor(R.color.detect_status_500));
                    holder.iv_edit.setText("待确认");
            } else if(dv.status == 700) {
                    holder.iv_edit.setSlantedBackgroundColor(mContext.getResources().getColor(R.color.detect_status_700));
                    holder.iv_edit.setText("不合规");
            } else if (dv.status > 700) {
                // qualified == 2 shows the failing badge. Any other qualified value shows the
                // passing one.
                if(dv.qualified == 2) {
                    holder.iv_edit.setText("不合格");
                    holder.iv_edit.setSlantedBackgroundColor(mContext.getResources().getColor(R.color.detect_status_600_2));
                    //添加处罚按钮
                    if((dv.simple_detecttype != 3 && dv.simple_detecttype != 13) && (dv.simple_detecttype != 4 && dv.simple_detecttype != 14)) {
                        // The button shows only when simple_detecttype is none of 3, 13, 4 or 14.
                        // For example, status 800 with qualified 2 and type 1 shows it, but type
                        // 13 does not. The listener is set again on each bind, so it always
                        // carries the record the row currently shows.
                        holder.btn_punish.setVisibility(View.VISIBLE);
                        holder.btn_punish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, PunishActivity.class);
                                intent.putExtra("detect", dv);
                                mContext.startActivity(intent);
                            }
                        });
                    }
                } else {
                    holder.iv_edit.setText("合格");
                    holder.iv_edit.setSlantedBackgroundColor(mContext.getResources().getColor(R.color.detect_status_600_1));
                }
            }else {
                holder.iv_edit.setVisibility(View.GONE);
            }
        } else {
            holder.iv_edit.setSlantedBackgroundColor(mContext.getResources().getColor(R.color.detect_status_200));
            holder.iv_edit.setText("检测中");
        }

        holder.platenumber.setText(dv.platenumber);
        holder.veh_platetype.setText(dv.platetype_str);
        holder.veh_vin.setText(dv.vin);
        holder.veh_detecttype.setText(dv.simple_detecttype_str);
        holder.companyname.setText(dv.owner);
        holder.veh_fueltype.setText(dv.fueltype_label);


        // Shows detect_date if present, else create_date, else blank. The blank case stops a
        // recycled row from keeping an old time. safeSubString keeps at most the first 16
        // characters.
        if(!TextUtils.isEmpty(dv.detect_date)) {
            holder.start_time.setText("检测时间：" + Utils.safeSubString(dv.detect_date, 0, 16));
        } else if(!TextUtils.isEmpty(dv.create_date)){
            holder.start_time.setText("创建时间：" + Utils.safeSubString(dv.create_date, 0, 16));
        } else
            holder.start_time.setText("");
        return view;
    }

    /**
     * Caches the row's child views so getView doesn't search the layout on every bind.
     */
    static class ViewHolder {
        TextView platenumber;
        TextView companyname;
        TextView veh_platetype;
        TextView   veh_vin;
        TextView   start_time;
        TextView   tv_detect_method;
        TextView   veh_fueltype;
        TextView   veh_detecttype;
        SlantedTextView   iv_edit;
        ImageView icon;
        Button btn_punish;
    }
}
