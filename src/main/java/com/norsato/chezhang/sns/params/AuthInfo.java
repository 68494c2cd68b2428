/*
 * Carries a content string and a token, and judges validity from the token alone.
 */
package com.norsato.chezhang.sns.params;

import com.norsato.tern.util.StringUtil;

final public class AuthInfo {

    private String content;
    public final void setContent(String content) {
        this.content = content;
    }
    public final String getContent() {
        return this.content;
    }

    private String token;
    public final String getToken(){
       return this.token;
    }
    public final void setToken(String token) {
        this.token = token;
    }

    // token 非空且不是保留值
    public final boolean isValid(){
        // The literal sits on the left of equals, so a null token gives false there rather than
        // throwing.
        return !StringUtil.isEmpty(token) && !"norsato0001".equals(token);
    }
}
