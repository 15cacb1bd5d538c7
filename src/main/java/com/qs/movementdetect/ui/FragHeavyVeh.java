/*
 * A form fragment that shows, checks and saves a heavy-vehicle inspection record held in a
 * DetectBasic: plate, owner, registration date, VIN, driver, mileage, weight, four dictionary
 * spinners, read-only check-result spinners, a photo strip and two signature images. onCreateView
 * binds the views and puts adapters over the four dictionary lists, which start empty.
 * onViewCreated starts LiveData observers that fill those lists in place and then reselect the
 * record's codes through the update helpers. updateUI copies a bean into the views and pictures,
 * and restore validates the inputs and writes them back. Pictures pass from fetchPictures and
 * updatePictures, which pair them with their descriptions, to setPictures, which rebuilds the
 * static caches in AppService and the thumbnail row.
 */
package com.qs.movementdetect.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

import com.qiniu.android.utils.StringUtils;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.widget.DateTimePickerDialog;
import com.qs.baseframe.widget.PlateEditText;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.AppService;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DicEmissionStand;
import com.qs.movementdetect.model.DicPlateColor;
import com.qs.movementdetect.model.DicPowerTypes;
import com.qs.movementdetect.model.DicVehcileUsage;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.zalrafen.restfulapi.errors.ApiException;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车辆基本档案信息
 */
public class FragHeavyVeh extends VFragBasic {
    /**
     * Picture type passed to fetchPictureDescs to load the photo descriptions for this form;
     * nothing else reads it.
     */
    private int picture_type_code = 30000;//拍照类型

    private HorizontalScrollView scPhoto;
    protected ViewGroup photoGridContainer;
    /**
     * Holds copies of the loaded descriptions plus any extra ones that updatePictures adds for
     * unmatched pictures; null until the first non-empty description list arrives, and passed to
     * the viewer activity on thumbnail click.
     */
    private ArrayList<PictureDesc> pictureDescList = null;
    /**
     * Set only in updateUI, and only when the record status is 850 or higher, so it stays null for
     * records below that status.
     */
    private ArrayList<Picture> pictureList = null;

    /**
     * Local temp folder that setPictures and updateSignImage check before using a remote path; it
     * is set in onCreateView, so both must run after the view is created.
     */
    protected String fullPhotoDirectory;

    /**
     * These four lists back the adapters below; the observers clear and refill them in place and
     * then notify, so the list objects themselves must never be replaced or the adapters stop
     * seeing updates.
     */
    private List<DicPlateColor> dicPlateColor = new ArrayList<>(); // 号牌颜色列表
    private List<DicPowerTypes> dicPowerType = new ArrayList<>(); // 燃料种类列表
    private List<DicEmissionStand> dicEmissionStand = new ArrayList<>(); // 排放标准列表
    private List<DicVehcileUsage> dicVehcileUsage = new ArrayList<>(); // 实际用途列表

    private ArrayAdapter<DicPlateColor> adapterPlateColor; // 号牌颜色适配器
    private ArrayAdapter<DicPowerTypes> adapterPowerType; // 燃料种类适配器
    private ArrayAdapter<DicEmissionStand> adapterEmissionStand; // 排放标准适配器
    private ArrayAdapter<DicVehcileUsage> adapterPracticalType; // 实际用途适配器

    private LinearLayout ll_heavy; // 重型柴油车视图
    private PlateEditText plate_number;
    private EditText et_syr, et_driver, et_driver_phone, et_vehiclemark, et_model, et_lcb, et_zdzzl, et_cjrs;
    private TextView tv_djnf, et_vin;
    private Spinner sp_hpzl, sp_rlzl, sp_pfjd, sp_sjyt,
    sp_obdlightnormoal, sp_obdcover, sp_istwc, sp_issensor, sp_iscut, sp_aftertreatment_worn, sp_sameinfo, sp_datacorrect,
    sp_ureacan, sp_tempsensor, sp_nosensor, sp_ureapipe, sp_ureavalve;
    private LinearLayout ll_istwc, ll_issensor;
    private ArrayAdapter<String> resultsAdapter; // 检测结果适配器
    private ImageView iv_sign_driver, iv_sign_detect;
    private TextView tv_result;
    /**
     * Plate type from the launching intent; when present, updateHpzl uses it instead of the
     * record's stored plate colour.
     */
    private String platetypecode; // 车牌种类

    public FragHeavyVeh(DetectBasic detectBasic) {
        super(detectBasic);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_heavy_veh, container, false);

        fullPhotoDirectory = BaseApplication.tmpPic + "tmp" + File.separator;

