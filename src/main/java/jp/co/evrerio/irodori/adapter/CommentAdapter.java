/*
 * Shows a list of comments, each with an avatar loaded from the server, the user name in bold
 * before the message, and a relative time. Tapping a comment toggles it in a selection map keyed
 * by comment id. Reported comments ignore taps. Each bind restores the row's selected state from
 * that map, and each toggle is passed to the optional click listener. add and addPage build a new
 * list from a copy and call no notify method, so the caller must refresh the view.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.DateCalcuHelper;
import jp.co.evrerio.irodori.helper.LayoutUtility;
import jp.co.evrerio.irodori.model.retrofit.Comment;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private Context context;
    private List<Comment> comments;
    private OnClickCommentListener listener;

    /**
     * Keyed by comment id, not position, so a selection still points at the same comment after add
     * inserts at index 0 and shifts positions.
     */
    private SparseArray<Comment> selectedItems = new SparseArray<>();

    public CommentAdapter (Context context, List<Comment> commentList) {
        this.context = context;
        comments = commentList;
    }


    public void setClickListener(OnClickCommentListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the current list and inserts the item at the front, so the list given to the
     * constructor is left unchanged; nothing is notified.
     */
    public void add(Comment item) {
        ArrayList<Comment> newList = new ArrayList<Comment>(this.comments);
        newList.add(0, item);
        this.comments = newList;
    }

    /**
     * Appends a page after the existing items on a copy; the caller must notify the RecyclerView.
     */
    public void addPage(List<Comment> items) {
        ArrayList<Comment> newList = new ArrayList<Comment>(this.comments);
        newList.addAll(items);
        this.comments = newList;
    }

    public SparseArray<Comment> getSelectedItems() {
        if (selectedItems == null) {
            return new SparseArray<>();
        }
        return selectedItems;
    }

    /**
     * SparseArray keeps its keys in ascending order, so keyAt(total - 1) gives the largest
     * selected comment id, not the most recent tap. For example, selecting id 7 and then id 3
     * returns comment 7. It returns null when nothing is selected.
     */
    public Comment getLastSelectedItem() {

        Comment item = null;

        int key;
        int total = selectedItems.size();

        if (total > 0) {
            key = selectedItems.keyAt(total - 1);
            item = selectedItems.get(key);
        }

        return item;
    }

    /**
     * Swaps in an empty map and rebinds every row, so the selected state is cleared on all visible
     * items.
     */
    public void resetSelectedItems() {
        selectedItems = new SparseArray<>();
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        if(comments == null)
            return 0;

        return comments.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Comment comment = comments.get(position);
        // Holders are recycled, so the selected flag must be set again from the map on every bind,
        // or a reused row would keep the state of its previous comment.
        holder.rootView.setSelected(selectedItems.get(comment.getCommentId()) != null);

        // The comment holds only a path, which is appended to the configured server base URL.
        String imgUrl = BuildConfig.SERVER_URL + comment.getThumbnail();
        Glide.with(holder.itemView.getContext())
                .load(imgUrl)
                .fitCenter()
                .into(holder.profileImage);

        holder.message.setText(LayoutUtility.titleToBold(context, comment.getUserName(), comment.getMessage()));

        Date commentedAt = DateCalcuHelper.getDateWithHTTPTImeFormat(comment.getCommentedAt());
        String createAtStr = DateCalcuHelper.getCreatedAtToStringFromNow(context, commentedAt);
        holder.dateText.setText(createAtStr);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported comments can never enter the selection, and their taps do not reach the
                // listener.
                if (!comment.getReportFlag()) {

                    boolean isSelected = false;

                    if (selectedItems.get(comment.getCommentId()) != null) {
                        // remove item
                        selectedItems.remove(comment.getCommentId());
                    } else {
                        // insert item
                        selectedItems.put(comment.getCommentId(), comment);
                        isSelected = true;
                    }

                    // Only the tapped view is updated directly; no notify call is made for a
                    // single toggle.
                    v.setSelected(isSelected);

                    if (listener != null) {
                        listener.onClickItem(comment, isSelected);
                    }
                }
            }
        });

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        CircleImageView profileImage;
        TextView message, dateText;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            profileImage = (CircleImageView) itemView.findViewById(R.id.profile_image);
            message = (TextView) itemView.findViewById(R.id.message_text);
            dateText = (TextView) itemView.findViewById(R.id.created_at);
        }
    }



    /**
     * Receives the tapped comment and whether it is now selected (true) or was just removed
     * (false).
     */
    public interface OnClickCommentListener {
        void onClickItem(Comment comment, boolean selected);
    }
}
