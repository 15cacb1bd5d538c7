/*
 * Shows and edits the vehicle part of a detection record held in a DetectBasic, as a form of text
 * fields and three dictionary spinners for plate colour, emission stage and actual usage.
 * onCreateView binds the views and attaches adapters over the fragment's own lists. onViewCreated
 * then observes the dictionary view model, and each list that arrives is copied into its backing
 * list before the spinner is reselected from detectBasic. updateUI pushes a record into the fields
 * and enables them by mEdit, while restore validates the fields and writes them back into the
 * record. For a new record, the search button seeds a fresh VehBean with plate number and colour
 * and calls getVehicle.
 */
package com.qs.movementdetect.ui;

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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.qiniu.android.utils.StringUtils;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.widget.DateTimePickerDialog;
import com.qs.baseframe.widget.PlateEditText;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DicAftertreatmentType;
import com.qs.movementdetect.model.DicAirIntakeType;
import com.qs.movementdetect.model.DicEmissionStand;
import com.qs.movementdetect.model.DicPlateColor;
import com.qs.movementdetect.model.DicPowerTypes;
import com.qs.movementdetect.model.DicUserTypes;
import com.qs.movementdetect.model.DicVehcileUsage;
import com.qs.movementdetect.model.DicVehicleType;
import com.zalrafen.restfulapi.errors.ApiException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class FragBasicVeh extends VFragBasic {

    private EditText et_driver;
    private EditText et_driver_phone;

    private TextView tv_djnf;

    private EditText et_zdzzl;

    private EditText et_lcb;

    private Spinner sp_hpzl;

    private EditText et_vehiclemark;

    private EditText et_model;

    private TextView et_vin;

    private EditText et_cjrs;

    private EditText et_syr;

    private Spinner sp_pfjd;

    private Spinner sp_cllx;

    private PlateEditText plate_number;

    private Spinner sp_syxz;

    /**
     * 实际用途
     */
    private Spinner sp_sjyt;

    /**
     * Plate-type code taken from the intent extras. When it is non-empty it decides the plate
     * colour selection in updateHpzl instead of the record's stored colour, and it must parse as
     * an integer.
     */
    private String platetypecode;

    /**
     * No-argument constructor, which Android needs in order to recreate the fragment after a
     * configuration change or process death.
     */
    public FragBasicVeh() {
    }

    public FragBasicVeh(DetectBasic data) {
        super(data);
    }

    private ArrayAdapter<DicAirIntakeType> adapterAirIntakeType;

    private ArrayAdapter<DicEmissionStand> adapterEmissionStand;

    private ArrayAdapter<DicPowerTypes> adapterPowerType;

    private ArrayAdapter<DicPlateColor> adapterPlateColor;

    private ArrayAdapter<DicAftertreatmentType> adapterAftertreatmengType;

    private ArrayAdapter<DicUserTypes> adapterUserTypes;

    private ArrayAdapter<DicVehicleType> adapterVehicleType;

    private ArrayAdapter<DicVehcileUsage> adapterPracticalType;

    private List<DicAirIntakeType> dicAirIntakType = new ArrayList<DicAirIntakeType>();

    /**
     * The spinner adapters wrap these lists directly, so the load callbacks refill them in place
     * with clear and addAll and then notify the adapter; assigning a new list would leave the
     * adapter showing the old one.
     */
    private List<DicPlateColor> dicPlateColor = new ArrayList<DicPlateColor>();

    private List<DicPowerTypes> dicPowerType = new ArrayList<DicPowerTypes>();

    private List<DicEmissionStand> dicEmissionStand = new ArrayList<DicEmissionStand>();

    private List<DicUserTypes> dicUserTypes = new ArrayList<DicUserTypes>();

    private List<DicVehicleType> dicVehcilType = new ArrayList<>();

    private List<DicVehcileUsage> dicVehcileUsage = new ArrayList<>();

    private List<DicAftertreatmentType> dicAftertreatmentType = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_basic_veh, container, false);

        plate_number = view.findViewById(R.id.plate_number);

        et_driver = view.findViewById(R.id.et_driver);
        et_driver_phone = view.findViewById(R.id.et_driver_phone);

        et_syr = view.findViewById(R.id.et_syr);

        tv_djnf = view.findViewById(R.id.tv_djnf);

        sp_hpzl = view.findViewById(R.id.sp_hpzl);

        et_vehiclemark = view.findViewById(R.id.et_vehiclemark);

        et_model = view.findViewById(R.id.et_model);

        et_vin = view.findViewById(R.id.et_vin);

        et_lcb = view.findViewById(R.id.et_lcb);

        et_zdzzl = view.findViewById(R.id.et_zdzzl);

        et_cjrs = view.findViewById(R.id.et_cjrs);
        // Starts with the app-wide inspector count. restore writes the last entered count back to
        // AppApplication.gdetectornumber, so a new form repeats the previous value.
        et_cjrs.setText(AppApplication.gdetectornumber + "");

        sp_sjyt = view.findViewById(R.id.sp_sjyt);

        sp_pfjd = view.findViewById(R.id.sp_pfjd);


        //强制输入英文大写
        et_vin.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // The registration date is picked from a dialog rather than typed, and restore later
        // parses this text as yyyy-MM-dd.
        tv_djnf.setOnClickListener(new DateTimeOnClick());

        sp_hpzl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An entry with a code below -100 is not a real colour: selecting it asks the view
                // model to fetch the plate colours again, and the return keeps updatePlatetype
                // from running for it. Any other entry sets the plate keyboard type.
                DicPlateColor item = (DicPlateColor) sp_hpzl.getSelectedItem();
                if (item.getCode() < -100) {
                    mDictViewModel.fetchPlateColor();
                    return;
                }
                updatePlatetype(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter shows dicPlateColor, which is still empty here; loadPlateMode fills it once
        // the dictionary arrives.
        adapterPlateColor = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicPlateColor);
        sp_hpzl.setAdapter(adapterPlateColor);

        // Plate number and plate-type code come from the hosting activity's intent extras. The
        // plate number prefills the field, which lets updateUI move focus past it.
        Bundle bundle = getActivity().getIntent().getExtras();
        String platenumber = bundle.getString("platenumber");
        platetypecode = bundle.getString("platetypecode");

        plate_number.setText(platenumber);

        //实际用途
        sp_sjyt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicVehcileUsage item = (DicVehcileUsage) sp_sjyt.getSelectedItem();
                // As with plate colour, a code below -100 triggers a refetch of the usage
                // dictionary; no return is needed because nothing else happens on selection.
                if (item.getCode() < -100) {
                    mDictViewModel.fetchVehicleUsage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        adapterPracticalType = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicVehcileUsage);
        sp_sjyt.setAdapter(adapterPracticalType);

        //排放阶段
        sp_pfjd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicEmissionStand item = (DicEmissionStand) sp_pfjd.getSelectedItem();
                // A code below -100 refetches the emission stage dictionary instead of counting as
                // a choice.
                if (item.getCode() < -100) {
                    mDictViewModel.fetchEmissionStand();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adapterEmissionStand = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicEmissionStand);
        sp_pfjd.setAdapter(adapterEmissionStand);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are registered again with a new view. Their callbacks notify the adapters, which
        // onCreateView has already created.
        loadPlateMode();
        loadEmissionStand();
        loadVehicleUsage();
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String plateNum = plate_number.getText().toString();
                // The search runs only for a plate that PlateEditText reports as complete and a
                // colour whose code is not negative. This rejects both an empty spinner (null
                // item) and the refetch entry below -100.
                if (StringUtils.isNullOrEmpty(plateNum) || !plate_number.isDone()) {
                    plate_number.setError("请输入完整车牌号");
                    return;
                }
                DicPlateColor dicPlateColor = (DicPlateColor) sp_hpzl.getSelectedItem();
                if (dicPlateColor == null || dicPlateColor.getCode() < 0) {
                    Utils.showToast("请选择号牌颜色");
                    return;
                }
                // Replaces the record's vehicle with a new VehBean holding only plate number and
                // colour, dropping earlier vehicle fields before getVehicle runs with the typed
                // VIN.
                detectBasic.setVeh(new DetectBasic.VehBean());
                detectBasic.getVeh().setPlatenumber(plateNum);
                detectBasic.getVeh().setPlatecolor(dicPlateColor.getCode());
                getVehicle(plateNum, 0, dicPlateColor.getCode(), 0, et_vin.getText().toString());
            }
        });
    }

    @Override
    public void updateUI(boolean enable, DetectBasic data) {
        super.updateUI(enable, data);
        // A record id of 0 marks a new record, and only then can the plate be typed, searched and
        // its colour changed. A saved record shows its stored plate with the plate type reset to
        // -99, and its detail block is made visible straight away.
        plate_number.setEnabled(data.getId() == 0);
        if (!plate_number.isEnabled()) {
            plate_number.setPlateType(-99, "", "");
            tvSearch.setVisibility(View.GONE);
        } else {
            tvSearch.setVisibility(View.VISIBLE);
        }
        if (data.getId() != 0) plate_number.setText(data.getVeh().getPlatenumber());
        sp_hpzl.setEnabled(plate_number.isEnabled());
        // For a new record whose plate was prefilled from the extras, focus jumps to the owner
        // field.
        if (plate_number.getText().toString().length() > 0 && plate_number.isEnabled()) {
            plate_number.clearFocus();
            et_syr.requestFocus();
            et_syr.requestFocusFromTouch();
        }
        if (!plate_number.isEnabled())
            ll_veh_info.setVisibility(View.VISIBLE);
        et_syr.setEnabled(mEdit);
        et_syr.setText(data.getVeh().getOwner());
        tv_djnf.setEnabled(mEdit);
        tv_djnf.setText(data.getVeh().getRegisterdate_str());
        et_vin.setEnabled(mEdit);
        et_vin.setText(data.getVeh().getVin());
        et_driver_phone.setEnabled(mEdit);
        et_driver_phone.setText(data.getVeh().getPhone());
        et_driver.setEnabled(mEdit);
        et_driver.setText(data.getVeh().getDriver());
        et_vehiclemark.setEnabled(mEdit);
        et_vehiclemark.setText(data.getVeh().getVehiclemark());
        et_model.setEnabled(mEdit);
        et_model.setText(data.getVeh().getVehiclemodel());
        // An inspector count of 0 falls back to the global default, so the field never shows 0
        // from the record.
        if (data.inspectors_count != 0) {
            et_cjrs.setText(data.inspectors_count + "");
        } else {
            et_cjrs.setText(AppApplication.gdetectornumber + "");
        }
        et_cjrs.setEnabled(mEdit);
        // A mileage or total weight of 0 leaves the field as it was instead of showing 0;
        // otherwise the cursor is placed at the end of the text.
        if (data.getVeh().getMileage() != 0) {
            et_lcb.setText(String.valueOf(data.getVeh().getMileage()));
            et_lcb.setSelection(et_lcb.getText().length());
        }
        et_lcb.setEnabled(mEdit);
        if (data.getVeh().getTweight() != 0) {
            et_zdzzl.setText(String.valueOf(data.getVeh().getTweight()));
            et_zdzzl.setSelection(et_zdzzl.getText().length());
        }
        et_zdzzl.setEnabled(mEdit);
        // Reselects the emission and usage spinners from the record. These methods run again when
        // each dictionary arrives, so the selection is right whichever comes first. Plate colour
        // is reselected only in loadPlateMode's callback.
        updatePfbzjd();
        updateSjyt();

        // A new record puts focus on the plate field; a saved one hides the keyboard.
        if (data.getId() == 0)
            plate_number.requestFocus();
        else
            hideKeyboard(et_syr);
    }

    @Override
    public boolean restore(DetectBasic data) throws ApiException {
        // Saving is refused until the vehicle detail block is visible, which updateUI ensures for
        // saved records. In that case the method shows a toast and returns false instead of
        // throwing.
        if (ll_veh_info.getVisibility() != View.VISIBLE) {
            Utils.showToast("请输入车牌信息");
            return false;
        }
        // Every check runs and each failure appends to error, so one ApiException with status 400
        // lists all problems at once. The completeness check applies only while the plate is
        // editable, and the phone must be exactly 11 characters.
        boolean validate = true;
        String error = "";
        if (TextUtils.isEmpty(plate_number.getText().toString())) {
            error += "\n" + "请输入车牌号";
            validate = false;
        }
        if (plate_number.isEnabled() && !plate_number.isDone()) {
            error += "\n" + "请输入完整车牌号";
            validate = false;
        }
        if (TextUtils.isEmpty(et_syr.getText().toString())) {
            error += "\n" + "请输入车辆所有人";
            validate = false;
        }

        if (TextUtils.isEmpty(et_driver.getText().toString())) {
            error += "\n" + "请输入驾驶员姓名";
            validate = false;
        }

        if (TextUtils.isEmpty(et_driver_phone.getText().toString()) || et_driver_phone.getText().toString().length() != 11) {
            error += "\n" + "请输入正确的联系电话";
            validate = false;
        }

        if (TextUtils.isEmpty(tv_djnf.getText().toString())) {
            error += "\n" + "请选择注册登记日期";
            validate = false;
        }

        // The future-date check needs java.time, available from API 26, so older devices skip it.
        // The dialog's text is parsed as yyyy-MM-dd and compared with today.
        if (!TextUtils.isEmpty(tv_djnf.getText().toString()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDate registerDate = LocalDate.parse(tv_djnf.getText().toString(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (registerDate.isAfter(LocalDate.now())) {
                error += "注册登记日期不能大于当前日期";
                validate = false;
            }
        }

        if (TextUtils.isEmpty(et_vin.getText().toString())) {
            error += "\n" + "请输入VIN号";
            validate = false;
        }
        if (!validate)
            throw new ApiException(400, error);

        data.getVeh().setPlatenumber(plate_number.getText().toString());
        data.getVeh().setOwner(et_syr.getText().toString());

        // getSelectedItemPosition is -1 when nothing is selected, so each spinner's code is
        // written only when it has a selection; otherwise the record keeps its old value.
        if (sp_hpzl.getSelectedItemPosition() >= 0)
            data.getVeh().setPlatecolor(((DicPlateColor) sp_hpzl.getSelectedItem()).getCode());
        // A fuel type or air intake of 0 is treated as unset and receives code 2; this form has no
        // field for either.
        if (data.getVeh().getFueltype() == 0)
            data.getVeh().setFueltype(2);
        if (data.getVeh().getAirin() == 0)
            data.getVeh().setAirin(2);
        if (sp_pfjd.getSelectedItemPosition() >= 0)
            data.getVeh().setEmission_stand(((DicEmissionStand) sp_pfjd.getSelectedItem()).getCode());
        if (sp_sjyt.getSelectedItemPosition() >= 0)
            data.getVeh().setVehicle_usagecode(((DicVehcileUsage) sp_sjyt.getSelectedItem()).getCode());

        // Blank numeric fields leave the record's values unchanged, while non-blank ones are
        // parsed with Integer.parseInt.
        if (!TextUtils.isEmpty(et_cjrs.getText().toString()))
            data.inspectors_count = Integer.parseInt(et_cjrs.getText().toString());
        if (!TextUtils.isEmpty(et_lcb.getText().toString()))
            data.getVeh().setMileage(Integer.parseInt(et_lcb.getText().toString()));
        if (!TextUtils.isEmpty(et_zdzzl.getText().toString()))
            data.getVeh().setTweight(Integer.parseInt(et_zdzzl.getText().toString()));

        data.getVeh().setRegisterdate(tv_djnf.getText().toString());
        // The VIN is stored upper-cased.
        data.getVeh().setVin(et_vin.getText().toString().toUpperCase());

        data.getVeh().setDriver(et_driver.getText().toString());
        data.getVeh().setPhone(et_driver_phone.getText().toString());

        data.getVeh().setVehiclemark(et_vehiclemark.getText().toString());
        data.getVeh().setVehiclemodel(et_model.getText().toString());

        // Every vehicle saved through this form gets data category 1.
        data.getVeh().data_category = 1;

        // Remembers the inspector count as the default for the next form, which onCreateView and
        // updateUI read.
        if (!TextUtils.isEmpty(et_cjrs.getText().toString()))
            AppApplication.gdetectornumber = Integer.parseInt(et_cjrs.getText().toString());

        return true;
    }

    private void loadPlateMode() {
        mDictViewModel.fetchPlateColor().observe(getViewLifecycleOwner(), new Observer<List<DicPlateColor>>() {
            @Override
            public void onChanged(List<DicPlateColor> dicPlateColors) {
                // A null or empty result keeps the entries already shown.
                if (dicPlateColors == null || dicPlateColors.size() < 1) return;
                dicPlateColor.clear();
                dicPlateColor.addAll(dicPlateColors);
                adapterPlateColor.notifyDataSetChanged();
                // Reselects after the list changes, because positions taken from the old list no
                // longer apply.
                updateHpzl();
            }
        });
    }

    private void loadEmissionStand() {
        mDictViewModel.fetchEmissionStand().observe(getViewLifecycleOwner(), new Observer<List<DicEmissionStand>>() {
            @Override
            public void onChanged(List<DicEmissionStand> dicEmissionStands) {
                if (dicEmissionStands == null || dicEmissionStands.size() < 1) return;
                dicEmissionStand.clear();
                dicEmissionStand.addAll(dicEmissionStands);
                adapterEmissionStand.notifyDataSetChanged();
                updatePfbzjd();
            }
        });
    }

    private void loadVehicleUsage() {
        mDictViewModel.fetchVehicleUsage().observe(getViewLifecycleOwner(), new Observer<List<DicVehcileUsage>>() {
            @Override
            public void onChanged(List<DicVehcileUsage> dicVehcileUsages) {
                if (dicVehcileUsages == null || dicVehcileUsages.size() < 1) return;
                dicVehcileUsage.clear();
                dicVehcileUsage.addAll(dicVehcileUsages);
                adapterPracticalType.notifyDataSetChanged();
                updateSjyt();
            }
        });
    }

    /**
     * Maps a plate colour code to the type passed to PlateEditText. Code 0 gives -99, 1 gives 1, 7
     * gives 2, 5 and 6 map to themselves, and any other non-negative code gives 0; negative codes
     * change nothing. For example, code 7 ends in setPlateType(2, "", "").
     */
    private void updatePlatetype(DicPlateColor dicPlateColor) {
        if (dicPlateColor == null || dicPlateColor.getCode() < 0) return;
        int platetype = 0;
        if (dicPlateColor.getCode() < 1) {
            platetype = -99;
        } else if (dicPlateColor.getCode() == 1) {
            platetype = 1;
        } else if (dicPlateColor.getCode() == 7) {
            platetype = 2;
        } else if (dicPlateColor.getCode() == 5) {
            platetype = 5;
        } else if (dicPlateColor.getCode() == 6) {
            platetype = 6;
        }
        plate_number.setPlateType(platetype, "", "");
        // An empty plate is seeded with the area plate prefix from the user's company info and
        // then focused, so typing continues after the prefix.
        if (plate_number.getText().length() < 1) {
            plate_number.setText(AppApplication.instance().userInitInfo().company.area.plateprenumber);
            plate_number.requestFocusFromTouch();
        }
    }

    private void updateHpzl() {
        if (adapterPlateColor == null || detectBasic == null || detectBasic.getVeh() == null) return;
        // ArrayAdapter.getPosition finds the item with equals. This probe, built from the code and
        // an empty name, matches only if DicPlateColor compares by code, and -1 means not found.
        int index = adapterPlateColor.getPosition(new DicPlateColor(detectBasic.getVeh().getPlatecolor(), ""));
        // An intent plate-type code overrides the record: 0 selects list position 1 and any other
        // number selects position 0. The choice is by position, not by colour code.
        if (!TextUtils.isEmpty(platetypecode)) {
            if (Integer.parseInt(platetypecode) == 0) {
                sp_hpzl.setSelection(1);
            } else {
                sp_hpzl.setSelection(0);
            }

        } else {
            // Otherwise the record's colour is selected, or the entry with code 2 if the record's
            // colour is absent. A changed selection fires the listener that updates the plate
            // type. The early return after a match skips setEnabled(mEdit), leaving the enabled
            // state that updateUI derived from the plate field.
            if (index > -1) {
                sp_hpzl.setSelection(index);
                return;
            } else {
                index = adapterPlateColor.getPosition(new DicPlateColor(2, ""));
                if (index > -1) sp_hpzl.setSelection(index);
            }
        }
        sp_hpzl.setEnabled(mEdit);
    }

    private void updatePfbzjd() {
        if (adapterEmissionStand == null || detectBasic == null || detectBasic.getVeh() == null) return;
        // Selects the record's emission stage if the list contains it; otherwise the current
        // selection stays.
        int index = adapterEmissionStand.getPosition(new DicEmissionStand(detectBasic.getVeh().getEmission_stand(), ""));
        if (index > -1) sp_pfjd.setSelection(index);
        sp_pfjd.setEnabled(mEdit);
    }

    private void updateSjyt() {
        if (adapterPracticalType == null || detectBasic == null || detectBasic.getVeh() == null) return;
        // Unlike emission stage, a usage code that is not in the list falls back to list position
        // 4, which is a fixed index rather than a code.
        int index = adapterPracticalType.getPosition(new DicVehcileUsage(detectBasic.getVeh().getVehicle_usagecode(), ""));
        if (index > -1) {
            sp_sjyt.setSelection(index);
        } else {
            sp_sjyt.setSelection(4);
        }
        sp_sjyt.setEnabled(mEdit);
    }

    // 日期时间控件
    private final class DateTimeOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The picker writes the chosen date into tv_djnf, the text that restore later checks
            // and parses.
            new DateTimePickerDialog(getActivity()).dateTimePicKDialog(tv_djnf, 1);
        }
    }

}
