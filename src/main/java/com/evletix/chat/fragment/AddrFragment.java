/*
 * Shows a contacts-entry screen as a ListView that is built once and cached in the fragment, so
 * later onCreateView calls return the same list after detaching it from any old parent. A
 * non-selectable header with the app name sits above rows drawn by MyAdapter from the parallel
 * iconIds and titleIds arrays. Tapping a row, chosen by list position, either launches a separate
 * add-friend package or opens CreateGroupActivity.
 */
package com.evletix.chat.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.evletix.chat.activity.CreateGroupActivity;
import com.evletix.chat.utils.ChatChannelUtil;
import com.evletix.chat.utils.DensityUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class AddrFragment extends BaseFragment {
    static final String TAG = "AddrFragment";
    // 好友列表组件
    private ListView listView;
    private LayoutInflater inflater;
    private MyAdapter adapter;
    private int[] iconIds;
    private int[] titleIds;
    Context context;

    public AddrFragment() {
        // The two arrays are read by the same index, so they must stay the same length; getCount
        // uses iconIds, so a shorter titleIds would fail in getView.
        iconIds = new int[] { R.mipmap.add_friend };
        titleIds = new int[] { R.string.add_friend };
    }

    /**
     * 实现子类的onCreateView
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        if (listView == null) {
            context = getActivity();
            // Building only while listView is null keeps the header and adapter from being added
            // twice when the view is recreated.
            listView = new ListView(inflater.getContext());
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            TextView view = new TextView(context);
            view.setText(R.string.app_name);
            view.setTextColor(getResources().getColor(R.color.white));
            view.setGravity(Gravity.CENTER);
            // Text size is set in pixels, so the 42dp value goes through DensityUtil.dpToPx first.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dpToPx(context, 42));
            // The header is added as not selectable and takes list position 0, so adapter row n
            // reaches the click listener as position n + 1.
            listView.addHeaderView(view, null, false);
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
            listView.setHeaderDividersEnabled(false);
            listView.setDivider(new ColorDrawable(Color.BLACK));
            listView.setDividerHeight((int) DensityUtil.dpToPx(getActivity(), 13));
            listView.setSelector(R.color.black);// 设置选中时颜色
            listView.setCacheColorHint(Color.BLACK);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions count the header, so position 1 is the first adapter row, the
                    // add-friend entry.
                    switch (position) {
                        case 1:
                            try {
                                // Any failure to start the other package, including a null launch
                                // intent when it is not installed, is caught and only logged.
                                Intent i = context.getPackageManager().getLaunchIntentForPackage("com.evletix.plugin.addfriend");
                                context.startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i(TAG, "没有安装此应用");
                            }
                            break;
                        case 2:
                            Intent intent = new Intent(context, CreateGroupActivity.class);
                            startActivity(intent);
                            break;
                    }

                }
            });
        }
        // A view can have only one parent, so the cached list is removed from the one it joined
        // last time before being returned again.
        ViewGroup parent = (ViewGroup) listView.getParent();
        if (parent != null) {
            parent.removeView(listView);
        }
        return listView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            return iconIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated once per recycled row; the holder stored in the tag saves the lookups
                // on reuse.
                convertView = inflater.inflate(R.layout.friend_msg_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_nicname);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.friend_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(titleIds[position]);
            // Glide is bound to the application context rather than the fragment, and shows the
            // default head image until the icon bitmap is loaded.
            Glide.with(getActivity().getApplicationContext()).load(iconIds[position]).asBitmap().placeholder(ChatChannelUtil.getDefaultHeadRes()).into(new BitmapImageViewTarget(holder.avatarView));
            return convertView;
        }

    }

    final class ViewHolder {
        public CircleImageView avatarView;
        public TextView nameView;
    }
}
