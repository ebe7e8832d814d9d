/*
 * Holds the reply with the user's messages. Each entry carries an id, a title, a summary and the
 * time of its last update, which NewsAdapter turns into one row. Entries implement Serializable.
 */
package com.zaldeto.jclock.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The user's messages (getMyMsg).
 */
public class MessageEntity extends BaseEntity {

    /**
     * error : false
     * message : ""
     * data : [{"_id":1,"title":"","summary":"","updatedAt":"2026-12-16T10:00:00.000Z"}]
     */
    private List<DataEntity> data;

    public List<DataEntity> getData() {
        return data;
    }

    public void setData(List<DataEntity> data) {
        this.data = data;
    }

    public static class DataEntity implements Serializable {
        private int _id;
        private String title;
        private String summary;
        /**
         * Kept as the server's ISO 8601 text; NewsAdapter shows only the part before "T".
         */
        private String updatedAt;

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }
    }
}
