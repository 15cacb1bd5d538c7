/*
 * Shows the punishment form for one detect record passed in the intent under "detect", loads any
 * saved punishment from the server, checks the form and posts it back. onCreate binds the views,
 * fills fields from the record and starts two dictionary fetches: plate colours, and the picture
 * descriptions for type code 10010. onServiceConnected reads the saved punishment once, guarded by
 * inited, and fills the form and the picture list. updatePictures merges pictureList into
 * pictureDescList so photos sit under their descriptions, and setPictures rebuilds the thumbnail
 * strip and the shared AppService maps. Picture editing and viewing happen in other activities and
 * come back through onActivityResult with request codes 200 and 210.
 */
package com.qs.movementdetect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.widget.DateTimePickerDialog;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.AppService;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicPlateColor;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.model.PunishData;
import com.qs.movementdetect.viewmodel.DictViewModel;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PunishActivity extends BaseFormActivity {
    /**
     * Picture type code passed to the dictionary fetch and to AddPictureActivity as "status"; it
     * picks which picture descriptions belong to this form.
     */
    private final static int PICTURE_TYPE_CODE = 10010;
    /**
     * Starts empty so saveData can fill and post it even when readPunish never succeeds; the
     * server copy replaces it on success.
     */
    private PunishData punishData = new PunishData();
    protected ViewGroup photoGridContainer;
    private EditText et_cfbm, et_cfje, et_cfyy;
    private TextView tv_number, tv_syr, tv_platecolor, tv_jcrq, tv_cfrq;
    private ImageView iv_camera;
    private LinearLayout ll_cfje, ll_cfyy;
    private HorizontalScrollView scPhoto;
    private Spinner sp_cf;
    /**
     * Stays null until the descriptions arrive or a picture activity returns; while null, the
     * camera button only refetches and, for the checked area, saving stops early.
     */
    private ArrayList<PictureDesc> pictureDescList = null;
    /**
     * Photos of this punishment, taken from the server reply or rebuilt from the descriptions a
     * picture activity returns.
     */
    private ArrayList<Picture> pictureList = null;
    private DictViewModel mDictViewModel;
    /**
     * URL prefix from the server reply, put in front of each picture URL in updatePictures; a null
     * value becomes an empty string.
     */
    private String httpheader;
    private DetectRecord detectRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punish);
        // The fields, the server calls and the picture intents below all read this record.
        detectRecord = (DetectRecord) getIntent().getSerializableExtra("detect");

        init();
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_platecolor = (TextView) findViewById(R.id.tv_platecolor);
        tv_syr = (TextView) findViewById(R.id.tv_syr);
        tv_cfrq = (TextView) findViewById(R.id.tv_cfrq);
        et_cfbm = (EditText) findViewById(R.id.tv_cfbm);
        et_cfje = (EditText) findViewById(R.id.et_cfje);
        tv_jcrq = (TextView) findViewById(R.id.tv_jcrq);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        scPhoto = (HorizontalScrollView) findViewById(R.id.sc_photo);
        photoGridContainer = (ViewGroup) findViewById(R.id.photo_grid_container);
        ll_cfje = (LinearLayout) findViewById(R.id.ll_cfje);
        ll_cfyy = (LinearLayout) findViewById(R.id.ll_cfyy);
        mDictViewModel = new ViewModelProvider(this).get(DictViewModel.class);
        // The date picker writes the chosen date straight into tv_cfrq, which saveData later sends
        // as the punish time.
        tv_cfrq.setOnClickListener(new DateTimeOnClick());

        tv_number.setText(detectRecord.platenumber);
        tv_syr.setText(detectRecord.owner);
        tv_jcrq.setText(detectRecord.detect_date);
        et_cfyy = (EditText) findViewById(R.id.et_cfyy);
        sp_cf = (Spinner) findViewById(R.id.sp_cf);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_dropdown_item_right, getResources().getStringArray(R.array.greenman));
        sp_cf.setAdapter(adapter);
        // Pre-fills the department with the last one saved in this app run; onServiceConnected
        // overrides it when the server has a non-empty department.
        et_cfbm.setText(AppApplication.gdepartment);
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the descriptions arrive starts another fetch and shows a wait
                // message instead of opening the picture screen.
                if (pictureDescList == null) {
                    mDictViewModel.fetchPictureDescs(PICTURE_TYPE_CODE);
                    Utils.showToast("正在获取拍照列表，请稍后");
                } else {
                    Intent intent = new Intent();
                    intent.setClass(PunishActivity.this, AddPictureActivity.class);
                    intent.putExtra("detectid", detectRecord.id);
                    intent.putExtra("status", PICTURE_TYPE_CODE);
                    intent.putExtra("processstatus", 0);
                    intent.putExtra("editable", true);
                    intent.putExtra("fullPhotoDirectory", fullPhotoDirectory);
                    intent.putExtra("httpheader", httpheader);
                    intent.putExtra("pictureDescList", pictureDescList);
                    intent.putExtra("pictureList", pictureList);
                    // The result comes back in onActivityResult under request code 200.
                    startActivityForResult(intent, 200);
                }
            }
        });

        sp_cf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means a fine: the amount row shows and is cleared for input. Any
                // other position means no fine: the reason row shows and the amount is set to "0",
                // which is also what saveData sends in that case.
                if (position == 0) {
                    ll_cfyy.setVisibility(View.GONE);
                    ll_cfje.setVisibility(View.VISIBLE);
                    et_cfyy.setEnabled(false);
                    et_cfje.setText("");
                } else {
                    ll_cfyy.setVisibility(View.VISIBLE);
                    ll_cfje.setVisibility(View.GONE);
                    et_cfyy.setEnabled(true);
                    et_cfje.setText("0");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loadPlateMode();
        fetchPictures();
    }

    private void loadPlateMode() {
        // Colours are looked up by position, so platecolor 1 reads the first entry, 2 the second,
        // and so on.
        mDictViewModel.fetchPlateColor().observe(this, new Observer<List<DicPlateColor>>() {
            @Override
            public void onChanged(List<DicPlateColor> dicPlateColors) {
                if (dicPlateColors != null && dicPlateColors.size() >= 1) {
                    tv_platecolor.setText(dicPlateColors.get(detectRecord.platecolor - 1).getLabel());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onServiceConnected() {
        // inited is set only on success or on the -404 error code, so the read is tried again on
        // later service connections until one of those happens.
        if (inited) return;
        // Local folder for this record's photos; setPictures shows a file from here in preference
        // to the remote URL.
        fullPhotoDirectory = AppApplication.tmpPic + detectRecord.id + File.separator;
        AppApplication.instance().apiDetect().readPunish(detectRecord.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<PunishData>() {
                    @Override
                    public void onSuccess(PunishData punishData) {
                        inited = true;
                        // inited is already set, so an empty reply still counts as loaded and the
                        // form keeps its defaults.
                        if (punishData == null) return;
                        PunishActivity.this.punishData = punishData;
                        if (TextUtils.isEmpty(PunishActivity.this.punishData.getDepartment()))
                            et_cfbm.setText(AppApplication.gdepartment);
                        else
                            et_cfbm.setText(PunishActivity.this.punishData.getDepartment());
                        // A non-zero amount with no exempt reason selects the fine option;
                        // otherwise any exempt reason selects the no-fine option. For example
                        // amount "50" with an empty reason shows 50, while amount "0" with a
                        // reason shows the reason. With neither, the spinner stays as it was.
                        if (!TextUtils.isEmpty(PunishActivity.this.punishData.getAmount())
                                && Float.parseFloat(PunishActivity.this.punishData.getAmount()) != 0
                                && TextUtils.isEmpty(PunishActivity.this.punishData.getExempt_reason())) {
                            sp_cf.setSelection(0);
                            ll_cfje.setVisibility(View.VISIBLE);
                            et_cfje.setText(PunishActivity.this.punishData.getAmount());
                            et_cfyy.setText("");
                        } else if (!TextUtils.isEmpty(PunishActivity.this.punishData.getExempt_reason())) {
                            sp_cf.setSelection(1);
                            ll_cfyy.setVisibility(View.VISIBLE);
                            et_cfyy.setText(PunishActivity.this.punishData.getExempt_reason());
                            et_cfje.setText("0");
                        }

                        if (PunishActivity.this.punishData.getPunish_time() != null) {
                            // Keeps the first ten characters, the "yyyy-MM-dd" part; with no saved
                            // time, today's date is shown in that format.
                            tv_cfrq.setText(Utils.safeSubString(punishData.getPunish_time(), 0, 10));
                        } else {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            tv_cfrq.setText(formatter.format(System.currentTimeMillis()));
                        }

                        httpheader = PunishActivity.this.punishData.httpheader;
                        if (httpheader == null)
                            httpheader = "";
                        AppApplication.imgUrl = httpheader;
                        pictureList = punishData.getPics();
                        // updatePictures runs first because it puts httpheader in front of each
                        // picture URL, and setPictures then takes file names and fallback paths
                        // from those URLs.
                        updatePictures();
                        setPictures(pictureList);
                    }

                    @Override
                    public boolean onFailure(ApiException error) {
                        // The -404 error code is treated as no saved punishment yet: the form
                        // counts as loaded and the error is consumed instead of going to the
                        // default handler.
                        if (error.error == -404) {
                            inited = true;
                            return true;
                        }
                        return super.onFailure(error);
                    }
                }.progress(this, getString(R.string.loading)));
    }

    @Override
    protected void saveData() {
        // Collects every failing check so one toast lists all problems together.
        StringBuilder failureHint = new StringBuilder();
        boolean valid = true;
        if (et_cfbm.getText().length() < 1) {
            valid = false;
            failureHint.append("\n请填写联合执法部门");
        }
        if (sp_cf.getSelectedItemPosition() == 0) {
            // An empty amount or a fine under 20 is rejected, for example 19.5 fails and 20 passes.
            if (TextUtils.isEmpty(et_cfje.getText().toString()) || Float.parseFloat(et_cfje.getText().toString()) < 20) {
                valid = false;
                failureHint.append("\n请填写正确的处罚金额");
            }
        } else {
            if (TextUtils.isEmpty(et_cfyy.getText().toString())) {
                valid = false;
                failureHint.append("\n请填写不处罚原因");
            }
        }
        if (tv_cfrq.getText().length() < 1) {
            valid = false;
            failureHint.append("\n请填写处罚日期");
        }
        // Photo checks run only for users whose area code starts with "5101"; for other areas
        // photos are not required to save.
        if (AppApplication.instance().userInitInfo().company.area.areacode.substring(0, 4).equals("5101")) {
            // Until the picture descriptions have arrived the required photos can't be checked.
            if (pictureDescList == null) {
                Utils.showToast("正在获取拍照列表，请稍后");
                return;
            }
            for (PictureDesc pictureDesc : pictureDescList) {
                // A necessary value of 0 means optional; a positive value with no picture or an
                // empty picture URL is reported, while negative values are passed over by the
                // inner check.
                if (pictureDesc.getNeccessary() == 0)
                    continue;
                if (pictureDesc.picture == null || TextUtils.isEmpty(pictureDesc.picture.getPictureurl())) {
                    if (pictureDesc.getNeccessary() >= 0) {
                        valid = false;
                        failureHint.append("\n请完成 ")
                                .append(pictureDesc.getDescription())
                                .append(" 拍摄");
                    }
                }
            }
        }
        if (!valid) {
            Utils.showToast(failureHint.toString());
            return;
        }

        // Writes only the field for the chosen option and blanks the other, so the posted data
        // holds either an amount or an exempt reason.
        if (sp_cf.getSelectedItemPosition() == 0) {
            this.punishData.setAmount(et_cfje.getText().toString());
            this.punishData.setExempt_reason("");
        } else {
            this.punishData.setExempt_reason(et_cfyy.getText().toString());
            this.punishData.setAmount("0");
        }
        this.punishData.setDid(detectRecord.id);
        this.punishData.setDepartment(et_cfbm.getText().toString());
        // Kept app-wide so the next form this run opens with the same department.
        AppApplication.gdepartment = this.punishData.getDepartment();
        this.punishData.setPunish_time(tv_cfrq.getText().toString());
        AppApplication.instance().apiDetect().createPunish(punishData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<PunishData>() {
                    @Override
                    public void onSuccess(PunishData data) {
                        Utils.showToast("保存成功");
                        // The screen closes only after the server accepts the save; on failure it
                        // stays open with the entered data.
                        PunishActivity.this.finish();
                    }
                }.progress(this, getString(R.string.save_progress_title)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is replaced so the photo directory can still be attached before a
        // call passes it on to super.
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("fullPhotoDirectory", fullPhotoDirectory);
        if (requestCode == 200 || requestCode == 210) {
            if (resultCode == RESULT_OK) {
                // The picture activity returns the whole description list; pictureList is rebuilt
                // from descriptions that hold a picture, so descriptions without a photo drop out.
                pictureDescList = (ArrayList<PictureDesc>) data.getSerializableExtra("picDescList");
                pictureList = new ArrayList<>();
                for (int i = 0; i < pictureDescList.size(); i++) {
                    if (pictureDescList.get(i).picture != null) {
                        pictureList.add(pictureDescList.get(i).picture);
                    }
                }
                setPictures(pictureList);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private final class DateTimeOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            new DateTimePickerDialog(PunishActivity.this).dateTimePicKDialog(tv_cfrq, 1);
        }

    }

    /**
     * Old descriptions are cleared first; the observer then keeps a deep copy of the view model's
     * list, or a shallow clone if copying throws, because updatePictures attaches pictures to
     * these descriptions.
     */
    private synchronized void fetchPictures() {
        if (pictureDescList != null)
            pictureDescList.clear();
        mDictViewModel.fetchPictureDescs(PICTURE_TYPE_CODE).observe(this, new Observer<ArrayList<PictureDesc>>() {
            @Override
            public void onChanged(ArrayList<PictureDesc> data) {
                // An empty or null reply leaves the current list unchanged.
                if (data == null || data.size() < 1)
                    return;
                try {
                    pictureDescList = (ArrayList<PictureDesc>) Utils.deepCopy(data);
                } catch (Exception e) {
                    pictureDescList = (ArrayList<PictureDesc>) data.clone();
                }
                // Whichever load ends last, this one or readPunish, does the merge, since
                // updatePictures returns early until both lists are set.
                updatePictures();
            }
        });
    }

    private synchronized void updatePictures() {
        if (pictureList == null || pictureDescList == null)
            return;
        // Each picture is matched to a description by PictureDesc equality; a picture with no
        // match gets a new description added. Sorting at the end puts added entries in order.
        for (Picture p : pictureList) {
            PictureDesc desc = new PictureDesc(p.getPicturetypecode(), p.getDesccode(), p.getDescription());
            int pos = pictureDescList.indexOf(desc);
            if (pos < 0)
                pictureDescList.add(desc);
            else
                desc = pictureDescList.get(pos);
            // The prefix is written into the Picture object itself, which pictureList holds too,
            // so later readers see the full URL.
            p.setPictureurl(httpheader + p.getPictureurl());
            desc.picture = p;
        }
        Collections.sort(pictureDescList);
    }

    protected void setPictures(List<Picture> photos) {
        // Hides the strip when there are no photos; the container is still cleared below.
        scPhoto.setVisibility(photos == null || photos.size() == 0 ? View.GONE : View.VISIBLE);
        if (photoGridContainer == null) return;
        photoGridContainer.removeAllViews();
        // The shared AppService maps are cleared and rebuilt: photos grouped by desc code in
        // picMap, each photo's description in cache_descdescription, and each photo by file name
        // in TMP_PICTURE.
        AppService.picMap.clear();
        AppService.cache_descdescription.clear();
        if (photos != null && photos.size() > 0) {
            for (Picture photo : photos) {
                File f = new File(photo.getPictureurl());
                if (AppService.picMap.containsKey(photo.getDesccode())) {
                    AppService.picMap.get(photo.getDesccode()).add(photo);
                } else {
                    ArrayList<Picture> pics = new ArrayList<>();
                    pics.add(photo);
                    AppService.picMap.put(photo.getDesccode(), pics);
                }
                AppService.cache_descdescription.add(AppService.picDescMap.get(photo.getDesccode()));
                AppService.TMP_PICTURE.put(f.getName(), photo);
                // A local file with the same name under fullPhotoDirectory wins over the URL; for
                // example a URL ending in a.jpg loads fullPhotoDirectory plus "a.jpg" when that
                // file exists.
                String fullPath = fullPhotoDirectory + f.getName();
                File fullFile = new File(fullPath);
                if (fullFile.exists()) {
                    addPhotoGrid(fullPath);
                } else {
                    addPhotoGrid(photo.getPictureurl());
                }
            }
        }
        AppApplication.imgUrl = httpheader;
    }

    protected void addPhotoGrid(String localPhotoPath) {
        ImageView imageView = new ImageView(this);
        // Fixed 200 by 180 pixel thumbnails with 5 pixel margins on each side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 180);
        layoutParams.setMargins(5, 5, 5, 5);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tag holds the child index at creation, which the click sends to ViewerActivity as
        // "index"; it matches the photo's place in the list because setPictures removes all views
        // before adding them.
        imageView.setTag(imageView.getId(), photoGridContainer.getChildCount());
        loadImageToView(imageView, localPhotoPath);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), ViewerActivity.class);
                intent.putExtra("rrid", detectRecord.id);
                intent.putExtra("index", Integer.parseInt(String.valueOf(v.getTag(v.getId()))));
                intent.putExtra("picDescList", pictureDescList);
                intent.putExtra("editable", true);
                // Comes back through onActivityResult under request code 210, handled the same as
                // 200.
                startActivityForResult(intent, 210);
            }
        });
        photoGridContainer.addView(imageView);
    }
}
