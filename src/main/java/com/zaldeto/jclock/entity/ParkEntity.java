/*
 * Holds the reply listing the user's locks. Each entry carries the lock's id and imei, an optional
 * name, its city, its residential area and location text, the owner's phone and the grants given
 * on the lock. DeviceListAdapter and SpinnerAdapter show the name, or the imei when the name is
 * empty.
 */
package com.zaldeto.jclock.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The locks the user owns or holds a running grant on (getDevices). DataEntity and everything in
 * it is Serializable, because a lock is passed between screens as an extra.
 */
public class ParkEntity extends BaseEntity {

    /**
     * error : false
     * message : ""
     * data : [{"_id":1,"imei":"","name":"","city":"","residential":"","location":"","owner":{"phone":""},"grantList":[{"user":{"phone":""},"right":"shareable"}]}]
     */
    private List<DataEntity> data;

    public List<DataEntity> getData() {
        return data;
    }

    public void setData(List<DataEntity> data) {
        this.data = data;
    }

    /**
     * Serializing an entry also serializes its owner, its grantList and every object in that list.
     * Each nested class therefore has to implement Serializable, or writing the entry fails with
     * NotSerializableException.
     */
    public static class DataEntity implements Serializable {
        private int _id;
        /**
         * Used as the label by both lock adapters whenever name is empty.
         */
        private String imei;
        private String name;
        private String city;
        private String residential;
        private String location;
        /**
         * Holds only the owner's phone.
         */
        private OwnerEntity owner;
        /**
         * One entry per user holding a grant on this lock, with that user's phone and right.
         */
        private List<GrantListEntity> grantList;

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getResidential() {
            return residential;
        }

        public void setResidential(String residential) {
            this.residential = residential;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public OwnerEntity getOwner() {
            return owner;
        }

        public void setOwner(OwnerEntity owner) {
            this.owner = owner;
        }

        public List<GrantListEntity> getGrantList() {
            return grantList;
        }

        public void setGrantList(List<GrantListEntity> grantList) {
            this.grantList = grantList;
        }

        public static class OwnerEntity implements Serializable {
            private String phone;

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }
        }

        /**
         * right : "shareable" (may share the lock on) or "user" (may only use it)
         */
        public static class GrantListEntity implements Serializable {
            private UserEntity user;
            private String right;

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
}
