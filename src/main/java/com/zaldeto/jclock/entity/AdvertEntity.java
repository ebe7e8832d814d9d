/*
 * Holds the parsed splash advert reply: the inherited error flag and message, plus one data object
 * with the image address and the link to open.
 */
package com.zaldeto.jclock.entity;

/**
 * The splash advert (advertUrl): the picture to show and the page a tap opens.
 */
public class AdvertEntity extends BaseEntity {

    /**
     * error : false
     * message : ""
     * data : {"fullImage":"","link":""}
     */
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    /**
     * Field names follow the keys of data in the sample reply above.
     */
    public static class DataEntity {
        private String fullImage;
        private String link;

        public String getFullImage() {
            return fullImage;
        }

        public void setFullImage(String fullImage) {
            this.fullImage = fullImage;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }
}
