package com.altemex.karrobot.ui.chat;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The logged-in chat account's conversations, latest first, each with its unread count, and the
 * total of unread messages above them.
 */
public class ConversationListFragment extends Fragment {
    private final List<EMConversation> conversations = new ArrayList<>();
    private TextView tv_unread;
    private ConversationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        tv_unread = (TextView) view.findViewById(R.id.tv_unread);
        ListView listView = (ListView) view.findViewById(R.id.lv_conversation);
        listView.setEmptyView(view.findViewById(R.id.tv_conversation_empty));
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        return view;
    }

    /** Also shows what arrived while the app was in the background. */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        setUnread();
    }

    /**
     * Shows the total of unread messages; hidden when there are none. Does nothing before the
     * view exists or once the fragment has left its screen (a closed home's chat listener still
     * calls it).
     */
    public void setUnread() {
        if (tv_unread == null || !isAdded()) {
            return;
        }
        int count = EMClient.getInstance().chatManager().getUnreadMessageCount();
        tv_unread.setText(getString(R.string.chat_unread_total, count));
        tv_unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the conversations. Does nothing before the view exists or once the fragment has
     * left its screen.
     */
    public void refresh() {
        if (adapter == null || !isAdded()) {
            return;
        }
        conversations.clear();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            if (conversation.getLastMessage() != null) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
            }
        });
        adapter.notifyDataSetChanged();
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            EMConversation conversation = conversations.get(position);
            EMMessage last = conversation.getLastMessage();
            int unread = conversation.getUnreadMsgCount();
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(conversation.conversationId());
            String text = last.getText();
            if (unread > 0) {
                text = getString(R.string.chat_unread_count, unread) + "  " + text;
            }
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(text);
            return convertView;
        }
    }
}
