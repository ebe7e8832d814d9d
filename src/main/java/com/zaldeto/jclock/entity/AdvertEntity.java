package com.zaldeto.jclock.entity;

/**
 * The splash advert (advertUrl): the picture to show and the page a tap opens.
 */
public class AdvertEntity {

    /**
     * error : false
     * message : ""
     * data : {"fullImage":"","link":""}
     */
    private boolean error;
    private String message;
    private DataEntity data;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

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
