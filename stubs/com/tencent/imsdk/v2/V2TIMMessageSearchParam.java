// Stand-in for the Tencent IM SDK class V2TIMMessageSearchParam, written for this project.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchParam {
    List<String> keywordList = new ArrayList<>();
    String conversationID;
    /** Where a cloud search goes on ("" = from the start). */
    String searchCursor = "";
    /** Which page a local search returns (0 = the first). */
    int pageIndex;
    int pageSize = 20;

    public void setKeywordList(List<String> keywordList) {
        this.keywordList = keywordList == null ? new ArrayList<>() : new ArrayList<>(keywordList);
    }

    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public void setSearchCursor(String searchCursor) {
        this.searchCursor = searchCursor == null ? "" : searchCursor;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
