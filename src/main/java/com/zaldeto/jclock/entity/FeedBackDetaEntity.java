/*
 * Holds the reply for one feedback item: the inherited error flag and message, plus a single data
 * object with the text the user wrote, its handling state and the answer. Unlike the list
 * entities, nothing here implements Serializable, so it cannot be passed as a Serializable extra.
 */
package com.zaldeto.jclock.entity;

/**
 * One feedback's text, state and reply (getFeedbackById).
 */
public class FeedBackDetaEntity extends BaseEntity {

    /**
     * error : false
     * message : ""
     * data : {"desc":"","status":"unchecked","answer":""}
     */
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    /**
     * status : "unchecked" (not handled yet) or "checked" (answered)
     */
    public static class DataEntity {
        private String desc;
        private String status;
        private String answer;

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }
}
