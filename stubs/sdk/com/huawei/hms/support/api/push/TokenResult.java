// Stand-in for Huawei's push SDK (HMS): the answer of HuaweiPushApi.getToken.
package com.huawei.hms.support.api.push;

public class TokenResult {
    private final TokenRes tokenRes;

    public TokenResult(String token) {
        tokenRes = new TokenRes(token);
    }

    public TokenRes getTokenRes() {
        return tokenRes;
    }

    public static class TokenRes {
        private final String token;

        public TokenRes(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
