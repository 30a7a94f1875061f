package com.zalmelix.hitec_for_parents;

public class School {

    public int iSchool;
    public String sName;
    public String sOrganization;
    public String sLogo;
    public String sServer;

    public School(int iSc, String sNm, String sOrgnztn, String sLg, String sSrvr) {
        iSchool = iSc;
        sName = sNm;
        sOrganization = sOrgnztn;
        sLogo = sLg;
        sServer = sSrvr;
    }

    public String getTitle() {
        return sName;
    }
}
