/*
 * Carries one detection record: scalar record fields, a nested VehBean vehicle profile, a
 * DetectHeavy heavy-vehicle check block and photo lists. The veh and heavy getters build empty
 * instances on first call, so callers can fill nested values without null checks. pics stays null
 * until it is set. Fields marked with Jackson's WRITE_ONLY access are read from incoming JSON but
 * left out when the object is written as JSON. VehBean also normalises the registration date: its
 * setter appends a midnight time to bare 10-character dates, and getRegisterdate_str reduces any
 * stored value to a zero-padded year-month-day string.
 */
package com.qs.movementdetect.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Private fields are reached through getters and setters, while the public fields are read and
 * written directly; Jackson's default detection covers both kinds.
 */
public class DetectBasic implements Serializable {
    private int id;
    private int detectfun;
    private int detect_type;
    private int status;
    /**
     * detect_date is public and has no setter, so it is written straight to the field. Direct
     * reads can see null, while getDetect_date returns an empty string in that case.
     */
    public String detect_date;
    private String create_date;
    public String detect_address;
    public String detect_device;
    public String exhaust_treatment;
    public String httpheader;
    public int inspectors_count;
    public int is_altitude;
    public int is_disabled_area;
    public int is_standard_2018;
    public String printer;
    /**
     * WRITE_ONLY lets Jackson fill this from incoming JSON but keeps it out of serialized output.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public DetectResultFaopasmoke result_faopasmoke;
    public String sign_detect;
    public String sign_driver;
    public int simple_detecttype;
    public String simple_detecttype_str;
    public String usingfield;
    public int usingfieldtype;
    private VehBean veh;
    /**
     * Same WRITE_ONLY rule as result_faopasmoke: photos are accepted on input and omitted on
     * output. The field starts null and getPics does not create a list.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private ArrayList<Picture> pics;
    /**
     * Created on demand by getHeavy, so the field itself may be null until the first read.
     */
    private DetectHeavy heavy;//重型车信息

    /**
     * Returns the stored block or, when none is set, creates an empty DetectHeavy, stores it and
     * returns it. Repeated calls return the same instance, so callers can fill it in place.
     */
    public DetectHeavy getHeavy() {
        if (heavy == null)
            heavy = new DetectHeavy();
        return heavy;
    }

    /**
     * Passing null is allowed; the next getHeavy call then replaces it with a fresh empty
     * instance.
     */
    public void setHeavy(DetectHeavy heavy) {
        this.heavy = heavy;
    }

    /**
     * Leaves veh, heavy and pics null; the getters create the first two on demand.
     */
    public DetectBasic() {
    }

    /**
     * Starts with the given heavy block; veh is created on the first getVeh call.
     */
    public DetectBasic(DetectHeavy heavy) {
        this.heavy = heavy;
    }

