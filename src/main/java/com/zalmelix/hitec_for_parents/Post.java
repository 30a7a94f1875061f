package com.zalmelix.hitec_for_parents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class Post implements Serializable, Comparable {

    public int iPost;
    public String sTitle;
    public String sCategory;
    public String sDateTime;
    public String sSummary;
    public String sDetails;
    public String sPicture1;
    public String sPicture2;
    public String sPicture3;
    public String sVideoUrl;
    public String sPostUrl;
    public int iComments;
    public transient JSONArray jaComments;
    public transient JSONArray jaPictures;

    public Post() {
        iPost = 0;
        sTitle = "";
        sCategory = "";
        sDateTime = "";
        sSummary = "";
        sDetails = "";
        sPicture1 = "";
        sPicture2 = "";
        sPicture3 = "";
        sVideoUrl = "";
        iComments = 0;
        jaComments = null;
        jaPictures = null;
        sPostUrl = "";
    }

    //custom serialization, the JSON arrays are stored as strings (a missing one as "[]")
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException, JSONException {
        ois.defaultReadObject();
        this.jaComments = new JSONArray((String) ois.readObject());
        this.jaPictures = new JSONArray((String) ois.readObject());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.jaComments == null ? "[]" : this.jaComments.toString());
        out.writeObject(this.jaPictures == null ? "[]" : this.jaPictures.toString());
    }

    @Override
    public int compareTo(Object o) {
        int compareAge = ((Post) o).iPost;
        return this.iPost > compareAge ? -1 : (this.iPost == compareAge ? 0 : 1);
    }

    public String getTitle() {
        return sTitle;
    }

    public void setComments(JSONArray jaCmnts) {
        this.jaComments = jaCmnts;
    }

    public void updateComments(int iCmnts, JSONArray jaCmnts) {
        this.iComments = iCmnts;
        this.jaComments = jaCmnts;
    }

    public Post(int iPst, String sTtl, String sCat, String sDt, String sSmmry,
                String sDet, String sPic1, String sPic2, String sPic3, String sUrl,
                int iCmnts, JSONArray jaCmnts, JSONArray jaPics, String sLnk) {
        iPost = iPst;
        sTitle = sTtl;
        sCategory = sCat;
        sDateTime = sDt;
        sSummary = sSmmry;
        sDetails = sDet;
        sPicture1 = sPic1;
        sPicture2 = sPic2;
        sPicture3 = sPic3;
        sVideoUrl = sUrl;
        iComments = iCmnts;
        jaComments = jaCmnts;
        jaPictures = jaPics;
        sPostUrl = sLnk;
    }
}
