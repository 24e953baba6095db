// Stand-in for ChatKit (com.github.stfalcon:chatkit), a chat UI library no served registry has:
// the adapter of a MessagesList. The first message is the newest; a message is outgoing when its
// user id is the sender id. Rows use the MessageHolders layouts and fill the views named messageText
// and messageTime.
package com.stfalcon.chatkit.messages;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessagesListAdapter.Holder> {
    private static final int INCOMING = 0;
    private static final int OUTCOMING = 1;

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /** Adds older messages after the ones held; reverse turns an oldest-first list around. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages == null) return;
        List<MESSAGE> added = new ArrayList<>(messages);
        if (reverse) Collections.reverse(added);
        int start = items.size();
        items.addAll(added);
        notifyItemRangeInserted(start, added.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        IMessage message = items.get(position);
        return message.getUser() != null && message.getUser().getId().equals(senderId) ? OUTCOMING : INCOMING;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == OUTCOMING ? holders.outcomingTextLayout : holders.incomingTextLayout;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        IMessage message = items.get(position);
        holder.text.setText(message.getText());
        if (holder.time != null) holder.time.setText(DateFormat.format("HH:mm", message.getCreatedAt()));
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        Holder(View view) {
            super(view);
            String pkg = view.getContext().getPackageName();
            text = view.findViewById(view.getResources().getIdentifier("messageText", "id", pkg));
            time = view.findViewById(view.getResources().getIdentifier("messageTime", "id", pkg));
        }
    }
}