        plate_number = view.findViewById(R.id.plate_number);
        et_syr = view.findViewById(R.id.et_syr);
        tv_djnf = view.findViewById(R.id.tv_djnf);
        sp_hpzl = view.findViewById(R.id.sp_hpzl);
        et_vin = view.findViewById(R.id.et_vin);
        et_driver = view.findViewById(R.id.et_driver);
        et_driver_phone = view.findViewById(R.id.et_driver_phone);
        et_lcb = view.findViewById(R.id.et_lcb);
        et_zdzzl = view.findViewById(R.id.et_zdzzl);
        et_cjrs = view.findViewById(R.id.et_cjrs);
        // Inspector count starts at the app-wide value from the last save; updateUI later replaces
        // it with the record's own count when that count is non-zero.
        et_cjrs.setText(AppApplication.gdetectornumber + "");
        et_vehiclemark = view.findViewById(R.id.et_vehiclemark);
        et_model = view.findViewById(R.id.et_model);
        sp_sjyt = view.findViewById(R.id.sp_sjyt);
        sp_pfjd = view.findViewById(R.id.sp_pfjd);

        // Upper-cases VIN input as it is typed; restore also calls toUpperCase on the text before
        // storing it.
        et_vin.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        tv_djnf.setOnClickListener(new DateTimeOnClick()); // 点击选择时间

        ll_istwc = view.findViewById(R.id.ll_istwc);
        ll_issensor = view.findViewById(R.id.ll_issensor);

