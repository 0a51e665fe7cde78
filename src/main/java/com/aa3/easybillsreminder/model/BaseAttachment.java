/*
 * Serializable value object for a stored attachment: a numeric ID, a GUID string and a file name,
 * starting at 0 and empty strings so a fresh instance holds no nulls. The ID also serves as the
 * marker that IsAddAttachment checks.
 */
package com.aa3.easybillsreminder.model;

import java.io.Serializable;

public class BaseAttachment implements Serializable {

    private int _id = 0;
    private String _guid = "";
    private String _filename = "";

    public BaseAttachment() {
    }

    public BaseAttachment(int id, String filename) {
        _id = id;
        _filename = filename;
    }

    public int getID() {
        return _id;
    }

    public void setID(int id) {
        _id = id;
    }

    public String getGuid() {
        return _guid;
    }

    public void setGuid(String guid) {
        _guid = guid;
    }

    public String getFilename() {
        return _filename;
    }

    public void setFilename(String filename) {
        _filename = filename;
    }

    // An ID of -1 marks the "add attachment" entry rather than a real attachment
    public  boolean IsAddAttachment(){
        return (_id == -1);
    }
}
