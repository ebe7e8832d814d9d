/*
 * Holds a reply listing the grants on one lock, each with an id, the grantee's phone, the right
 * given, and its start and end times. AuthorEndAdapter shows the phone, time and end of each
 * entry. Entries and their user implement Serializable, so an entry can be put in an Intent or
 * Bundle as an extra.
 */
package com.zaldeto.jclock.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The grants on one lock: running ones (grantList) or expired ones (expired), same shape.
 */
public class AuthorizaEndEntity extends BaseEntity {

    /**
     * error : false
     * message : ""
     * data : [{"_id":1,"user":{"phone":""},"right":"user","time":"","end":""}]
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
        /**
         * May be null; AuthorEndAdapter then shows an empty phone.
         */
        private UserEntity user;
        private String right;
        /**
         * Kept as the text the server sends; AuthorEndAdapter prints it before end, with a dash
         * between them.
         */
        private String time;
        private String end;

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        public UserEntity getUser() {
            return user;
        }

        public void setUser(UserEntity user) {
            this.user = user;
        }

        public String getRight() {
            return right;
        }

        public void setRight(String right) {
            this.right = right;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public static class UserEntity implements Serializable {
            private String phone;

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }
        }
    }
}
