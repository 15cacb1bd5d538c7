/*
 * Drives the heavy-vehicle inspection form: it reads a DetectBasic from the launching intent,
 * fills the header, loads fuel types and picture descriptions through DictViewModel, and loads any
 * saved DetectHeavy in onServiceConnected through loadDetail. Thirteen spinners share one results
 * adapter, and twelve of them recompute the overall pass or fail label whenever they change.
 * saveData checks the selections and the required photos, then copies the spinner positions into
 * detectHeavy and creates or updates the record. Photos move between pictureDescList and
 * pictureList: the camera button opens AddPictureActivity (request 200), a thumbnail opens
 * ViewerActivity (request 210), and onActivityResult rebuilds the thumbnail strip from the
 * returned descriptions. The strip also refills the static caches in AppService.
 */
package com.qs.movementdetect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.baseframe.widget.PlateEditText;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.AppService;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectHeavy;
import com.qs.movementdetect.model.DicPowerTypes;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.viewmodel.DictViewModel;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The field inited and the helpers init and loadImageToView are inherited from BaseFormActivity,
 * since they are not declared in this class.
 */
public class AddHeavyActivity extends BaseFormActivity {

    /**
     * Built in onCreate from BaseApplication.tmpPic. It is handed to the picture and signature
     * screens, and setPictures looks in it for a local copy of each picture by file name.
     */
    protected String fullPhotoDirectory;
    protected ViewGroup photoGridContainer;
    private HorizontalScrollView scPhoto;

    /**
     * Sent to fetchPictureDescs to choose which picture descriptions apply, and passed as "status"
     * to AddPictureActivity.
     */
    private static final int PICTURE_TYPE_CODE_CHAYAN = 30000;

    private LinearLayout ll_istwc, ll_issensor;
    private Spinner sp_sameinfo, sp_rlzl, sp_aftertreatment_worn;
    private Spinner sp_obdcover, sp_obdlightnormoal, sp_iscut;
    private Spinner sp_istwc, sp_issensor, sp_tempsensor, sp_ureapipe, sp_ureacan, sp_ureavalve, sp_nosensor, sp_datacorrect;

    private ImageView iv_camera;
    private TextView tv_platecolor, tv_simple_detecttype, tv_result;
    private PlateEditText plate_number;
    /**
     * Stays null until the observer in fetchPictures or onActivityResult assigns it. The camera
     * click and saveData treat null as "descriptions not loaded yet".
     */
    private ArrayList<PictureDesc> pictureDescList = null;
    /**
     * Either the pictures of the saved record from onServiceConnected, or the pictures rebuilt
     * from the descriptions returned by a picture screen.
     */
    private ArrayList<Picture> pictureList = null;
    private ArrayAdapter<DicPowerTypes> adapterPowerType;
    private ArrayAdapter<String> resultsAdapter;
    private int picture_type_code = PICTURE_TYPE_CODE_CHAYAN;
    /**
     * Only ever read in this class. It enables sp_rlzl and is passed to the viewer.
     */
    private boolean editable = true;
    /**
     * Replaced by the server record in onServiceConnected. updateInspectionResult and saveData
     * then change it in place before it is sent.
     */
    private DetectHeavy detectHeavy = new DetectHeavy();
    private DictViewModel mDictViewModel;
    /**
     * Backing list of adapterPowerType. loadPowerType refills it in place so that the adapter
     * keeps the same list and only needs notifyDataSetChanged.
     */
    private List<DicPowerTypes> dicPowerType = new ArrayList<>();
    private DetectBasic detectBasic = new DetectBasic();

    /**
     * Bus subscription created in initRxBus. onDestroy disposes it so the consumer no longer holds
     * this activity.
     */
    Disposable subscribe;

    /**
     * Recomputed from the spinners on every selection change by checkInspectionResult.
     */
    private boolean isQualified = true; // 默认合格

