package com.altemex.karrobot.model;

/**
 * Answer of the login and token requests: returnCode "0000" means success, result holds the
 * tokens.
 */
public class ResponseBean extends BaseResponseBean {
    private String returnCode;
    private Result result;

    public String getReturnCode() {
        return returnCode;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        private String flushToken;
        private String accessToken;
        /**
         * How long the access token stays valid, in seconds.
         */
        private long validTime;

        public String getFlushToken() {
            return flushToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public long getValidTime() {
            return validTime;
        }
    }
}
