/*
 * Screen that creates or edits one detection record and launches its detect, heavy, photo and
 * print actions. onCreate takes the record id from the intent and a default detect type from the
 * settings, wires the buttons and starts loading the photo item list. onServiceConnected then
 * either shows a blank record or reads the record from the server, and showBasic picks the form
 * fragment by type and sets the buttons. saveData writes the form back, creates or updates the
 * record and rereads it. Any returning child screen clears inited, so the record is read again on
 * the next onServiceConnected.
 */
package com.qs.movementdetect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.printer.PrinterDetectReport;
import com.qs.movementdetect.viewmodel.DictViewModel;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * 检测登记：新建（车牌识别后）或打开一条检测记录，按抽检类型显示基本信息表单，并进入检测、查验、拍照与打印
 */
public class AddDetectActivity extends BaseFormActivity {

    /**
     * 检测照片的拍照类型
     */
    private static final int PICTURE_TYPE_CODE = 20000;

    /**
     * 0 means a new record; after a save this becomes the saved record's id.
     */
    private int detectid;
    /**
     * Replaced wholesale by each read. The click listeners read this field when clicked, so they
     * always pass the current record.
     */
    private DetectBasic detectBasic = new DetectBasic();
    private VFragBasic fragment;
    /**
     * True while the status is 500 or below. It controls the form and the detect and heavy
     * buttons, and it is passed on to the photo screen.
     */
    private boolean editable;
    /**
     * Stays null until the dictionary returns a non-empty list, and takePictures refuses to open
     * the photo screen while it is null.
     */
    private ArrayList<PictureDesc> pictureDescList;
    private DictViewModel mDictViewModel;
    private View btn_detect, btn_heavy, btn_picture, btn_print;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_detect);
        init();
        setTitle("检测登记");

        detectid = getIntent().getIntExtra("detectid", 0);
        // 新建记录的抽检类型取自设置
        DicSimpleDetectType type = AppApplication.instance().getConfig("PREF_SIMPLE_DETECT_TYPE", DicSimpleDetectType.class);
        if (type != null) detectBasic.simple_detecttype = type.getCode();

        btn_detect = findViewById(R.id.btn_detect);
        btn_heavy = findViewById(R.id.btn_heavy);
        btn_picture = findViewById(R.id.btn_picture);
        btn_print = findViewById(R.id.btn_print);
        btn_detect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddDetectActivity.this, ActivityExhaustOpaqueDetect.class);
                intent.putExtra("detectBasic", detectBasic);
                startActivityForResult(intent, 100);
            }
        });
        btn_heavy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddDetectActivity.this, AddHeavyActivity.class);
                intent.putExtra("detectBasic", detectBasic);
                startActivityForResult(intent, 110);
            }
        });
        btn_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePictures();
            }
        });
        btn_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrinterDetectReport.getInstance().print(AddDetectActivity.this, detectBasic);
            }
        });

        mDictViewModel = new ViewModelProvider(this).get(DictViewModel.class);
        mDictViewModel.fetchPictureDescs(PICTURE_TYPE_CODE).observe(this, new Observer<ArrayList<PictureDesc>>() {
            @Override
            public void onChanged(ArrayList<PictureDesc> pictureDescs) {
                // A null or empty answer leaves the previous list in place.
                if (pictureDescs != null && pictureDescs.size() >= 1) pictureDescList = pictureDescs;
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        // inited stops a second read when the service reconnects. It is cleared before rereading
        // after a save or after a child screen returns.
        if (inited) return;
        if (detectid == 0) {
            // A new record is shown as built in onCreate, with only the detect type from the
            // settings filled in.
            inited = true;
            showBasic();
            return;
        }
        AppApplication.instance().apiDetect().readBasic(detectid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<DetectBasic>() {
                    @Override
                    public void onSuccess(DetectBasic data) {
                        // inited is set only on success, so a failed read is tried again on the
                        // next onServiceConnected.
                        inited = true;
                        detectBasic = data;
                        showBasic();
                    }
                }.progress(this, getText(R.string.loading)));
    }

    private void showBasic() {
        // Types 4 and 14 take the heavy form, 3 and 13 the machine form, and anything else the
        // vehicle form. For example, type 14 with id 7 and status 300 gives FragHeavyVeh, shows
        // the heavy button and hides the detect and picture buttons.
        boolean heavy = detectBasic.simple_detecttype == 4 || detectBasic.simple_detecttype == 14;
        boolean saved = detectBasic.getId() > 0;
        editable = detectBasic.getStatus() <= 500;
        // The fragment is chosen only once. A later read with another type keeps the first form,
        // and only updateUI refreshes it.
        if (fragment == null) {
            if (detectBasic.simple_detecttype == 3 || detectBasic.simple_detecttype == 13) {
                fragment = new FragBasicMachine(detectBasic);
            } else if (heavy) {
                fragment = new FragHeavyVeh(detectBasic);
            } else {
                fragment = new FragBasicVeh(detectBasic);
            }
            // commitNow adds the fragment synchronously, so it is attached before updateUI is
            // called just below.
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_basic, fragment).commitNow();
        }
        fragment.updateUI(editable, detectBasic);
        btn_detect.setVisibility(saved && !heavy && editable ? View.VISIBLE : View.GONE);
        btn_heavy.setVisibility(saved && heavy && editable ? View.VISIBLE : View.GONE);
        btn_picture.setVisibility(saved && !heavy ? View.VISIBLE : View.GONE);
        // Print visibility depends only on result_faopasmoke being non-null; it ignores whether
        // the record is saved or editable.
        btn_print.setVisibility(detectBasic.result_faopasmoke != null ? View.VISIBLE : View.GONE);
    }

    private void takePictures() {
        // The list arrives asynchronously. Until it has, tapping only repeats the request, and the
        // user must tap again.
        if (pictureDescList == null) {
            mDictViewModel.fetchPictureDescs(PICTURE_TYPE_CODE);
            Utils.showToast("正在获取拍照列表，请稍后");
            return;
        }
        // 在拍照项副本上关联已有照片
        ArrayList<PictureDesc> descs;
        try {
            // The record's pictures are attached to a copy of the item list. It is a deep copy
            // when Utils.deepCopy succeeds, and otherwise a new list holding the same entries.
            descs = (ArrayList<PictureDesc>) Utils.deepCopy(pictureDescList);
        } catch (Exception e) {
            descs = new ArrayList<>(pictureDescList);
        }
        if (detectBasic.getPics() != null) {
            for (Picture pic : detectBasic.getPics()) {
                PictureDesc desc = new PictureDesc(pic.getPicturetypecode(), pic.getDesccode(), pic.getDescription());
                // Items are matched through PictureDesc.equals on a desc built from the picture's
                // type code, desc code and description. An unmatched picture is appended as its
                // own item, and in both cases the picture is attached to the item held in the
                // list.
                int index = descs.indexOf(desc);
                if (index < 0) descs.add(desc);
                else desc = descs.get(index);
                desc.picture = pic;
            }
        }
        Intent intent = new Intent(this, AddPictureActivity.class);
        intent.putExtra("detectid", detectBasic.getId());
        // The photo type code is also sent as the status extra.
        intent.putExtra("status", PICTURE_TYPE_CODE);
        intent.putExtra("editable", editable);
        intent.putExtra("httpheader", detectBasic.httpheader);
        intent.putExtra("simple_detecttype", detectBasic.simple_detecttype);
        intent.putExtra("pictureDescList", descs);
        intent.putExtra("pictureList", detectBasic.getPics());
        startActivityForResult(intent, 200);
    }

    @Override
    protected void saveData() {
        if (fragment == null) return;
        try {
            // A false result stops the save without any message, while an ApiException's message
            // is shown trimmed.
            if (!fragment.restore(detectBasic)) return;
        } catch (ApiException e) {
            Utils.showToast(e.getMessage().trim());
            return;
        }
        // Id 0 means create and any other id means update. The flag is final so the observer can
        // post event code 101 for a create or 102 for an update.
        final boolean create = detectBasic.getId() == 0;
        (create ? AppApplication.instance().apiDetect().createBasic(detectBasic)
                : AppApplication.instance().apiDetect().updateDetect(detectBasic.getId(), detectBasic))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<DetectRecord>() {
                    @Override
                    public void onSuccess(DetectRecord record) {
                        Utils.showToast("保存成功");
                        RxBus.getInstance().post(new MsgEvent<>(101, create ? 101 : 102, record));
                        // 重新读取保存后的记录
                        detectid = record.id;
                        // Clearing inited lets onServiceConnected pass its guard and read the
                        // saved record by its new id. That read refreshes the buttons that need a
                        // saved record.
                        inited = false;
                        onServiceConnected();
                    }
                }.progress(this, getText(R.string.save_progress_title)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code and result code, a cancelled one included, leads to a reread.
        super.onActivityResult(requestCode, resultCode, data);
        // 检测、查验、拍照返回后重新读取记录
        inited = false;
    }
}
