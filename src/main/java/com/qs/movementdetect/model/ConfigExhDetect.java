/*
 * Holds exhaust-detection settings in public fields, with no logic.
 */
package com.qs.movementdetect.model;

public class ConfigExhDetect {

    public int is_exh_editable;
    public int machine_type;
    public float absorption; //吸收系数
    public int rated_rpm_scope; //额定转速范围
}
