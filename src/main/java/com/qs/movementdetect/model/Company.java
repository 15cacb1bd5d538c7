/*
 * Holds a company's record as public fields for Jackson, which leaves parentcompany out of JSON.
 * The nested ExtVehApiCfg groups an endpoint string, SQL connection fields, a query and two filter
 * strings. veh_api starts with a fixed default unless it is overwritten.
 */
package com.qs.movementdetect.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Company {
    public int companyid;
    public String companyname;
    public String shortname;
    public String address;
    public String phone;
    public double gpsx;
    public double gpsy;
    public String areacode;
    public String legalperson;
    public DicArea area;

    @JsonIgnore
    public int parentcompany;

    public String veh_api = "http://192.168.1.150/jcz_jk/ExternalAccess.asmx";

    public ExtVehApiCfg vehApiCfg;

    public static class ExtVehApiCfg{
        public String url;


        public String sql_ip;
        public int sql_port;
        public String sql_user;
        public String sql_pwd;
        public String sql_db;
        public String sql;

        public String filter_plate;
        public String filter_vin;
    }
}
