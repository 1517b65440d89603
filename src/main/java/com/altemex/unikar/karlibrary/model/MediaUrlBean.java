package com.altemex.unikar.karlibrary.model;

/**
 * Answer of the media URL request; result.url is DES encrypted (see DesUtils).
 */
public class MediaUrlBean {
    private String message;
    private Result result;

    public String getMessage() {
        return message;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
