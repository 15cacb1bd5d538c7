/*
 * Exposes the app's dictionary lookups (plate types, fuel types, areas, vehicle types and others)
 * to the UI as LiveData. Every method forwards straight to the DictRepo singleton, fetched through
 * getInstance() on each call, and returns the repository's LiveData reference as is. The view
 * model keeps no fields, so it adds no caching or state of its own, and its methods can be called
 * in any order. Observers get values whenever the repository's LiveData posts them.
 */
package com.qs.movementdetect.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.qs.movementdetect.model.DicAftertreatmentType;
import com.qs.movementdetect.model.DicAirIntakeType;
import com.qs.movementdetect.model.DicArea;
import com.qs.movementdetect.model.DicDetectStatus;
import com.qs.movementdetect.model.DicDetectTypes;
import com.qs.movementdetect.model.DicDriveMode;
import com.qs.movementdetect.model.DicEmissionStand;
import com.qs.movementdetect.model.DicFilterDetectStatus;
import com.qs.movementdetect.model.DicFuelFrom;
import com.qs.movementdetect.model.DicFuelTypes;
import com.qs.movementdetect.model.DicGasolineType;
import com.qs.movementdetect.model.DicMachineType;
import com.qs.movementdetect.model.DicMethodType;
import com.qs.movementdetect.model.DicPlateColor;
import com.qs.movementdetect.model.DicPlateType;
import com.qs.movementdetect.model.DicPowerTypes;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.DicTransTypes;
import com.qs.movementdetect.model.DicUserTypes;
import com.qs.movementdetect.model.DicUsingFieldType;
import com.qs.movementdetect.model.DicVehcileUsage;
import com.qs.movementdetect.model.DicVehicleColors;
import com.qs.movementdetect.model.DicVehicleState;
import com.qs.movementdetect.model.DicVehicleType;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.repo.DictRepo;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictionary view model.
 *
 */

public class DictViewModel extends ViewModel {

    /**
     * Callers must observe the returned LiveData rather than expect a value at once; this class
     * does no loading or error handling itself, so that all happens inside DictRepo.
     */
    public LiveData<List<DicMethodType>> fetchDicMethodTypes() {
        return DictRepo.getInstance().methodTypes();
    }

    public LiveData<List<DicFilterDetectStatus>> fetchFilterDetectStatus() {
        return DictRepo.getInstance().filterDetectStatus();
    }

    public LiveData<List<DicDetectStatus>> fetchDetectStatus() {
        return DictRepo.getInstance().detectStatus();
    }

    public LiveData<List<DicPlateType>> fetchPlateType() {
        return DictRepo.getInstance().plateTypes();
    }

    public LiveData<List<DicPlateColor>> fetchPlateColor() {
        return DictRepo.getInstance().plateColor();
    }

    public LiveData<List<DicPowerTypes>> fetchPowerType() {
        return DictRepo.getInstance().powerTypes();
    }

    public LiveData<List<DicDetectTypes>> fetchDetectType() {
        return DictRepo.getInstance().detectTypes();
    }

    public LiveData<List<DicUserTypes>> fetchUserType() {
        return DictRepo.getInstance().userTypes();
    }

    public LiveData<List<DicVehicleState>> fetchVehicleState() {
        return DictRepo.getInstance().vehicleState();
    }

    public LiveData<List<DicGasolineType>> fetchGasolineType() {
        return DictRepo.getInstance().gasolineTypes();
    }

    public LiveData<List<DicAirIntakeType>> fetchAirIntakeType() {
        return DictRepo.getInstance().airIntakeTypes();
    }

    /**
     * The method is named fetchFuelForm but calls the repository's fuelFrom(), which supplies the
     * DicFuelFrom list.
     */
    public LiveData<List<DicFuelFrom>> fetchFuelForm() {
        return DictRepo.getInstance().fuelFrom();
    }

    public LiveData<List<DicFuelTypes>> fetchFuelTypes() {
        return DictRepo.getInstance().fuelTypes();
    }

    public LiveData<List<DicTransTypes>> fetchTransType() {
        return DictRepo.getInstance().transTypes();
    }

    public LiveData<List<DicDriveMode>> fetchDriveMode() {
        return DictRepo.getInstance().driveMode();
    }

    public LiveData<List<DicAftertreatmentType>> fetchAfterTreatment() {
        return DictRepo.getInstance().afterTreatment();
    }

    public LiveData<List<DicEmissionStand>> fetchEmissionStand() {
        return DictRepo.getInstance().emissionStand();
    }

    public LiveData<List<DicVehicleColors>> fetchVehicleColors() {
        return DictRepo.getInstance().vehicleColors();
    }

    public LiveData<List<DicVehicleType>> fetchVehicleType() {
        return DictRepo.getInstance().vehicleType();
    }

    /**
     * Unlike the other list lookups this returns an ArrayList, matching DictRepo.pictureDesc; type
     * is passed through unchanged.
     */
    public LiveData<ArrayList<PictureDesc>> fetchPictureDescs(int type) {
        return DictRepo.getInstance().pictureDesc(type);
    }
    /**
     * Returns one DicArea for the given code rather than a list; code reaches getAreaCode as is,
     * with no null or empty check here.
     */
    public LiveData<DicArea> fetchAreaCode(String code) {
        return DictRepo.getInstance().getAreaCode(code);
    }

    /**
     * Single-entry lookup of a DicVehicleType by code, where fetchVehicleTypeNest returns a list
     * for a parent code.
     */
    public LiveData<DicVehicleType> fetchVehicle(String code){
        return DictRepo.getInstance().getVehicleCode(code);
    }
    /**
     * Passes parentCode to getAreaList unchanged and returns the DicArea list for it, whereas
     * fetchAreaCode returns one entry.
     */
    public LiveData<List<DicArea>> fetchAreaList(String parentCode) {
        return DictRepo.getInstance().getAreaList(parentCode);
    }

    /**
     * Calls the repository's vehicleList rather than vehicleType; parentCode passes through
     * unchanged, while fetchVehicleType takes no argument.
     */
    public LiveData<List<DicVehicleType>> fetchVehicleTypeNest(String parentCode) {
        return DictRepo.getInstance().vehicleList(parentCode);
    }

    public LiveData<List<DicSimpleDetectType>> fetchSimpleDetectType() {
        return DictRepo.getInstance().simpleDetectType();
    }

    public LiveData<List<DicMachineType>> fetchMachineType() {
        return DictRepo.getInstance().machineType();
    }

    public LiveData<List<DicVehcileUsage>> fetchVehicleUsage() {
        return DictRepo.getInstance().vehicleUsage();
    }

    /**
     * Like every other method here, this calls getInstance() anew rather than keeping the
     * repository in a field.
     */
    public LiveData<List<DicUsingFieldType>> fetchUsingFieldType() {
        return DictRepo.getInstance().usingFieldType();
    }
}
