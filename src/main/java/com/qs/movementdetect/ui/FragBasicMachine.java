/*
 * Form fragment for the vehicle part of a DetectBasic record. It has three dictionary spinners
 * (machine type, emission standard, using-field type) and text fields for identifiers, power,
 * owner and driver. onCreateView binds the views and attaches adapters over lists that the load
 * methods later refill from mDictViewModel's LiveData. Each refill and each updateUI call
 * re-selects the spinner entry that matches the record's stored code. The search button builds a
 * lookup key from the first non-empty identifier and calls getVehicle. restore validates the
 * inputs and copies them into a DetectBasic, throwing an ApiException that lists every problem
 * found.
 */
package com.qs.movementdetect.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DicEmissionStand;
import com.qs.movementdetect.model.DicMachineType;
import com.qs.movementdetect.model.DicUsingFieldType;
import com.zalrafen.restfulapi.errors.ApiException;

import java.util.ArrayList;
import java.util.List;

public class FragBasicMachine extends VFragBasic {

    /**
     * The selected DicMachineType's code becomes the veh platetype in search and restore.
     */
    private Spinner sp_hpzl;
    private EditText et_vehiclemodel;
    private EditText et_engineno;
    private TextView et_vin;
    private Spinner sp_emissionstand;
    private EditText et_power;
    private EditText et_syr;
    private EditText et_phone;
    private EditText et_driver;
    private EditText et_driver_phone;
    private CheckBox cb_disabled_area;
    private CheckBox cb_standard_2018;
    private CheckBox cb_altitude;
    private EditText et_usingfielde;
    private Spinner sp_usingfielde_type;

    /**
     * Lookup key taken from the first non-empty of vehicle model, VIN and engine number; it is set
     * by search, restore and updateUI.
     */
    private String platenumber;

    public FragBasicMachine() {
        super();
    }
    public FragBasicMachine(DetectBasic basic) {
        super(basic);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_basic_machine, container, false);

        sp_hpzl = view.findViewById(R.id.sp_hpzl);
        et_vehiclemodel = view.findViewById(R.id.et_vehiclemodel);
        et_engineno = view.findViewById(R.id.et_engineno);
        et_vin = view.findViewById(R.id.et_vin);
        sp_emissionstand = view.findViewById(R.id.sp_emissionstand);
        et_power = view.findViewById(R.id.et_power);
        et_syr = view.findViewById(R.id.et_syr);
        et_phone = view.findViewById(R.id.et_phone);
        et_driver = view.findViewById(R.id.et_driver);
        et_driver_phone = view.findViewById(R.id.et_driver_phone);
        cb_disabled_area = view.findViewById(R.id.cb_disabled_area);
        cb_standard_2018 = view.findViewById(R.id.cb_standard_2018);
        cb_altitude = view.findViewById(R.id.cb_altitude);
        et_usingfielde = view.findViewById(R.id.et_usingfielde);
        sp_usingfielde_type = view.findViewById(R.id.sp_usingfield_type);

        // AllCaps upper-cases characters as they are entered, so "ab12" becomes "AB12" in these
        // three identifier fields.
        et_vehiclemodel.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
        et_engineno.setFilters(new InputFilter[] { new InputFilter.AllCaps()});
        et_vin.setFilters(new InputFilter[] { new InputFilter.AllCaps()});

        sp_hpzl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicMachineType item = (DicMachineType)sp_hpzl.getSelectedItem();
                // Selecting an item whose code is below -100 refetches the machine types. Any other
                // item only changes the selection.
                if (item.getCode()<-100) {
                    mDictViewModel.fetchMachineType();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter holds the dicMachineType list itself. loadMachineType refills that same list
        // in place and then notifies, so the field must not be reassigned.
        adapterMachineType = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicMachineType);
        sp_hpzl.setAdapter(adapterMachineType);

        // Same rule as the machine-type spinner: a code below -100 refetches the emission
        // standards.
        sp_emissionstand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicEmissionStand item = (DicEmissionStand)sp_emissionstand.getSelectedItem();
                if (item.getCode()<-100) {
                    mDictViewModel.fetchEmissionStand();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adapterEmissionStand = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicEmissionStand);
        sp_emissionstand.setAdapter(adapterEmissionStand);

        // Same refetch rule, here for the using-field types.
        sp_usingfielde_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DicUsingFieldType item = (DicUsingFieldType)sp_usingfielde_type.getSelectedItem();
                if (item.getCode()<-100) {
                    mDictViewModel.fetchUsingFieldType();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adapterUsingFieldType = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item_right, dicUsingFieldType);
        sp_usingfielde_type.setAdapter(adapterUsingFieldType);

