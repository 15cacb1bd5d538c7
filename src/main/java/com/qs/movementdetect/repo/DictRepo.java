/*
 * Caches the app's dictionary lookups in one shared instance, fetching each on demand from
 * AppApplication.instance().apiDict() and republishing it through LiveData. Each dictionary pairs
 * a LinearLiveData of Resource, which a request is observed into, with a MediatorLiveData that
 * callers hold and that keeps the last value. A getter attaches the source to its mediator with a
 * fixed ResourceObserver, then starts the request. The observer stores successes, shows a
 * placeholder on failure when nothing is loaded, and on request end detaches the source and
 * installs a fresh one. Keyed lookups keep such pairs per key in HashMaps and route results by
 * requestArgs[0].
 */
package com.qs.movementdetect.repo;

import androidx.annotation.MainThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.qs.baseframe.apis.ResourceObserver;
import com.qs.movementdetect.AppApplication;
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
import com.zalrafen.restfulapi.errors.ApiException;
import com.zalrafen.restfulapi.models.LinearLiveData;
import com.zalrafen.restfulapi.models.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mediators are updated through setValue and MediatorLiveData.addSource, which LiveData expects on
 * the main thread. Getters and observer callbacks here must therefore run on the main thread; only
 * the singleton and the per-key map entries are created under a lock.
 */
public class DictRepo {
    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * the same cached lists and per-key maps.
     */
    private static DictRepo instance;
    /**
     * Private so that getInstance is the only way to obtain the repository.
     */
    private DictRepo(){}
    /**
     * Serialises singleton creation and also the creation of per-key entries in the picture, area
     * and vehicle maps; the one lock covers both.
     */
    private static final Object single_lock = new Object();

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops a second thread that also saw null from building another instance after the
     * first one finished.
     */
    public static DictRepo getInstance(){
        if (instance==null){
            synchronized (single_lock){
                if (instance == null){
                    instance = new DictRepo();
                }
            }
        }
        return instance;
    }

    /**
     * Every resp/dic pair below works the same way. The resp field holds the source for one
     * request and is reassigned when that request ends, so it cannot be final. The dic mediator is
     * what callers get; it survives between requests and holds the last list or the failure
     * placeholder.
     */
    private LinearLiveData<Resource<List<DicMethodType>>> respMethodTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicMethodType>> dicMethodTypes = new MediatorLiveData<>();
    /**
     * The filter-detect-status pair is fed by filterDetectStatusObserver and loaded by
     * filterDetectStatus(), both declared further down than their neighbours.
     */
    private LinearLiveData<Resource<List<DicFilterDetectStatus>>> respFilterDetectStatus = new LinearLiveData<>();
    private MediatorLiveData<List<DicFilterDetectStatus>> dicFilterDetectStatuses = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicDetectStatus>>> respDetectStatuses = new LinearLiveData<>();
    private MediatorLiveData<List<DicDetectStatus>> dicDetectStatuses = new MediatorLiveData<>();

    /**
     * Plate, power, detect and user type pairs, each loaded by the getter of the matching name and
     * filled by the observer with the same stem.
     */
    private LinearLiveData<Resource<List<DicPlateType>>> respPlateTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicPlateType>> dicPlateTypes = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicPowerTypes>>> respPowerTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicPowerTypes>> dicPowerTypes = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicDetectTypes>>> respDetectTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicDetectTypes>> dicDetectTypes = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicUserTypes>>> respUserTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicUserTypes>> dicUserTypes = new MediatorLiveData<>();

    /**
     * Vehicle-state through after-treatment pairs follow the same scheme. Each resp field is
     * replaced in its observer's onRequestEnd, and each dic field is returned by its getter.
     */
    private LinearLiveData<Resource<List<DicVehicleState>>> respVehicleState = new LinearLiveData<>();
    private MediatorLiveData<List<DicVehicleState>> dicVehicleState = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicGasolineType>>> respGasolineTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicGasolineType>> dicGasolineTypes = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicAirIntakeType>>> respAirIntakeType = new LinearLiveData<>();
    private MediatorLiveData<List<DicAirIntakeType>> dicAirIntakeTypes = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicFuelFrom>>> respFuelFrom = new LinearLiveData<>();
    private MediatorLiveData<List<DicFuelFrom>> dicFuelFrom = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicFuelTypes>>> respFuelTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicFuelTypes>> dicFuelTypes = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicTransTypes>>> respTransTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicTransTypes>> dicTransTypes = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicDriveMode>>> respDriveMode = new LinearLiveData<>();
    private MediatorLiveData<List<DicDriveMode>> dicDriveMode = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicVehcileUsage>>> respVehcileUsage = new LinearLiveData<>();
    private MediatorLiveData<List<DicVehcileUsage>> dicVehcileUsage = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicAftertreatmentType>>> respAfterTreatment = new LinearLiveData<>();
    private MediatorLiveData<List<DicAftertreatmentType>> dicAfterTreatment = new MediatorLiveData<>();

    private LinearLiveData<Resource<List<DicEmissionStand>>> respEmissionStand = new LinearLiveData<>();
    private MediatorLiveData<List<DicEmissionStand>> dicEmissionStand = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicVehicleColors>>> respVehicleColors = new LinearLiveData<>();
    private MediatorLiveData<List<DicVehicleColors>> dicVehicleColors = new MediatorLiveData<>();

    /**
     * Flat vehicle-type list. Unlike the other lists, its failure placeholder is built with the
     * String code "-500", because DicVehicleType is constructed from a String code.
     */
    private LinearLiveData<Resource<List<DicVehicleType>>> respVehicleType = new LinearLiveData<>();
    private MediatorLiveData<List<DicVehicleType>> dicVehicleType = new MediatorLiveData<>();
    /**
     * Picture descriptions are kept per integer requestType, with one source and one mediator for
     * each type passed to pictureDesc. Entries are added on first use and never removed; when a
     * request ends, only the source entry is replaced.
     */
    private HashMap<Integer, LinearLiveData<Resource<ArrayList<PictureDesc>>>> respPictureDescs = new HashMap<>();
    private HashMap<Integer, MediatorLiveData<ArrayList<PictureDesc>>> pictureDescs = new HashMap<>();

    /**
     * String-keyed pairs cover single-code lookups (area by code, vehicle type by code) and nested
     * lists (area list, vehicle-type list). They are keyed by the requestCode given to the
     * matching getter, so results for two codes never overwrite each other.
     */
    private HashMap<String, LinearLiveData<Resource<DicArea>>> respDicAreaCode = new HashMap<>();
    private HashMap<String, MediatorLiveData<DicArea>> dicAreaCode = new HashMap<>();
    private HashMap<String, LinearLiveData<Resource<DicVehicleType>>> respVehicleCode = new HashMap<>();
    private HashMap<String, MediatorLiveData<DicVehicleType>> vehicleCode = new HashMap<>();
    private HashMap<String, LinearLiveData<Resource<List<DicArea>>>> respAreaList = new HashMap<>();
    private HashMap<String, MediatorLiveData<List<DicArea>>> areaList = new HashMap<>();
    private HashMap<String, LinearLiveData<Resource<List<DicVehicleType>>>> respVehicleList = new HashMap<>();
    private HashMap<String, MediatorLiveData<List<DicVehicleType>>> vehicleList = new HashMap<>();

