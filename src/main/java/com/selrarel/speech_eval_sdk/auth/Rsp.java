/*
 * Plain mutable bean: each field stays null or 0 until its setter runs. getData is null until
 * setData is called, so a reader has to check it before asking for the token.
 */
package com.selrarel.speech_eval_sdk.auth;

/**
 * Token service reply: {status, message, data:{appId, token, expireTime, currentTime}}.
 */
public class Rsp {
    private String status;
    private String message;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Static nested, so it can be built without an Rsp instance; of its fields only token has a
     * getter.
     */
    public static class DataBean {
        private String appId;
        private String token;
        // 秒
        private long expireTime;
        private long currentTime;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public void setCurrentTime(long currentTime) {
            this.currentTime = currentTime;
        }
    }
}
