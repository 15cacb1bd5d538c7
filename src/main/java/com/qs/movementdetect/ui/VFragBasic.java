/*
 * Base of the record forms that AddDetectActivity chooses by detect type. It holds the record and
 * the edit flag given by updateUI, a fragment-scoped DictViewModel and two views found in
 * onViewCreated. getVehicle looks a vehicle up on the server and copies the first match into the
 * record.
 */
package com.qs.movementdetect.ui;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.ui.BaseFragment;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.viewmodel.DictViewModel;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * 检测记录基本信息表单：车辆查询、显示记录（updateUI）、校验并写回记录（restore）
 */
public abstract class VFragBasic extends BaseFragment {

    protected DetectBasic detectBasic;
    protected DictViewModel mDictViewModel;
    /**
     * 是否可编辑
     */
    protected boolean mEdit;
    protected View tvSearch;
    protected View ll_veh_info;

    /**
     * With this constructor, detectBasic stays null until updateUI sets it.
     */
    public VFragBasic() {
    }

    public VFragBasic(DetectBasic detectBasic) {
        this.detectBasic = detectBasic;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDictViewModel = new ViewModelProvider(this).get(DictViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvSearch = view.findViewById(R.id.tv_search);
        ll_veh_info = view.findViewById(R.id.ll_veh_info);
    }

    /**
     * In this class the method only stores the record and the edit flag and touches no views, so
     * it can run before the view exists.
     */
    public void updateUI(boolean edit, DetectBasic data) {
        detectBasic = data;
        mEdit = edit;
    }

    /**
     * 校验表单并写入data，输入有误时抛出ApiException(400, 提示)
     */
    public abstract boolean restore(DetectBasic data) throws ApiException;

    /**
     * 查询车辆档案，查到则填入表单，否则保留查询条件手动录入
     */
    protected void getVehicle(String plate, int platetype, int platecolor, int fueltype, String vin) {
        // The three int codes are sent as decimal strings; for example, platetype 2 becomes "2".
        AppApplication.instance().apiDetect().getVehicleInfo(plate, String.valueOf(platetype),
                String.valueOf(platecolor), String.valueOf(fueltype), vin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ArrayList<DetectBasic.VehBean>>() {
                    @Override
                    public void onSuccess(ArrayList<DetectBasic.VehBean> vehs) {
                        // When several vehicles match, only the first is used. It is written into
                        // the record in place, and updateUI reruns with the current edit flag.
                        if (vehs != null && vehs.size() > 0) {
                            detectBasic.setVeh(vehs.get(0));
                            updateUI(mEdit, detectBasic);
                        } else {
                            Utils.showToast("未查询到车辆信息，请录入");
                        }
                        // The vehicle section is shown whether or not a match was found, so after
                        // a miss its fields are open for manual entry.
                        ll_veh_info.setVisibility(View.VISIBLE);
                    }
                }.progress(getContext(), getText(R.string.loading)));
    }
}
