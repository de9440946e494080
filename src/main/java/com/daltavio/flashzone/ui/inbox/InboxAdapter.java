/*
 * Keeps the inbox messages in one process-wide list and shows each as a card in a RecyclerView.
 * getInstance builds the single adapter on first use and seeds it with a welcome message. addItem
 * puts new messages in front, so the newest is at position 0. The RecyclerView callbacks inflate
 * item_inbox_list into an InboxViewHolder and hand it the message at that position. Because the
 * instance is static, the list survives fragment and view recreation.
 */
package com.daltavio.flashzone.ui.inbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.model.InboxMessage;

import java.util.ArrayList;
import java.util.Date;

public class InboxAdapter extends RecyclerView.Adapter {
    // singleton instance
    private static InboxAdapter instance;
    private InboxChangeListener listener;

    protected ArrayList<InboxMessage> items = new ArrayList<>();

    /**
     * Has no methods; the adapter only keeps the reference passed to setListener.
     */
    public interface InboxChangeListener {

    }

    public static InboxAdapter getInstance(Context context) {
        // The first call creates the adapter and adds the welcome message; later calls return the
        // same object and ignore their context.
        if (instance == null) {
            instance = new InboxAdapter(context);
            instance.addWelcomeMessage(context);
        }
        return instance;
    }

    public InboxAdapter(Context context) {

    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because newViewHolder is the only factory and always returns an
        // InboxViewHolder.
        bindHolder((InboxViewHolder) holder, position);
    }


    public void addItem(InboxMessage message) {
        // Index 0 puts the new message on top, and notifying a one-item insert there lets the
        // animator slide it in without rebinding the other rows.
        items.add(0, message);
        notifyItemRangeInserted(0, 1);
    }

    /**
     * Shows the current items again; pushed messages arrive through addItem.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void bindHolder(InboxViewHolder holder, int position) {
        InboxMessage item = items.get(position);
        // Null entries are skipped and leave the holder as it was.
        if (item != null) {
            holder.bindItem(item);
        }
    }

    public void setListener(InboxChangeListener listener) {
        this.listener = listener;
    }

    public void addWelcomeMessage(Context context) {
        // Only an empty list is seeded, so the welcome message appears once, with id 0, the
        // current time and a fixed sender name.
        if (instance.getItemCount() == 0) {
            InboxMessage msg = new InboxMessage();
            msg.setMessageId(0);
            msg.setDate(new Date());
            msg.setSender("Example Telecom");
            msg.setMessage(context.getResources().getString(R.string.inbox_welcome_message));

            instance.addItem(msg);
        }
    }

    public InboxViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_inbox_list, parent, false);

        return new InboxViewHolder(v);
    }
}
