/*
 * Holds the reply listing the user's own feedback, one entry per item with its id, type, seq and
 * creation time. Entries implement Serializable, so one can be handed on to another screen as an
 * extra.
 */
package com.zaldeto.jclock.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The user's own feedback list (getMyFeedback).
 */
public class FeedBackEntity extends BaseEntity {

    /**
     * error : false
     * message : ""
     * data : [{"_id":1,"type":"control","seq":1,"createdAt":"2026-12-16T10:00:00.000Z"}]
     */
    private List<DataEntity> data;

    public List<DataEntity> getData() {
        return data;
    }

    public void setData(List<DataEntity> data) {
        this.data = data;
    }

    /**
     * type : "control", "power", "privilege" or "other"
     */
    public static class DataEntity implements Serializable {
        private int _id;
        private String type;
        private int seq;
        /**
         * An ISO 8601 timestamp as in the sample above, kept as text and not parsed here.
         */
        private String createdAt;

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }
    }
}
