/*
 * Shows the signed-in user's system messages in a paged list. PagerListView calls onLoadMore with
 * a page index and count; the callback fetches that page through Parser using the global token,
 * parses it with fromJson and swaps the merged result into mMessageList. onLoadComplete then
 * installs a fresh MessageAdapter, which reads that list by position. performRefresh at the end of
 * onCreate starts the first load, and a layout registered as the list's empty view shows when
 * nothing is listed.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AbsToolbarActivity {

    /**
     * One row's data: the body text and send time strings of a "data" entry.
     */
    class SystemMessage {
        String mContent;

        String mTime;

    }

    /**
     * Reads the enclosing activity's mMessageList on every call, so it always reflects the list
     * the last load assigned.
     */
    class MessageAdapter extends HeaderGridAdapter {

        MessageAdapter(Context context) {
            super(context);
        }

        @Override
        public Object getItem(int i) {
            return MessageActivity.this.mMessageList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        @SuppressLint("InflateParams")
        protected View createView(int position, View view) {
            Holder holder;
            if (view == null) {
                view = LayoutInflater.from(MessageActivity.this).inflate(
                        R.layout.course_notification_list_item, null);
                holder = new Holder();
                holder.mTime = (TextView) view
                        .findViewById(R.id.text_notification_time);
                holder.mContent = (TextView) view
                        .findViewById(R.id.text_notification_content);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.mTime.setText(MessageActivity.this.mMessageList.get(position).mTime);
            holder.mContent
                    .setText(MessageActivity.this.mMessageList.get(position).mContent);
            return view;
        }

        @Override
        protected int getItemCount() {
            return MessageActivity.this.mMessageList.size();
        }

        class Holder {
            TextView mTime;

            TextView mContent;
        }
    }

    private List<SystemMessage> mMessageList = new ArrayList<>();

    private PagerListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_message);
        this.setTitleBarView(R.layout.action_bar_title);
        this.mListView = (PagerListView) this.findViewById(R.id.list_message);
        LinearLayout emptyView = (LinearLayout) this
                .findViewById(R.id.layout_empty_view);
        this.mListView.setEmptyView(emptyView);
        this.mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {

            @Override
            public int onLoadMore(int page, int count, ErrorHandler error) {
                // The first page replaces the list and later pages are appended to it; the
                // page's own size tells the pager whether more may follow.
                List<SystemMessage> loaded = MessageActivity.this.fromJson(Parser.parseGetMyMessage(
                        Global.getInstance().getToken(), page, count));
                int size = loaded.size();
                if (page > PagerListView.FIRST_PAGE_INDEX) {
                    // Older items go in front. For example, page 2 returning 10 messages while 20
                    // are held gives a 30-item list with the new ones last, and 10 is still
                    // returned.
                    loaded.addAll(0, MessageActivity.this.mMessageList);
                }
                MessageActivity.this.mMessageList = loaded;
                return size;
            }

            @Override
            public void onLoadComplete() {
                // A new adapter is built after each load instead of notifying the existing one.
                MessageActivity.this.mListView.setAdapter(new MessageAdapter(MessageActivity.this));
            }
        });
        this.mListView.performRefresh();
    }

    /**
     * Expects {"code":0,"data":[{"body":...,"send_time":...}]}. It returns an empty list, not
     * null, when code is not 0 or parsing fails at the top level; entries parsed before a
     * JSONException inside the loop are kept.
     */
    private List<SystemMessage> fromJson(String string) {
        Logger.i("zxxtag", "SystemMessage fromJson:" + string);
        List<SystemMessage> list = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(string);
            if (json.getInt("code") == 0) {
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    SystemMessage message = new SystemMessage();
                    message.mContent = item.getString("body");
                    message.mTime = item.getString("send_time");
                    list.add(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.i("zxxtag", "SystemMessage list size:" + list.size());
        return list;
    }

}
