/*
 * Plain holder for one student's details: a numeric id, name, registration number, class, section,
 * school, gender, status, picture and four info strings. Because it is Serializable, instances can
 * be placed in Intent extras or Bundles.
 */
package com.zalmelix.hitec_for_parents;

import java.io.Serializable;

public class Child implements Serializable {

    /**
     * Defaults are 0 and empty strings, so an instance made by the no-arg constructor has no null
     * fields.
     */
    public int iStudent = 0;
    public String sName = "", sRegistrationNo = "";
    public String sClass = "", sSection = "";
    public String sSchool = "", sGender = "", sStatus = "", sPicture = "";
    public String sPersonalInfo = "", sEmergencyInfo = "";
    public String sFatherInfo = "", sMotherInfo = "";

    public Child() {
    }

    public String getName() {
        return sName;
    }

    /**
     * Copies each argument into the field of the same name; null arguments are stored as given.
     */
    public Child(int iStudent, String sName, String sRegistrationNo, String sClass, String sSection, String sSchool, String sGender, String sStatus, String sPicture, String sPersonalInfo, String sEmergencyInfo, String sFatherInfo, String sMotherInfo) {
        this.iStudent = iStudent;
        this.sName = sName;
        this.sRegistrationNo = sRegistrationNo;
        this.sClass = sClass;
        this.sSection = sSection;
        this.sSchool = sSchool;
        this.sGender = sGender;
        this.sStatus = sStatus;
        this.sPicture = sPicture;
        this.sPersonalInfo = sPersonalInfo;
        this.sEmergencyInfo = sEmergencyInfo;
        this.sFatherInfo = sFatherInfo;
        this.sMotherInfo = sMotherInfo;
    }

}
