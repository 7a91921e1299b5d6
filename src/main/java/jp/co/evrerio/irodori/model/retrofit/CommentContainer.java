package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a list. hasNext reads as false when absent; nextPage is the cursor of the next page.
 */
public class CommentContainer {

    @SerializedName("comment")
    @Expose
    private List<Comment> comment = null;
    @SerializedName("hasNext")
    @Expose
    private Boolean hasNext;
    @SerializedName("nextPage")
    @Expose
    private String nextPage;

    public List<Comment> getComment() {
        return comment;
    }

    public Boolean getHasNext() {
        return (hasNext == null) ? false : hasNext.booleanValue();
    }

    public String getNextPage() {
        return nextPage;
    }
}
