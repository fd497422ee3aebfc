/*
 * Runs one chat conversation screen. It is a private chat keyed by userId, or a group chat when
 * groupId is positive. Stored history is loaded into ChatManager's shared message list, incoming
 * socket messages for this conversation are appended, and outgoing text, image and voice messages
 * are built, saved and sent. Voice notes come from a press-and-hold gesture that ChatActivity
 * routes through touchListener; a 300 ms ticker enforces recordLimit, and dragging off the button
 * cancels. Image messages are numbered with photoCount so showPhoto can find them in photoModels.
 * The fragment registers for socket messages only in onCreateView, where messages, sendQueue,
 * adapter and chatListView are bound.
 */
package com.evletix.chat.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.util.AnimationUtil;
import com.photoselector.util.CommonUtils;
import com.evletix.chat.R;
import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.InputActivity;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.adapter.ChatMsgAdapter;
import com.evletix.chat.socket.ListenerRegistry;
import com.evletix.chat.socket.MessageListener;
import com.evletix.chat.socket.MessageSender;
import com.evletix.chat.socket.SocketMessages;
import com.evletix.chat.talk.ChatDbHelper;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.GroupItem;
import com.evletix.chat.talk.VoiceRecorder;
import com.evletix.chat.utils.AudioUtils;
import com.evletix.chat.utils.ChatChannelUtil;
import com.evletix.chat.utils.DensityUtil;
import com.evletix.chat.utils.FileUtil;
import com.evletix.chat.utils.Logger;
import com.evletix.chat.utils.StoragePaths;
import com.evletix.chat.view.DropdownListView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as proximity-sensor listener, audio-focus listener, socket message listener and
 * pull-to-refresh header listener. All of these callbacks work on the same message list, adapter
 * and list view.
 */
