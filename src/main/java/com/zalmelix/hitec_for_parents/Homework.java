/*
 * Serializable record of one homework entry: subject, date, details, up to three picture and three
 * file paths, and a numeric ID that sets the sort order.
 */
package com.zalmelix.hitec_for_parents;

import java.io.Serializable;

public class Homework implements Serializable, Comparable {
    public int iHomework;
    public String sSubject;
    public String sDate;
    public String sDetails;
    public String sPicture1;
    public String sPicture2;
    public String sPicture3;
    public String sFile1;
    public String sFile2;
    public String sFile3;

    /**
     * Every string starts empty rather than null, so callers can compare fields with "" safely.
     */
    public Homework() {
        iHomework = 0;
        sSubject  = "";
        sDate     = "";
        sDetails  = "";
        sPicture1 = "";
        sPicture2 = "";
        sPicture3 = "";
        sFile1    = "";
        sFile2    = "";
        sFile3    = "";
    }
    @Override
    public int compareTo(Object o) {
        Homework objCompare;
        objCompare = (Homework)o;
        // Sorts by iHomework in descending order: comparing 7 with 3 returns -1, so 7 comes first,
        // and equal IDs return 0; an argument that is not a Homework throws ClassCastException.
        return iHomework > objCompare.iHomework ? -1: (iHomework == objCompare.iHomework ? 0 : 1);
    }
    public String getSubject() {
        return sSubject;
    }

    public Homework(int pHomework, String pSubject, String pDate, String pDetails, String pPicture1, String pPicture2, String pPicture3, String pFile1, String pFile2, String pFile3) {
        iHomework = pHomework;
        sSubject  = pSubject;
        sDate     = pDate;
        sDetails  = pDetails;
        sPicture1 = pPicture1;
        sPicture2 = pPicture2;
        sPicture3 = pPicture3;
        sFile1    = pFile1;
        sFile2    = pFile2;
        sFile3    = pFile3;
    }
}
