/*
 * Shows the chat list held in ChatManager's visibleItems and keeps it current. A reload asks
 * ChatManager to reload its contacts, then redraws the rows. Reloads happen when the page becomes
 * visible and when the socket listener reports a login reply, a new message, a contact update or a
 * group event. Tapping a row opens ChatActivity for that chat. The listener is added in
 * onCreateView and removed in onDestroyView, so messages reach this fragment only while its view
 * exists.
 */
package com.evletix.chat.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.evletix.chat.R;
import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.socket.ListenerRegistry;
import com.evletix.chat.socket.MessageListener;
import com.evletix.chat.socket.SocketMessages;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.utils.ChatChannelUtil;
import com.evletix.chat.utils.DateUtil;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 消息列表页: recent chats first, then the other friends and groups, as ChatManager orders them.
 */
public class MsgHistoryFragment extends BaseFragment implements MessageListener {
    private ListView listView;
    private LayoutInflater inflater;
    private MyAdapter adapter;
    private List<ChatItem> items;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        context = getActivity();
        listView = (ListView) inflater.inflate(R.layout.fragment_msg_history, container, false);
        // The field keeps this list object itself, so the adapter and the click handler see only
        // changes made inside it, not a list that replaces it.
        items = ChatManager.getInstance().visibleItems;
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatItem item = items.get(position);
                Intent intent = new Intent(context, ChatActivity.class);
                // Only the two ids are passed, with no ChatItem under friend, so ChatActivity
                // picks the chat by user_id and group_id.
                intent.putExtra("user_id", item.chatId);
                intent.putExtra("group_id", item.groupId);
                startActivity(intent);
            }
        });
        // Registration comes after the adapter is set, because onMessage calls reload, which uses
        // the adapter.
        ListenerRegistry.getInstance().addListener(this);
        return listView;
    }

    @Override
    public void onDestroyView() {
        // Without this removal the registry would keep calling reload on a fragment whose view is
        // gone.
        ListenerRegistry.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Back from a chat, its unread count and last message have changed.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        reload();
    }

    @Override
    public void onMessage(SocketMessages.BaseMessage message) {
        // Any other message type leaves the list as it is.
        switch (message.messageType) {
            case 1002: // 登录返回, with the offline messages
            case 1005: // 收到一条消息
            case 1011: // 通讯录更新了
            case 2045: // 群事件
                reload();
                break;
        }
    }

    private void reload() {
        ChatManager.getInstance().reloadContacts();
        // The redraw follows the reload, so the names, last messages, times and unread counts come
        // from the reloaded data.
        adapter.notifyDataSetChanged();
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so an id names a row slot rather than a chat.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. Its child views are looked
            // up once and kept in the tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_msg_history, parent, false);
                holder = new ViewHolder();
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.friend_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_nicname);
                holder.messageView = (TextView) convertView.findViewById(R.id.tv_message);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_sendtime);
                holder.unreadView = (TextView) convertView.findViewById(R.id.tv_unread);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ChatItem item = items.get(position);
            holder.nameView.setText(item.getDisplayName());
            holder.messageView.setText(item.getDisplayLastMessage());
            // timestamp is yyyyMMddHHmmss as a number, 0 for a contact never chatted with.
            holder.timeView.setText(item.timestamp > 0 ? DateUtil.getFriendlyDate(Long.toString(item.timestamp)) : "");
            // A count of zero or less hides the badge. The explicit GONE is needed because a
            // recycled row would otherwise keep an earlier row's badge.
            if (item.unreadCount > 0) {
                holder.unreadView.setText(Integer.toString(item.unreadCount));
                holder.unreadView.setVisibility(View.VISIBLE);
            } else {
                holder.unreadView.setVisibility(View.GONE);
            }
            // A missing avatar shows the placeholder.
            Glide.with(context.getApplicationContext()).load(item.avatar).asBitmap().placeholder(ChatChannelUtil.getDefaultHeadRes()).into(new BitmapImageViewTarget(holder.avatarView));
            return convertView;
        }
    }

    /**
     * The cached child views of one row, stored as that row view's tag.
     */
    final class ViewHolder {
        public CircleImageView avatarView;
        public TextView nameView;
        public TextView messageView;
        public TextView timeView;
        public TextView unreadView;
    }
}
