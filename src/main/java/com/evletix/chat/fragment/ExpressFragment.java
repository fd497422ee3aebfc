/*
 * Shows a chat-screen panel as a two-column grid: a full-width spacer at position 0, album and
 * camera tiles at positions 1 and 2, then one tile per entry of ChatManager.emojiNames, sorted.
 * onCreateView builds the view, data and listeners once and caches them in rootView. It takes
 * userId and groupId from the arguments or from a serialized ChatItem. Taps pass through a
 * one-second debounce: album and camera start other activities, and emoji taps go to the public
 * listener. Photo results return through onActivityResult and are sent by casting the host to
 * ChatActivity.
 */
package com.evletix.chat.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.CommonUtils;
import com.evletix.chat.R;
import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.TakePhotoActivity;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ContactComparator;
import com.evletix.chat.talk.IconResolver;
import com.evletix.chat.utils.DensityUtil;
import com.evletix.chat.utils.ExpressUtil;
import com.evletix.chat.utils.FileUtil;
import com.evletix.chat.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

// 表情页fragment
public class ExpressFragment extends BaseFragment {
    /**
     * Built on the first onCreateView and returned on later calls, so the grid, adapter and
     * listeners are created only once per fragment instance.
     */
    private View rootView;

    /**
     * Set from getActivity() on the first onCreateView; the adapter and click handler read it, so
     * they rely on that call having run.
     */
    Context context;

    private RecyclerView recyclerView;

    // RecyclerView 数据
    private List<IconResolver> items = new ArrayList<IconResolver>();

    /**
     * -1 means not given; newInstance arguments or a ChatItem overwrite these, and groupId > 0 is
     * later read as a group chat.
     */
    int userId = -1;
    int groupId = -1;

    /**
     * Time in milliseconds of the last tap that passed the debounce.
     */
    long lastClickTime;

    // 表情被点击时的回调
    public interface OnExpressClickListener {
        public void onItemClick(int index, IconResolver iResolver);
    }

    /**
     * Receives only emoji taps (adapter position 3 and up); the fragment handles positions 0 to 2
     * itself, and a null listener makes emoji taps do nothing.
     */
    public OnExpressClickListener listener;

    /**
     * Stores either the two ids or the friend, never both; with a friend, onCreateView takes the
     * ids from friend.chatId and friend.groupId instead.
     */
    public static ExpressFragment newInstance(int userId, int groupId, ChatItem friend) {
        ExpressFragment fragment = new ExpressFragment();
        Bundle bundle = new Bundle();
        if (friend == null) {
            bundle.putInt("user_id", userId);
            bundle.putInt("group_id", groupId);
        } else {
            bundle.putSerializable("friend", friend);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    // 加载视图
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle savedInstanceState) {
        // Everything up to the detach step runs only while rootView is null, which is why items is
        // filled once and not duplicated.
        if (rootView == null) {
            context = getActivity();
            rootView = layoutInflater.inflate(R.layout.fragment_express, null);

            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("user_id")) {
                    userId = bundle.getInt("user_id", -1);
                }
                if (bundle.containsKey("group_id")) {
                    groupId = bundle.getInt("group_id", -1);
                }

                // Read after the plain ids, so a friend entry overrides them; newInstance writes
                // only one of the two forms.
                if (bundle.containsKey("friend")) {
                    Logger.logInfo("ChatActivity", "containsKey friend");
                    ChatItem friend = (ChatItem) bundle.getSerializable("friend");
                    groupId = friend.groupId;
                    userId = friend.chatId;
                }
            }

            // loadEmojiNames runs before emojiNames is read; each key becomes iconSet and each
            // value becomes iconBaseName.
            ChatManager.loadEmojiNames();
            for (Map.Entry<String, String> entry : ChatManager.emojiNames.entrySet()) {
                IconResolver iconResolver = new IconResolver();
                iconResolver.iconSet = entry.getKey();
                iconResolver.iconBaseName = entry.getValue();
                items.add(iconResolver);
            }

            // sort items
            Comparator<? super IconResolver> comparator = new ContactComparator();
            // Sorting happens before the adapter is set, fixing the order: items[i] shows at
            // adapter position i + 3.
            Collections.sort(items, comparator);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle);

