/*
 * Holds one post's fields and makes it Java-serializable even though its two JSONArray fields are
 * transient: writeObject appends each array as JSON text, and readObject parses them back in the
 * same order. compareTo orders posts by iPost, highest first.
 */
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
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it as a JSON
     * string instead.
     */
    public transient JSONArray jaComments;
    public transient JSONArray jaPictures;

    /**
     * A new instance has empty strings and null arrays, so serializing it writes "[]" for both
     * arrays.
     */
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
        // defaultReadObject must come first, then the two strings in the order writeObject wrote
        // them, comments before pictures. Text that isn't a JSON array throws JSONException, and
        // since null was written as "[]", both arrays are non-null after reading.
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
        int iCompareTo = ((Post) o).iPost;
        // Descending by iPost: for this=5 and o=3 it returns -1, so 5 sorts first. A non-Post
        // argument throws ClassCastException.
        return this.iPost > iCompareTo ? -1 : (this.iPost == iCompareTo ? 0 : 1);
    }

    public String getTitle() {
        return sTitle;
    }

    /**
     * Unlike updateComments, this leaves iComments unchanged, so the count can differ from the
     * array's length.
     */
    public void setComments(JSONArray jaComments) {
        this.jaComments = jaComments;
    }

    public void updateComments(int iComments, JSONArray jaComments) {
        this.iComments = iComments;
        this.jaComments = jaComments;
    }

    public Post(int iPost, String sTitle, String sCategory, String sDateTime, String sSummary,
                String sDetails, String sPicture1, String sPicture2, String sPicture3, String sVideoUrl,
                int iComments, JSONArray jaComments, JSONArray jaPictures, String sPostUrl) {
        this.iPost = iPost;
        this.sTitle = sTitle;
        this.sCategory = sCategory;
        this.sDateTime = sDateTime;
        this.sSummary = sSummary;
        this.sDetails = sDetails;
        this.sPicture1 = sPicture1;
        this.sPicture2 = sPicture2;
        this.sPicture3 = sPicture3;
        this.sVideoUrl = sVideoUrl;
        this.iComments = iComments;
        this.jaComments = jaComments;
        this.jaPictures = jaPictures;
        this.sPostUrl = sPostUrl;
    }
}