public class ChatFragment extends BaseFragment
        implements SensorEventListener, AudioManager.OnAudioFocusChangeListener,
        MessageListener, DropdownListView.OnRefreshListenerHeader {
    final static private String TAG = "ChatFragment";
    /**
     * Holds the last value passed to setSpeakerMode. onSensorChanged reads it to decide whether to
     * show the speaker notice or restart playback.
     */
    private boolean speakerOn;
    ChatMsgAdapter adapter;
    TextView speakerChangeView;
    LinearLayout speakLayout;
    /**
     * Holds the most recent proximity reading, compared against the sensor's maximum range.
     */
    float proximityDistance;
    AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    private final int maxRecordMillis = 60000;
    /**
     * When the remaining recording time is this or less, recordTicker swaps the recording
     * animation for a seconds countdown.
     */
    private final int warnMillis = 5000;
    private final int countdownSeconds = 10;
    /**
     * Display states accepted by showRecordState: the too-short notice, the release-to-cancel
     * notice and the live recording animation.
     */
    private final int stateShort = 0;
    private final int stateCancel = 1;
    private final int stateRecording = 2;
    /**
     * Recording cap in milliseconds, copied into recordLimit by onCreateView. With 20000,
     * recordTicker stops and sends the note once 500 ms or less remain.
     */
    private static int defaultRecordLimit = 20000;
    Handler handler;
    Runnable hideSpeakerNotice;
    boolean isRecording = false;
    SensorManager sensorManager = null;
    Sensor proximitySensor = null;
    private String picPath;
    /**
     * Static handle set in onCreateView. onDestroy clears it only when it still points at the
     * fragment being destroyed, so a newer fragment's selection is left alone.
     */
    public static ChatFragment instance = null;
    /**
     * Preview list handed to PhotoPreviewActivity. Each model carries the picIndex that matches
     * its message's photoIndex.
     */
    private ArrayList<PhotoModel> photoModels = null;
    DropdownListView chatListView = null;
    /**
     * Shared with ChatManager and cleared on first view creation; the adapter renders this list
     * directly.
     */
    private List<ChatMessage> messages = null;
    /**
     * ChatManager's sendingMessages list. Every outgoing message is appended here before
     * MessageSender sends it.
     */
    private List<ChatMessage> sendQueue = null;
    private ImageButton talkButton = null;
    private VoiceRecorder voiceRecorder = null;
    private View cancelView = null;
    /**
     * Stays -1 until arguments or saved state supply the ids, and is reset to -1 in onDestroy. A
     * positive groupId puts every branch into group mode.
     */
    private int userId = -1;
    private int groupId = -1;
    /**
     * Y position of the previous touch event, refreshed on every move while recording.
     */
    private float touchStartY;
    /**
     * Running image counter. It is only ever incremented, so each image message seen by this
     * fragment gets a distinct number.
     */
    private int photoCount = 0;
    private int defaultMsgType = ChatMessage.RECV_STATE_OWN;
    private View recordNoticeView = null;
    private View recordingView = null;
    private View shortView = null;
    private TextView recordTextView = null;
    /**
     * createTime of the last message flagged to show its time; buildMessage measures the gap from
     * here.
     */
    private long lastShownTime =0;
    /**
     * Stays 0 unless onCreateView sets it. At 0, recordTicker's first run finds 0 - 0 <= 500 and
     * stops and sends at once.
     */
    public int recordLimit =0;
    /**
     * Milliseconds counted by recordTicker, advanced by 300 per tick and reset to 0 by
     * resetRecordingUi.
     */
    private int recordElapsedMs=0;
    /**
     * Switched by resultCode in 1004 messages.
     */
    private boolean voiceEnabled = true;
    /**
     * Full path of the current voice file, set on touch down and replaced by the recorder's
     * stopRecording result.
     */
    private String recordPath;
    /**
     * Nickname flag for group chats, read from the tgroup table in onCreateView and from
     * currentGroup in onVisible.
     */
    public int showNickname = 0;
    Context context;

    /**
     * Inflated once and reused. Later onCreateView calls only detach it from its old parent.
     */
    private View rootView;

    public ChatFragment() {
    }

    /**
     * When chatItem is given, only "friend" is stored, and onCreateView takes both ids from that
     * item. Otherwise the raw ids are stored and the item is looked up later.
     */
    public static ChatFragment newInstance(int userId, int groupId, ChatItem chatItem) {
        ChatFragment instance = new ChatFragment();
        Bundle args = new Bundle();
        if (chatItem == null) {
            args.putInt("user_id", userId);
            args.putInt("group_id", groupId);
        } else {
            args.putSerializable("friend", chatItem);
        }
        instance.setArguments(args);
        return instance;
    }

    /*对应onVisible声明周期*/
    /**
     * 当fragment对用户可见时调用
     */
    @Override
    protected void onVisible() {
        // The group branch reads currentGroup.showNickname, so currentGroup must already be
        // selected when the fragment becomes visible.
        super.onVisible();

        if (groupId > 0) {
            ChatItem chatItem = ChatManager.getInstance().currentGroup;
            // Zeroes the stored unread count for whichever conversation is open, since the user is
            // now looking at it.
            ChatManager.getInstance().updateUnreadCount(-1, groupId, 0);
            showNickname = chatItem.showNickname;
        } else {
            ChatManager.getInstance().updateUnreadCount(userId, -1, 0);
        }
        if (sensorManager != null) {
            // Paired with the unregister in onInvisible, so proximity events only arrive while the
            // screen is shown.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    /*onVisible end*/

    /*对应onInVisible声明周期*/

    /**
     * 当fragment对用户不可见时调用
     */
    @Override
    protected void onInvisible() {
        super.onInvisible();
        // Leaving the screen always restores speaker mode, so earpiece routing chosen by the
        // proximity sensor does not outlive the screen.
        setSpeakerMode(true);
        // A recording still in progress is abandoned and its file deleted rather than sent.
        if (isRecording) {
            resetRecordingUi();
            discardRecording();
        }
        if (adapter != null) {
            adapter.stopVoice();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * 对应Fragment的onCreateView方法
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Guarded so that setup, listener registration and the history load run once per fragment
        // instance, even when the view is requested again.
        if (rootView == null) {
            context = getActivity();
            rootView = inflater.inflate(R.layout.fragment_chat, null);
            // messages is ChatManager's shared list; clearing it keeps another conversation's rows
            // from showing before loadHistory fills it.
            messages = ChatManager.getInstance().messages;
            messages.clear();
            instance = this;
            // Registration is undone in onDestroy; onMessage can fire from here on.
            ListenerRegistry.getInstance().addListener(this);
            photoModels = new ArrayList<PhotoModel>();
            sendQueue = ChatManager.getInstance().sendingMessages;
            // Saved state wins over the creation arguments; onSaveInstanceState writes the same
            // keys.
            Bundle args = savedInstanceState;
            if (args == null) {
                args = getArguments();
            }
            if (args != null) {

                if (args.containsKey("user_id")) {
                    userId = args.getInt("user_id", -1);
                }
                if (args.containsKey("group_id")) {
                    groupId = args.getInt("group_id", -1);
                }
                // With a "friend" item, both ids come from the item and it becomes the current
                // selection directly. Without it, selectGroup or selectChat look the conversation
                // up by id.
                if (args.containsKey("friend")) {
                    Logger.logInfo("ChatActivity", "containsKey friend");
                    ChatItem chatItem = (ChatItem) args.getSerializable("friend");
                    groupId = chatItem.groupId;
                    userId = chatItem.chatId;
                    if (groupId > 0) {
                        // A group conversation's "friend" must be a GroupItem, or this cast
                        // throws.
                        ChatManager.getInstance().currentGroup =
                                (GroupItem) args.getSerializable("friend");
                    } else {
                        ChatManager.getInstance().currentChat =
                                (ChatItem) args.getSerializable("friend");
                    }
                } else {
                    if (groupId > 0) {
                        ChatManager.getInstance().selectGroup(groupId);
                    } else {
                        ChatManager.getInstance().selectChat(userId);
                    }
                }
                Logger.logInfo("ChatActivity", "mGroupId=" + groupId + ",mUserId=" + userId);
                if (groupId > 0) {

                    // Fallback for when the "friend" path left no current group.
                    if (ChatManager.getInstance().currentGroup == null) {
                        ChatManager.getInstance().selectGroup(groupId);
                    }

                    int myUserId = UserManager.getInstance().userId;
                    // The value from queryGroupVersion goes out as the third argument of the
                    // member list request for this group.
                    int unreadCount = ChatManager.getInstance().queryGroupVersion(myUserId, groupId);
                    MessageSender.sendGroupMembersRequest(myUserId, groupId, unreadCount);
                    recordLimit = defaultRecordLimit;
                } else {
                    ChatItem chat = ChatManager.getInstance().currentChat;
                    if (chat == null) {
                        ChatManager.getInstance().selectChat(userId);
                        chat = ChatManager.getInstance().currentChat;
                    }
                    // recordLimit is set only when a private chat could be resolved; otherwise it
                    // keeps its earlier value.
                    if (chat != null) {
                        recordLimit = defaultRecordLimit;
                    }
                }
                if (groupId > 0) {
                    if (ChatManager.getInstance().currentGroup != null)
                        ChatManager.getInstance().currentGroup.unreadCount = 0;
                    ChatManager.getInstance().updateUnreadCount(-1, groupId, 0);
                    // 从群组表读取是否显示昵称
                    ChatDbHelper dbHelper = ChatManager.getInstance().dbManager.dbHelper;
                    // Reads show_nicname for this group; with no matching row, nickname stays 0.
                    Cursor cursor = dbHelper.database.query("tgroup", new String[]{"show_nicname"}, "group_id=?",
                            new String[]{Integer.toString(groupId)}, null, null, null);
                    int nickname = 0;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            nickname = cursor.getInt(cursor.getColumnIndex("show_nicname"));
                        }
                        cursor.close();
                    }
                    showNickname = nickname;
                } else {
                    if (ChatManager.getInstance().currentChat != null)
                        ChatManager.getInstance().currentChat.unreadCount = 0;
                    ChatManager.getInstance().updateUnreadCount(userId, -1, 0);
                }
            }
            chatListView = (DropdownListView) rootView.findViewById(R.id.chat_main);
            // A non-selectable 79 dp blank footer, so the list can scroll its last message 79 dp
            // above the bottom edge.
            TextView footer = new TextView(getActivity());
            int px = (int) DensityUtil.dpToPx(context, 79);
            footer.setHeight(px);
            chatListView.addFooterView(footer, null, false);
            adapter = new ChatMsgAdapter(context, messages);
            chatListView.setAdapter(adapter);
            chatListView.setDivider(null);
            voiceRecorder = new VoiceRecorder();


            talkButton = (ImageButton) rootView.findViewById(R.id.chat_speaking);
            speakerChangeView = (TextView) rootView.findViewById(R.id.tv_speaker_change);
            speakLayout = (LinearLayout) rootView.findViewById(R.id.ll_speak);
            recordNoticeView = rootView.findViewById(R.id.record_noctice);
            recordingView = rootView.findViewById(R.id.rl_recording);
            cancelView = rootView.findViewById(R.id.rl_rcd_cancel);
            shortView = rootView.findViewById(R.id.rl_short);
            recordTextView = (TextView) rootView.findViewById(R.id.tv_record_text);
            GifImageView recordIcon = (GifImageView) rootView.findViewById(R.id.iv_rcd_icon);
            recordIcon.setImageResource(R.mipmap.record_gif);
            recordNoticeView.setVisibility(View.GONE);
            // Hides the speak bar with a downward animation when the user starts dragging the
            // list, and brings it back when scrolling stops. The visibility checks make each
            // animation run once per change.
            chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        // 当不滚动时
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            if (speakLayout != null && speakLayout.getVisibility() == View.GONE) {
                                AnimationUtil animation = new AnimationUtil(context, R.anim.translate_up_current);
                                animation.setLinearInterpolator().startAnimation(speakLayout);
                                speakLayout.setVisibility(View.VISIBLE);
                                ((ChatActivity) getActivity()).showIndicator();
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            if (speakLayout != null && speakLayout.getVisibility() == View.VISIBLE) {
                                AnimationUtil animation = new AnimationUtil(context, R.anim.translate_down);
                                animation.setLinearInterpolator().startAnimation(speakLayout);
                                speakLayout.setVisibility(View.GONE);
                                ((ChatActivity) getActivity()).hideIndicator();
                            }
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Forwarded so DropdownListView can track scrolling for its pull-down header.
                    chatListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            });
            rootView.findViewById(R.id.btn_input).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 10 is the one onActivityResult accepts for typed text.
                    startActivityForResult(new Intent(context, InputActivity.class), 10);
                }
            });
            // The refresh listener is set before loadHistory, so pulling the header later pages
            // older messages through onRefresh.
            chatListView.setOnRefreshListenerHead(this);
            loadHistory();

            // Sensor and audio services are fetched after the history load. setSpeakerMode uses
            // audioManager, and onVisible uses sensorManager.
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ((ChatActivity) getActivity()).touchListeners.add(touchListener);
        }
        //缓存的rootView需要判断是否已经被加过parent，
        // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Fetches the first batch (offset 0) for this conversation, numbers its images, seeds
     * lastShownTime and prepends the rows. Returns quietly when the query yields null.
     */
    private void loadHistory() {
        List<ChatMessage> oldMessages = ChatManager.getInstance().queryMessages(userId, groupId, 0);
        if (oldMessages == null) {
            return;
        }
        // Each image gets the next photoCount, stored both in its photoIndex and in its PhotoModel's
        // picIndex. showPhoto uses that number to find the photo in photoModels.
        for (ChatMessage item : oldMessages) {
            if (item.type == ChatMessage.TYPE_IMAGE) {
                photoCount++;
                item.photoIndex = photoCount;
                PhotoModel photoModel = new PhotoModel(item.content);
                photoModel.setPicIndex(photoCount);
                photoModels.add(photoModel);
            }
            // lastShownTime ends at the createTime of the last flagged message in iteration order;
            // buildMessage compares new messages against it.
            if (item.showTime) {
                lastShownTime = Long.parseLong(item.createTime);
            }
        }
        messages.addAll(0, oldMessages);
        adapter.notifyDataSetChanged();
        chatListView.setSelection(130);
        // The final scroll is deferred 50 ms so it runs after the adapter has laid out the new
        // rows, landing on the last item.
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatListView.requestFocusFromTouch();
                chatListView.setSelection(adapter.getCount());
            }
        }, 50);
    }

    @Override
    public void onMessage(SocketMessages.BaseMessage message) {
        // With no free space reported (zero MB or less), a toast is shown and the app's own
        // process is killed before any message is handled.
        if (FileUtil.getAvailableSpaceMb() <= 0) {
            showToast(R.string.no_space);
            Process.killProcess(Process.myPid());
        }
        switch (message.messageType) {
            case 1005:
                SocketMessages.MessageHolder messageHolder = (SocketMessages.MessageHolder) message;
                // A positive message groupId must equal groupId; otherwise its userId must equal userId.
                // Messages for other conversations are dropped here.
                if (messageHolder.message.groupId > 0) {
                    if (groupId != messageHolder.message.groupId) {
                        return;
                    }
                } else {
                    if (messageHolder.message.userId != userId) {
                        return;
                    }
                }
                // Incoming images take the next photoCount, so showPhoto can locate them just as
                // it does history images.
                if (messageHolder.message.type == ChatMessage.TYPE_IMAGE) {
                    PhotoModel photoModel = new PhotoModel(messageHolder.message.content);
                    photoCount++;
                    photoModel.setPicIndex(photoCount);
                    messageHolder.message.photoIndex = photoCount;
                    photoModels.add(photoModel);
                }
                // The in-memory unread count of the open conversation is reset, because the
                // message is shown immediately.
                if (groupId > 0) {
                    ChatManager chatManager = ChatManager.getInstance();
                    Log.i("ChatDbOperationManager", "" + groupId);
                    if (chatManager.currentGroup != null) {
                        chatManager.currentGroup.unreadCount = 0;
                    }
                } else if (ChatManager.getInstance().currentChat != null) {
                    ChatManager.getInstance().currentChat.unreadCount = 0;
                }
                try {
                    messages.add(messageHolder.message);
                    adapter.notifyDataSetChanged();
                    chatListView.setSelection(130);
                    chatListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chatListView.requestFocusFromTouch();
                            chatListView.setSelection(messages.size());
                        }
                    }, 50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Maps ringer mode and notification vibrate setting to a code that is logged.
                // Normal with vibrate on gives 0, normal with vibrate off gives 1, vibrate mode
                // gives 2 and silent gives 3. Any other combination leaves 0.
                AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                int mode = audio.getRingerMode();
                int state = audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
                int result = 0;
                if (mode == AudioManager.RINGER_MODE_NORMAL && state == AudioManager.VIBRATE_SETTING_ON) {
                    result = 0;
                } else if (mode == AudioManager.RINGER_MODE_NORMAL && state == AudioManager.VIBRATE_SETTING_OFF) {
                    result = 1;
                } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                    result = 2;
                } else if (mode == AudioManager.RINGER_MODE_SILENT) {
                    result = 3;
                }
                Log.i("mode", "mode =" + result);

                break;
            case 1002:
                SocketMessages.CreateGroupMessage createGroupMessage =
                        (SocketMessages.CreateGroupMessage) message;

                // Collects only the matching items, so the list gets a single addAll and refresh
                // for the whole batch.
                List<ChatMessage> createGroupMessages = new ArrayList<ChatMessage>();
                for (ChatMessage item : createGroupMessage.messages) {
                    // As for 1005: a positive message groupId must equal groupId; otherwise its userId
                    // must equal userId. Only those items are added to this conversation.
                    if (item.groupId > 0 ? item.groupId == groupId : item.userId == userId) {
                        createGroupMessages.add(item);
                        if (item.type == ChatMessage.TYPE_IMAGE) {
                            PhotoModel photoModel = new PhotoModel(item.content);
                            photoCount++;
                            photoModel.setPicIndex(photoCount);
                            item.photoIndex = photoCount;
                            photoModels.add(photoModel);
                        }
                    }
                }
                // Runs even when no item matched, and then only refreshes and scrolls.
                messages.addAll(createGroupMessages);
                adapter.notifyDataSetChanged();
                chatListView.setSelection(130);
                chatListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chatListView.requestFocusFromTouch();
                        chatListView.setSelection(messages.size());
                    }
                }, 50);

                break;
            case 2045:
                SocketMessages.MessagePacket messagePacket =
                        (SocketMessages.MessagePacket) message;
                // Only packets for the open group are handled. currentGroup is then expected to be
                // non-null, because group is dereferenced in both status branches.
                if (groupId == messagePacket.groupId) {
                    int myUserId = UserManager.getInstance().userId;
                    GroupItem group = ChatManager.getInstance().currentGroup;
                    // Status 1 removes the member, except the current user; status 0 asks for the
                    // member list again, passing the group's stored version. Either way the
                    // packet's message is appended.
                    if (messagePacket.status == 1) {
                        if (messagePacket.memberId != myUserId) {
                            group.removeMember(messagePacket.memberId);
                        }
                    } else if (messagePacket.status == 0) {
                        MessageSender.sendGroupMembersRequest(myUserId, messagePacket.groupId, group.version);
                    }
                    try {
                        messages.add(messagePacket.message);
                        adapter.notifyDataSetChanged();
                        chatListView.setSelection(130);
                        chatListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chatListView.requestFocusFromTouch();
                                chatListView.setSelection(messages.size());
                            }
                        }, 50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1015:
                SocketMessages.ChatListMessage chatListMessage =
                        (SocketMessages.ChatListMessage) message;
                // When the packet's groupId field is 1 and its total equals this group's id, the
                // group is re-selected. The previous item is put back if selectGroup leaves
                // currentGroup null. When the field is 0 and the current group has no members, a
                // member list request with version 0 is sent.
                if (chatListMessage.groupId == 1) {
                    if (chatListMessage.total == groupId) {
                        GroupItem groupItem = ChatManager.getInstance().currentGroup;
                        ChatManager.getInstance().selectGroup(groupId);
                        if (ChatManager.getInstance().currentGroup == null) {
                            ChatManager.getInstance().currentGroup = groupItem;
                        }
                    }
                } else if (chatListMessage.groupId == 0) {
                    GroupItem groupItem = ChatManager.getInstance().currentGroup;
                    if (groupItem != null) {
                        if (groupItem.members.size() == 0) {
                            int myUserId = UserManager.getInstance().userId;
                            MessageSender.sendGroupMembersRequest(myUserId, groupId, 0);
                        }
                    }
                }
                break;
            case 1004:
                SocketMessages.RelationMessage relationMessage =
                        (SocketMessages.RelationMessage) message;
                // resultCode 0 turns voice on and 4012 turns it off. The adapter is refreshed either
                // way.
                if (relationMessage.resultCode == 0) {
                    voiceEnabled = true;
                } else if (relationMessage.resultCode == 4012 && voiceEnabled) {
                    voiceEnabled = false;
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Queues and sends an already built message. Unlike sendMessage, it does not add it to
     * messages, number images or save it.
     */
    public void dispatchMessage(ChatMessage message) {
        sendQueue.add(message);
        MessageSender.sendTalkMessage(message);
    }

    public boolean isPrivateChat() {
        // True for any non-positive groupId, including -1 after onDestroy.
        return groupId <= 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10 with RESULT_OK is handled; the typed text arrives in the "text_input"
        // extra.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            String text = data.getStringExtra("text_input");
            sendMessage(ChatMessage.RECV_STATE_OWN, ChatMessage.TYPE_TEXT, text);
        }
    }

    /**
     * Unlike onMessage, a full disk only shows a toast and skips sending. A null from
     * buildMessage, for empty content or an empty voice file, sends nothing.
     */
    public void sendMessage(int recvState, int msgType, String content) {
        if (FileUtil.getAvailableSpaceMb() <= 0) {
            showToast(R.string.no_space);
            return;
        }
        ChatMessage message = buildMessage(recvState, msgType, content);
        if (message == null) return;
        sendQueue.add(message);
        MessageSender.sendTalkMessage(message);
    }

    /**
     * Builds the outgoing message, numbers it if it is an image, adds it to the visible list,
     * scrolls and saves it to the database. Returns null without side effects for empty content,
     * or for a voice file whose duration is zero or less.
     */
    private ChatMessage buildMessage(int recvState, int msgType, String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // createTime is the current time plus StoragePaths.getServerTimeOffset().
        long createTime = System.currentTimeMillis() + StoragePaths.getServerTimeOffset();
        ChatMessage message = new ChatMessage();

        if (msgType == ChatMessage.TYPE_IMAGE) {
            Log.i("addmsg", Integer.toString(photoCount));
            // The counter is incremented before use, so for example photoCount 4 gives photoIndex
            // 5 and picIndex 5.
            message.photoIndex = ++photoCount;
            PhotoModel photoModel = new PhotoModel(content);
            photoModel.setPicIndex(photoCount);
            if (photoModels != null) {
                photoModels.add(photoModel);
            }
        } else if (msgType == ChatMessage.TYPE_VOICE) {
            // A voice file with no measurable duration is dropped before anything is shown or
            // saved.
            long duration = AudioUtils.getDuration(content);
            if (duration <= 0) {
                return null;
            }
        }
        message.sendState = ChatMessage.SEND_STATE_SENDING;
        message.recvState = recvState;
        message.type = msgType;
        message.setContent(content);
        // Both ids are copied, so a group message also carries the fragment's userId.
        message.groupId = groupId;
        message.userId = userId;
        message.setCreateTimeMillis(createTime);
        // A message is flagged sent when its createTime is at least 5 * 60 = 300 units past
        // lastShownTime, and it then becomes the new reference. With lastShownTime 1000, a
        // createTime of 1250 is not flagged and 1300 is. loadHistory and onRefresh seed
        // lastShownTime from flagged stored messages.
        if (Long.parseLong(message.createTime) - lastShownTime >= 5 * 60) {
            message.showTime = true;
            lastShownTime = Long.parseLong(message.createTime);
        }
        // The new row is shown before the database save and the network send.
        try {
            messages.add(message);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (msgType == ChatMessage.TYPE_TEXT) {
            ChatManager.getInstance();
            ChatManager.emojiNames.get(message.content);
        }
        chatListView.setSelection(130);
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatListView.requestFocusFromTouch();
                chatListView.setSelection(adapter.getCount());
            }
        }, 50);
        // Saving happens before sendMessage queues the message, so it already carries its database
        // id when MessageSender gets it.
        message.id = ChatManager.getInstance().saveMessage(message);
        return message;
    }

    /**
     * Opens the preview at the model whose picIndex equals index. With picIndexes [3, 4, 7] and
     * index 7, position is 2. If none matches, no "position" key is put. Nothing happens unless
     * this fragment's activity is on top of ActivityStack.
     */
    public void showPhoto(int index) {
        if (ActivityStack.getInstance().getTopActivity() != getActivity()) return;
        Bundle bundle = new Bundle();
        bundle.putSerializable("photos", photoModels);
        int position = 0;
        for (PhotoModel model : photoModels) {
            if (model.getPicIndex() == index) {
                bundle.putInt("position", position);
                break;
            }
            ++position;
        }
        CommonUtils.launchActivity(context, PhotoPreviewActivity.class, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("user_id", userId);
        outState.putInt("group_id", groupId);
        if (null != picPath) {
            outState.putString("pic_path", picPath);
        }
        ChatManager chatManager = ChatManager.getInstance();
        if (groupId > 0) {
            if (chatManager.findGroupById(groupId) == null) {
                outState.putSerializable("friend", chatManager.currentGroup);
            }
        } else {
            if (chatManager.findChatById(userId) == null) {
                outState.putSerializable("friend", chatManager.currentChat);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ChatManager chatManager = ChatManager.getInstance();
            userId = savedInstanceState.getInt("user_id");
            groupId = savedInstanceState.getInt("group_id");
            picPath = savedInstanceState.getString("pic_path", null);
            if (groupId > 0) {
                if (chatManager.findGroupById(groupId) == null) {
                    chatManager.currentGroup =
                            (GroupItem) savedInstanceState.getSerializable("friend");
                    return;
                }
            } else {
                if (chatManager.findChatById(userId) == null) {
                    chatManager.currentChat =
                            (ChatItem) savedInstanceState.getSerializable("friend");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        ListenerRegistry.getInstance().removeListener(this);
        if (groupId > 0) {
            ChatManager.getInstance().updateUnreadCount(-1, groupId, 0);
        } else {
            ChatManager.getInstance().updateUnreadCount(userId, -1, 0);
        }
        // Only the fragment held by the static instance clears ChatManager's current selection.
        if (instance == this) {
            ChatManager.getInstance().currentChat = null;
            ChatManager.getInstance().currentGroup = null;
            instance = null;
        }
        ((ChatActivity) getActivity()).touchListeners.remove(touchListener);
        setSpeakerMode(true);
        groupId = -1;
        userId = -1;
        photoModels = null;
        super.onDestroy();
    }

    @Override//传感器精度变化时调用
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override //获取传感器值，计算更改扬声器模式
    public void onSensorChanged(SensorEvent event) {
        proximityDistance = event.values[0];
        boolean backToSpeakerOn = false;
        if (proximityDistance >= proximitySensor.getMaximumRange()) {
            if (!speakerOn) {
                if (adapter.isPlaying()) {
                    // Handler and notice runnable are created lazily and reused on later readings.
                    if (handler == null) handler = new Handler();
                    if (hideSpeakerNotice == null) hideSpeakerNotice = new Runnable() {
                        @Override
                        public void run() {
                            speakerChangeView.setVisibility(View.GONE);
                        }
                    };
                    handler.postDelayed(hideSpeakerNotice, 3000); // 3秒后提醒消失
                    speakerChangeView.setVisibility(View.VISIBLE);
                }
            }
            backToSpeakerOn = true;
        } else {
            // When a clip is playing on the speaker and the phone comes close, playback jumps to
            // the start so the clip is heard from the beginning on the earpiece.
            if (speakerOn && adapter.voicePlayer != null) {
                ChatMsgAdapter.PlayVoice voicePlayer = adapter.voicePlayer;
                if (voicePlayer.player != null && voicePlayer.player.isPlaying()) {
                    voicePlayer.player.seekTo(0);
                }
            }
            backToSpeakerOn = false;
        }
        setSpeakerMode(backToSpeakerOn);
    }

    /**
     * 在听筒和扬声器之间切换
     *
     * @param speaker 是否为切换到扬声器模式
     */
    public void setSpeakerMode(boolean speaker) {
        speakerOn = speaker;
        try {
            getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
            Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
            // Speaker branch: unmutes the microphone, turns the speakerphone on and sets the
            // normal mode. Earpiece branch: calls setForceUse(0, 0) and sets the in-communication
            // mode.
            if (speaker) {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                setForceUse.invoke(null, 0, 0);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public void onRefresh() {
        final List<ChatMessage> oldMessages = ChatManager.getInstance().
                queryMessages(userId, groupId, messages.size());
        if (oldMessages != null && oldMessages.size() > 0) {
            try {
                chatListView.onRefreshCompleteHeader();
                messages.addAll(0, oldMessages);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatListView.setSelection(130);
            chatListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatListView.requestFocusFromTouch();
                    // Lands on the last of the newly loaded rows, keeping the reader near where
                    // the pull started.
                    chatListView.setSelection(oldMessages.size() - 1);
                }
            }, 50);
            List<PhotoModel> oldPhotoModels = null;
            for (ChatMessage item : oldMessages) {
                if (item.type == ChatMessage.TYPE_IMAGE) {
                    photoCount++;
                    item.photoIndex = photoCount;
                    if (oldPhotoModels == null) {
                        oldPhotoModels = new ArrayList<PhotoModel>();
                    }
                    PhotoModel photoModel = new PhotoModel(item.content);
                    photoModel.setPicIndex(photoCount);
                    oldPhotoModels.add(photoModel);
                }
                if (item.showTime) {
                    lastShownTime = Long.parseLong(item.createTime);
                }
            }
            if (oldPhotoModels != null) {
                // Old images are prepended so preview order follows list order.
                photoModels.addAll(0, oldPhotoModels);
            }
        } else {
            // The header is completed even when nothing older exists, so the refresh indicator
            // does not stay open.
            chatListView.onRefreshCompleteHeader();
        }
    }

    /**
     * Reposts itself every 300 ms while recording. With recordLimit 20000: 5000 ms remaining shows
     * 5, 4700 shows 4 (integer division), and at 500 or less the recorder stops and the note is
     * sent.
     */
    private Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            // Stopping releases audio focus and resets the UI before sending, and returns without
            // reposting, which ends the tick chain.
            if (recordLimit - recordElapsedMs <= 500) {
                voiceRecorder.stopRecording();
                audioManager.abandonAudioFocus(null);
                resetRecordingUi();
                sendMessage(ChatMessage.RECV_STATE_OWN, ChatMessage.TYPE_VOICE, recordPath);
                return;
            } else if (recordLimit - recordElapsedMs <= warnMillis) {
                rootView.findViewById(R.id.rl_anim).setVisibility(View.GONE);
                rootView.findViewById(R.id.rl_time).setVisibility(View.VISIBLE);
                int time = (recordLimit - recordElapsedMs) / 1000;
                ((TextView) rootView.findViewById(R.id.tv_number)).setText(Integer.toString(time));
            } else {
                // Outside the countdown phase, each tick only reads the recorder's maximum
                // amplitude.
                if (voiceRecorder.recorder != null) {
                    voiceRecorder.recorder.getMaxAmplitude();
                }
            }
            // The repost comes before the counter is advanced, so each run sees the elapsed time
            // of the previous tick.
            uiHandler.postDelayed(recordTicker, 300);
            recordElapsedMs += 300;
        }
    };

    /**
     * Runs recordTicker and resetRunnable; resetRecordingUi removes both callbacks.
     */
    private Handler uiHandler = new Handler();

    /**
     * Stops the recorder and deletes the file it returns. Used when the finger is released outside
     * the button and when the screen is hidden mid-recording.
     */
    private void discardRecording() {
        talkButton.setPressed(false);
        isRecording = false;
        talkButton.setBackgroundResource(R.mipmap.chat_talk);
        recordPath = voiceRecorder.stopRecording();
        resetRecordingUi();
        audioManager.abandonAudioFocus(null);
        if (recordPath != null) {
            File file = new File(recordPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Resets only state and views: the ticker and pending reset are cancelled and the counter is
     * zeroed. The recorder itself is not stopped here, so callers stop it first when needed.
     */
    private void resetRecordingUi() {
        isRecording = false;
        recordElapsedMs = 0;
        uiHandler.removeCallbacks(resetRunnable);
        uiHandler.removeCallbacks(recordTicker);
        rootView.findViewById(R.id.rl_anim).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rl_time).setVisibility(View.GONE);
        recordNoticeView.setVisibility(View.GONE);
        talkButton.setPressed(false);
        talkButton.setBackgroundResource(R.mipmap.chat_talk);
    }

    /**
     * Posted 500 ms after the too-short notice so the notice stays visible briefly before the UI
     * resets.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetRecordingUi();
        }
    };

    /**
     * Makes the notice panel visible and shows exactly one of its three children with the matching
     * text. An unknown state only makes the panel visible.
     */
    private void showRecordState(int state) {
        recordNoticeView.setVisibility(View.VISIBLE);
        if (state == stateShort) {
            shortView.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.GONE);
            recordingView.setVisibility(View.GONE);
            recordTextView.setText(R.string.record_too_short);
        } else if (state == stateCancel) {
            shortView.setVisibility(View.GONE);
            cancelView.setVisibility(View.VISIBLE);
            recordingView.setVisibility(View.GONE);
            recordTextView.setText(R.string.record_cancel);
        } else if (state == stateRecording) {
            shortView.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
            recordingView.setVisibility(View.VISIBLE);
            recordTextView.setText("");
        }
    }

    /**
     * Receives every touch event from ChatActivity and hit-tests it against the talk button's
     * rectangle from getLocationInWindow, recomputed per event. Every path returns false.
     */
    private ChatActivity.TouchListener touchListener = new ChatActivity.TouchListener() {

        @Override
        public boolean onTouch(MotionEvent e) {
            int[] location = new int[2];
            talkButton.getLocationInWindow(location);
            int buttonY = location[1];
            int buttonX = location[0];

            int buttonWidth = talkButton.getWidth();
            int buttonHeight = talkButton.getHeight();

            if (e.getAction() == MotionEvent.ACTION_DOWN && e.getY() > buttonY
                    && e.getX() > buttonX && e.getX() < (buttonX + buttonWidth) &&
                    e.getY() < (buttonY + buttonHeight)) {
                // The disk space check runs before any audio focus or file handling.
                if (FileUtil.getAvailableSpaceMb() <= 0) {
                    showToast(R.string.no_space);
                    return false;
                }
                AudioManager audioManager = (AudioManager) context.
                        getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                final long time = System.currentTimeMillis();
                isRecording = true;
                touchStartY = e.getY();
                // Group notes go under the group's directory (argument 0) and private notes under
                // the peer's directory (argument 1). The file is voice/<millis>.zmfwatch.
                String savePath = groupId > 0 ? FileUtil.getUserDirPath(groupId, 0)
                        : FileUtil.getUserDirPath(userId, 1);
                savePath = savePath + "/voice";
                recordPath = time + ".zmfwatch";
                recordPath = savePath + "/" + recordPath;
                recordElapsedMs = 0;
                // Returns without starting the recorder when requestPermission reports false for
                // RECORD_AUDIO with request code 7.
                if (!requestPermission(Manifest.permission.RECORD_AUDIO, 7)) return false;
                // On failure the recorder is stopped, the flag is cleared and a toast asks to open
                // recording; the ticker is not started.
                if (voiceRecorder.startRecording(savePath, time + ".zmfwatch")) {
                    talkButton.setPressed(true);
                    if (adapter.isPlaying()) {
                        adapter.stopVoice();
                    }
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    // Channel 2 uses its own pressed icon; this choice is repeated when the finger
                    // moves back inside the button.
                    if (ChatChannelUtil.getChatChannel() == 2) {
                        talkButton.setBackgroundResource(R.mipmap.chat_send_1);
                    } else {
                        talkButton.setBackgroundResource(R.mipmap.chat_send);
                    }

                    showRecordState(stateRecording);
                    uiHandler.postDelayed(recordTicker, 300);
                } else {
                    voiceRecorder.stopRecording();
                    isRecording = false;
                    showToast(R.string.open_record);

                }
            } else if (e.getAction() == MotionEvent.ACTION_MOVE && isRecording) {
                // Moving upward above the button, or past its left, bottom or right edge, only
                // shows the cancel notice. Whether the note is kept is decided on release.
                if (e.getY() < touchStartY && e.getY() < buttonY) {
                    talkButton.setBackgroundResource(R.mipmap.chat_talk);
                    showRecordState(stateCancel);
                } else if (e.getX() < buttonX) {
                    talkButton.setBackgroundResource(R.mipmap.chat_talk);
                    showRecordState(stateCancel);
                } else if (e.getY() > (buttonY + buttonHeight)) {
                    talkButton.setBackgroundResource(R.mipmap.chat_talk);
                    showRecordState(stateCancel);
                } else if (e.getX() > (buttonX + buttonWidth)) {
                    talkButton.setBackgroundResource(R.mipmap.chat_talk);
                    showRecordState(stateCancel);
                } else if (e.getY() > buttonY && e.getX() > buttonX
                        && e.getX() < (buttonX + buttonWidth) && e.getY() < (buttonY + buttonHeight)) {
                    if (ChatChannelUtil.getChatChannel() == 2) {
                        talkButton.setBackgroundResource(R.mipmap.chat_send_1);
                    } else {
                        talkButton.setBackgroundResource(R.mipmap.chat_send);
                    }
                    showRecordState(stateRecording);
                }

                // Updated on every move, so the upward test compares against the previous move
                // position rather than the initial press.
                touchStartY = e.getY();
            } else if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) {
                // A release with no active recording does nothing.
                if (!isRecording) {
                    return false;
                }
                // Released inside the button: the note is sent if it has a duration. If its
                // duration is zero or less, or the recorder returned no path, the too-short notice
                // shows for 500 ms, and any existing file is deleted.
                if (e.getY() > buttonY && e.getX() > buttonX && e.getX() < (buttonX + buttonWidth)
                        && e.getY() < (buttonY + buttonHeight)) {
                    recordPath = voiceRecorder.stopRecording();
                    audioManager.abandonAudioFocus(null);
                    if (recordPath != null) {
                        if (AudioUtils.getDuration(recordPath) <= 0) {
                            showRecordState(stateShort);
                            uiHandler.postDelayed(resetRunnable, 500);
                            if (recordPath != null) {
                                File file = new File(recordPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } else {
                            resetRecordingUi();
                            sendMessage(ChatMessage.RECV_STATE_OWN, ChatMessage.TYPE_VOICE, recordPath);
                        }
                    } else {
                        showRecordState(stateShort);
                        uiHandler.postDelayed(resetRunnable, 500);
                    }
                } else {
                    // Released outside the button, the recording is stopped and its file deleted.
                    discardRecording();
                }
            }
            return false;
        }
    };
}
