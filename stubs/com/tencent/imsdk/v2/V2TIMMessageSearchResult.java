// Stand-in for the Tencent IM SDK class V2TIMMessageSearchResult, written for this project.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchResult {
    int totalCount;
    final List<V2TIMMessageSearchResultItem> messageSearchResultItems = new ArrayList<>();
    /** Where the next cloud page starts; "" when there is none. */
    String searchCursor = "";

    V2TIMMessageSearchResult() {
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<V2TIMMessageSearchResultItem> getMessageSearchResultItems() {
        return messageSearchResultItems;
    }

    public String getSearchCursor() {
        return searchCursor;
    }
}
