/*
 * Plain value holder for one school's id, name, organization, logo and server strings; getTitle
 * returns the name.
 */
package com.zalmelix.hitec_for_parents;

public class School {

    public int iSchool;
    public String sName;
    public String sOrganization;
    public String sLogo;
    public String sServer;

    public School(int iSchool, String sName, String sOrganization, String sLogo, String sServer) {
        this.iSchool = iSchool;
        this.sName = sName;
        this.sOrganization = sOrganization;
        this.sLogo = sLogo;
        this.sServer = sServer;
    }

    public String getTitle() {
        return sName;
    }
}
