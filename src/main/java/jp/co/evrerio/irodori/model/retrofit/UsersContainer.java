package jp.co.evrerio.irodori.model.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a list. hasNext reads as false when absent; nextPage is the cursor of the next page.
 */
public class UsersContainer {

    @SerializedName("user")
    @Expose
    private List<PostUser> user = null;
    @SerializedName("hasNext")
    @Expose
    private Boolean hasNext;
    @SerializedName("nextPage")
    @Expose
    private String nextPage;

    public List<PostUser> getUser() {
        return user;
    }

    public Boolean getHasNext() {
        return (hasNext == null) ? false : hasNext.booleanValue();
    }

    public String getNextPage() {
        return nextPage;
    }
}
