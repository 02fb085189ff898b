// Stand-in for the Tencent IM SDK class V2TIMMergerElem, written for this project.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMergerElem extends V2TIMElem {
    /** Records nested deeper than this can't be downloaded (the SDK's limit). */
    static final int MAX_LAYERS = 100;
    String title;
    List<String> abstractList = new ArrayList<>();
    /** How deep the record nests: 1 holds no other record. */
    int layers = 1;
    /** The forwarded messages as they were, kept with the record in the store. */
    final List<V2TIMMessage> messages = new ArrayList<>();

    V2TIMMergerElem() {
    }

    public String getTitle() {
        return title;
    }

    public List<String> getAbstractList() {
        return abstractList;
    }

    public boolean isLayersOverLimit() {
        return layers > MAX_LAYERS;
    }

    /** The forwarded messages, as the logged-in account sees them. */
    public void downloadMergerMessage(V2TIMValueCallback<List<V2TIMMessage>> callback) {
        V2TIMCloud cloud = V2TIMCloud.get();
        try {
            String self = cloud.requireLogin();
            if (isLayersOverLimit()) throw V2TIMCloud.failure(V2TIMCloud.ERR_INVALID_PARAMETERS, "merger message layers over limit");
            List<V2TIMMessage> out = new ArrayList<>();
            synchronized (cloud) {
                for (V2TIMMessage m : messages) out.add(m.viewedBy(self));
            }
            cloud.succeed(callback, out);
        } catch (V2TIMStandInCloud.Failure f) {
            cloud.fail(callback, f);
        }
    }
}