    /**
     * setContentView must come before every findViewById. Each result spinner gets its adapter
     * before its listener, and the listeners read all the spinner fields. Spinner callbacks run
     * after layout, so by then onCreate has assigned every field.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_heavy);
        init();
        setTitle("车辆信息");

        initRxBus();
        tv_simple_detecttype = findViewById(R.id.tv_simple_detecttype);
        tv_platecolor = findViewById(R.id.tv_platecolor);

        plate_number = findViewById(R.id.plate_number);

        // The extra is optional; without it the empty default DetectBasic created with the field
        // is kept.
        if (getIntent().getSerializableExtra("detectBasic") != null) {
            detectBasic = (DetectBasic) getIntent().getSerializableExtra("detectBasic");
        }
        // The static base URL is later put in front of relative picture paths in updatePictures
        // and addPhotoGrid, so it must be set before any picture is loaded. When the record
        // carries no header, a fixed default base is used.
        if (detectBasic.httpheader != null) {
            AppApplication.imgUrl = detectBasic.httpheader;
        } else {
            AppApplication.imgUrl = "http://images.example/";
        }
        // A simple_detecttype of 4 selects the plain title; every other value selects the title
        // with the test suffix.
        if (detectBasic.simple_detecttype == 4) {
            tv_simple_detecttype.setText("重型燃汽车查验");
        } else {
            tv_simple_detecttype.setText("重型燃汽车查验-测试");
        }
        // A platecolor of 1 shows the first plate label; any other value shows the second.
        if (detectBasic.getVeh().platecolor == 1) {
            tv_platecolor.setText("蓝牌");
        } else {
            tv_platecolor.setText("黄牌");
        }

        plate_number.setText(detectBasic.getVeh().getPlatenumber());

        fullPhotoDirectory = BaseApplication.tmpPic + "tmp" + File.separator;
        // 照片list
        scPhoto = findViewById(R.id.sc_photo);
        photoGridContainer = findViewById(R.id.photo_grid_container);
        ll_istwc = findViewById(R.id.ll_istwc);
        ll_issensor = findViewById(R.id.ll_issensor);

        // One adapter serves all thirteen result spinners. Its position doubles as the stored
        // code: 0 is the empty prompt, 1 pass and 2 fail, as loadDetail and saveData assume.
        resultsAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item_right, getResources().getStringArray(R.array.results));
        sp_rlzl = findViewById(R.id.sp_rlzl);
        sp_obdlightnormoal = findViewById(R.id.sp_obdlightnormoal);
        sp_obdlightnormoal.setAdapter(resultsAdapter);
        setSpinnerListener(sp_obdlightnormoal);
        sp_obdcover = findViewById(R.id.sp_obdcover);
        sp_obdcover.setAdapter(resultsAdapter);
        setSpinnerListener(sp_obdcover);
        sp_istwc = findViewById(R.id.sp_istwc);
        sp_istwc.setAdapter(resultsAdapter);
        setSpinnerListener(sp_istwc);
        sp_issensor = findViewById(R.id.sp_issensor);
        sp_issensor.setAdapter(resultsAdapter);
        setSpinnerListener(sp_issensor);
        sp_iscut = findViewById(R.id.sp_iscut);
        sp_iscut.setAdapter(resultsAdapter);
        setSpinnerListener(sp_iscut);
        sp_aftertreatment_worn = findViewById(R.id.sp_aftertreatment_worn);
        sp_aftertreatment_worn.setAdapter(resultsAdapter);
        setSpinnerListener(sp_aftertreatment_worn);
        // This is the only result spinner without setSpinnerListener, and checkInspectionResult
        // does not read it. Its fail choice only makes the matching photo required in saveData.
        sp_sameinfo = findViewById(R.id.sp_sameinfo);
        sp_sameinfo.setAdapter(resultsAdapter);
        sp_datacorrect = findViewById(R.id.sp_datacorrect);
        sp_datacorrect.setAdapter(resultsAdapter);
        setSpinnerListener(sp_datacorrect);
        sp_ureacan = findViewById(R.id.sp_ureacan);
        sp_ureacan.setAdapter(resultsAdapter);
        setSpinnerListener(sp_ureacan);
        sp_tempsensor = findViewById(R.id.sp_tempsensor);
        sp_tempsensor.setAdapter(resultsAdapter);
        setSpinnerListener(sp_tempsensor);
        sp_nosensor = findViewById(R.id.sp_nosensor);
        sp_nosensor.setAdapter(resultsAdapter);
        setSpinnerListener(sp_nosensor);
        sp_ureapipe = findViewById(R.id.sp_ureapipe);
        sp_ureapipe.setAdapter(resultsAdapter);
        setSpinnerListener(sp_ureapipe);
        sp_ureavalve = findViewById(R.id.sp_ureavalve);
        sp_ureavalve.setAdapter(resultsAdapter);
        setSpinnerListener(sp_ureavalve);

        iv_camera = findViewById(R.id.iv_camera);

        tv_result = findViewById(R.id.tv_result);

        // Scoped to this activity, so the LiveData observers registered in loadPowerType and
        // fetchPictures stop with its lifecycle.
        mDictViewModel = new ViewModelProvider(this).get(DictViewModel.class);

        // Taking photos needs the description list, because AddPictureActivity receives it
        // together with the current pictures.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // 拍照列表未获取时先拉取，否则进入拍照界面，在接收onActivityResult中处理结果
                if (null == pictureDescList) {
                    // Starts another fetch; the LiveData it returns is not observed here.
                    // pictureDescList is only assigned by the fetchPictures observer or by
                    // onActivityResult.
                    mDictViewModel.fetchPictureDescs(picture_type_code);
                    Utils.showToast("正在获取拍照列表，请稍后");
                } else {
                    Intent intent = new Intent();
                    intent.setClass(AddHeavyActivity.this, AddPictureActivity.class);
                    intent.putExtra("detectid", detectBasic.getId());
                    intent.putExtra("status", picture_type_code);
                    intent.putExtra("processstatus", 0);
                    // The picture screen allows editing only while the detect status is at most
                    // 500.
                    intent.putExtra("editable", detectBasic.getStatus() <= 500);
                    intent.putExtra("fullPhotoDirectory", fullPhotoDirectory);
                    intent.putExtra("httpheader", AppApplication.imgUrl);
                    intent.putExtra("pictureDescList", pictureDescList);
                    intent.putExtra("pictureList", pictureList);
                    intent.putExtra("simple_detecttype", detectBasic.simple_detecttype);
                    // Request code 200 is handled in onActivityResult, which takes the updated
                    // description list back.
                    AddHeavyActivity.this.startActivityForResult(intent, 200);
                }
            }
        });
        sp_rlzl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (((DicPowerTypes) sp_rlzl.getSelectedItem()).getCode() < -100) {
                    // 进入其他类型，需要重新获取燃料种类
                    mDictViewModel.fetchPowerType();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The adapter wraps dicPowerType, which stays empty until the loadPowerType observer fills
        // it.
        adapterPowerType = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item_right, dicPowerType);
        sp_rlzl.setAdapter(adapterPowerType);
        // Uses the same condition (position at least 2 and emission standard 7) that saveData uses
        // to require the catalytic converter and oxygen sensor answers. Otherwise the two rows are
        // hidden.
        sp_rlzl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 燃料种类位置>=2且排放标准为7时，三元催化器和氧传感器显示，否则隐藏
                if (position >= 2 && detectBasic.getVeh().getEmission_stand() == 7) {
                    ll_istwc.setVisibility(View.VISIBLE);
                    ll_issensor.setVisibility(View.VISIBLE);
                } else {
                    ll_istwc.setVisibility(View.GONE);
                    ll_issensor.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 获取燃料种类
        loadPowerType();
        // 获取拍照项
        fetchPictures();
    }

    /**
     * Attached to every result spinner except sp_sameinfo. Any change, including the first
     * callback after layout, reruns the overall result check.
     */
    private void setSpinnerListener(Spinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 当任何spinner的选择项改变时，检查所有spinner的选择项是否都是“合格”（或者默认提示项）
                checkInspectionResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 无操作
            }
        });
    }

    /**
     * Only position 2 (fail) on any of the twelve listed spinners makes the result fail; empty (0)
     * and pass (1) both count as pass. For example, an untouched form shows pass, and setting only
     * sp_ureavalve to position 2 turns it to fail.
     */
    private void checkInspectionResult() {
        // 默认是合格的
        isQualified = true;

        // 检查每个spinner是否是“合格”或者默认提示项
        if (sp_obdlightnormoal.getSelectedItemPosition() == 2 ||
                sp_obdcover.getSelectedItemPosition() == 2 ||
                sp_istwc.getSelectedItemPosition() == 2 ||
                sp_issensor.getSelectedItemPosition() == 2 ||
                sp_iscut.getSelectedItemPosition() == 2 ||
                sp_aftertreatment_worn.getSelectedItemPosition() == 2 ||
                sp_datacorrect.getSelectedItemPosition() == 2 ||
                sp_ureacan.getSelectedItemPosition() == 2 ||
                sp_tempsensor.getSelectedItemPosition() == 2 ||
                sp_nosensor.getSelectedItemPosition() == 2 ||
                sp_ureapipe.getSelectedItemPosition() == 2 ||
                sp_ureavalve.getSelectedItemPosition() == 2) {
            isQualified = false;
        }

        // 根据检查结果更新界面和保存的状态
        updateInspectionResult();
    }

    /**
     * Keeps detectHeavy and the result label in step, so a later save sends the value that is
     * shown.
     */
    private void updateInspectionResult() {
        if (isQualified) {
            // 1 is pass and 2 is fail. saveData derives the same value again from the label text,
            // so the label strings here and there must stay identical.
            detectHeavy.setAftertreatment_check(1);
            tv_result.setText("合格");
        } else {
            detectHeavy.setAftertreatment_check(2);
            tv_result.setText("不合格");
        }
    }

    /**
     * Runs in onCreate, so the screen can be closed by a bus event from any other screen while it
     * exists.
     */
    private void initRxBus() {
        // A bus event with request 103 closes this screen. The subscription is kept in the field
        // subscribe and disposed in onDestroy.
        subscribe = RxBus.getInstance().register(MsgEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MsgEvent>() {
                    public void accept(MsgEvent msgEvent) throws Exception {
                        //处理收到的请求
                        if (msgEvent.getRequest() == 103) {
                            AddHeavyActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first. The null check covers a destroy that happens before
        // initRxBus has assigned the field.
        if (subscribe != null) subscribe.dispose();
    }

    /**
     * The inited guard makes the load run at most once per activity. It is set only on a non-null
     * result or a -404 error, so a null body or any other failure lets a later connection try
     * again.
     */
    protected void onServiceConnected() {
        if (inited) return;

        // 重型汽车数据
        AppApplication.instance().apiDetect().readDetectHeavy(detectBasic.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<DetectHeavy>() {
                    public void onSuccess(DetectHeavy data) {
                        // A null body returns early and leaves inited false, as described above.
                        if (data == null) return;
                        inited = true;
                        detectHeavy = data;
                        // The form is filled before the pictures are handled. updatePictures links
                        // pictures to descriptions only when the descriptions have already
                        // arrived; otherwise the fetchPictures observer calls it later and does
                        // the linking then.
                        loadDetail(data);
                        pictureList = data.getPics();
                        // 更新照片列表
                        updatePictures();

                        // The thumbnails are built from pictureList even when the description list
                        // is still missing.
                        setPictures(pictureList);
                    }

                    // 查询无详情数据无错误提示
                    public boolean onFailure(ApiException error) {
                        // -404 means there is no saved heavy record yet. The form is marked as
                        // loaded with its defaults, and returning true without calling super skips
                        // the default error handling.
                        if (error.error == -404) {
                            inited = true;
                            return true;
                        }

                        return super.onFailure(error);
                    }
                }.progress(this, getText(R.string.loading)));
    }

    // 显示详情，设置字段以及是否可编辑
    private void loadDetail(DetectHeavy data) {
        //赋值界面
        sp_istwc.setSelection(data.getIstwc());
        sp_issensor.setSelection(data.getIssensor());
        sp_obdlightnormoal.setSelection(data.getObdlightnormoal());
        sp_iscut.setSelection(data.getIscut());
        sp_aftertreatment_worn.setSelection(data.getAftertreatment_worn());
        sp_obdcover.setSelection(data.getObdcover());
        // 1.合格  2不合格，  3不适用
        // 本地处理0为空值
        if (data.getIstwc() == 3) {
            sp_istwc.setSelection(0);
        } else {
            sp_istwc.setSelection(data.getIstwc());
        }
        if (data.getIssensor() == 3) {
            sp_issensor.setSelection(0);
        } else {
            sp_issensor.setSelection(data.getIssensor());
        }
        if (data.getSameinfo() == 3) {
            sp_sameinfo.setSelection(0);
        } else {
            sp_sameinfo.setSelection(data.getSameinfo());
        }
        if (data.getDatacorrect() == 3) {
            sp_datacorrect.setSelection(0);
        } else {
            sp_datacorrect.setSelection(data.getDatacorrect());
        }
        if (data.getUreacan() == 3) {
            sp_ureacan.setSelection(0);
        } else {
            sp_ureacan.setSelection(data.getUreacan());
        }
        if (data.getTempsensor() == 3) {
            sp_tempsensor.setSelection(0);
        } else {
            sp_tempsensor.setSelection(data.getTempsensor());
        }
        if (data.getNosensor() == 3) {
            sp_nosensor.setSelection(0);
        } else {
            sp_nosensor.setSelection(data.getNosensor());
        }
        if (data.getUreavalve() == 3) {
            sp_ureavalve.setSelection(0);
        } else {
            sp_ureavalve.setSelection(data.getUreavalve());
        }
        if (data.getUreapipe() == 3) {
            sp_ureapipe.setSelection(0);
        } else {
            sp_ureapipe.setSelection(data.getUreapipe());
        }

        // On load, the rows are shown by fuel code (20 or 30) together with emission standard 7.
        // While editing, the sp_rlzl listener decides by spinner position instead.
        if (detectBasic.getVeh().getEmission_stand() == 7 && (data.getFueltype() == 20 ||
                data.getFueltype() == 30)) {
            ll_istwc.setVisibility(View.VISIBLE);
            ll_issensor.setVisibility(View.VISIBLE);
        } else {
            ll_istwc.setVisibility(View.GONE);
            ll_issensor.setVisibility(View.GONE);
        }

        // A stored check value of 1 shows pass; every other value, 0 included, shows fail.
        if (data.getAftertreatment_check() == 1) {
            tv_result.setText("合格");
        } else {
            tv_result.setText("不合格");
        }

        // If the fuel types have not arrived yet this finds no match. loadPowerType calls
        // updateRlzl again once they do.
        updateRlzl();
    }

    // ====================数据校验
    protected void saveData() {
        int flag = 1;
        String message = "";
        // Same visibility rule as the sp_rlzl listener: the two answers are required only while
        // their rows can be shown.
        if (sp_rlzl.getSelectedItemPosition() >= 2 && detectBasic.getVeh().getEmission_stand() == 7) {
            if (sp_istwc.getSelectedItemPosition() == 0) {
                flag = 0;
                message += "\n请选择三元催化器";
            }
            if (sp_issensor.getSelectedItemPosition() == 0) {
                flag = 0;
                message += "\n请选择氧传感器";
            }
        }

        // These four answers are always required. The other result spinners may stay empty and are
        // saved as 3.
        if (sp_obdlightnormoal.getSelectedItemPosition() == 0) {
            flag = 0;
            message += "\n请选择仪表盘OBD故障灯未点亮";
        }
        if (sp_obdcover.getSelectedItemPosition() == 0) {
            flag = 0;
            message += "\n请选择OBD插口未见便捷式屏蔽器";
        }

        if (sp_iscut.getSelectedItemPosition() == 0) {
            flag = 0;
            message += "\n请选择后处理装置无明显切割，焊接痕迹";
        }
        if (sp_aftertreatment_worn.getSelectedItemPosition() == 0) {
            flag = 0;
            message += "\n请选择后处理装置无破损，无拆除";
        }


        // A fail answer on any of these items makes the photo with the matching description code
        // required below.
        boolean istwc = sp_istwc.getSelectedItemPosition() == 2;
        boolean issensor = sp_issensor.getSelectedItemPosition() == 2;
        boolean sameinfo = sp_sameinfo.getSelectedItemPosition() == 2;
        boolean datacorrect = sp_datacorrect.getSelectedItemPosition() == 2;
        boolean ureacan = sp_ureacan.getSelectedItemPosition() == 2;
        boolean tempsensor = sp_tempsensor.getSelectedItemPosition() == 2;
        boolean nosensor = sp_nosensor.getSelectedItemPosition() == 2;
        boolean ureapipe = sp_ureapipe.getSelectedItemPosition() == 2;
        boolean ureavalve = sp_ureavalve.getSelectedItemPosition() == 2;

        // 审核拍照。只决定拍照
        if (detectBasic.getStatus() > 0) {
            // Until the picture descriptions have arrived the photos can't be checked.
            if (pictureDescList == null) {
                Utils.showToast("正在获取拍照列表，请稍后");
                return;
            }
            // Only descriptions without an uploaded URL are checked. A necessary one is always
            // reported, and one whose code belongs to a failed item is reported as well. For
            // example, sp_ureacan at position 2 and a description with code 11 and no URL add one
            // line to the message.
            for (PictureDesc pd : pictureDescList) {
                if (pd.picture == null || pd.picture.getPictureurl() == null || pd.picture.getPictureurl().isEmpty()) {
                    // 必须拍照的图
                    if (pd.getNeccessary() > 0) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                    }

                    if (istwc && pd.getDesccode() == 3) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (issensor && pd.getDesccode() == 4) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (sameinfo && pd.getDesccode() == 9) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (datacorrect && pd.getDesccode() == 10) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (ureacan && pd.getDesccode() == 11) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (tempsensor && pd.getDesccode() == 12) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (nosensor && pd.getDesccode() == 13) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (ureapipe && pd.getDesccode() == 14) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                    if (ureavalve && pd.getDesccode() == 15) {
                        flag = 0;
                        message += "\n请完成 " + pd.getDescription() + " 拍摄";
                        continue;
                    }
                }
            }
        }


        // flag becomes 0 on the first problem and never returns to 1, so any single problem stops
        // the save.
        if (flag == 0) {
            Utils.showToast(message);
            return;
        }

        // Reads the code of the chosen fuel entry rather than its position, so the list order does
        // not affect the stored value.
        detectHeavy.setFueltype(((DicPowerTypes) sp_rlzl.getSelectedItem()).getCode());
        detectHeavy.setDid(detectBasic.getId());
        // An empty selection is stored as 3, the code loadDetail turns back into position 0.
        if (sp_istwc.getSelectedItemPosition() == 0) {
            detectHeavy.setIstwc(3);
        } else {
            detectHeavy.setIstwc(sp_istwc.getSelectedItemPosition());
        }
        if (sp_issensor.getSelectedItemPosition() == 0) {
            detectHeavy.setIssensor(3);
        } else {
            detectHeavy.setIssensor(sp_issensor.getSelectedItemPosition());
        }
        // These four were checked above to be non-zero, so the position is stored as it is.
        detectHeavy.setObdlightnormoal(sp_obdlightnormoal.getSelectedItemPosition());
        detectHeavy.setIscut(sp_iscut.getSelectedItemPosition());
        detectHeavy.setAftertreatment_worn(sp_aftertreatment_worn.getSelectedItemPosition());
        detectHeavy.setObdcover(sp_obdcover.getSelectedItemPosition());
        if (sp_sameinfo.getSelectedItemPosition() == 0) {
            detectHeavy.setSameinfo(3);
        } else {
            detectHeavy.setSameinfo(sp_sameinfo.getSelectedItemPosition());
        }
        if (sp_datacorrect.getSelectedItemPosition() == 0) {
            detectHeavy.setDatacorrect(3);
        } else {
            detectHeavy.setDatacorrect(sp_datacorrect.getSelectedItemPosition());
        }
        if (sp_ureacan.getSelectedItemPosition() == 0) {
            detectHeavy.setUreacan(3);
        } else {
            detectHeavy.setUreacan(sp_ureacan.getSelectedItemPosition());
        }
        if (sp_tempsensor.getSelectedItemPosition() == 0) {
            detectHeavy.setTempsensor(3);
        } else {
            detectHeavy.setTempsensor(sp_tempsensor.getSelectedItemPosition());
        }
        if (sp_nosensor.getSelectedItemPosition() == 0) {
            detectHeavy.setNosensor(3);
        } else {
            detectHeavy.setNosensor(sp_nosensor.getSelectedItemPosition());
        }

        if (sp_ureapipe.getSelectedItemPosition() == 0) {
            detectHeavy.setUreapipe(3);
        } else {
            detectHeavy.setUreapipe(sp_ureapipe.getSelectedItemPosition());
        }
        if (sp_ureavalve.getSelectedItemPosition() == 0) {
            detectHeavy.setUreavalve(3);
        } else {
            detectHeavy.setUreavalve(sp_ureavalve.getSelectedItemPosition());
        }
        // The check value is derived again from the label text, so it must match the text written
        // by updateInspectionResult and loadDetail.
        if (tv_result.getText().toString().equals("合格")) {
            detectHeavy.setAftertreatment_check(1);
        } else {
            detectHeavy.setAftertreatment_check(2);
        }

        // gps信息
        detectHeavy.gpsx = AppApplication.instance().userInitInfo().gpsx;
        detectHeavy.gpsy = AppApplication.instance().userInitInfo().gpsy;
        detectHeavy.setDetect_address(AppApplication.instance().userInitInfo().detect_line);

        // Below status 500 the record is created; from 500 on it is updated by detect id. The
        // picture screen uses at most 500 for editability.
        if (detectBasic.getStatus() < 500) {
            // 保存
            AppApplication.instance().apiDetect().createDetectHeavy(detectHeavy)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<DetectHeavy>() {
                        // On success the next step opens AddHeavyPicActivity with the detect id.
                        // This screen is not finished, so going back returns to the filled form.
                        public void onSuccess(DetectHeavy data) {
                            Utils.showToast("保存成功");
                            inited = true;
                            Intent intent = new Intent(AddHeavyActivity.this, AddHeavyPicActivity.class);
                            intent.putExtra("detectId", detectBasic.getId());
                            startActivity(intent);
                        }

                        public boolean onFailure(ApiException e) {
                            // HTTP 400 shows the server message or, when there is none, the field
                            // detail resolved against the window views. Returning true keeps the
                            // default handler from also reporting the error.
                            if (e.response != null && e.response.code() == 400) {
                                if (e.response.message != null) {
                                    Utils.showToast(e.response.message);
                                } else {
                                    Utils.showToast(Utils.getInvalidDetail(getWindow().getDecorView(), e.response.detail()));
                                }
                                return true;
                            }

                            return super.onFailure(e);
                        }
                    }.progress(this, getText(R.string.loading)));
        } else {
            // 修改
            AppApplication.instance().apiDetect().updateDetectHeavy(detectBasic.getId(), detectHeavy)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<DetectHeavy>() {
                        // Same follow-up as the create path: mark the form as loaded and open the
                        // heavy picture screen.
                        public void onSuccess(DetectHeavy data) {
                            Utils.showToast("保存成功");
                            inited = true;
                            Intent intent = new Intent(AddHeavyActivity.this, AddHeavyPicActivity.class);
                            intent.putExtra("detectId", detectBasic.getId());
                            startActivity(intent);
                        }

                        public boolean onFailure(ApiException e) {
                            // Same handling of HTTP 400 as the create path; other errors fall
                            // through to the default handler.
                            if (e.response != null && e.response.code() == 400) {
                                if (e.response.message != null) {
                                    Utils.showToast(e.response.message);
                                } else {
                                    Utils.showToast(Utils.getInvalidDetail(getWindow().getDecorView(), e.response.detail()));
                                }
                                return true;
                            }

                            return super.onFailure(e);
                        }
                    }.progress(this, getText(R.string.loading)));
        }

    }

    /**
     * Null or empty results are ignored, so the spinner keeps its previous entries. After a refill
     * the stored fuel code is selected again.
     */
    private void loadPowerType() {
        mDictViewModel.fetchPowerType().observe(AddHeavyActivity.this, new Observer<List<DicPowerTypes>>() {
            @Override
            public void onChanged(List<DicPowerTypes> dicPowerTypes) {
                if (dicPowerTypes == null || dicPowerTypes.size() < 1) return;

                dicPowerType.clear();
                dicPowerType.addAll(dicPowerTypes);
                adapterPowerType.notifyDataSetChanged();
                updateRlzl();
            }
        });
    }

    /**
     * Builds a probe from the stored fuel code with an empty name and relies on DicPowerTypes
     * equality to find it. ArrayAdapter.getPosition returns -1 when there is no match, and then
     * position 1 is chosen. For example, a stored code missing from the list selects the second
     * entry.
     */
    private void updateRlzl() {
        if (adapterPowerType != null && detectHeavy != null) {
            int rlPosition = adapterPowerType.getPosition(new DicPowerTypes(detectHeavy.getFueltype(), ""));
            if (rlPosition >= 0) {
                sp_rlzl.setSelection(rlPosition);
            } else if (rlPosition >= -1) {
                sp_rlzl.setSelection(1);
            }
            sp_rlzl.setEnabled(editable);
        }
    }

    // ================ 签字
    protected void preEditSignature(boolean withDesc) {
        Intent intent = new Intent(IntentAction.ACT_PAGE_SIGN);
        intent.putExtra("PARAM_SIGN_PATH", fullPhotoDirectory);
        intent.putExtra("PARAM_WITH_DESC", withDesc);
        startActivityForResult(intent, IntentAction.REQUEST_CODE_SIGN);
    }

    // ==================================照片
    private synchronized void fetchPictures() {
        if (pictureDescList != null) pictureDescList.clear();

        mDictViewModel.fetchPictureDescs(picture_type_code)
                .observe(this, new Observer<ArrayList<PictureDesc>>() {
                    @Override
                    public void onChanged(ArrayList<PictureDesc> pictureDescs) {
                        if (pictureDescs == null || pictureDescs.size() < 1) return;

                        try {
                            pictureDescList = (ArrayList<PictureDesc>) Utils.deepCopy(pictureDescs);
                        } catch (Exception e) {
                            pictureDescList = (ArrayList<PictureDesc>) pictureDescs.clone();
                        }

                        updatePictures();
                    }
                });
    }

    /**
     * Attaches each picture to its description. indexOf relies on PictureDesc equality for the
     * probe built from type code, desc code and description. A picture with no matching
     * description gets a new one appended. At the end the list is sorted by PictureDesc's natural
     * order.
     */
    private synchronized void updatePictures() {
        // 设置图片全称，并加入到缓存
        if (pictureList == null || pictureDescList == null) return;

        for (Picture picture : pictureList) {
            PictureDesc desc = new PictureDesc(picture.getPicturetypecode(),
                    picture.getDesccode(), picture.getDescription());
            int position = pictureDescList.indexOf(desc);
            if (position < 0) {
                // 没有的图片说明，需要加入到图片说明中
                pictureDescList.add(desc);
            } else {
                desc = pictureDescList.get(position);
            }

            // Relative paths get the image base put in front of them. A URL that already contains
            // "http" is kept, so once the base has been added a later pass leaves it as it is.
            if (picture.getPictureurl().contains("http")) {
                picture.setPictureurl(picture.getPictureurl());
            } else {
                picture.setPictureurl(AppApplication.imgUrl + picture.getPictureurl());
            }

            desc.picture = picture;
        }

        Collections.sort(pictureDescList);
    }

    /****
     * 拍照或查看照片返回后，更新照片列表
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == data) data = new Intent();
        data.putExtra("fullPhotoDirectory", fullPhotoDirectory);

        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {//添加拍摄
                pictureDescList = (ArrayList<PictureDesc>) data.getSerializableExtra("picDescList");

                pictureList = new ArrayList<>();
                for (int i = 0; i < pictureDescList.size(); i++) {
                    if (pictureDescList.get(i).picture != null) {
                        pictureList.add(pictureDescList.get(i).picture);
                    }
                }
                this.setPictures(pictureList);
            }
        } else if (requestCode == 210) {//图片查看页面返回
            if (resultCode == RESULT_OK) {//请求查看照片
                pictureDescList = (ArrayList<PictureDesc>) data.getSerializableExtra("picDescList");

                pictureList = new ArrayList<>();
                for (int i = 0; i < pictureDescList.size(); i++) {
                    if (pictureDescList.get(i).picture != null) {
                        pictureList.add(pictureDescList.get(i).picture);
                    }
                }
                this.setPictures(pictureList);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /****
     * 循环添加多张照片到照片列表
     */
    protected void setPictures(List<Picture> pictures) {
        scPhoto.setVisibility(pictures == null || pictures.size() == 0 ? View.GONE : View.VISIBLE);

        if (null == photoGridContainer) return;

        photoGridContainer.removeAllViews();

        AppService.picMap.clear();
        AppService.cache_descdescription.clear();

        if (pictures != null && pictures.size() > 0) {
            for (Picture picture : pictures) {
                // Only the last path segment is used: a URL ending in abc.jpg is looked up as
                // fullPhotoDirectory plus abc.jpg, and a local copy is shown in preference to the
                // remote picture.
                File file = new File(picture.getPictureurl());

                if (AppService.picMap.containsKey(picture.getDesccode())) {
                    AppService.picMap.get(picture.getDesccode()).add(picture);
                } else {
                    ArrayList<Picture> ps = new ArrayList<>();
                    ps.add(picture);
                    AppService.picMap.put(picture.getDesccode(), ps);
                }

                AppService.cache_descdescription.add(picture.getDescription());
                AppService.TMP_PICTURE.put(file.getName(), picture);
                String newFilePath = fullPhotoDirectory + file.getName();
                File newFile = new File(newFilePath);

                if (newFile.exists()) {//如果是在修改的页面，添加本地历史图片
                    addPhotoGrid(newFilePath);
                } else {//如果是服务器历史图片
                    addPhotoGrid(picture.getPictureurl());
                }
            }
        }
    }

    /***
     * 在图片列表添加单张照片
     */
    protected void addPhotoGrid(String picPath) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(200, 180);
        param.setMargins(5, 5, 5, 5);
        imageView.setLayoutParams(param);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag(imageView.getId(), photoGridContainer.getChildCount());

        // Paths without "http" get the image base put in front of them, the same rule
        // updatePictures uses.
        if (!(picPath.contains("http"))) {
            loadImageToView(imageView, AppApplication.imgUrl + picPath);
        } else {
            loadImageToView(imageView, picPath);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), ViewerActivity.class);
                intent.putExtra("rrid", detectBasic.getId());
                // The index stored under the same key is read back and given to the viewer, whose
                // result arrives under request code 210.
                intent.putExtra("index", Integer.parseInt(view.getTag(view.getId()) + ""));
                intent.putExtra("picDescList", pictureDescList);
                intent.putExtra("editable", editable);
                startActivityForResult(intent, 210);
            }
        });
        photoGridContainer.addView(imageView);
    }
}
