// Stand-in for the Tencent IM SDK class V2TIMFriendApplicationResult, written for this project.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMFriendApplicationResult {
    List<V2TIMFriendApplication> friendApplicationList = new ArrayList<>();

    V2TIMFriendApplicationResult() {
    }

    public List<V2TIMFriendApplication> getFriendApplicationList() {
        return friendApplicationList;
    }
}