    private LinearLiveData<Resource<List<DicPlateColor>>> respPlateColors = new LinearLiveData<>();
    private MediatorLiveData<List<DicPlateColor>> dicPlateColors = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicSimpleDetectType>>> respSimpleDetectType = new LinearLiveData<>();
    private MediatorLiveData<List<DicSimpleDetectType>> dicSimpleDetectType = new MediatorLiveData<>();
    private LinearLiveData<Resource<List<DicMachineType>>> respMachineTypes = new LinearLiveData<>();
    private MediatorLiveData<List<DicMachineType>> dicMachineTypes = new MediatorLiveData<>();

    private LinearLiveData<Resource<List<DicUsingFieldType>>> respUsingFieldType = new LinearLiveData<>();
    private MediatorLiveData<List<DicUsingFieldType>> dicUsingFieldType = new MediatorLiveData<>();


    /**
     * Drives the plate-color mediator from respPlateColors. onSuccess publishes the list,
     * onFailure publishes a placeholder only when there is nothing worth keeping, and onRequestEnd
     * detaches the spent source.
     */
    private final Observer<Resource<List<DicPlateColor>>> plateColorsObserver =
            new ResourceObserver<List<DicPlateColor>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Null means no request has delivered yet; an empty list means the last
                    // success was empty. In either case a one-item list with id -999 and a text
                    // built from e.reason is shown instead. With, say, 6 colors already loaded, a
                    // failed refresh leaves those 6 visible.
                    if (dicPlateColors.getValue()==null || dicPlateColors.getValue().size()<1){
                        List<DicPlateColor> failureList = new ArrayList<>();
                        failureList.add(new DicPlateColor(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicPlateColors.setValue(failureList);
                    }
                    // The placeholder is set before the base handler runs, and the base handler's
                    // boolean result is passed back unchanged.
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicPlateColor> list) {
                    // Replaces any earlier list, including a -999 placeholder, so a retry that
                    // succeeds clears the failure entry.
                    dicPlateColors.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Order matters: removeSource must see the old source while it is still in the
                    // field. Assigning the new LiveData first would try to remove a source the
                    // mediator never held and would leave the finished one attached.
                    dicPlateColors.removeSource(respPlateColors);
                    // A fresh source lets the next plateColor() call attach something the mediator
                    // does not yet hold and observe a new request into it.
                    respPlateColors = new LinearLiveData<>();
                }
            };
    /**
     * Same success, failure and end cycle for vehicle colors, bound to respVehicleColors and
     * vehicleColors().
     */
    private final Observer<Resource<List<DicVehicleColors>>> vehicleColorsObserver =
            new ResourceObserver<List<DicVehicleColors>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Example: the first request fails with reason R. The value is null, so
                    // observers get one DicVehicleColors(-999, text containing R). A second
                    // failure finds a list of size 1 and keeps it, so the shown reason stays R
                    // until a success arrives.
                    if (dicVehicleColors.getValue()==null || dicVehicleColors.getValue().size()<1){
                        List<DicVehicleColors> failureList = new ArrayList<>();
                        failureList.add(new DicVehicleColors(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicVehicleColors.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicVehicleColors> list) {
                    // Any successful list, even an empty one, replaces the current value.
                    dicVehicleColors.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Detach first, then replace the field, so vehicleColors() can start a new
                    // fetch later; the mediator keeps its last value in the meantime.
                    dicVehicleColors.removeSource(respVehicleColors);
                    respVehicleColors = new LinearLiveData<>();
                }
            };
    /**
     * Vehicle-type observer. It follows the plate-color pattern, except that its placeholder entry
     * is built with a String code.
     */
    private final Observer<Resource<List<DicVehicleType>>> vehicleTypeObserver =
            new ResourceObserver<List<DicVehicleType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Only when the mediator is null or empty does DicVehicleType("-500", reason
                    // text) become the sole item, so a list bound to it shows just that entry.
                    if (dicVehicleType.getValue()==null || dicVehicleType.getValue().size()<1){
                        List<DicVehicleType> failureList = new ArrayList<>();
                        failureList.add(new DicVehicleType("-500","失败："+"("+e.reason+") 点击重新加载"));
                        dicVehicleType.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicVehicleType> list) {
                    dicVehicleType.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Removing the old respVehicleType before reassigning it keeps the mediator
                    // from holding both the finished source and the new one after the next
                    // vehicleType() call.
                    dicVehicleType.removeSource(respVehicleType);
                    respVehicleType = new LinearLiveData<>();
                }
            };
    /**
     * Power-type observer bound to respPowerTypes and powerTypes(). The single final instance
     * serves every request, because the source is swapped instead of the observer.
     */
    private final Observer<Resource<List<DicPowerTypes>>> powerTypeObserver =
            new ResourceObserver<List<DicPowerTypes>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // A non-empty list, whether real data or an earlier placeholder, is left alone
                    // on failure.
                    if (dicPowerTypes.getValue()==null || dicPowerTypes.getValue().size()<1){
                        List<DicPowerTypes> failureList = new ArrayList<>();
                        failureList.add(new DicPowerTypes(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicPowerTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicPowerTypes> list) {
                    dicPowerTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // After this the mediator has no source until powerTypes() is called again,
                    // and meanwhile it simply keeps its last value.
                    dicPowerTypes.removeSource(respPowerTypes);
                    respPowerTypes = new LinearLiveData<>();
                }
            };
    /**
     * Plate-type observer for respPlateTypes and plateTypes().
     */
    private final Observer<Resource<List<DicPlateType>>> plateTypeObserver =
            new ResourceObserver<List<DicPlateType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // A failure with an empty mediator yields exactly one entry, so code that
                    // reads the first item sees the -999 placeholder rather than an empty list.
                    if (dicPlateTypes.getValue()==null || dicPlateTypes.getValue().size()<1){
                        List<DicPlateType> failureList = new ArrayList<>();
                        failureList.add(new DicPlateType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicPlateTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicPlateType> list) {
                    dicPlateTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // The mediator stops listening to the finished request; the replacement source
                    // is attached by the next plateTypes() call.
                    dicPlateTypes.removeSource(respPlateTypes);
                    respPlateTypes = new LinearLiveData<>();
                }
            };
    /**
     * Method-type observer, paired with respMethodTypes and methodTypes().
     */
    private final Observer<Resource<List<DicMethodType>>> methodTypesObserver =
            new ResourceObserver<List<DicMethodType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The placeholder is only a fallback: once any list of one or more items is
                    // present, a failure changes nothing the UI sees.
                    if (dicMethodTypes.getValue()==null || dicMethodTypes.getValue().size()<1){
                        List<DicMethodType> failureList = new ArrayList<>();
                        failureList.add(new DicMethodType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicMethodTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicMethodType> list) {
                    dicMethodTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Swapping the source after detaching is what lets methodTypes() start a new
                    // request into a source the mediator is not yet watching.
                    dicMethodTypes.removeSource(respMethodTypes);
                    respMethodTypes = new LinearLiveData<>();
                }
            };
    /**
     * Trans-type observer for respTransTypes and transTypes(), with the same three-step cycle.
     */
    private final Observer<Resource<List<DicTransTypes>>> transTypeObserver =
            new ResourceObserver<List<DicTransTypes>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Example: the server is unreachable on first use, so dicTransTypes becomes
                    // [(-999, text with the reason)]. A later success replaces it with the real
                    // list.
                    if (dicTransTypes.getValue()==null || dicTransTypes.getValue().size()<1){
                        List<DicTransTypes> failureList = new ArrayList<>();
                        failureList.add(new DicTransTypes(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicTransTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicTransTypes> list) {
                    dicTransTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Detach, then replace; reversing these two lines would leave the finished
                    // source attached to dicTransTypes.
                    dicTransTypes.removeSource(respTransTypes);
                    respTransTypes = new LinearLiveData<>();
                }
            };
    /**
     * Fuel-type observer bound to respFuelTypes and fuelTypes().
     */
    private final Observer<Resource<List<DicFuelTypes>>> fuelTypeObserver =
            new ResourceObserver<List<DicFuelTypes>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Checks for null before size so that the first failure, before any value
                    // exists, does not throw.
                    if (dicFuelTypes.getValue()==null || dicFuelTypes.getValue().size()<1){
                        List<DicFuelTypes> failureList = new ArrayList<>();
                        failureList.add(new DicFuelTypes(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicFuelTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicFuelTypes> list) {
                    dicFuelTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Once the request ends, dicFuelTypes keeps its value but has no source until
                    // fuelTypes() runs again.
                    dicFuelTypes.removeSource(respFuelTypes);
                    respFuelTypes = new LinearLiveData<>();
                }
            };
    /**
     * Detect-type observer for respDetectTypes and detectTypes().
     */
    private final Observer<Resource<List<DicDetectTypes>>> detectTypeObserver =
            new ResourceObserver<List<DicDetectTypes>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // An empty success followed by a failure also shows the placeholder, because
                    // size() < 1 treats an empty list like no list.
                    if (dicDetectTypes.getValue()==null || dicDetectTypes.getValue().size()<1){
                        List<DicDetectTypes> failureList = new ArrayList<>();
                        failureList.add(new DicDetectTypes(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicDetectTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicDetectTypes> list) {
                    dicDetectTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // The new LinearLiveData is attached only by the next detectTypes() call;
                    // until then nothing feeds dicDetectTypes.
                    dicDetectTypes.removeSource(respDetectTypes);
                    respDetectTypes = new LinearLiveData<>();
                }
            };
    /**
     * User-type observer, paired with respUserTypes and userTypes().
     */
    private final Observer<Resource<List<DicUserTypes>>> userTypeObserver =
            new ResourceObserver<List<DicUserTypes>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The placeholder text embeds e.reason, so the entry carries the cause of this
                    // particular failure.
                    if (dicUserTypes.getValue()==null || dicUserTypes.getValue().size()<1){
                        List<DicUserTypes> failureList = new ArrayList<>();
                        failureList.add(new DicUserTypes(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicUserTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicUserTypes> list) {
                    dicUserTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Same detach-then-replace sequence as the other list observers; keep the
                    // order if this block is edited.
                    dicUserTypes.removeSource(respUserTypes);
                    respUserTypes = new LinearLiveData<>();
                }
            };

    /**
     * Vehicle-state observer for respVehicleState and vehicleState().
     */
    private final Observer<Resource<List<DicVehicleState>>> vehicleStateObserver =
            new ResourceObserver<List<DicVehicleState>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Existing data is kept on failure, and only a missing or empty list is
                    // replaced by the -999 entry.
                    if (dicVehicleState.getValue()==null || dicVehicleState.getValue().size()<1){
                        List<DicVehicleState> failureList = new ArrayList<>();
                        failureList.add(new DicVehicleState(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicVehicleState.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicVehicleState> list) {
                    dicVehicleState.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Detaching the spent source means a late value on it can no longer reach
                    // dicVehicleState.
                    dicVehicleState.removeSource(respVehicleState);
                    respVehicleState = new LinearLiveData<>();
                }
            };
    /**
     * Gasoline-type observer bound to respGasolineTypes and gasolineTypes().
     */
    private final Observer<Resource<List<DicGasolineType>>> gasolineTypeObserver =
            new ResourceObserver<List<DicGasolineType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Example: a list of 3 types is loaded, then a refresh fails. The 3 stay, and
                    // only the base handler deals with the error.
                    if (dicGasolineTypes.getValue()==null || dicGasolineTypes.getValue().size()<1){
                        List<DicGasolineType> failureList = new ArrayList<>();
                        failureList.add(new DicGasolineType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicGasolineTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicGasolineType> list) {
                    dicGasolineTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Replacing the source readies gasolineTypes() for its next fetch.
                    dicGasolineTypes.removeSource(respGasolineTypes);
                    respGasolineTypes = new LinearLiveData<>();
                }
            };
    /**
     * Air-intake-type observer for respAirIntakeType and airIntakeTypes(). The resp field is
     * singular while the mediator field is plural, so pair them carefully when editing.
     */
    private final Observer<Resource<List<DicAirIntakeType>>> airIntakeTypeObserver =
            new ResourceObserver<List<DicAirIntakeType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The one-entry fallback list is built fresh on each qualifying failure and is
                    // not shared with other dictionaries.
                    if (dicAirIntakeTypes.getValue()==null || dicAirIntakeTypes.getValue().size()<1){
                        List<DicAirIntakeType> failureList = new ArrayList<>();
                        failureList.add(new DicAirIntakeType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicAirIntakeTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicAirIntakeType> list) {
                    dicAirIntakeTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // This removes exactly the source that airIntakeTypes() added, which is the
                    // reason the field is read before it is reassigned.
                    dicAirIntakeTypes.removeSource(respAirIntakeType);
                    respAirIntakeType = new LinearLiveData<>();
                }
            };
    /**
     * Fuel-from observer, paired with respFuelFrom and fuelFrom().
     */
    private final Observer<Resource<List<DicFuelFrom>>> fuelFromObserver =
            new ResourceObserver<List<DicFuelFrom>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The -999 entry only appears when nothing usable is showing; otherwise the
                    // failure leaves dicFuelFrom untouched.
                    if (dicFuelFrom.getValue()==null || dicFuelFrom.getValue().size()<1){
                        List<DicFuelFrom> failureList = new ArrayList<>();
                        failureList.add(new DicFuelFrom(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicFuelFrom.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicFuelFrom> list) {
                    dicFuelFrom.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // After this, the next fuelFrom() call attaches the new source and issues a
                    // new request.
                    dicFuelFrom.removeSource(respFuelFrom);
                    respFuelFrom = new LinearLiveData<>();
                }
            };
    /**
     * Drive-mode observer for respDriveMode and driveMode().
     */
    private final Observer<Resource<List<DicDriveMode>>> driveModeObserver =
            new ResourceObserver<List<DicDriveMode>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The null check comes first so that a failure before any value exists does
                    // not throw on size().
                    if (dicDriveMode.getValue()==null || dicDriveMode.getValue().size()<1){
                        List<DicDriveMode> failureList = new ArrayList<>();
                        failureList.add(new DicDriveMode(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicDriveMode.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicDriveMode> list) {
                    dicDriveMode.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Detach the source that was just used, then replace the field for the next
                    // request.
                    dicDriveMode.removeSource(respDriveMode);
                    respDriveMode = new LinearLiveData<>();
                }
            };
    /**
     * Emission-standard observer bound to respEmissionStand and emissionStand().
     */
    private final Observer<Resource<List<DicEmissionStand>>> emissionStandObserver =
            new ResourceObserver<List<DicEmissionStand>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Example: no value exists and the request fails with reason R, so the
                    // mediator holds one DicEmissionStand(-999, text with R).
                    if (dicEmissionStand.getValue()==null || dicEmissionStand.getValue().size()<1){
                        List<DicEmissionStand> failureList = new ArrayList<>();
                        failureList.add(new DicEmissionStand(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicEmissionStand.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicEmissionStand> list) {
                    dicEmissionStand.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // The mediator stops following this request's source, and the next
                    // emissionStand() call attaches the fresh one.
                    dicEmissionStand.removeSource(respEmissionStand);
                    respEmissionStand = new LinearLiveData<>();
                }
            };
    /**
     * After-treatment observer for respAfterTreatment and afterTreatment(); the class it handles
     * is DicAftertreatmentType.
     */
    private final Observer<Resource<List<DicAftertreatmentType>>> afterTreatmentObserver =
            new ResourceObserver<List<DicAftertreatmentType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Only an absent or empty list is replaced, so an earlier successful list
                    // survives a failed refresh.
                    if (dicAfterTreatment.getValue()==null || dicAfterTreatment.getValue().size()<1){
                        List<DicAftertreatmentType> failureList = new ArrayList<>();
                        failureList.add(new DicAftertreatmentType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicAfterTreatment.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicAftertreatmentType> list) {
                    dicAfterTreatment.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // The order of removal and reassignment is the same as in every list observer
                    // here.
                    dicAfterTreatment.removeSource(respAfterTreatment);
                    respAfterTreatment = new LinearLiveData<>();
                }
            };
    /**
     * Detect-status observer, paired with respDetectStatuses and detectStatus().
     */
    private final Observer<Resource<List<DicDetectStatus>>> detectStatusObserver =
            new ResourceObserver<List<DicDetectStatus>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // A placeholder shown after an earlier failure has size 1, so a repeated
                    // failure keeps the first reason text.
                    if (dicDetectStatuses.getValue()==null || dicDetectStatuses.getValue().size()<1){
                        List<DicDetectStatus> failureList = new ArrayList<>();
                        failureList.add(new DicDetectStatus(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicDetectStatuses.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicDetectStatus> list) {
                    dicDetectStatuses.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Replacing the source after detaching prepares detectStatus() for a new
                    // request.
                    dicDetectStatuses.removeSource(respDetectStatuses);
                    respDetectStatuses = new LinearLiveData<>();
                }
            };
    /**
     * Shared by every picture-description type: the target mediator is chosen from requestArgs[0],
     * which must be the Integer requestType the request was made with. onFailure is not
     * overridden, so a failure adds no placeholder and leaves the type's mediator as it was.
     */
    private final Observer<Resource<ArrayList<PictureDesc>>>
            pictureDescObserver = new ResourceObserver<ArrayList<PictureDesc>>(){
        @Override
        public void onSuccess(ArrayList<PictureDesc> list) {
            // With no arguments there is no key to route by, so the result is dropped.
            if (requestArgs == null || requestArgs.length < 1){
                return;
            }
            MediatorLiveData<ArrayList<PictureDesc>> data
                    = pictureDescs.get(requestArgs[0]);
            // A type without a mediator has no caller to notify; pictureDesc always creates the
            // mediator before issuing the request.
            if (data == null){
                return;
            }
            data.setValue(list);
        }
        @Override
        public void onRequestEnd() {
            super.onRequestEnd();
            // The same guard applies here: without a key, neither map can be updated.
            if (requestArgs==null || requestArgs.length<1){
                return;
            }
            LinearLiveData<Resource<ArrayList<PictureDesc>>>
                    respData = respPictureDescs.get(requestArgs[0]);
            MediatorLiveData<ArrayList<PictureDesc>> data
                    = pictureDescs.get(requestArgs[0]);
            // The source is only detached when both halves exist. The map entry is replaced
            // regardless, so the next pictureDesc call for this type adds a new source. The cast
            // requires requestArgs[0] to be an Integer; any other type throws ClassCastException
            // here.
            if (data != null && respData!=null){
                data.removeSource(respData);
            }
            respPictureDescs.put((Integer) requestArgs[0], new LinearLiveData<>());
        }
    };
    /**
     * Filter-detect-status observer for respFilterDetectStatus and filterDetectStatus(), with the
     * same placeholder rule as the other lists.
     */
    private final Observer<Resource<List<DicFilterDetectStatus>>> filterDetectStatusObserver =
            new ResourceObserver<List<DicFilterDetectStatus>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The condition is split across two lines but is the same null-or-empty test
                    // used elsewhere.
                    if (dicFilterDetectStatuses.getValue()==null
                            || dicFilterDetectStatuses.getValue().size()<1){
                        List<DicFilterDetectStatus> failureList = new ArrayList<>();
                        failureList.add(new DicFilterDetectStatus(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicFilterDetectStatuses.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicFilterDetectStatus> list) {
                    dicFilterDetectStatuses.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Detach, then install a fresh source for the next filterDetectStatus() call.
                    dicFilterDetectStatuses.removeSource(respFilterDetectStatus);
                    respFilterDetectStatus = new LinearLiveData<>();
                }
            };
    /**
     * Single area lookup, shared by all area codes and routed by requestArgs[0], which must be the
     * String code. There is no failure override, so a failed lookup leaves the code's mediator at
     * its previous value, or null if it never had one.
     */
    private final Observer<Resource<DicArea>> dicAreaObserver = new ResourceObserver<DicArea>() {
        @Override
        public void onSuccess(DicArea o) {
            // Without an argument the area cannot be matched to a code, and it is ignored.
            if (requestArgs == null || requestArgs.length < 1){
                return;
            }
            // The lookup by requestArgs[0] finds the mediator getAreaCode created for that exact
            // code.
            MediatorLiveData<DicArea> data = dicAreaCode.get(requestArgs[0]);
            if (data == null){
                return;
            }
            data.setValue(o);
        }
        @Override
        public void onRequestEnd() {
            super.onRequestEnd();
            // Without a key, neither map can be updated.
            if (requestArgs==null || requestArgs.length<1){
                return;
            }
            LinearLiveData<Resource<DicArea>>
                    respData = respDicAreaCode.get(requestArgs[0]);
            MediatorLiveData<DicArea> data
                    = dicAreaCode.get(requestArgs[0]);
            // After detaching, the (String) cast stores a fresh source under the same code; a
            // non-String argument would throw ClassCastException.
            if (data != null && respData!=null){
                data.removeSource(respData);
            }
            respDicAreaCode.put((String) requestArgs[0], new LinearLiveData<>());
        }
    };
    /**
     * Vehicle-by-code observer, shared across codes and routed through requestArgs[0] into
     * vehicleCode.
     */
    private final Observer<Resource<DicVehicleType>> dicVehicleObserver = new ResourceObserver<DicVehicleType>() {
        @Override
        public void onSuccess(DicVehicleType o) {
            // Results without an argument are discarded, because the code cannot be identified.
            if (requestArgs == null || requestArgs.length < 1){
                return;
            }
            MediatorLiveData<DicVehicleType> data = vehicleCode.get(requestArgs[0]);
            if (data == null){
                return;
            }
            // Only the mediator for this code changes; other codes keep their own values.
            data.setValue(o);
        }
        @Override
        public void onRequestEnd() {
            super.onRequestEnd();
            // The same guard protects the map updates below.
            if (requestArgs==null || requestArgs.length<1){
                return;
            }
            LinearLiveData<Resource<DicVehicleType>>
                    respData = respVehicleCode.get(requestArgs[0]);
            MediatorLiveData<DicVehicleType> data
                    = vehicleCode.get(requestArgs[0]);
            // The spent source is detached, then replaced under the code, so getVehicleCode(code)
            // can fetch again.
            if (data != null && respData!=null){
                data.removeSource(respData);
            }
            respVehicleCode.put((String) requestArgs[0], new LinearLiveData<>());
        }
    };
    /**
     * Area-list observer, keyed by the String requestCode in requestArgs[0]; each code has its own
     * mediator in areaList.
     */
    private final Observer<Resource<List<DicArea>>> areaListObserver = new ResourceObserver<List<DicArea>>() {
        @Override
        public void onSuccess(List<DicArea> o) {
            // Without a routing argument the list cannot be delivered to any mediator.
            if (requestArgs == null || requestArgs.length < 1){
                return;
            }
            MediatorLiveData<List<DicArea>> data = areaList.get(requestArgs[0]);
            if (data == null){
                return;
            }
            // The list is stored as delivered, including an empty one, and there is no placeholder
            // on failure for keyed lists.
            data.setValue(o);
        }
        @Override
        public void onRequestEnd() {
            super.onRequestEnd();
            // The same argument guard applies before any map is touched.
            if (requestArgs==null || requestArgs.length<1){
                return;
            }
            LinearLiveData<Resource<List<DicArea>>>
                    respData = respAreaList.get(requestArgs[0]);
            MediatorLiveData<List<DicArea>> data
                    = areaList.get(requestArgs[0]);
            // Detach only when both halves exist. The respAreaList entry is overwritten for this
            // code in every case.
            if (data != null && respData!=null){
                data.removeSource(respData);
            }
            respAreaList.put((String) requestArgs[0], new LinearLiveData<>());
        }
    };
    /**
     * Vehicle-type list observer for nested lists, keyed by the String requestCode and shared
     * across codes.
     */
    private final Observer<Resource<List<DicVehicleType>>> vehicleListObserver = new ResourceObserver<List<DicVehicleType>>() {
        @Override
        public void onSuccess(List<DicVehicleType> o) {
            // Drops the result when there is no argument to route by.
            if (requestArgs == null || requestArgs.length < 1){
                return;
            }
            MediatorLiveData<List<DicVehicleType>> data = vehicleList.get(requestArgs[0]);
            if (data == null){
                return;
            }
            // Only the mediator stored under this code receives the list.
            data.setValue(o);
        }
        @Override
        public void onRequestEnd() {
            super.onRequestEnd();
            // The same guard applies before the maps are changed.
            if (requestArgs==null || requestArgs.length<1){
                return;
            }
            LinearLiveData<Resource<List<DicVehicleType>>>
                    respData = respVehicleList.get(requestArgs[0]);
            MediatorLiveData<List<DicVehicleType>> data
                    = vehicleList.get(requestArgs[0]);
            // Detach the finished source, then store a fresh one under the code so that
            // vehicleList(code) fetches again next time.
            if (data != null && respData!=null){
                data.removeSource(respData);
            }
            respVehicleList.put((String) requestArgs[0], new LinearLiveData<>());
        }
    };
    /**
     * Simple-detect-type observer for respSimpleDetectType and simpleDetectType().
     */
    private final Observer<Resource<List<DicSimpleDetectType>>> simpleDetectTypeObserver =
            new ResourceObserver<List<DicSimpleDetectType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The -999 entry is shown only while no list with at least one item exists.
                    if (dicSimpleDetectType.getValue()==null || dicSimpleDetectType.getValue().size()<1){
                        List<DicSimpleDetectType> failureList = new ArrayList<>();
                        failureList.add(new DicSimpleDetectType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicSimpleDetectType.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicSimpleDetectType> list) {
                    dicSimpleDetectType.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Detach and replace in that order, matching the other list observers.
                    dicSimpleDetectType.removeSource(respSimpleDetectType);
                    respSimpleDetectType = new LinearLiveData<>();
                }
            };
    /**
     * Machine-type observer, paired with respMachineTypes and machineType().
     */
    private final Observer<Resource<List<DicMachineType>>> machineTypeObserver =
            new ResourceObserver<List<DicMachineType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // Example: the first fetch fails, so the mediator becomes
                    // [DicMachineType(-999, reason text)]. The next successful machineType() call
                    // replaces it with the real list.
                    if (dicMachineTypes.getValue()==null || dicMachineTypes.getValue().size()<1){
                        List<DicMachineType> failureList = new ArrayList<>();
                        failureList.add(new DicMachineType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicMachineTypes.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicMachineType> list) {
                    dicMachineTypes.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // After this the mediator holds its last value with no source until
                    // machineType() runs again.
                    dicMachineTypes.removeSource(respMachineTypes);
                    respMachineTypes = new LinearLiveData<>();
                }
            };
    /**
     * Observer for respVehcileUsage, loaded by vehicleUsage(); the field and class names keep
     * their spelling as written.
     */
    private final Observer<Resource<List<DicVehcileUsage>>> vehcileUsageObserver =
            new ResourceObserver<List<DicVehcileUsage>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // An existing non-empty list survives a failure, and only a missing or empty
                    // one is replaced.
                    if (dicVehcileUsage.getValue()==null || dicVehcileUsage.getValue().size()<1){
                        List<DicVehcileUsage> failureList = new ArrayList<>();
                        failureList.add(new DicVehcileUsage(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicVehcileUsage.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicVehcileUsage> list) {
                    dicVehcileUsage.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // Detaching before reassignment keeps one source per request on
                    // dicVehcileUsage.
                    dicVehcileUsage.removeSource(respVehcileUsage);
                    respVehcileUsage = new LinearLiveData<>();
                }
            };
    /**
     * Using-field-type observer for respUsingFieldType and usingFieldType().
     */
    private final Observer<Resource<List<DicUsingFieldType>>> usingFieldTypeObserver =
            new ResourceObserver<List<DicUsingFieldType>>() {
                @Override
                @MainThread
                public boolean onFailure(ApiException e) {
                    // The placeholder follows the same null-or-empty rule as the other list
                    // dictionaries.
                    if (dicUsingFieldType.getValue()==null || dicUsingFieldType.getValue().size()<1){
                        List<DicUsingFieldType> failureList = new ArrayList<>();
                        failureList.add(new DicUsingFieldType(-999,"失败："+"("+e.reason+") 点击重新加载"));
                        dicUsingFieldType.setValue(failureList);
                    }
                    return super.onFailure(e);
                }

                @Override
                @MainThread
                public void onSuccess(List<DicUsingFieldType> list) {
                    dicUsingFieldType.setValue(list);
                }
                @Override
                @MainThread
                public void onRequestEnd() {
                    super.onRequestEnd();
                    // The last list observer uses the same detach-then-replace sequence as the
                    // rest.
                    dicUsingFieldType.removeSource(respUsingFieldType);
                    respUsingFieldType = new LinearLiveData<>();
                }
            };
    /**
     * Attaches the current respPlateColors to the mediator, then starts the request into it.
     * MediatorLiveData.addSource throws IllegalArgumentException only if that source is already
     * attached with a different observer; in that case the mediator is returned without a new
     * request. The mediator forwards source values only while it has an active observer, so the
     * caller must observe the result.
     */
    public final LiveData<List<DicPlateColor>> plateColor(){
        try {
            dicPlateColors.addSource(respPlateColors, plateColorsObserver);
        }catch (IllegalArgumentException ignore){
            return dicPlateColors;
        }
        // The mediator still holds the previous list, so a new observer sees the old data at once
        // and the refreshed list when this request succeeds.
        AppApplication.instance().apiDict().dicPlateColor().observe(respPlateColors);
        return dicPlateColors;
    }
    /**
     * Same attach-then-request flow for vehicle colors via dicVehicleColors(). Because
     * onRequestEnd swapped the source, each call after a finished request attaches a new one and
     * fetches again.
     */
    public final LiveData<List<DicVehicleColors>> vehicleColors(){
        try {
            dicVehicleColors.addSource(respVehicleColors, vehicleColorsObserver);
        }catch (IllegalArgumentException ignore){
            return dicVehicleColors;
        }
        AppApplication.instance().apiDict().dicVehicleColors().observe(respVehicleColors);
        return dicVehicleColors;
    }
    /**
     * Loads the flat vehicle-type list through dicVehicleType() into respVehicleType, which
     * vehicleTypeObserver then copies into dicVehicleType.
     */
    public LiveData<List<DicVehicleType>> vehicleType(){
        try {
            dicVehicleType.addSource(respVehicleType, vehicleTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicVehicleType;
        }
        AppApplication.instance().apiDict().dicVehicleType().observe(respVehicleType);
        return dicVehicleType;
    }
    /**
     * Power types: attaches respPowerTypes with powerTypeObserver, then observes dicPowerType()
     * into it.
     */
    public LiveData<List<DicPowerTypes>> powerTypes(){
        try {
            dicPowerTypes.addSource(respPowerTypes, powerTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicPowerTypes;
        }
        AppApplication.instance().apiDict().dicPowerType().observe(respPowerTypes);
        return dicPowerTypes;
    }
    /**
     * Plate types: the returned mediator is the same object on every call, so observers registered
     * earlier keep receiving later refreshes.
     */
    public LiveData<List<DicPlateType>> plateTypes(){
        try {
            dicPlateTypes.addSource(respPlateTypes, plateTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicPlateTypes;
        }
        AppApplication.instance().apiDict().dicPlateType().observe(respPlateTypes);
        return dicPlateTypes;
    }
    /**
     * Method types, fetched through dicMethodtype(); the result reaches callers only through
     * methodTypesObserver.
     */
    public LiveData<List<DicMethodType>> methodTypes(){
        try {
            dicMethodTypes.addSource(respMethodTypes, methodTypesObserver);
        }catch (IllegalArgumentException ignore){
            return dicMethodTypes;
        }
        AppApplication.instance().apiDict().dicMethodtype().observe(respMethodTypes);
        return dicMethodTypes;
    }
    /**
     * Trans types via dicTransType(); a failed request with nothing loaded yields the -999
     * placeholder list.
     */
    public LiveData<List<DicTransTypes>> transTypes(){
        try {
            dicTransTypes.addSource(respTransTypes, transTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicTransTypes;
        }
        AppApplication.instance().apiDict().dicTransType().observe(respTransTypes);
        return dicTransTypes;
    }
    /**
     * Fuel types via dicFuelType(); the source is attached before the request so that its Resource
     * values flow through fuelTypeObserver.
     */
    public LiveData<List<DicFuelTypes>> fuelTypes(){
        try {
            dicFuelTypes.addSource(respFuelTypes, fuelTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicFuelTypes;
        }
        AppApplication.instance().apiDict().dicFuelType().observe(respFuelTypes);
        return dicFuelTypes;
    }
    /**
     * Detect types via dicDetectType(); each call after a completed request performs a new fetch
     * rather than reusing a cache.
     */
    public LiveData<List<DicDetectTypes>> detectTypes(){
        try {
            dicDetectTypes.addSource(respDetectTypes, detectTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicDetectTypes;
        }
        AppApplication.instance().apiDict().dicDetectType().observe(respDetectTypes);
        return dicDetectTypes;
    }
    /**
     * User types via dicUserType(), following the same attach, request and return order.
     */
    public LiveData<List<DicUserTypes>> userTypes(){
        try {
            dicUserTypes.addSource(respUserTypes, userTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicUserTypes;
        }
        AppApplication.instance().apiDict().dicUserType().observe(respUserTypes);
        return dicUserTypes;
    }


    /**
     * Vehicle states via dicVehicleState(); the returned LiveData keeps the last list between
     * calls.
     */
    public LiveData<List<DicVehicleState>> vehicleState(){
        try {
            dicVehicleState.addSource(respVehicleState, vehicleStateObserver);
        }catch (IllegalArgumentException ignore){
            return dicVehicleState;
        }
        AppApplication.instance().apiDict().dicVehicleState().observe(respVehicleState);
        return dicVehicleState;
    }
    /**
     * Gasoline types via dicGasolinetype(), routed through gasolineTypeObserver into
     * dicGasolineTypes.
     */
    public LiveData<List<DicGasolineType>> gasolineTypes(){
        try {
            dicGasolineTypes.addSource(respGasolineTypes, gasolineTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicGasolineTypes;
        }
        AppApplication.instance().apiDict().dicGasolinetype().observe(respGasolineTypes);
        return dicGasolineTypes;
    }
    /**
     * Air-intake types via dicAirIntaketype(); note that the source field is respAirIntakeType.
     */
    public LiveData<List<DicAirIntakeType>> airIntakeTypes(){
        try {
            dicAirIntakeTypes.addSource(respAirIntakeType, airIntakeTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicAirIntakeTypes;
        }
        AppApplication.instance().apiDict().dicAirIntaketype().observe(respAirIntakeType);
        return dicAirIntakeTypes;
    }
    /**
     * Fuel-from values via dicFuelFrom(), following the same pattern as the other flat lists.
     */
    public LiveData<List<DicFuelFrom>> fuelFrom(){
        try {
            dicFuelFrom.addSource(respFuelFrom, fuelFromObserver);
        }catch (IllegalArgumentException ignore){
            return dicFuelFrom;
        }
        AppApplication.instance().apiDict().dicFuelFrom().observe(respFuelFrom);
        return dicFuelFrom;
    }
    /**
     * Drive modes via dicDriveMode(); the mediator keeps its value after the request ends.
     */
    public LiveData<List<DicDriveMode>> driveMode(){
        try {
            dicDriveMode.addSource(respDriveMode, driveModeObserver);
        }catch (IllegalArgumentException ignore){
            return dicDriveMode;
        }
        AppApplication.instance().apiDict().dicDriveMode().observe(respDriveMode);
        return dicDriveMode;
    }
    /**
     * Emission standards via dicEmissionStand(), delivered through emissionStandObserver.
     */
    public LiveData<List<DicEmissionStand>> emissionStand(){
        try {
            dicEmissionStand.addSource(respEmissionStand, emissionStandObserver);
        }catch (IllegalArgumentException ignore){
            return dicEmissionStand;
        }
        AppApplication.instance().apiDict().dicEmissionStand().observe(respEmissionStand);
        return dicEmissionStand;
    }
    /**
     * After-treatment types via dicAfterTreatment(); a failure before any data arrives shows the
     * -999 entry.
     */
    public LiveData<List<DicAftertreatmentType>> afterTreatment(){
        try {
            dicAfterTreatment.addSource(respAfterTreatment, afterTreatmentObserver);
        }catch (IllegalArgumentException ignore){
            return dicAfterTreatment;
        }
        AppApplication.instance().apiDict().dicAfterTreatment().observe(respAfterTreatment);
        return dicAfterTreatment;
    }
    /**
     * Detect statuses via dicDetectStatus(), using the plural respDetectStatuses field.
     */
    public LiveData<List<DicDetectStatus>> detectStatus(){
        try {
            dicDetectStatuses.addSource(respDetectStatuses, detectStatusObserver);
        }catch (IllegalArgumentException ignore){
            return dicDetectStatuses;
        }
        AppApplication.instance().apiDict().dicDetectStatus().observe(respDetectStatuses);
        return dicDetectStatuses;
    }
    /**
     * Returns the response source for one picture type, creating and storing a new LinearLiveData
     * under single_lock when the map has none for that type.
     */
    private LinearLiveData<Resource<ArrayList<PictureDesc>>> liveRespPictureDesc(int requestType){
        LinearLiveData<Resource<ArrayList<PictureDesc>>>
                r = respPictureDescs.get(requestType);
        if (r == null){
            synchronized (single_lock){
                if (r == null){
                    r = new LinearLiveData<>();
                    respPictureDescs.put(requestType, r);
                }else {
                    r = respPictureDescs.get(requestType);
                }
            }
        }
        return r;
    }
    /**
     * Returns the mediator for one picture type, creating it once. The map is read again under
     * single_lock, so a caller that raced past the first null check reuses the stored mediator
     * instead of replacing it.
     */
    private MediatorLiveData<ArrayList<PictureDesc>> livePictureDesc(int requestType){
        MediatorLiveData<ArrayList<PictureDesc>>
                m = pictureDescs.get(requestType);
        if (m == null){
            synchronized (single_lock){
                m = pictureDescs.get(requestType);
                if (m == null){
                    m = new MediatorLiveData<>();
                    pictureDescs.put(requestType, m);
                }
            }
        }
        return m;
    }
    /**
     * Mediator first, then source, then attach and request through getDicPicturedesc. Example:
     * pictureDesc(2) creates pictureDescs[2] and respPictureDescs[2]. After the request ends,
     * respPictureDescs[2] is a fresh source while pictureDescs[2] keeps the list, so a later
     * pictureDesc(2) returns the same LiveData and fetches again.
     */
    public LiveData<ArrayList<PictureDesc>> pictureDesc(int requestType){
        MediatorLiveData<ArrayList<PictureDesc>>
                m = livePictureDesc(requestType);
        LinearLiveData<Resource<ArrayList<PictureDesc>>>
                r = liveRespPictureDesc(requestType);
        try {
            m.addSource(r, pictureDescObserver);
        }catch (IllegalArgumentException ignore){
            return m;
        }
        // The request is observed into this type's own source, so results for different types
        // never mix, even though all of them share pictureDescObserver.
        AppApplication.instance().apiDict().getDicPicturedesc(requestType).observe(r);
        return m;
    }
    /**
     * Filter detect statuses via filterDetectStatus() on the API, with the same
     * attach-then-request sequence as the other flat lists.
     */
    public LiveData<List<DicFilterDetectStatus>> filterDetectStatus(){
        try {
            dicFilterDetectStatuses.addSource(respFilterDetectStatus, filterDetectStatusObserver);
        }catch (IllegalArgumentException ignore){
            return dicFilterDetectStatuses;
        }
        AppApplication.instance().apiDict().filterDetectStatus().observe(respFilterDetectStatus);
        return dicFilterDetectStatuses;
    }
    /**
     * Returns or creates the response source for one area code; new entries are stored under
     * single_lock.
     */
    private LinearLiveData<Resource<DicArea>> liveRespArea(String requestCode){
        LinearLiveData<Resource<DicArea>>
                r = respDicAreaCode.get(requestCode);
        if (r == null){
            synchronized (single_lock){
                if (r == null){
                    r = new LinearLiveData<>();
                    respDicAreaCode.put(requestCode, r);
                }else {
                    r = respDicAreaCode.get(requestCode);
                }
            }
        }
        return r;
    }
    /**
     * Returns or creates the mediator for one area code. The re-read under the lock keeps a single
     * mediator per code.
     */
    private MediatorLiveData<DicArea> liveDicArea(String requestCode){
        MediatorLiveData<DicArea>
                m = dicAreaCode.get(requestCode);
        if (m == null){
            synchronized (single_lock){
                m = dicAreaCode.get(requestCode);
                if (m == null){
                    m = new MediatorLiveData<>();
                    dicAreaCode.put(requestCode, m);
                }
            }
        }
        return m;
    }
    /**
     * Single-area lookup by code. Each code has its own pair, and dicAreaObserver finds the right
     * mediator through requestArgs[0]; a failure leaves the mediator unchanged.
     */
    public LiveData<DicArea> getAreaCode(String requestCode){
        MediatorLiveData<DicArea> m = liveDicArea(requestCode);
        LinearLiveData<Resource<DicArea>>
                r = liveRespArea(requestCode);
        try {
            m.addSource(r, dicAreaObserver);
        }catch (IllegalArgumentException ignore){
            return m;
        }
        // getDicAreaCode is observed into this code's source, which the mediator is now watching.
        AppApplication.instance().apiDict().getDicAreaCode(requestCode).observe(r);
        return m;
    }
    /**
     * Returns or creates the response source for one vehicle code, mirroring liveRespArea.
     */
    private LinearLiveData<Resource<DicVehicleType>> liveResVehicle(String requestCode){
        LinearLiveData<Resource<DicVehicleType>>
                r = respVehicleCode.get(requestCode);
        if (r == null){
            synchronized (single_lock){
                if (r == null){
                    r = new LinearLiveData<>();
                    respVehicleCode.put(requestCode, r);
                }else {
                    r = respVehicleCode.get(requestCode);
                }
            }
        }
        return r;
    }
    /**
     * Returns or creates the mediator for one vehicle code; the map is re-read under single_lock
     * before a new one is stored.
     */
    private MediatorLiveData<DicVehicleType> liveDicVehicle(String requestCode){
        MediatorLiveData<DicVehicleType>
                m = vehicleCode.get(requestCode);
        if (m == null){
            synchronized (single_lock){
                m = vehicleCode.get(requestCode);
                if (m == null){
                    m = new MediatorLiveData<>();
                    vehicleCode.put(requestCode, m);
                }
            }
        }
        return m;
    }
    /**
     * Vehicle-type lookup by code through getDicVehicle. Repeated calls with the same code return
     * the same LiveData, and each call after a finished request fetches again.
     */
    public LiveData<DicVehicleType> getVehicleCode(String requestCode){
        MediatorLiveData<DicVehicleType> m = liveDicVehicle(requestCode);
        LinearLiveData<Resource<DicVehicleType>>
                r = liveResVehicle(requestCode);
        try {
            m.addSource(r, dicVehicleObserver);
        }catch (IllegalArgumentException ignore){
            return m;
        }
        AppApplication.instance().apiDict().getDicVehicle(requestCode).observe(r);
        return m;
    }
    /**
     * Returns or creates the response source for one area-list code.
     */
    private LinearLiveData<Resource<List<DicArea>>> liveResAreaList(String requestCode){
        LinearLiveData<Resource<List<DicArea>>>
                r = respAreaList.get(requestCode);
        if (r == null){
            synchronized (single_lock){
                if (r == null){
                    r = new LinearLiveData<>();
                    respAreaList.put(requestCode, r);
                }else {
                    r = respAreaList.get(requestCode);
                }
            }
        }
        return r;
    }
    /**
     * Returns or creates the area-list mediator for one code, keeping a single instance per key.
     */
    private MediatorLiveData<List<DicArea>> liveAreaList(String requestCode){
        MediatorLiveData<List<DicArea>>
                m = areaList.get(requestCode);
        if (m == null){
            synchronized (single_lock){
                m = areaList.get(requestCode);
                if (m == null){
                    m = new MediatorLiveData<>();
                    areaList.put(requestCode, m);
                }
            }
        }
        return m;
    }
    /**
     * Area list for a code through getDicAreaList. Results are delivered only to the mediator
     * stored under the same code, and an empty list is published as is.
     */
    public LiveData<List<DicArea>> getAreaList(String requestCode){
        MediatorLiveData<List<DicArea>> m = liveAreaList(requestCode);
        LinearLiveData<Resource<List<DicArea>>>
                r = liveResAreaList(requestCode);
        try {
            m.addSource(r, areaListObserver);
        }catch (IllegalArgumentException ignore){
            return m;
        }
        AppApplication.instance().apiDict().getDicAreaList(requestCode).observe(r);
        return m;
    }
    /**
     * Returns or creates the response source for one nested vehicle-type list.
     */
    private LinearLiveData<Resource<List<DicVehicleType>>> liveResVehicleList(String requestCode){
        LinearLiveData<Resource<List<DicVehicleType>>>
                r = respVehicleList.get(requestCode);
        if (r == null){
            synchronized (single_lock){
                if (r == null){
                    r = new LinearLiveData<>();
                    respVehicleList.put(requestCode, r);
                }else {
                    r = respVehicleList.get(requestCode);
                }
            }
        }
        return r;
    }
    /**
     * Returns or creates the mediator for one nested vehicle-type list code.
     */
    private MediatorLiveData<List<DicVehicleType>> liveVehicleList(String requestCode){
        MediatorLiveData<List<DicVehicleType>>
                m = vehicleList.get(requestCode);
        if (m == null){
            synchronized (single_lock){
                m = vehicleList.get(requestCode);
                if (m == null){
                    m = new MediatorLiveData<>();
                    vehicleList.put(requestCode, m);
                }
            }
        }
        return m;
    }
    /**
     * Nested vehicle-type list for a code through getDicVehicleTypeNest. The method shares its
     * name with the vehicleList map field; inside other methods, that name refers to the map.
     */
    public LiveData<List<DicVehicleType>> vehicleList(String requestCode){
        MediatorLiveData<List<DicVehicleType>> m = liveVehicleList(requestCode);
        LinearLiveData<Resource<List<DicVehicleType>>>
                r = liveResVehicleList(requestCode);
        try {
            m.addSource(r, vehicleListObserver);
        }catch (IllegalArgumentException ignore){
            return m;
        }
        AppApplication.instance().apiDict().getDicVehicleTypeNest(requestCode).observe(r);
        return m;
    }
    /**
     * Simple detect types via dicSimpleDetectType(), with the same flat-list flow and placeholder
     * on first failure.
     */
    public LiveData<List<DicSimpleDetectType>> simpleDetectType(){
        try {
            dicSimpleDetectType.addSource(respSimpleDetectType, simpleDetectTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicSimpleDetectType;
        }
        AppApplication.instance().apiDict().dicSimpleDetectType().observe(respSimpleDetectType);
        return dicSimpleDetectType;
    }
    /**
     * Machine types via dicMachineType(). Like plateColor() and vehicleColors(), this getter is
     * final.
     */
    public final LiveData<List<DicMachineType>> machineType(){
        try {
            dicMachineTypes.addSource(respMachineTypes, machineTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicMachineTypes;
        }
        AppApplication.instance().apiDict().dicMachineType().observe(respMachineTypes);
        return dicMachineTypes;
    }
    /**
     * Vehicle usages via dicVehcileUsage(), stored in dicVehcileUsage by vehcileUsageObserver.
     */
    public LiveData<List<DicVehcileUsage>> vehicleUsage(){
        try {
            dicVehcileUsage.addSource(respVehcileUsage, vehcileUsageObserver);
        }catch (IllegalArgumentException ignore){
            return dicVehcileUsage;
        }
        AppApplication.instance().apiDict().dicVehcileUsage().observe(respVehcileUsage);
        return dicVehcileUsage;
    }
    /**
     * Using-field types via dicUsingFieldType(). The mediator must have an active observer for the
     * result to be forwarded.
     */
    public LiveData<List<DicUsingFieldType>> usingFieldType(){
        try {
            dicUsingFieldType.addSource(respUsingFieldType, usingFieldTypeObserver);
        }catch (IllegalArgumentException ignore){
            return dicUsingFieldType;
        }
        AppApplication.instance().apiDict().dicUsingFieldType().observe(respUsingFieldType);
        return dicUsingFieldType;
    }
}
