package com.zaldeto.jclock.entity;

/**
 * One feedback's text, state and reply (getFeedbackById).
 */
public class FeedBackDetaEntity {

    /**
     * error : false
     * message : ""
     * data : {"desc":"","status":"unchecked","answer":""}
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