        et_vehiclemodel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs only while the emission spinner is at position 0, or at -1 when nothing is
                // selected, and the model has text. A standard the user has chosen past the first
                // entry is therefore never overwritten.
                if (sp_emissionstand.getSelectedItemPosition()>0 || et_vehiclemodel.getText().length() < 1)
                    return;
                // 根据首位数字自动设置排放标准
                int stand = Utils.parseInt(et_vehiclemodel.getText().toString().substring(0, 1), -1);
                if (stand==-1)
                    return;
                // stand is reused to hold the adapter position. For example, model "4JB1" gives
                // code 4, and the probe DicEmissionStand(4, "") is looked up through the adapter's
                // equals-based getPosition. The matching row, if any, is then selected.
                stand = adapterEmissionStand.getPosition(new DicEmissionStand(stand, ""));
                if (stand > -1) {
                    sp_emissionstand.setSelection(stand);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts observing all three dictionaries. Each callback refills its list and reselects
        // the entry from detectBasic.
        loadMachineType();
        loadEmissionStand();
        loadUsingFieldType();

        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with the model empty and the VIN "L123", the key is "L123". The engine
                // number is used only when both are empty.
                platenumber = et_vehiclemodel.getText().toString();
                if (TextUtils.isEmpty(platenumber)) {
                    platenumber = et_vin.getText().toString();
                    if (TextUtils.isEmpty(platenumber)) {
                        platenumber = et_engineno.getText().toString();
                    }
                }
                if (TextUtils.isEmpty(platenumber)) {
                    Utils.showToast("环保登记号、机械地方编码、发动机或机械编号，至少输入一项");
                    return;
                }

                DicMachineType item = (DicMachineType)sp_hpzl.getSelectedItem();
                // Codes below zero, including the below -100 refetch entries, count as no
                // selection.
                if (item==null || item.getCode()<0) {
                    Utils.showToast("请选择机械类型");
                    return;
                }

                // A fresh VehBean replaces any previous veh, so only type, key, model and VIN are
                // set before the lookup.
                detectBasic.setVeh(new DetectBasic.VehBean());
                detectBasic.getVeh().setPlatetype(item.getCode());
                detectBasic.getVeh().setPlatenumber(platenumber);
                detectBasic.getVeh().setVehiclemodel(et_vehiclemodel.getText().toString());
                detectBasic.getVeh().setVin(et_vin.getText().toString());

                getVehicle(platenumber, item.getCode(), 0, 0, null);
            }
        });
    }

    @Override
    public boolean restore(DetectBasic basic) throws ApiException {
        // Validation runs only while the vehicle info block is visible. Otherwise restore toasts
        // and returns false without touching basic.
        if (ll_veh_info.getVisibility()==View.VISIBLE) {
            boolean inputCompleted = true;
            // err collects every failed check, each prefixed with a newline, so a single exception
            // reports all of them.
            String err = "";
            platenumber = et_vehiclemodel.getText().toString();
            if (TextUtils.isEmpty(platenumber)) {
                platenumber = et_vin.getText().toString();
                if (TextUtils.isEmpty(platenumber)) {
                    platenumber = et_engineno.getText().toString();
                }
            }
            if (TextUtils.isEmpty(platenumber)) {
                inputCompleted = false;
                err += "\n环保登记号、机械地方编码、发动机或机械编号，至少输入一项";
            }

            boolean inputValid = true;

            // The -1 default marks an entry that does not parse; empty text is checked separately
            // in the same condition.
            float power = Utils.parseFloat(et_power.getText().toString(), -1);
            if (TextUtils.isEmpty(et_power.getText().toString()) || power == -1) {
                inputValid = false;
                err += "\n请输入发动机功率";
            }

            if (TextUtils.isEmpty(et_syr.getText().toString())) {
                inputValid = false;
                err += "\n请输入车辆所有人";
            }
            // Both phone fields must be exactly 11 characters long. Only the length is checked,
            // not the characters.
            if (TextUtils.isEmpty(et_phone.getText().toString()) || et_phone.getText().toString().length() != 11) {
                inputValid = false;
                err += "\n请输入正确的联系电话";
            }
            if (TextUtils.isEmpty(et_driver.getText().toString())) {
                inputValid = false;
                err += "\n请输入驾驶员姓名";
            }
            if (TextUtils.isEmpty(et_driver_phone.getText().toString()) || et_driver_phone.getText().toString().length() != 11) {
                inputValid = false;
                err += "\n请输入正确的使用人电话";
            }

            boolean isOK = true;
            // inputCompleted covers the identifier and inputValid covers the other fields; if
            // either fails, an exception with code 400 is thrown.
            if (!inputCompleted || !inputValid) {
                isOK = false;
            }
            if (!isOK) {
                throw new ApiException(400, err);
            } else {
                // Machine type and emission standard are written only when their spinner has a
                // selection, that is, position 0 or above.
                if (sp_hpzl.getSelectedItemPosition()>=0)
                    basic.getVeh().setPlatetype(((DicMachineType)sp_hpzl.getSelectedItem()).getCode());
                basic.getVeh().setPlatenumber(platenumber);
                basic.getVeh().setVehiclemodel(et_vehiclemodel.getText().toString());
                basic.getVeh().setVin(et_vin.getText().toString());
                basic.getVeh().setEngineno(et_engineno.getText().toString());
                basic.getVeh().setPower(power);
                basic.getVeh().setOwner(et_syr.getText().toString());
                basic.getVeh().setPhone(et_phone.getText().toString());
                basic.getVeh().setDriver(et_driver.getText().toString());
                basic.getVeh().setDriver_phone(et_driver_phone.getText().toString());
                if (sp_emissionstand.getSelectedItemPosition()>=0)
                    basic.getVeh().setEmission_stand(((DicEmissionStand)sp_emissionstand.getSelectedItem()).getCode());
                // Check boxes are stored as 1 for checked and 2 for unchecked. updateUI treats
                // only 1 as checked.
                basic.is_disabled_area = cb_disabled_area.isChecked() ? 1 : 2;
                basic.is_standard_2018 = cb_standard_2018.isChecked() ? 1 : 2;
                basic.is_altitude = cb_altitude.isChecked() ? 1 : 2;
                // Every record saved through this form gets data_category 2.
                basic.getVeh().data_category = 2;
                // The global usingField keeps the last non-empty value, which updateUI uses to
                // prefill records without one. basic.usingfield is always set, even when empty.
                if (!TextUtils.isEmpty(et_usingfielde.getText().toString()))
                    AppApplication.usingField = et_usingfielde.getText().toString();
                basic.usingfield = et_usingfielde.getText().toString();
                if (sp_usingfielde_type.getSelectedItemPosition()>=0) {
                    basic.usingfieldtype = ((DicUsingFieldType) sp_usingfielde_type.getSelectedItem()).getCode();
                }
                return true;
            }
        } else {
            Utils.showToast("请输入机械信息");
            return false;
        }
    }


    @Override
    public void updateUI(boolean edit, DetectBasic basic) {
        super.updateUI(edit, basic);
        // A record that already has a plate number locks the machine-type spinner and shows the
        // info block. A record without one keeps the spinner enabled and hides the block until a
        // search.
        platenumber = basic.getVeh().getPlatenumber();
        sp_hpzl.setEnabled(TextUtils.isEmpty(platenumber));
        // The search button is hidden for saved records, those with an id above 0.
        tvSearch.setVisibility(basic.getId()>0 ? View.GONE : View.VISIBLE);
        if (!sp_hpzl.isEnabled()) {
            ll_veh_info.setVisibility(View.VISIBLE);
        } else {
            ll_veh_info.setVisibility(View.GONE);
        }
        // These calls can change the enabled state set above: an unmatched machine type or
        // standard re-enables its spinner according to mEdit.
        updateHpzl();
        updateEmissionStand();
        updateUsingFieldType();
        et_vehiclemodel.setEnabled(mEdit);
        et_vehiclemodel.setText(basic.getVeh().getVehiclemodel());
        et_vin.setEnabled(mEdit);
        et_vin.setText(basic.getVeh().getVin());
        et_engineno.setEnabled(mEdit);
        et_engineno.setText(basic.getVeh().getEngineno());
        et_power.setEnabled(mEdit);
        // A power of 0 is shown as empty rather than "0.0".
        et_power.setText(basic.getVeh().getPower()==0 ? "" : (basic.getVeh().getPower() + ""));
        et_syr.setEnabled(mEdit);
        et_syr.setText(basic.getVeh().getOwner());
        et_phone.setEnabled(mEdit);
        et_phone.setText(basic.getVeh().getPhone());
        et_driver.setEnabled(mEdit);
        et_driver.setText(basic.getVeh().getDriver());
        et_driver_phone.setEnabled(mEdit);
        et_driver_phone.setText(basic.getVeh().getDriver_phone());
        // Example: a new record with an empty usingfield, shown after a record saved with "A", has
        // its field prefilled with "A".
        if (TextUtils.isEmpty(basic.usingfield) && !TextUtils.isEmpty(AppApplication.usingField))
            et_usingfielde.setText(AppApplication.usingField);
        else
            et_usingfielde.setText(basic.usingfield);
        cb_disabled_area.setEnabled(mEdit);
        cb_disabled_area.setChecked(basic.is_disabled_area==1);
        cb_standard_2018.setEnabled(mEdit);
        cb_standard_2018.setChecked(basic.is_standard_2018==1);
        cb_altitude.setEnabled(mEdit);
        cb_altitude.setChecked(basic.is_altitude==1);

        // New records (id 0) focus the model field, put the cursor at the end of its text and show
        // the keyboard. Existing records hide the keyboard instead.
        if (basic.getId() == 0) {
            et_vehiclemodel.requestFocus();
            et_vehiclemodel.requestFocusFromTouch();
            et_vehiclemodel.setSelection(et_vehiclemodel.getText().length());
            showKeyboard(et_vehiclemodel);
        } else {
            hideKeyboard(et_syr);
        }
    }

    private List<DicMachineType> dicMachineType = new ArrayList<>();//机械类型
    private ArrayAdapter<DicMachineType> adapterMachineType;

    private void loadMachineType() {
        // The LiveData is observed with the view lifecycle owner, so callbacks stop when the view
        // is destroyed and start again for a new view.
        mDictViewModel.fetchMachineType().observe(getViewLifecycleOwner(), new Observer<List<DicMachineType>>() {
            @Override
            public void onChanged(List<DicMachineType> result) {
                // Null or empty results are ignored, which leaves the previous entries in place.
                if (result!=null && result.size()>=1) {
                    dicMachineType.clear();
                    dicMachineType.addAll(result);
                    adapterMachineType.notifyDataSetChanged();
                    updateHpzl();
                }
            }
        });
    }

    private void updateHpzl() {
        // This runs from both updateUI and the dictionary callback, in either order. It waits
        // until the adapter and a record with a veh exist, so whichever of the two runs last makes
        // the selection.
        if (adapterMachineType==null || detectBasic==null || detectBasic.getVeh()==null) {
            return;
        }
        // Finds the row equal to a probe that carries only the stored platetype; the result is -1
        // when the list does not contain it.
        int position = adapterMachineType.getPosition(new DicMachineType(detectBasic.getVeh().getPlatetype(), ""));
        if (position > -1) {
            sp_hpzl.setSelection(position);
        } else {
            // With no match the selection is left unchanged, and only the enabled state follows
            // mEdit.
            sp_hpzl.setEnabled(mEdit);
        }
    }

    private List<DicEmissionStand> dicEmissionStand = new ArrayList<>();
    private ArrayAdapter<DicEmissionStand> adapterEmissionStand;

    private void loadEmissionStand() {
        mDictViewModel.fetchEmissionStand().observe(getViewLifecycleOwner(), new Observer<List<DicEmissionStand>>() {
            @Override
            public void onChanged(List<DicEmissionStand> result) {
                if (result!=null && result.size()>=1) {
                    dicEmissionStand.clear();
                    dicEmissionStand.addAll(result);
                    adapterEmissionStand.notifyDataSetChanged();
                    updateEmissionStand();
                }
            }
        });
    }

    private void updateEmissionStand() {
        if (adapterEmissionStand == null || detectBasic == null || detectBasic.getVeh() == null) {
            return;
        }
        // Same probe matching as updateHpzl, using the stored emission_stand code.
        int position = adapterEmissionStand.getPosition(new DicEmissionStand(detectBasic.getVeh().getEmission_stand(), ""));
        if (position > -1) {
            sp_emissionstand.setSelection(position);
        } else {
            sp_emissionstand.setEnabled(mEdit);
        }
    }

    private List<DicUsingFieldType> dicUsingFieldType = new ArrayList<>();
    private ArrayAdapter<DicUsingFieldType> adapterUsingFieldType;

    private void loadUsingFieldType() {
        mDictViewModel.fetchUsingFieldType().observe(getViewLifecycleOwner(), new Observer<List<DicUsingFieldType>>() {
            @Override
            public void onChanged(List<DicUsingFieldType> result) {
                if (result != null && result.size() >= 1) {
                    dicUsingFieldType.clear();
                    dicUsingFieldType.addAll(result);
                    adapterUsingFieldType.notifyDataSetChanged();
                    updateUsingFieldType();
                }
            }
        });
    }

    private void updateUsingFieldType() {
        // Unlike the other two update methods, this one does not need a veh, because
        // usingfieldtype is held on the record itself.
        if (adapterUsingFieldType == null || detectBasic == null) {
            return;
        }
        // An unset type (0) or an unknown type selects the last entry.
        int position = -1;
        if (detectBasic.usingfieldtype!=0)
            position = adapterUsingFieldType.getPosition(new DicUsingFieldType(detectBasic.usingfieldtype, ""));
        if (position > -1) {
            sp_usingfielde_type.setSelection(position);
        } else {
            sp_usingfielde_type.setSelection(dicUsingFieldType.size()-1);
        }
        // The enabled state follows mEdit whether or not a match was found.
        sp_usingfielde_type.setEnabled(mEdit);
    }
}
