/*
 * Wraps a list of PushMessage; setList stores the given list, and list() returns that same
 * reference.
 */
package com.norsato.chezhang.sns.message;

import java.util.List;

public class PushMessages {
    public List<PushMessage> list;

    public void setList(List<PushMessage> mList) {
        this.list = mList;
    }

    public List<PushMessage> list() {
        return list;
    }
}