    /**
     * Starts with the given vehicle profile; heavy is created on the first getHeavy call.
     */
    public DetectBasic(VehBean veh) {
        this.veh = veh;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public int getDetectfun() {
        return detectfun;
    }

    public void setDetectfun(int detectfun) {
        this.detectfun = detectfun;
    }

    public int getDetect_type() {
        return detect_type;
    }

    public void setDetect_type(int detect_type) {
        this.detect_type = detect_type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps null to an empty string so callers can concatenate or compare without a null check.
     */
    public String getDetect_date() {
        return detect_date == null ? "" : detect_date;
    }


    /**
     * Unlike getDetect_date, returns the stored value as is, including null.
     */
    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    /**
     * Same lazy pattern as getHeavy: an empty VehBean is created and kept on first access, so the
     * result is never null.
     */
    public VehBean getVeh() {
        if (veh == null) {
            veh = new VehBean();
        }
        return veh;
    }

    public void setVeh(VehBean veh) {
        this.veh = veh;
    }

    /**
     * May return null, because unlike veh and heavy no list is created on demand.
     */
    public ArrayList<Picture> getPics() {
        return pics;
    }

    /**
     * Returns this so the call can be chained with other calls on the same record.
     */
    public DetectBasic setPics(ArrayList<Picture> pics) {
        this.pics = pics;
        return this;
    }

    /**
     * 车辆资料信息
     */
    public static class VehBean implements Serializable {
        /**
         * Integer fields in this profile hold numeric codes. platetype, platecolor and airin also
         * have text forms in the public *_str fields further down.
         */
        private int did;//车辆档案ID
        private String platenumber;//车牌号
        private String vehiclemodel;//车辆型号
        private String vin;// 车架号
        private String enginetype;// 发动机型号
        private String engineno;//发动机号码
        private String owner;//车主
        private String registerdate;//注册日期
        private int displacement;//排量
        private float power;//额定功率
        private int axlenum;//车轴数
        private int daxle;//驱动轴个数
        private int fdwheel;//前轴数
        private int rdwheel;//后轴数
        private int tweight;//总质量
        private int cweight;//整备质量
        private String pdate;//生产日期
        private String inspection_date_end;//年检有效期至
        private int platetype;//号牌种类
        private String vehicletype;//车辆类型
        private int bodycolor;//车身颜色
        private int usage;//车辆用途
        private int fueltype;    //燃料类型
        private String areacode;    //户籍所在地
        private String tareacode;    //现使用地
        private int vehicle_status;    //车辆状态
        private int cylinders;    //气缸数
        private int rated_passenger;    //核载乘坐人数
        private String catalytic_converter_model;    //催化转化器型号
        private int kwh;    //电功率
        private int seat_number;    //座位数量
        private int dpf;    //是否有dpf
        private String dpf_model;    //dpf型号
        private int scr;    //是否有scr
        private String scr_model;    //scr型号
        private int airin;    //空气进气细类型
        private int fuellevel;    //催化器放置位置
        private String energy_storage_model;    //储能装置型号
        private String phone;    //车主电话
        private String driver;    //司机
        private String driver_phone;    //司机电话
        private String motor_model;    //摩托车车架型号
        private int obd;    //OBD
        private int vehicle_usagecode;    //车辆使用性质
        private float rot;    //额定转速
        private float drive_pressure;    //驱动压力
        private int axle_load_of_bicycle;    //自行车轴载质量
        private int stalls;    //档位数量
        private String engine_manufacturer;    //发动机制造商
        private int emission_stand;    //排放准则
        private int aftertreatment; //后处理装置类型
        private int egr; //EGR
        private int fuel_control_device; //燃料控制装置类型
        private int fuelrlxs;    //燃料配方型式核准
        private int fuelsupply;    //燃料供给类型
        private int dmod;    //车辆动力系统结构型式
        private int tform;    //驱动型式

        private String model;//品牌型号
        private String vehiclemark;//显示车辆
        private String createdate;//录入日期
        private String fac;//环保信息公开代号

        private int cpys;// 汽车驱动

        /**
         * These public fields have no setters, except the getter/setter pair for platecolor, and
         * are written directly. getPlatetype_str and getAirin_str turn a null text into an empty
         * string.
         */
        public int platecolor;// 车牌颜色
        public String platetype_str;//号牌种类文本
        public String platecolor_str;//号牌颜色文本
        public String airin_str;//汽车进气文本
        public String warn_msg;//警告信息
        public int data_category;//当前数据的类别

        /**
         * All fields start at zero or null.
         */
        public VehBean() {
        }

        /**
         * Fills only the plate number, plate type, fuel type and VIN; every other field keeps its
         * default.
         */
        public VehBean(String platenumber, int platetype, int fueltype, String vin) {
            this.platenumber = platenumber;
            this.vin = vin;
            this.platetype = platetype;
            this.fueltype = fueltype;
        }

        public int getDid() {
            return did;
        }

        public void setDid(int did) {
            this.did = did;
        }

        public String getPlatenumber() {
            return platenumber;
        }

        public void setPlatenumber(String platenumber) {
            this.platenumber = platenumber;
        }

        public String getVehiclemodel() {
            return vehiclemodel;
        }

        public void setVehiclemodel(String vehiclemodel) {
            this.vehiclemodel = vehiclemodel;
        }

        public String getVin() {
            return vin;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

        public String getEnginetype() {
            return enginetype;
        }

        public void setEnginetype(String enginetype) {
            this.enginetype = enginetype;
        }

        public String getEngineno() {
            return engineno;
        }

        public void setEngineno(String engineno) {
            this.engineno = engineno;
        }

        /**
         * Returns an empty string for a missing owner so display code needs no null check.
         */
        public String getOwner() {
            return owner == null ? "" : owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        /**
         * Derives a display date from registerdate. The part before the first space is split on
         * '-', and month and day are zero-padded to two digits. For example, '2019-3-5 00:00:00'
         * gives '2019-03-05'. Anything that does not yield exactly three dash-separated parts,
         * such as '2019/03/05' or an empty value, gives an empty string.
         */
        public String getRegisterdate_str() {
            // A null date is replaced by an empty string in the field itself, so after this call
            // getRegisterdate returns an empty string instead of null.
            if (registerdate == null)
                registerdate = "";
            String[] estrs = registerdate.split(" ");
            String[] sts = null;
            // split can return an empty array, for example when the value is made only of spaces,
            // so the first element is read only if it exists.
            if (estrs.length > 0) {
                sts = estrs[0].split("-");
            }
            // The year is left as is. A one-digit month or day gets a leading zero, and longer
            // parts pass through unchanged, so '2019-12-5' becomes '2019-12-05'.
            if (sts != null && sts.length == 3) {
                return sts[0] + "-" + (sts[1].length() == 1 ? "0" + sts[1] : sts[1]) + "-" + (sts[2].length() == 1 ? "0" + sts[2] : sts[2]);
            }
            return "";
        }

        public String getRegisterdate() {
            return registerdate;
        }

        /**
         * A 10-character value, the length of a yyyy-MM-dd date, gets ' 00:00:00' appended, so
         * '2019-03-05' is stored as '2019-03-05 00:00:00'. null and any other length are stored
         * unchanged. Only the length is tested.
         */
        public void setRegisterdate(String registerdate) {
            if (registerdate != null && registerdate.length() == 10)
                this.registerdate = registerdate + " 00:00:00";
            else
                this.registerdate = registerdate;
        }

        public int getDisplacement() {
            return displacement;
        }

        public void setDisplacement(int displacement) {
            this.displacement = displacement;
        }

        public float getPower() {
            return power;
        }

        public void setPower(float power) {
            this.power = power;
        }

        public int getAxlenum() {
            return axlenum;
        }

        public void setAxlenum(int axlenum) {
            this.axlenum = axlenum;
        }

        public int getDaxle() {
            return daxle;
        }

        public void setDaxle(int daxle) {
            this.daxle = daxle;
        }

        public int getFdwheel() {
            return fdwheel;
        }

        public void setFdwheel(int fdwheel) {
            this.fdwheel = fdwheel;
        }

        public int getRdwheel() {
            return rdwheel;
        }

        public void setRdwheel(int rdwheel) {
            this.rdwheel = rdwheel;
        }

        public int getTweight() {
            return tweight;
        }

        public void setTweight(int tweight) {
            this.tweight = tweight;
        }

        public int getCweight() {
            return cweight;
        }

        public void setCweight(int cweight) {
            this.cweight = cweight;
        }

        public String getPdate() {
            return pdate;
        }

        public void setPdate(String pdate) {
            this.pdate = pdate;
        }

        public String getInspection_date_end() {
            return inspection_date_end;
        }

        public void setInspection_date_end(String inspection_date_end) {
            this.inspection_date_end = inspection_date_end;
        }

        /**
         * mileage and yepd are declared beside their accessors rather than with the other fields;
         * they behave like any other int field and default to zero.
         */
        public int getMileage() {
            return mileage;
        }

        public void setMileage(int mileage) {
            this.mileage = mileage;
        }

        private int mileage;

        public int getYepd() {
            return yepd;
        }

        public void setYepd(int yepd) {
            this.yepd = yepd;
        }

        private int yepd;

        public float getRot() {
            return rot;
        }

        public void setRot(float rot) {
            this.rot = rot;
        }

        public float getDrive_pressure() {
            return drive_pressure;
        }

        public void setDrive_pressure(float drive_pressure) {
            this.drive_pressure = drive_pressure;
        }

        public int getAxle_load_of_bicycle() {
            return axle_load_of_bicycle;
        }

        public void setAxle_load_of_bicycle(int axle_load_of_bicycle) {
            this.axle_load_of_bicycle = axle_load_of_bicycle;
        }

        public int getStalls() {
            return stalls;
        }

        public void setStalls(int stalls) {
            this.stalls = stalls;
        }

        public int getCylinders() {
            return cylinders;
        }

        public void setCylinders(int cylinders) {
            this.cylinders = cylinders;
        }

        public int getRated_passenger() {
            return rated_passenger;
        }

        public void setRated_passenger(int rated_passenger) {
            this.rated_passenger = rated_passenger;
        }

        public String getCatalytic_converter_model() {
            return catalytic_converter_model;
        }

        public void setCatalytic_converter_model(String catalytic_converter_model) {
            this.catalytic_converter_model = catalytic_converter_model;
        }

        public int getKwh() {
            return kwh;
        }

        public void setKwh(int kwh) {
            this.kwh = kwh;
        }

        public int getSeat_number() {
            return seat_number;
        }

        public void setSeat_number(int seat_number) {
            this.seat_number = seat_number;
        }

        public int getDpf() {
            return dpf;
        }

        public void setDpf(int dpf) {
            this.dpf = dpf;
        }

        public String getDpf_model() {
            return dpf_model;
        }

        public void setDpf_model(String dpf_model) {
            this.dpf_model = dpf_model;
        }

        public int getScr() {
            return scr;
        }

        public void setScr(int scr) {
            this.scr = scr;
        }

        public String getScr_model() {
            return scr_model;
        }

        public void setScr_model(String scr_model) {
            this.scr_model = scr_model;
        }


        public String getEnergy_storage_model() {
            return energy_storage_model;
        }

        public void setEnergy_storage_model(String energy_storage_model) {
            this.energy_storage_model = energy_storage_model;
        }

        public String getFac() {
            return fac;
        }

        public void setFac(String fac) {
            this.fac = fac;
        }

        public String getPhone() {
            return phone;
        }

        /**
         * Returns this so phone and driver can be set in one chained expression. setDriver_phone
         * returns nothing and so cannot continue such a chain.
         */
        public VehBean setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public String getDriver() {
            return driver;
        }

        public VehBean setDriver(String driver) {
            this.driver = driver;
            return this;
        }

        public String getDriver_phone() {
            return driver_phone;
        }

        public void setDriver_phone(String driver_phone) {
            this.driver_phone = driver_phone;
        }

        public int getObd() {
            return obd;
        }

        public void setObd(int obd) {
            this.obd = obd;
        }

        public String getEngine_manufacturer() {
            return engine_manufacturer;
        }

        public void setEngine_manufacturer(String engine_manufacturer) {
            this.engine_manufacturer = engine_manufacturer;
        }

        public int getEgr() {
            return egr;
        }

        public void setEgr(int egr) {
            this.egr = egr;
        }

        public int getFuel_control_device() {
            return fuel_control_device;
        }

        public void setFuel_control_device(int fuel_control_device) {
            this.fuel_control_device = fuel_control_device;
        }

        public String getVehiclemark() {
            return vehiclemark;
        }

        public void setVehiclemark(String vehiclemark) {
            this.vehiclemark = vehiclemark;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getCreatedate() {
            return createdate;
        }

        public void setCreatedate(String createdate) {
            this.createdate = createdate;
        }

        public int getPlatetype() {
            return platetype;
        }

        /**
         * An empty string stands in for a missing text, while the public field itself may still
         * hold null.
         */
        public String getPlatetype_str() {
            return platetype_str == null ? "" : platetype_str;
        }

        public void setPlatetype(int platetype) {
            this.platetype = platetype;
        }

        public String getVehicletype() {
            return vehicletype;
        }

        public void setVehicletype(String vehicletype) {
            this.vehicletype = vehicletype;
        }

        public int getBodycolor() {
            return bodycolor;
        }

        public void setBodycolor(int bodycolor) {
            this.bodycolor = bodycolor;
        }

        public int getUsage() {
            return usage;
        }

        public void setUsage(int usage) {
            this.usage = usage;
        }

        public int getFueltype() {
            return fueltype;
        }

        public void setFueltype(int fueltype) {
            this.fueltype = fueltype;
        }

        public String getAreacode() {
            return areacode;
        }

        public void setAreacode(String areacode) {
            this.areacode = areacode;
        }

        public String getTareacode() {
            return tareacode;
        }

        public void setTareacode(String tareacode) {
            this.tareacode = tareacode;
        }

        public int getVehicle_status() {
            return vehicle_status;
        }

        public void setVehicle_status(int vehicle_status) {
            this.vehicle_status = vehicle_status;
        }

        public int getAirin() {
            return airin;
        }

        /**
         * Same null-to-empty rule as getPlatetype_str, applied to the air intake text.
         */
        public String getAirin_str() {
            return airin_str == null ? "" : airin_str;
        }

        public void setAirin(int airin) {
            this.airin = airin;
        }

        public int getFuelsupply() {
            return fuelsupply;
        }

        public void setFuelsupply(int fuelsupply) {
            this.fuelsupply = fuelsupply;
        }

        public int getFuellevel() {
            return fuellevel;
        }

        public void setFuellevel(int fuellevel) {
            this.fuellevel = fuellevel;
        }

        public int getTform() {
            return tform;
        }

        public void setTform(int tform) {
            this.tform = tform;
        }

        public int getDmod() {
            return dmod;
        }

        public void setDmod(int dmod) {
            this.dmod = dmod;
        }

        public int getEmission_stand() {
            return emission_stand;
        }

        public void setEmission_stand(int emission_stand) {
            this.emission_stand = emission_stand;
        }

        public int getAftertreatment() {
            return aftertreatment;
        }

        public void setAftertreatment(int aftertreatment) {
            this.aftertreatment = aftertreatment;
        }

        public String getMotor_model() {
            return motor_model;
        }

        public void setMotor_model(String motor_model) {
            this.motor_model = motor_model;
        }

        public int getFuelrlxs() {
            return fuelrlxs;
        }

        public void setFuelrlxs(int fuelrlxs) {
            this.fuelrlxs = fuelrlxs;
        }

        /**
         * Accessors over a public field; direct field access and these methods see the same value.
         */
        public int getPlatecolor() {
            return platecolor;
        }

        public void setPlatecolor(int platecolor) {
            this.platecolor = platecolor;
        }

        public int getVehicle_usagecode() {
            return vehicle_usagecode;
        }

        public void setVehicle_usagecode(int vehicle_usagecode) {
            this.vehicle_usagecode = vehicle_usagecode;
        }


    }

}