        // One adapter serves every check-result spinner, so each spinner position is the stored
        // integer value itself, and updateUI selects by that value directly.
        resultsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, getResources().getStringArray(R.array.results));
        sp_obdlightnormoal = view.findViewById(R.id.sp_obdlightnormoal);
        sp_obdlightnormoal.setAdapter(resultsAdapter);
        sp_obdcover = view.findViewById(R.id.sp_obdcover);
        sp_obdcover.setAdapter(resultsAdapter);
        sp_istwc = view.findViewById(R.id.sp_istwc);
        sp_istwc.setAdapter(resultsAdapter);
        sp_issensor = view.findViewById(R.id.sp_issensor);
        sp_issensor.setAdapter(resultsAdapter);
        sp_iscut = view.findViewById(R.id.sp_iscut);
        sp_iscut.setAdapter(resultsAdapter);
        sp_aftertreatment_worn = view.findViewById(R.id.sp_aftertreatment_worn);
        sp_aftertreatment_worn.setAdapter(resultsAdapter);
        sp_sameinfo = view.findViewById(R.id.sp_sameinfo);
        sp_sameinfo.setAdapter(resultsAdapter);
        sp_datacorrect = view.findViewById(R.id.sp_datacorrect);
        sp_datacorrect.setAdapter(resultsAdapter);
        sp_ureacan = view.findViewById(R.id.sp_ureacan);
        sp_ureacan.setAdapter(resultsAdapter);
        sp_tempsensor = view.findViewById(R.id.sp_tempsensor);
        sp_tempsensor.setAdapter(resultsAdapter);
        sp_nosensor = view.findViewById(R.id.sp_nosensor);
        sp_nosensor.setAdapter(resultsAdapter);
        sp_ureapipe = view.findViewById(R.id.sp_ureapipe);
        sp_ureapipe.setAdapter(resultsAdapter);
        sp_ureavalve = view.findViewById(R.id.sp_ureavalve);
        sp_ureavalve.setAdapter(resultsAdapter);
        iv_sign_driver = view.findViewById(R.id.iv_sign_driver);
        iv_sign_detect = view.findViewById(R.id.iv_sign_detect);
        tv_result = view.findViewById(R.id.tv_result);

        ll_heavy = view.findViewById(R.id.ll_heavy);
        scPhoto = view.findViewById(R.id.sc_photo);
        photoGridContainer = view.findViewById(R.id.photo_grid_container);

        sp_rlzl = view.findViewById(R.id.sp_rlzl);
        sp_hpzl = view.findViewById(R.id.sp_hpzl);

        // Plate number and plate type come from the launching activity's extras; the plate
        // prefills the plate field, and the type later decides the default plate colour.
        Bundle bundle = getActivity().getIntent().getExtras();
        String plate = bundle.getString("platenumber");// 获取车牌信息
        platetypecode = bundle.getString("platetypecode");// 获取车牌种类
        plate_number.setText(plate);

        // 选择号牌颜色
        sp_hpzl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An entry whose code is below -100 is not a real choice: picking it triggers a
                // fresh fetch of the plate colours. Any other entry reconfigures the plate input
                // for that colour.
                DicPlateColor dic = (DicPlateColor) sp_hpzl.getSelectedItem();
                if (dic.getCode() < -100) {
                    mDictViewModel.fetchPlateColor();
                } else {
                    updatePlatetype(dic);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter wraps dicPlateColor, which is empty at this point; loadPlateMode fills it
        // once the dictionary arrives.
        adapterPlateColor = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicPlateColor);
        sp_hpzl.setAdapter(adapterPlateColor);

        // 选择燃料种类
        sp_rlzl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicPowerTypes dic = (DicPowerTypes) sp_rlzl.getSelectedItem();
                // As with plate colour, a code below -100 triggers a fetch of the fuel list
                // instead of a selection.
                if (dic.getCode() < -100) {
                    mDictViewModel.fetchPowerType();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adapterPowerType = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicPowerType);
        sp_rlzl.setAdapter(adapterPowerType);

        // 选择排放标准
        sp_pfjd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicEmissionStand dic = (DicEmissionStand) sp_pfjd.getSelectedItem();
                if (dic.getCode() < -100) {
                    mDictViewModel.fetchEmissionStand();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adapterEmissionStand = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicEmissionStand);
        sp_pfjd.setAdapter(adapterEmissionStand);

        // 选择实际用途
        sp_sjyt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicVehcileUsage dic = (DicVehcileUsage) sp_sjyt.getSelectedItem();
                if (dic.getCode() < -100) {
                    mDictViewModel.fetchVehicleUsage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adapterPracticalType = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicVehcileUsage);
        sp_sjyt.setAdapter(adapterPracticalType);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each observer is tied to the view lifecycle, so updates stop when the view is destroyed;
        // every non-empty result refills its list and reselects the record's current code.
        loadPlateMode();
        loadPowerType();
        loadEmissionStand();
        loadVehicleUsage();
        // Picture descriptions and the record's pictures can arrive in either order;
        // updatePictures runs after both and does the pairing once both exist.
        fetchPictures();

        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String plate = plate_number.getText().toString();
                // Search needs a non-empty plate that the plate widget reports as complete, and a
                // chosen colour with a code of zero or more; otherwise it shows an error and goes
                // no further.
                if ((StringUtils.isNullOrEmpty(plate) || !plate_number.isDone())) {
                    plate_number.setError("请输入完整车牌号");
                } else {
                    DicPlateColor platecolor = (DicPlateColor) sp_hpzl.getSelectedItem();
                    if (platecolor == null || platecolor.getCode() < 0) {
                        Utils.showToast("请选择号牌颜色");
                    } else {
                        // Replaces the vehicle with a new bean that holds only the plate and
                        // colour before the lookup, so no field from an earlier vehicle is carried
                        // over.
                        detectBasic.setVeh(new DetectBasic.VehBean());
                        detectBasic.getVeh().setPlatenumber(plate);
                        detectBasic.getVeh().setPlatecolor(platecolor.getCode());
                        getVehicle(plate, 0, platecolor.getCode(), 0, "");
                    }
                }
            }
        });
    }

    @Override
    public void updateUI(boolean editable, DetectBasic bean) {
        super.updateUI(editable, bean);

        // Saved records (id above zero) are always shown read-only, whatever editable flag is
        // passed in.
        if (bean.getId() > 0) mEdit = false;

        // The plate can be edited only for a new record (id 0); for a saved one the widget gets
        // plate type -99 and the search button is hidden.
        plate_number.setEnabled(bean.getId() == 0);
        if (!plate_number.isEnabled()) {
            plate_number.setPlateType(-99, "", "");
            tvSearch.setVisibility(View.GONE);
        } else {
            tvSearch.setVisibility(View.VISIBLE);
        }
        if (bean.getId() != 0) plate_number.setText(bean.getVeh().getPlatenumber());

        sp_hpzl.setEnabled(mEdit);
        sp_rlzl.setEnabled(mEdit);
        if (plate_number.getText().toString().length() > 0 && plate_number.isEnabled()) {
            plate_number.clearFocus();
        }
        // The vehicle section is shown for saved records; restore refuses to save while this
        // section is hidden.
        if (!plate_number.isEnabled()) ll_veh_info.setVisibility(View.VISIBLE);

        // When a new record already has a plate from the intent, focus moves from the plate to the
        // owner field so entry can continue there.
        if (plate_number.getText().toString().length() > 0 && plate_number.isEnabled()) {
            plate_number.clearFocus();
            et_syr.requestFocus();
            et_syr.requestFocusFromTouch();
        }

        et_syr.setEnabled(mEdit);
        et_syr.setText(bean.getVeh().getOwner());

        tv_djnf.setEnabled(mEdit);
        tv_djnf.setText(bean.getVeh().getRegisterdate_str());

        et_vin.setEnabled(mEdit);
        et_vin.setText(bean.getVeh().getVin());

        et_driver_phone.setEnabled(mEdit);
        et_driver_phone.setText(bean.getVeh().getPhone());

        et_driver.setEnabled(mEdit);
        et_driver.setText(bean.getVeh().getDriver());

        et_vehiclemark.setEnabled(mEdit);
        et_vehiclemark.setText(bean.getVeh().getVehiclemark());

        et_model.setEnabled(mEdit);
        et_model.setText(bean.getVeh().getVehiclemodel());

        // Check results are shown read-only, and each stored value is used directly as the spinner
        // position.
        sp_obdlightnormoal.setSelection(bean.getHeavy().getObdlightnormoal());
        sp_obdlightnormoal.setEnabled(false);
        sp_iscut.setSelection(bean.getHeavy().getIscut());
        sp_iscut.setEnabled(false);
        sp_aftertreatment_worn.setSelection(bean.getHeavy().getAftertreatment_worn());
        sp_aftertreatment_worn.setEnabled(false);
        sp_obdcover.setSelection(bean.getHeavy().getObdcover());
        sp_obdcover.setEnabled(false);
        // Stored value 3 is shown as position 0. For istwc and issensor it also hides their rows
        // below. Example: istwc 3 selects position 0 and hides ll_istwc; istwc 1 selects position
        // 1 and shows the row.
        if (bean.getHeavy().getIstwc() == 3) {
            sp_istwc.setSelection(0);
        } else {
            sp_istwc.setSelection(bean.getHeavy().getIstwc());
        }
        sp_istwc.setEnabled(false);
        if (bean.getHeavy().getIssensor() == 3) {
            sp_issensor.setSelection(0);
        } else {
            sp_issensor.setSelection(bean.getHeavy().getIssensor());
        }
        sp_issensor.setEnabled(false);
        if (bean.getHeavy().getSameinfo() == 3) {
            sp_sameinfo.setSelection(0);
        } else {
            sp_sameinfo.setSelection(bean.getHeavy().getSameinfo());
        }
        sp_sameinfo.setEnabled(false);
        if (bean.getHeavy().getDatacorrect() == 3) {
            sp_datacorrect.setSelection(0);
        } else {
            sp_datacorrect.setSelection(bean.getHeavy().getDatacorrect());
        }
        sp_datacorrect.setEnabled(false);
        if (bean.getHeavy().getUreacan() == 3) {
            sp_ureacan.setSelection(0);
        } else {
            sp_ureacan.setSelection(bean.getHeavy().getUreacan());
        }
        sp_ureacan.setEnabled(false);
        if (bean.getHeavy().getTempsensor() == 3) {
            sp_tempsensor.setSelection(0);
        } else {
            sp_tempsensor.setSelection(bean.getHeavy().getTempsensor());
        }
        sp_tempsensor.setEnabled(false);
        if (bean.getHeavy().getNosensor() == 3) {
            sp_nosensor.setSelection(0);
        } else {
            sp_nosensor.setSelection(bean.getHeavy().getNosensor());
        }
        sp_nosensor.setEnabled(false);
        if (bean.getHeavy().getUreavalve() == 3) {
            sp_ureavalve.setSelection(0);
        } else {
            sp_ureavalve.setSelection(bean.getHeavy().getUreavalve());
        }
        sp_ureavalve.setEnabled(false);
        if (bean.getHeavy().getUreapipe() == 3) {
            sp_ureapipe.setSelection(0);
        } else {
            sp_ureapipe.setSelection(bean.getHeavy().getUreapipe());
        }
        sp_ureapipe.setEnabled(false);

        if (bean.getHeavy().getIstwc() == 3) {
            ll_istwc.setVisibility(View.GONE);
        } else {
            ll_istwc.setVisibility(View.VISIBLE);
        }

        if (bean.getHeavy().getIssensor() == 3) {
            ll_issensor.setVisibility(View.GONE);
        } else {
            ll_issensor.setVisibility(View.VISIBLE);
        }

        // A record count of 0 falls back to the app-wide inspector count.
        if (bean.inspectors_count != 0) {
            et_cjrs.setText(bean.inspectors_count + "");
        } else {
            et_cjrs.setText(AppApplication.gdetectornumber + "");
        }
        et_cjrs.setEnabled(mEdit);

        // Zero mileage or zero weight leaves the field's current text as it is; a non-zero value
        // is written and the cursor moves to the end.
        if (bean.getVeh().getMileage() != 0) {
            et_lcb.setText(String.valueOf(bean.getVeh().getMileage()));
            et_lcb.setSelection(et_lcb.getText().length());
        }
        et_lcb.setEnabled(mEdit);
        if (bean.getVeh().getTweight() != 0) {
            et_zdzzl.setText(String.valueOf(bean.getVeh().getTweight()));
            et_zdzzl.setSelection(et_zdzzl.getText().length());
        }
        et_zdzzl.setEnabled(mEdit);

        // Only an aftertreatment check value of 1 shows "合格"; every other value, including 0,
        // shows "不合格".
        if (bean.getHeavy().getAftertreatment_check() == 1) {
            tv_result.setText("合格");
        } else {
            tv_result.setText("不合格");
        }

        // Photos and the heavy section appear only from status 850. updatePictures runs first, so
        // pictures are paired with descriptions and their URLs prefixed with the record's header
        // before the thumbnails are built.
        if (bean.getStatus() >= 850) {
            ll_heavy.setVisibility(View.VISIBLE);
            pictureList = bean.getPics();
            updatePictures();
            setPictures(pictureList);
        }

        // A stored signature locks its image view and loads from the record's header plus the
        // stored path, or from a temp copy with the same file name if one exists.
        if (!TextUtils.isEmpty(bean.sign_driver)) {
            iv_sign_driver.setEnabled(false);
            updateSignImage(iv_sign_driver, bean.httpheader + bean.sign_driver);
        }

        if (!TextUtils.isEmpty(bean.sign_detect)) {
            iv_sign_detect.setEnabled(false);
            updateSignImage(iv_sign_detect, bean.httpheader + bean.sign_detect);
        }

        // Reselects the dictionary spinners for this bean, because the lists may have loaded
        // before updateUI ran, when their observers could only select the old record's codes.
        updateRlzl(); // 燃料种类
        updatePfbzjd(); // 排放标准
        updateSjyt(); // 实际用途
        // New records focus the plate field; saved ones hide the keyboard instead.
        if (bean.getId() == 0) {
            plate_number.requestFocus();
        } else {
            hideKeyboard(et_syr);
        }
    }

    /**
     * 添加图片列表
     */
    protected void setPictures(List<Picture> pictures) {
        // The scroll row is hidden for a null or empty list, and the method returns early if the
        // container was never bound.
        scPhoto.setVisibility(pictures == null || pictures.size() == 0 ? View.GONE : View.VISIBLE);
        if (photoGridContainer == null) return;
        photoGridContainer.removeAllViews();
        // The static caches are cleared and rebuilt from this list each call. Example: two
        // pictures with desccode 5 give one picMap entry holding both, and two description
        // entries. TMP_PICTURE is only added to here, never cleared.
        AppService.picMap.clear();
        AppService.cache_descdescription.clear();
        if (pictures != null && pictures.size() > 0) {
            for (Picture pic : pictures) {
                File file = new File(pic.getPictureurl());

                if (AppService.picMap.containsKey(pic.getDesccode())) {
                    AppService.picMap.get(pic.getDesccode()).add(pic);
                } else {
                    ArrayList<Picture> pics = new ArrayList<>();
                    pics.add(pic);
                    AppService.picMap.put(pic.getDesccode(), pics);
                }
                AppService.cache_descdescription.add(pic.getDescription());

                AppService.TMP_PICTURE.put(file.getName(), pic);

                // A file of the same name in the temp folder takes priority over the picture's
                // stored URL.
                String tmp = fullPhotoDirectory + file.getName();
                if (new File(tmp).exists()) {
                    addPhotoGrid(tmp);
                } else {
                    addPhotoGrid(pic.getPictureurl());
                }
            }
        }
        // Publishes this record's URL header in the app-wide imgUrl field.
        AppApplication.imgUrl = detectBasic.httpheader;
    }

    protected void addPhotoGrid(final String path) {
        ImageView img = new ImageView(getContext());

        // The thumbnail size and margins are raw pixel values, since LinearLayout.LayoutParams
        // takes pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, 180);
        lp.setMargins(5, 5, 5, 5);

        img.setLayoutParams(lp);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tag keyed by the view's id holds the child count before this view is added, which is
        // the thumbnail's position in the row; the click handler reads it back as the viewer
        // index.
        img.setTag(img.getId(), photoGridContainer.getChildCount());

        // A path containing "http" is loaded as it is; any other path gets the record header and a
        // "/" in front.
        if (path.contains("http")) {
            loadImageToView(img, path);
        } else {
            loadImageToView(img, detectBasic.httpheader + "/" + path);
        }

        // 点击查看大图
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer gets the record id, the clicked index, the description list and the
                // edit flag, and is started for a result with request code 210.
                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                intent.putExtra("rrid", detectBasic.getId());
                intent.putExtra("index", Integer.parseInt(String.valueOf(v.getTag(v.getId()))));
                intent.putExtra("picDescList", pictureDescList);
                intent.putExtra("editable", mEdit);
                startActivityForResult(intent, 210);
            }
        });
        photoGridContainer.addView(img);
    }

    private void updatePlatetype(DicPlateColor color) {
        // Negative colour codes are ignored. The rest map to plate types as follows: 0 gives -99,
        // 1 gives 1, 7 gives 2, 5 gives 5, 6 gives 6, and any other code gives 0 (for example code
        // 2 gives type 0).
        if (color == null || color.getCode() < 0) return;
        int type = 0;
        if (color.getCode() < 1) {
            type = -99;
        } else if (color.getCode() == 1) {
            type = 1;
        } else if (color.getCode() == 7) {
            type = 2;
        } else if (color.getCode() == 5) {
            type = 5;
        } else if (color.getCode() == 6) {
            type = 6;
        }

        plate_number.setPlateType(type, "", "");

        // An empty plate field is prefilled with the plate prefix of the user's company area, and
        // the field takes focus so the rest can be typed.
        if (plate_number.getText().length() < 1) {
            plate_number.setText(AppApplication.instance().userInitInfo().company.area.plateprenumber);
            plate_number.requestFocusFromTouch();
        }
    }

    /**
     * 电子签名
     *
     * @param iv   ImageView
     * @param path String
     */
    protected void updateSignImage(ImageView iv, String path) {
        // Only the last part of the path, the file name, is used to look for a local temp copy; if
        // none exists the full path is loaded.
        File file = new File(path);

        String tmp = fullPhotoDirectory + file.getName();
        if (new File(tmp).exists()) {
            loadImageToView(iv, tmp);
        } else {
            loadImageToView(iv, path);
        }
    }

    protected void loadImageToView(ImageView img, String filename) {
        Utils.loadImageToView(getContext(), img, filename);
    }

    /**
     * 加载号牌颜色
     */
    private void loadPlateMode() {
        mDictViewModel.fetchPlateColor().observe(getViewLifecycleOwner(), new Observer<List<DicPlateColor>>() {
            @Override
            public void onChanged(List<DicPlateColor> plates) {
                // A null or empty result is ignored, so the spinner keeps the entries it already
                // had.
                if (plates != null && plates.size() >= 1) {
                    // 初始化数据
                    dicPlateColor.clear();
                    dicPlateColor.addAll(plates);
                    adapterPlateColor.notifyDataSetChanged();

                    updateHpzl();
                }
            }
        });
    }

    /**
     * 加载排放标准
     */
    private void loadEmissionStand() {
        mDictViewModel.fetchEmissionStand().observe(getViewLifecycleOwner(), new Observer<List<DicEmissionStand>>() {
            @Override
            public void onChanged(List<DicEmissionStand> dicEmissionStands) {
                if (dicEmissionStands != null && dicEmissionStands.size() >= 1) {
                    // 初始化数据
                    dicEmissionStand.clear();
                    dicEmissionStand.addAll(dicEmissionStands);
                    adapterEmissionStand.notifyDataSetChanged();

                    updatePfbzjd();
                }
            }
        });
    }

    /**
     * 加载燃料类型
     */
    private void loadPowerType() {
        mDictViewModel.fetchPowerType().observe(getViewLifecycleOwner(), new Observer<List<DicPowerTypes>>() {
            @Override
            public void onChanged(List<DicPowerTypes> dicPowerTypes) {
                if (dicPowerTypes != null && dicPowerTypes.size() >= 1) {
                    // 初始化数据
                    dicPowerType.clear();
                    dicPowerType.addAll(dicPowerTypes);
                    adapterPowerType.notifyDataSetChanged();

                    updateRlzl();
                }
            }
        });
    }

    /**
     * 加载实际用途
     */
    private void loadVehicleUsage() {
        mDictViewModel.fetchVehicleUsage().observe(getViewLifecycleOwner(), new Observer<List<DicVehcileUsage>>() {
            @Override
            public void onChanged(List<DicVehcileUsage> dicVehcileUsages) {
                if (dicVehcileUsages != null && dicVehcileUsages.size() >= 1) {
                    // 初始化数据
                    dicVehcileUsage.clear();
                    dicVehcileUsage.addAll(dicVehcileUsages);
                    adapterPracticalType.notifyDataSetChanged();

                    updateSjyt();
                }
            }
        });
    }

    /**
     * 查询拍照信息
     */
    private synchronized void fetchPictures() {
        // This method and updatePictures are both synchronized on the fragment, so they cannot
        // change pictureDescList at the same moment.
        if (pictureDescList != null) pictureDescList.clear();

        mDictViewModel.fetchPictureDescs(picture_type_code).observe(getViewLifecycleOwner(), new Observer<ArrayList<PictureDesc>>() {
            @Override
            public void onChanged(ArrayList<PictureDesc> pictureDescs) {
                if (pictureDescs != null && pictureDescs.size() >= 1) {
                    try {
                        // A deep copy keeps the additions and picture links made by updatePictures
                        // out of the list held by the view model; if copying fails, a shallow
                        // clone is used, and its elements are still shared with the original.
                        pictureDescList = (ArrayList<PictureDesc>) Utils.deepCopy(pictureDescs);
                    } catch (Exception e) {
                        pictureDescList = (ArrayList<PictureDesc>) pictureDescs.clone();
                    }
                    updatePictures();
                }
            }
        });
    }

    /**
     * 将图片关联到拍照说明
     */
    private synchronized void updatePictures() {
        // Called both from updateUI and from the description observer; whichever runs second finds
        // both lists set and does the pairing.
        if (pictureList == null || pictureDescList == null) return;

        for (Picture pic : pictureList) {
            PictureDesc tempDesc = new PictureDesc(pic.getPicturetypecode(), pic.getDesccode(), pic.getDescription());
            // Matching uses PictureDesc equality on a probe built from the picture's type,
            // desccode and description; a picture with no matching description gets that probe
            // appended as a new description.
            int index = pictureDescList.indexOf(tempDesc);
            if (index < 0) {
                pictureDescList.add(tempDesc);
            } else {
                tempDesc = pictureDescList.get(index);
            }

            // A URL without "http" gets the record header in front, with no "/" added here, unlike
            // addPhotoGrid.
            if (pic.getPictureurl().contains("http")) {
                pic.setPictureurl(pic.getPictureurl());
            } else {
                pic.setPictureurl(detectBasic.httpheader + pic.getPictureurl());
            }
            tempDesc.picture = pic;
        }

        // Sorted with PictureDesc's natural order, which includes any descriptions appended above.
        Collections.sort(pictureDescList);
    }

    private final class DateTimeOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The picker writes the chosen date into tv_djnf, and restore parses that text as
            // yyyy-MM-dd.
            new DateTimePickerDialog(getActivity()).dateTimePicKDialog(tv_djnf, 1);
        }
    }

    @Override
    public boolean restore(DetectBasic detectBasic) throws ApiException {
        // If no vehicle has been found or loaded yet, restore returns false with a toast and does
        // not throw.
        if (ll_veh_info.getVisibility() != View.VISIBLE) {
            Utils.showToast("请输入车牌信息");
            return false;
        }

        // Every check runs and appends its message, so all problems are reported together.
        // Example: an empty owner and a 10-digit phone give "\n请输入车辆所有人\n请输入正确的联系电话".
        boolean result = true;
        StringBuilder error = new StringBuilder();
        if (TextUtils.isEmpty(plate_number.getText().toString())) {
            result = false;
            error.append("").append("\n请输入车牌号");
        }
        if (plate_number.isEnabled() && !plate_number.isDone()) {
            result = false;
            error.append("\n请输入完整车牌号");
        }
        if (TextUtils.isEmpty(et_syr.getText().toString())) {
            result = false;
            error.append("\n请输入车辆所有人");
        }
        if (TextUtils.isEmpty(et_driver.getText().toString())) {
            result = false;
            error.append("\n请输入驾驶员姓名");
        }
        if (TextUtils.isEmpty(et_driver_phone.getText().toString()) || et_driver_phone.getText().toString().length() != 11) {
            result = false;
            error.append("\n请输入正确的联系电话");
        }
        if (TextUtils.isEmpty(tv_djnf.getText().toString())) {
            result = false;
            error.append("\n请选择注册登记日期");
        }
        // The future-date check needs java.time, so it runs only on API 26 and above. Its message
        // has no leading newline, so it is joined directly onto the previous message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TextUtils.isEmpty(tv_djnf.getText().toString())) {
            LocalDate registerDate = LocalDate.parse(tv_djnf.getText().toString(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (registerDate.isAfter(LocalDate.now())) {
                result = false;
                error.append("注册登记日期不能大于当前日期");
            }
        }
        if (TextUtils.isEmpty(et_vin.getText().toString())) {
            result = false;
            error.append("\n请输入VIN号");
        }

        // Nothing is written to the record until every check has passed; on failure the combined
        // messages are thrown with code 400.
        if (!result) throw new ApiException(400, error.toString());
        detectBasic.getVeh().setPlatenumber(plate_number.getText().toString());

        detectBasic.getVeh().setOwner(et_syr.getText().toString());

        // Each spinner code is written only when a position is selected; with an empty list the
        // record keeps its previous code.
        if (sp_hpzl.getSelectedItemPosition() >= 0) {
            detectBasic.getVeh().setPlatecolor(((DicPlateColor) sp_hpzl.getSelectedItem()).getCode());
        }

        if (sp_rlzl.getSelectedItemPosition() >= 0) {
            detectBasic.getVeh().setFueltype(((DicPowerTypes) sp_rlzl.getSelectedItem()).getCode());
        }

        // An intake value of 0 is treated as unset and stored as 2.
        if (detectBasic.getVeh().getAirin() == 0) {
            detectBasic.getVeh().setAirin(2);
        }

        if (sp_pfjd.getSelectedItemPosition() >= 0) {
            detectBasic.getVeh().setEmission_stand(((DicEmissionStand) sp_pfjd.getSelectedItem()).getCode());// 排放标准
        }

        if (sp_sjyt.getSelectedItemPosition() >= 0) {
            detectBasic.getVeh().setVehicle_usagecode(((DicVehcileUsage) sp_sjyt.getSelectedItem()).getCode());
        }

        // Empty count, mileage or weight fields leave the record's earlier values unchanged;
        // non-empty text is parsed as an int.
        if (!TextUtils.isEmpty(et_cjrs.getText().toString())) {
            detectBasic.inspectors_count = Integer.parseInt(et_cjrs.getText().toString());
        }

        if (!TextUtils.isEmpty(et_lcb.getText().toString())) {
            detectBasic.getVeh().setMileage(Integer.parseInt(et_lcb.getText().toString()));
        }

        if (!TextUtils.isEmpty(et_zdzzl.getText().toString())) {
            detectBasic.getVeh().setTweight(Integer.parseInt(et_zdzzl.getText().toString()));
        }

        detectBasic.getVeh().setRegisterdate(tv_djnf.getText().toString());
        detectBasic.getVeh().setVin(et_vin.getText().toString().toUpperCase());
        detectBasic.getVeh().setDriver(et_driver.getText().toString());
        detectBasic.getVeh().setPhone(et_driver_phone.getText().toString());
        detectBasic.getVeh().setVehiclemark(et_vehiclemark.getText().toString());
        detectBasic.getVeh().setVehiclemodel(et_model.getText().toString());

        // Every save made through this form stores data category 1.
        detectBasic.getVeh().data_category = 1;
        // 记住本次填写的检测人数
        if (!TextUtils.isEmpty(et_cjrs.getText().toString())) {
            AppApplication.gdetectornumber = Integer.parseInt(et_cjrs.getText().toString());
        }
        return result;
    }

    private void updateHpzl() {
        // Returns early until the adapter and the record's vehicle both exist; it runs again from
        // updateUI and from the plate colour observer.
        if (adapterPlateColor == null || detectBasic == null || detectBasic.getVeh() == null) return;

        // getPosition finds the index by equality against a probe built from the stored colour
        // code; -1 means that code is not in the list.
        int pos = adapterPlateColor.getPosition(new DicPlateColor(detectBasic.getVeh().getPlatecolor(), ""));
        // An intent plate type overrides the stored colour: "0" selects position 1 and any other
        // value selects position 0. Without it, the stored colour is selected, or colour code 2 if
        // the stored one is not in the list.
        if (!TextUtils.isEmpty(platetypecode)) {
            if (Integer.parseInt(platetypecode) == 0) {
                sp_hpzl.setSelection(1);
            } else {
                sp_hpzl.setSelection(0);
            }
        } else {
            if (pos > -1) {
                sp_hpzl.setSelection(pos);
                return;
            }

            pos = adapterPlateColor.getPosition(new DicPlateColor(2, ""));
            if (pos > -1) {
                sp_hpzl.setSelection(pos);
            }
        }
        sp_hpzl.setEnabled(mEdit);// 号牌颜色
    }

    /**
     * 排放标准
     */
    private void updatePfbzjd() {
        if (adapterEmissionStand == null || detectBasic == null || detectBasic.getVeh() == null) return;

        // If the stored emission standard is not in the list, the current selection is left as it
        // is.
        int pos = adapterEmissionStand.getPosition(new DicEmissionStand(detectBasic.getVeh().getEmission_stand(), ""));
        if (pos > -1) sp_pfjd.setSelection(pos);
        sp_pfjd.setEnabled(mEdit);
    }

    /**
     * 燃料种类
     */
    private void updateRlzl() {
        if (adapterPowerType == null || detectBasic == null || detectBasic.getVeh() == null) return;

        int pos = adapterPowerType.getPosition(new DicPowerTypes(detectBasic.getVeh().getFueltype(), ""));

        // A found fuel type is selected; when it is not found (pos is exactly -1), position 1 is
        // selected instead.
        if (pos >= 0) {
            sp_rlzl.setSelection(pos);
        } else if (pos >= -1) {
            sp_rlzl.setSelection(1);
        }
        sp_rlzl.setEnabled(mEdit);
    }

    /**
     * 实际用途
     */
    private void updateSjyt() {
        if (adapterPracticalType == null || detectBasic == null || detectBasic.getVeh() == null) return;

        int pos = adapterPracticalType.getPosition(new DicVehcileUsage(detectBasic.getVeh().getVehicle_usagecode(), ""));
        // A stored usage code that is not in the list falls back to position 4.
        if (pos > -1) {
            sp_sjyt.setSelection(pos);
        } else sp_sjyt.setSelection(4);
        sp_sjyt.setEnabled(mEdit);
    }
}