            // 配置RecycleView
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            // Two columns per row.
            recyclerView.setLayoutManager(layoutManager);

            // 设置FIRST视图占两列单元格
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The spacer at position 0 fills a whole row, so the album and camera tiles
                    // form the first row of cells below it.
                    if(position == 0) {
                        return 2;
                    }
                    return 1;
                }
            });

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

                @Override
                public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    // Padding is chosen by adapter-position parity, 6.5 dp converted to pixels:
                    // even positions, including the spacer at 0, get it on the left and odd
                    // positions on the right.
                    int pos = parent.getChildAdapterPosition(view);
                    if (pos % 2 == 0) {
                        outRect.left = (int) DensityUtil.dpToPx(ExpressFragment.this.getActivity(), 6.5f);
                    } else {
                        outRect.right = (int) DensityUtil.dpToPx(ExpressFragment.this.getActivity(), 6.5f);
                    }
                }
            });

            // The adapter's listener is this fragment's internal handler; the public listener is
            // only called from it.
            final MyAdapter adapter = new MyAdapter();
            recyclerView.setAdapter(adapter);
            adapter.listener = new OnExpressClickListener() {
                @Override
                public void onItemClick(int position, IconResolver iResolver) {
                    // 防止快速重复点击
                    long ts = System.currentTimeMillis();
                    // A tap within 1000 ms of the last accepted one is dropped, e.g. last 5000,
                    // now 5800 gives 800 < 1000 and returns; the stored time changes only for
                    // accepted taps.
                    if (ts - lastClickTime < 1000L) {
                        return;
                    }
                    lastClickTime = ts;

                    if(position == 0) {
                        return;
                    }

                    // 相册选图
                    if(position == 1) {
                        Intent intent = new Intent(context, PhotoSelectorActivity.class);
                        // Uses request code 2, which this fragment's onActivityResult has no case
                        // for.
                        CommonUtils.launchActivityForResult(getActivity(), intent, 2);
                    }

                    // 拍照
                    if(position == 2) {
                        if(!isCameraAvailable()) {
                            // When the camera check fails, camera permission is requested with
                            // code 3, a toast is shown, and nothing is launched on this tap.
                            requestPermission(Manifest.permission.CAMERA , 3);
                            showToast(R.string.camera_limit_fail);
                            return;
                        }

                        Intent intent = new Intent(context, TakePhotoActivity.class);

                        // The current time in milliseconds is the file name, so each capture gets
                        // a new file.
                        String fileName = String.valueOf(System.currentTimeMillis());

                        int chatType = 1;
                        int chatId = userId;
                        // A positive groupId selects chatType 0 and the group directory; otherwise
                        // chatType 1 and userId, e.g. groupId -1 and userId 42 give
                        // getUserDirPath(42, 1).
                        if(groupId > 0) {
                            chatType = 0;
                            chatId = groupId;
                        }

                        String path = FileUtil.getUserDirPath(chatId, chatType);
                        FileUtil.createParentDirs(path);
                        // Kept in a field because the result for request code 1 sends this same
                        // path, which the camera activity also receives as the "path" extra.
                        photoPath = new File(path, fileName).getPath();
                        intent.putExtra("path", photoPath);
                        startActivityForResult(intent, 1);
                        return;
                    }

                    // Only positions 3 and up reach this point, and those always carry a non-null
                    // resolver from the adapter.
                    if(listener != null && iResolver != null) {
                        listener.onItemClick(position, iResolver);
                    }
                }
            };

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Assumes the host is ChatActivity: the indicator is shown when scrolling
                    // stops and hidden while the user drags; settling changes nothing.
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            // 设置指示器显示
                            ((ChatActivity)getActivity()).showIndicator();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            ((ChatActivity)getActivity()).hideIndicator();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // A cached rootView may still be attached to an earlier container; detaching it lets the
        // framework add it again without an existing-parent error.
        ViewGroup group = (ViewGroup) rootView.getParent();
        if (group != null) {
            group.removeView(rootView);
        }

        return rootView;
    }

    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        OnExpressClickListener listener;

        // 顶部占位 + 相册 + 拍照
        @Override
        public final int getItemCount() {
            // Three fixed positions come before the emoji, e.g. 10 emoji give 13 positions.
            return items.size() + 3;
        }

        @Override
        public final int getItemViewType(int position) {
            // Type 1 is the spacer only; every other position uses type 0 and MyHolder.
            return position == 0 ? 1 : 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 1) {
                // A plain 39 dp full-width view with no content or click handling.
                View view = new View(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , (int)(DensityUtil.dpToPx(context, 39))));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            View itemView = getLayoutInflater().inflate(R.layout.recycleview_item, viewGroup, false);
            return new MyHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            if (position == 0) {
                return;
            }

            MyHolder myHolder = (MyHolder)viewholder;
            // Positions 1 and 2 have no resolver; position p maps to items[p - 3], e.g. position 3
            // shows items[0].
            final IconResolver iconResolver = position == 1 || position == 2 ? null: items.get(position - 3);

            // 相册
            if(position == 1) {
                myHolder.icon.setImageResource(R.mipmap.album);
                myHolder.label.setText(R.string.album);
            }

            // 拍照
            else if(position == 2) {
                myHolder.icon.setImageResource(R.mipmap.camera);
                myHolder.label.setText(R.string.camera);
            }
            // 表情
            else {
                // 加载表情图片
                int iconId = iconResolver.resolveIconId();
                // A positive id is a bundled resource; otherwise iconBaseName is decoded as a file
                // path.
                if(iconId > 0) {
                    myHolder.icon.setImageResource(iconId);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(iconResolver.iconBaseName);
                    myHolder.icon.setImageBitmap(bitmap);
                }
                // 解析表情
                String textName = ExpressUtil.extractText(iconResolver.iconSet);
                myHolder.label.setText(textName);
            }

            // Only the icon is clickable, and the position passed is the one captured when this
            // holder was bound.
            myHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(position, iconResolver);
                    }
                }
            });
        }
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView label;

        public MyHolder(View view) {
            super(view);

            // These view ids come from the recycleview_item layout inflated in onCreateViewHolder.
            icon = (ImageView) view.findViewById(R.id.gif_imageview);
            label = (TextView) view.findViewById(R.id.tv_name);
        }
    }

    // 检测相机是否可用
    static boolean isCameraAvailable() {
        // Opens camera 0 and writes its own parameters back; any exception leaves the result
        // false. The camera is released in either case, so the check does not keep it open.
        boolean available = false;

        Camera camera = null;
        try {
            camera = Camera.open(0);
            Camera.Parameters parms = camera.getParameters();
            camera.setParameters(parms);
            available = true;
        } catch (Exception e) {
        }

        if (camera != null) {
            camera.release();
        }

        return available;
    }

    /**
     * Set only by the camera branch of the click handler and read when request code 1 returns.
     */
    String photoPath;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 reads a Bitmap from the "data" extra, saves it, and sends the saved path; code 1
        // is the TakePhotoActivity launch; any other code does nothing here.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // 保存照片
                    String fileName = String.valueOf(System.currentTimeMillis());
                    Bitmap photo = (Bitmap) data.getExtras().get("data");

                    // chatType is 0 for a group and 1 otherwise, and is passed to saveBitmap
                    // together with userId.
                    int chatType = 1;
                    if(groupId > 0) {
                        chatType = 0;
                    }

                    String bitmapPath = FileUtil.saveBitmap(photo, fileName, userId, chatType);
                    // 发送照片
                    ((ChatActivity)getActivity()).sendImage(bitmapPath);
                }
                break;
            case 1:
                // Sends the path chosen before launch rather than anything from data; a result
                // other than OK sends nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // 发送照片
                    ((ChatActivity)getActivity()).sendImage(photoPath);
                }
                break;
        }
    }
}
