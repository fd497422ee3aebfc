/*
 * Feeds a chat ListView from a list of ChatMessage rows and plays their voice clips.
 * getItemViewType maps each message's side and type to one of seven view types, and getView builds
 * or reuses a MessageHolder subclass for that type and calls bind. Every holder inflates one
 * shared row layout and shows only its left, right or tip part. Bind also loads avatars through
 * loadHead, shows send-state indicators with a retry tap, and sizes voice bubbles through
 * calcVoiceWidth. Voice rows record their icon view against the message id in imageViewMsgIds, so
 * playVoice and the lazily created PlayVoice can find that icon to animate or reset it, and can
 * auto-play the next unplayed received voice.
 */
package com.evletix.chat.adapter;

import static com.evletix.chat.talk.ChatMessage.PLAY_STATE_PLAYED;
import static com.evletix.chat.talk.ChatMessage.PLAY_STATE_UNPLAYED;
import static com.evletix.chat.talk.ChatMessage.RECV_STATE_OWN;
import static com.evletix.chat.talk.ChatMessage.RECV_STATE_RECEIVED;
import static com.evletix.chat.talk.ChatMessage.RECV_STATE_TIP;
import static com.evletix.chat.talk.ChatMessage.SEND_STATE_FAILED;
import static com.evletix.chat.talk.ChatMessage.SEND_STATE_SENDING;
import static com.evletix.chat.talk.ChatMessage.SEND_STATE_SENT;
import static com.evletix.chat.talk.ChatMessage.TYPE_IMAGE;
import static com.evletix.chat.talk.ChatMessage.TYPE_TEXT;
import static com.evletix.chat.talk.ChatMessage.TYPE_VOICE;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.evletix.chat.R;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.fragment.ChatFragment;
import com.evletix.chat.talk.ChatDbHelper;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.DbManager;
import com.evletix.chat.utils.ChatChannelUtil;
import com.evletix.chat.utils.DensityUtil;
import com.evletix.chat.utils.ExpressUtil;
import com.evletix.chat.utils.StringUtils;
import com.evletix.chat.view.ChatImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class ChatMsgAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied; getCount, getView and the auto-play scan in onCompletion all
	 * read this list directly.
	 */
	List<ChatMessage> messages;

	/**
	 * Created lazily by playVoice and set back to null by stopVoice, so code outside those two
	 * methods must allow for null.
	 */
	public PlayVoice voicePlayer;
	/**
	 * Keys are the voice icon views of voice holders, and values are the id of the message each
	 * view last showed. A recycled view is put again with its new id and overwrites the old entry,
	 * so each view maps to one current message.
	 */
	private Map<ImageView, Integer> imageViewMsgIds = new HashMap<ImageView, Integer>();
	/**
	 * Reassigned on every playVoice call; stopVoice and stopPlayback fetch their own AudioManager
	 * instead.
	 */
	private AudioManager audioManager;

	/**
	 * 根据消息ID查找对象的imageView   找到播放的语音条view。
	 */
	public final ImageView findViewForMessage(ChatMessage message) {
		// Linear scan by value. It returns the first view whose latest bound id equals message.id,
		// or null when no voice row for that message has been bound.
		for (Iterator<ImageView> iterator = imageViewMsgIds.keySet().iterator(); iterator
				.hasNext();) {
			ImageView imageView = iterator.next();
			Integer msgId = imageViewMsgIds.get(imageView);
			if(msgId != null) {
				if (msgId.intValue()==message.id) {
					return imageView;
				}
			}
		}
		return null;
	}

	public ChatMsgAdapter(Context context, List<ChatMessage> messages) {
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(context);
	}

	// 设置布局文本的宽度: 2秒以内为30dp, 之后按抛物线增长, 最大200
	static int calcVoiceWidth(ChatMsgAdapter adapter, int duration) {
		// Worked example with density 2 and recordLimit 60000: dp30 is 60 and dmax is 60. The
		// curve equals dp30 + factor * ((d - dmax)^2 - (2 - dmax)^2). For d = 30, factor = -140 /
		// 3364 ≈ -0.0416, which gives 60 + 0.0416 * 2464 ≈ 162.
		float dp30 = DensityUtil.dpToPx(adapter.context, 30.0F);
		float dmax = ChatFragment.instance.recordLimit / 1000.0F;
		if (duration > 2) {
			// The parabola has its vertex at dmax. It passes through dp30 at d = 2 and reaches
			// exactly 200 at d = dmax, and the cap on the return keeps the width at 200 or below.
			float factor = (dp30 - 200.0F) / (dmax * dmax - dmax * 4.0F + 4.0F);
			float factor2 = -2.0F * factor * dmax;
			float d = duration;
			float width = dp30 - 4.0F * factor - 2.0F * factor2 + (factor * d * d + factor2 * d);
			return (int) (width > 200.0F ? 200.0F : width);
		}
		return (int) dp30;
	}

	/**
	 * Picks the avatar by side. Rows with recvState RECV_STATE_RECEIVED use the current chat item when
	 * isPrivateChat() is true. Otherwise they use the group member matching the message's userId.
	 * With no item or an empty avatar, the default head is shown. All other rows load the local
	 * user's avatarUrl.
	 */
	static void loadHead(ChatMsgAdapter adapter, ChatMessage message, ImageView head) {
		if (message.recvState == RECV_STATE_RECEIVED) {
			ChatItem cItem;
			if (ChatFragment.instance != null && ChatFragment.instance.isPrivateChat()) {
				cItem = ChatManager.getInstance().currentChat;
			} else if (ChatManager.getInstance().currentGroup != null) {
				cItem = ChatManager.getInstance().currentGroup.findMember(message.userId);
			} else {
				cItem = null;
			}
			if (cItem == null) {
				Glide.with(adapter.context.getApplicationContext()).load(Integer.valueOf(ChatChannelUtil.getDefaultHeadRes()))
						.into(head);
			} else if (!StringUtils.isEmpty(cItem.avatar)) {
				Glide.with(adapter.context.getApplicationContext())
						.load(cItem.avatar)
						.asBitmap()
						.placeholder(ChatChannelUtil.getDefaultHeadRes())
						.into(new BitmapImageViewTarget(head));
			} else {
				head.setImageResource(ChatChannelUtil.getDefaultHeadRes());
			}
		} else {
			Glide.with(adapter.context)
					.load(UserManager.getInstance().avatarUrl)
					.error(ChatChannelUtil.getDefaultHeadRes()).into(head);
		}
	}

	/**
	 * Toggles playback. A tap on the message that is currently playing stops it. A tap on another
	 * message switches to that message, and the icon of the old one is reset.
	 */
	static void playVoice(ChatMsgAdapter adapter, ChatMessage message, ImageView voiceImage) {
		if (adapter.voicePlayer == null) {
			adapter.voicePlayer = adapter.new PlayVoice();
		}
		// A voice with playState PLAY_STATE_UNPLAYED has not been played yet, and the left red dot is
		// shown for it. It is set to PLAY_STATE_PLAYED and written to msg_state in tchat before
		// playback. This keeps the dot off after a rebind, and onCompletion's auto-play scan no
		// longer matches this message.
		if (message.playState == PLAY_STATE_UNPLAYED) {
			message.playState = PLAY_STATE_PLAYED;
			DbManager dbManager = ChatManager.getInstance().dbManager;
			if (dbManager.dbHelper != null) {
				ChatDbHelper dbHelper = dbManager.dbHelper;
				int id = message.id;
				int state = message.playState;
				ContentValues values = new ContentValues();
				String[] args = {Integer.toString(id)};
				values.put("msg_state", Integer.valueOf(state));
				dbHelper.database.update("tchat", values, "_id=?", args);
			}
			// The dot is hidden right away through the icon's grandparent, so the row does not
			// wait for a rebind. The lookup runs only for received rows, because only the left
			// side shows the dot.
			if (message.recvState == RECV_STATE_RECEIVED && voiceImage != null) {
				View dot = ((ViewGroup) voiceImage.getParent().getParent())
						.findViewById(R.id.iv_voice_circle);
				dot.setVisibility(View.INVISIBLE);
			}
		}
		PlayVoice player = adapter.voicePlayer;
		// Requests transient focus on the music stream with no listener. stopPlayback, stopVoice
		// and the no-next branch of onCompletion give that focus up again.
		adapter.audioManager = (AudioManager) adapter.context.getSystemService(Context.AUDIO_SERVICE);
		adapter.audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if (ChatFragment.instance != null) {
			ChatFragment.instance.setSpeakerMode(true);
		}
		// Tapping the message that is already loaded counts as "stop". Clearing currentMessage
		// makes the next tap on it start from the beginning.
		if (player.currentMessage != null) {
			if (player.currentMessage.id == message.id) {
				player.stopPlayback();
				player.currentMessage = null;
				return;
			}
			// Only the old icon needs resetting here. The player.reset() below halts the old audio
			// itself.
			if (player.isPlaying()) {
				player.resetVoiceIcon();
			}
		}
		player.currentMessage = message;
		try {
			// reset() returns the MediaPlayer to its idle state, so setDataSource is allowed even
			// after an earlier clip. prepare() is synchronous, so start() follows only once the
			// content path or URL has loaded.
			player.player.reset();
			player.player.setDataSource(message.content);
			player.player.prepare();
			player.player.start();
			// bind() animates the icon only while playing is true,
			// and resetVoiceIcon() sets it back to false when playback stops.
			message.playing = true;

			// Stored so that onCompletion can stop this view's frame animation when the clip ends.
			player.currentView = voiceImage;
			if (player.currentView != null) {
				if (message.recvState == RECV_STATE_RECEIVED) {
					player.currentView.setImageResource(R.drawable.anim_voice_play_left);
				} else {
					player.currentView.setImageResource(R.drawable.anim_voice_play_right);
				}
				// The animated drawable set just above is cast to AnimationDrawable, so that
				// resource must remain an animation-list.
				AnimationDrawable drawable = (AnimationDrawable) player.currentView.getDrawable();

				if (drawable != null) {
					drawable.start();
				}
			}
		} catch (Exception e) {
			// On any failure during setup, stopPlayback clears the playing flag and restores the
			// static icon. Clearing currentMessage means the next tap is treated as a fresh start.
			player.stopPlayback();
			player.currentMessage = null;
			e.printStackTrace();
		}
	}

	/**
	 * Reports only the MediaPlayer's own state. PlayVoice.isPlaying also counts the message's
	 * playing flag.
	 */
	public final boolean isPlaying() {
		PlayVoice player = voicePlayer;
		return player != null && player.player != null && player.player.isPlaying();
	}

	/**
	 * Unlike stopPlayback(), this always gives up audio focus and restores MODE_NORMAL once a
	 * player exists. The player is released; the next playVoice makes a new one.
	 */
	public final void stopVoice() {
		PlayVoice player = voicePlayer;
		if (player != null) {
			player.stopPlayback();
			// The MediaPlayer cannot be used after release, so voicePlayer is nulled on the next
			// line.
			player.player.release();
			voicePlayer = null;
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(null);
			am.setMode(AudioManager.MODE_NORMAL);
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	/**
	 * The view type encodes side and content. recvState RECV_STATE_OWN gives the message type,
	 * RECV_STATE_RECEIVED gives type + 3, and any other recvState gives 6. This stays within
	 * getViewTypeCount() of 7 only while a message type is 0, 1 or 2.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage message = messages.get(position);
		if (message.recvState == RECV_STATE_OWN) {
			return message.type;
		} else if (message.recvState == RECV_STATE_RECEIVED) {
			return message.type + 3;
		} else {
			return 6;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageHolder viewHolder = null;
		final ChatMessage message = messages.get(position);
		// ListView only hands back a convertView of the same view type, so the holder stored in
		// its tag is of the matching subclass.
		if (convertView != null) {
			viewHolder = (MessageHolder) convertView.getTag();
		} else {
			switch (getItemViewType(position)) {
			case 0:
				viewHolder = new RightTextHolder();
				break;
			case 1:
				viewHolder = new RightVoiceHolder();
				break;
			case 2:
				viewHolder = new RightImageHolder();
				break;
			case 3:
				viewHolder = new LeftTextHolder();
				break;
			case 4:
				viewHolder = new LeftVoiceHolder();
				break;
			case 5:
				viewHolder = new LeftImageHolder();
				break;
			case 6:
				viewHolder = new TipHolder();
				break;
			default:
				viewHolder = new MessageHolder();
				break;
			}
		}
		// The holder is rebound to the message at this position on every call, so a recycled row
		// never keeps the previous message.
		viewHolder.message = message;
		viewHolder.msgType = message.type;
		viewHolder.bind(position);
		return viewHolder.itemView;
	}

	/**
	 * Base holder. It looks up every child view of the shared list_chat_item layout once, and
	 * subclasses choose which side is visible in bind.
	 */
	class MessageHolder {
		/**
		 * Set by subclass constructors to RECV_STATE_OWN or RECV_STATE_RECEIVED. A TipHolder or a
		 * plain MessageHolder keeps the int default of 0.
		 */
		public int side; // 消息位置
		public View itemView;

		public ChatMessage message; // 消息

		public TextView timeText; // 发送消息的时间

		public TextView nickName; // 消息用户的个人信息

		public ImageView leftAnim;

		public ImageView rightAnim;

		public CircleImageView leftHead;

		public CircleImageView rightHead;

		public TextView leftText; // 左边消息

		public TextView rightText; // 右边消息

		public ImageView voiceCircle; // 录音未播放图标

		public TextView leftDuration; // 消息长度

		public TextView rightDuration; // 消息长度

		public ChatImageView rightImage; // 消息图片
		public ChatImageView leftImage; // 消息图片

		public int msgType;

		public GifImageView leftGif;

		public GifImageView rightGif;

		public View recvLayout;

		public View sendLayout;

		public MessageHolder() {
			// Inflated without a parent, so layout params on the root of list_chat_item are not
			// applied by the inflater.
			itemView = inflater.inflate(R.layout.list_chat_item, null);
			// The tag is how getView gets this holder back from a recycled convertView.
			itemView.setTag(this);
			timeText = (TextView) itemView.findViewById(R.id.tv_sendtime);
			leftText = (TextView) itemView
					.findViewById(R.id.tv_chatcontent_left);
			rightText = (TextView) itemView
					.findViewById(R.id.tv_chatcontent_right);
			nickName = (TextView) itemView.findViewById(R.id.nicname);
			leftGif = (GifImageView) itemView.findViewById(R.id.gv_gif_left); //gif
			rightGif = (GifImageView) itemView.findViewById(R.id.gv_gif_right);

			recvLayout = itemView.findViewById(R.id.rl_recv); //左边的容器v
			sendLayout = itemView.findViewById(R.id.rl_send_right); //右边容器v
			voiceCircle = (ImageView) itemView.findViewById(R.id.iv_voice_circle); //左边的录音小红点
			leftDuration = (TextView) itemView.findViewById(R.id.rcd_time_left); //录音时留
			rightDuration = (TextView) itemView.findViewById(R.id.rcd_time_right);

			leftImage = (ChatImageView) itemView
					.findViewById(R.id.tv_image_left);
			rightImage = (ChatImageView) itemView
					.findViewById(R.id.tv_image_right); 

			leftHead = (CircleImageView) itemView
					.findViewById(R.id.chat_head_left);

			rightHead = (CircleImageView) itemView
					.findViewById(R.id.chat_head_right);  //右边头像

			leftAnim = (ImageView) itemView.findViewById(R.id.iv_anim_left);

			rightAnim = (ImageView) itemView.findViewById(R.id.iv_anim_right);
		}

		public void bind(final int position) {

			try {
				// Nicknames are set only on left-side holders while isPrivateChat() is false. They
				// become visible only when showNickname is 1, and a missing member shows
				// text_unnamed.
				if (side == RECV_STATE_RECEIVED && ChatFragment.instance != null && !ChatFragment.instance.isPrivateChat()) {
					if (ChatFragment.instance.showNickname != 1) {
						nickName.setVisibility(View.GONE);
					} else {
						nickName.setVisibility(View.VISIBLE);
						// Any exception in this lookup, such as one from a missing current group,
						// is caught below and only printed, so the rest of the subclass bind still
						// runs.
						ChatItem chatItem = ChatManager.getInstance().currentGroup.findMember(message.userId); // 发送消息的人
						if (chatItem == null) {
							nickName.setText(R.string.text_unnamed);
						} else {
							nickName.setText(chatItem.getDisplayName());
						}
					}
				}else if(side==RECV_STATE_RECEIVED&&ChatFragment.instance!=null){
					//单聊
					ChatFragment.instance.isPrivateChat();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 右边文本消息
	 */
	final class RightTextHolder extends MessageHolder {
		public RightTextHolder() {
			side = RECV_STATE_OWN;

		}

		@Override
		public final void bind(final int position) {
			super.bind(position);
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);
			// On right rows, sendState holds the send state. SEND_STATE_SENT hides the indicator,
			// SEND_STATE_SENDING shows the loading animation, and any other value shows the tappable
			// tip icon.
			if (message.sendState == SEND_STATE_SENT) {
				rightAnim.setVisibility(View.INVISIBLE);
			} else if (message.sendState == SEND_STATE_SENDING) {
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.chat_loading);
				AnimationDrawable ad = (AnimationDrawable) rightAnim
						.getDrawable();
				if (!ad.isRunning()) {
					ad.start();
				}
			} else {
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.mipmap.fb_msg_tip);
				// This listener stays attached when the row is later rebound as sending or sent.
				// The sendState check inside is what keeps those taps from resending.
				rightAnim.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Acts only when sendState is SEND_STATE_FAILED. message is the holder field, read
						// at click time, so a recycled row acts on the message it shows now. The
						// click hands the message to ChatFragment, stores SEND_STATE_SENDING through
						// updateChatSendState, and refreshes so the row turns to the loading animation.
						if (message.sendState != SEND_STATE_FAILED) {
							return;
						}
						if (ChatFragment.instance != null) {
							ChatFragment.instance.dispatchMessage(message);
						}
						ChatManager.getInstance().updateChatSendState(message.id,
								SEND_STATE_SENDING);
						message.sendState = SEND_STATE_SENDING;
						notifyDataSetChanged();
					}
				});
			}

			// emojiNames maps a message content to expression info. When the content is a known
			// emoji name, the row shows the matching GIF instead of the text.
			if (message.type == TYPE_TEXT) {
				ChatManager.getInstance();
				String expressInfo = ChatManager.emojiNames.get(
						message.content);
				int expressId = 0;
				if (expressInfo != null) {
					expressId = ExpressUtil.getExpressionResId(expressInfo,
							message.content, context);
					rightText.setVisibility(View.GONE);
					rightGif.setVisibility(View.VISIBLE);
					rightGif.setImageResource(expressId);
				} else {
					rightText.setVisibility(View.VISIBLE);
					rightGif.setVisibility(View.GONE);
				}
				rightImage.setVisibility(View.GONE);
				// The text is set even when the GIF replaces it, so the TextView always holds the
				// content.
				rightText.setText(message.content);
				rightDuration.setText("");
				rightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//设置内容的左边为空标示消息改为文字
			}
			// loadHead picks the avatar from message.recvState, not from this holder's side; for
			// an own message it loads the local user's avatar.
			loadHead(ChatMsgAdapter.this, message, rightHead);
			// The time row shows when showTime is set or recvState is RECV_STATE_TIP. For RECV_STATE_TIP it
			// shows the content instead of a formatted time.
			if (message.showTime || message.recvState == RECV_STATE_TIP) {
				timeText.setVisibility(View.VISIBLE);
				if (message.recvState != RECV_STATE_TIP) {
					timeText.setText(message.formatTime());
				} else {
					timeText.setText(message.content);
				}
			} else {
				timeText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 右边图片
	 */
	final class RightImageHolder extends MessageHolder {
		public RightImageHolder() {
			side = RECV_STATE_OWN;
		}


		@Override
		public final void bind(final int position) {
			super.bind(position);
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);
			if (message.sendState == SEND_STATE_SENT) {
				rightAnim.setVisibility(View.INVISIBLE);
			} else if (message.sendState == SEND_STATE_SENDING) {
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.chat_loading);
				// Unlike the text holder, this starts the animation on every bind without first
				// checking isRunning.
				AnimationDrawable ad = (AnimationDrawable) rightAnim
						.getDrawable();
				ad.start();
			} else {
				//发送消息失败
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.mipmap.fb_msg_tip);
				rightAnim.setOnClickListener(new View.OnClickListener() {  //发送消息onClickListener
					@Override
					public void onClick(View v) {
						try {
							if (message.sendState != SEND_STATE_FAILED) {
								return;
							}
							if (ChatFragment.instance != null) {
								ChatFragment.instance.dispatchMessage(message);
							}
							ChatManager.getInstance().updateChatSendState(
									message.id, SEND_STATE_SENDING);
							message.sendState = SEND_STATE_SENDING;
							notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}
			if (message.type == TYPE_IMAGE) {
				rightGif.setVisibility(View.GONE);
				rightText.setVisibility(View.GONE);
				rightImage.setVisibility(View.VISIBLE);
				rightDuration.setText("");
				// Captured at bind time, so a tap opens the photo index of the message this row
				// showed when it was last bound.
				final int photoIndex = message.photoIndex;
				rightImage.loadImage(message.content);//显示图片
				rightImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {  //显示原图
						if (ChatFragment.instance != null) {
							ChatFragment.instance.showPhoto(photoIndex);
						}
					}
				});
			}

			loadHead(ChatMsgAdapter.this, message, rightHead);

			if (message.showTime || message.recvState == RECV_STATE_TIP) {
				timeText.setVisibility(View.VISIBLE);
				if (message.recvState != RECV_STATE_TIP) {
					timeText.setText(message.formatTime());
				} else {
					timeText.setText(message.content);
				}
			} else {
				timeText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 右边录音消息
	 */
	final class RightVoiceHolder extends MessageHolder {
		public RightVoiceHolder() {
			side = RECV_STATE_OWN;
			// Looked up once per holder. It can be null if the layout lacks the view, and every
			// use below checks for that.
			voiceAnim = (ImageView) itemView
					.findViewById(R.id.iv_voice_anim_right);
			if (voiceAnim != null) {
				voiceAnim.setVisibility(View.VISIBLE);
			}
		}

		ImageView voiceAnim;
		@Override
		public final void bind(final int position) {
			super.bind(position);

			try {
				recvLayout.setVisibility(View.GONE);
				sendLayout.setVisibility(View.VISIBLE);
				voiceCircle.setVisibility(View.INVISIBLE);
				if (message.sendState == SEND_STATE_SENT) {
					rightAnim.setVisibility(View.INVISIBLE);
				} else if (message.sendState == SEND_STATE_SENDING) {
					rightAnim.setVisibility(View.VISIBLE);
					rightAnim.setImageResource(R.drawable.chat_loading);
					AnimationDrawable ad = (AnimationDrawable) rightAnim.getDrawable();
					ad.start();
				} else {
					rightAnim.setVisibility(View.VISIBLE);
					rightAnim.setImageResource(R.mipmap.fb_msg_tip);
					rightAnim.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (message.sendState != SEND_STATE_FAILED) {
								return;
							}
							if (ChatFragment.instance != null) {
								ChatFragment.instance.dispatchMessage(message);
							}
							ChatManager.getInstance().updateChatSendState(
									message.id, SEND_STATE_SENDING);
							message.sendState = SEND_STATE_SENDING;
							notifyDataSetChanged();
						}
					});
				}
				if (message.type == TYPE_VOICE) {
					// recordLimit is in milliseconds and duration in seconds. With recordLimit
					// 60000, a duration of 75 is rewritten in the message itself as 60.
					int recordLimit = (ChatFragment.instance.recordLimit / 1000);
					if (message.duration > recordLimit) {
						message.duration = recordLimit;
					}
					// 设置布局文本的宽度
					int width = calcVoiceWidth(ChatMsgAdapter.this, message.duration);
					rightText.setVisibility(View.VISIBLE);
					rightText.setWidth(width);
					rightImage.setVisibility(View.GONE);
					rightText.setText("");
					rightGif.setVisibility(View.GONE);
					// The duration is shown in seconds followed by a double-quote mark, for
					// example 12".
					rightDuration.setText(message.duration + "\"");
					rightText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// position is the one captured at this bind, so the message is read
							// again from the list when the tap happens.
							final ChatMessage chatMessage = messages.get(position);
							if (voiceAnim != null) {
								playVoice(ChatMsgAdapter.this, chatMessage, voiceAnim);
							}
						}
					});
					// The icon follows the message's playing flag rather than the view's past
					// state, so a recycled row does not keep another clip's animation.
					if (!message.playing) {
						if (voiceAnim != null) {
							voiceAnim.setImageResource(R.mipmap.voice_play_right);
						}
					} else {
						if (voiceAnim != null) {
							voiceAnim.setImageResource(R.drawable.anim_voice_play_right);
							Drawable drawable = voiceAnim.getDrawable();
							if (drawable instanceof AnimationDrawable) {
								AnimationDrawable ad = (AnimationDrawable) drawable;
								// The animation restarts only if it is not already running, so
								// rebinding does not restart its frames.
								if (voicePlayer.isPlaying() && !ad.isRunning()) {
									ad.start();
								}
							}
						}
					}
					if (voiceAnim != null) {
						// Registers this icon for the current message, which is how resetVoiceIcon
						// and onCompletion find the row later.
						imageViewMsgIds.put(voiceAnim, message.id);
					}
				}
				loadHead(ChatMsgAdapter.this, message, rightHead);
				if (message.showTime || message.recvState == RECV_STATE_TIP) {
					timeText.setVisibility(View.VISIBLE);
					if (message.recvState != RECV_STATE_TIP) {
						timeText.setText(message.formatTime());
					} else {
						timeText.setText(message.content);
					}
				} else {
					timeText.setVisibility(View.GONE);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}

	}

	/**
	 * 左边文本消息
	 */
	final class LeftTextHolder extends MessageHolder {
		public LeftTextHolder() {
			side = RECV_STATE_RECEIVED;
		}

		@Override
		public final void bind(final int position) {
			super.bind(position);
			sendLayout.setVisibility(View.GONE);
			recvLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);

			if (message.type == TYPE_TEXT) {
				ChatManager.getInstance();
				// Same emoji lookup as the right side, done as containsKey followed by get.
				if (ChatManager.emojiNames.containsKey(message.content)) { //表情
					ChatManager.getInstance();
					String expressInfo = ChatManager.emojiNames.get(message.content);
					int expressId = ExpressUtil.getExpressionResId(expressInfo,
							message.content, context);
					leftText.setVisibility(View.GONE);
					leftGif.setVisibility(View.VISIBLE);
					leftGif.setImageResource(expressId);
				} else {
					leftText.setVisibility(View.VISIBLE);
					leftGif.setVisibility(View.GONE);
				}
				leftImage.setVisibility(View.GONE);
				leftText.setText(message.content);
				leftDuration.setText("");
				leftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//设置内容的左边为空标示消息改为文字
			}
			loadHead(ChatMsgAdapter.this, message, leftHead);
			if (message.showTime || message.recvState == RECV_STATE_TIP) {
				timeText.setVisibility(View.VISIBLE);
				if (message.recvState != RECV_STATE_TIP) {
					timeText.setText(message.formatTime());
				} else {
					timeText.setText(message.content);
				}
			} else {
				timeText.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 左边图片消息
	 */
	final class LeftImageHolder extends MessageHolder {
		public LeftImageHolder() {
			side = RECV_STATE_RECEIVED;
		}

		@Override
		public final void bind(final int position) {
			super.bind(position);
			sendLayout.setVisibility(View.GONE);
			recvLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);

			if (message.type == TYPE_IMAGE) {
				leftGif.setVisibility(View.GONE);
				leftText.setVisibility(View.GONE);
				leftImage.setVisibility(View.VISIBLE);
				leftDuration.setText("");
				final int photoIndex = message.photoIndex;
				// The photo index is also stored as the image view's tag, alongside the click
				// listener that captures it.
				leftImage.setTag(Integer.valueOf(photoIndex));
				leftImage.loadImage(message.content);
				leftImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ChatFragment.instance != null) {
							ChatFragment.instance.showPhoto(photoIndex);
						}
					}
				});
			}
			loadHead(ChatMsgAdapter.this, message, leftHead);

			if (message.showTime || message.recvState == RECV_STATE_TIP) {
				timeText.setVisibility(View.VISIBLE);
				if (message.recvState != RECV_STATE_TIP) {
					timeText.setText(message.formatTime());
				} else {
					timeText.setText(message.content);
				}
			} else {
				timeText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 左边录音消息
	 */
	final class LeftVoiceHolder extends MessageHolder {
		public LeftVoiceHolder() {
			side = RECV_STATE_RECEIVED;
			voiceAnim = (ImageView) itemView
					.findViewById(R.id.iv_voice_anim_left);
			if (voiceAnim != null) {
				voiceAnim.setVisibility(View.VISIBLE);
			}
		}

		ImageView voiceAnim;

		@Override
		public final void bind(final int position) {
			super.bind(position);
			sendLayout.setVisibility(View.GONE);
			recvLayout.setVisibility(View.VISIBLE);
			if (message.type == TYPE_VOICE) {
				int recordLimit = (ChatFragment.instance.recordLimit / 1000);
				if (message.duration > recordLimit) {
					message.duration = recordLimit;
				}
				// Non-positive durations show as 1", so a received clip never shows 0". The clamp
				// above runs first, so a recordLimit under 1000 still ends at 1.
				if (message.duration <= 0) {
					message.duration = 1;
				}
				// The dot stays on until playVoice moves the message off PLAY_STATE_UNPLAYED.
				if (message.playState == PLAY_STATE_UNPLAYED) {
					voiceCircle.setVisibility(View.VISIBLE);
				} else {
					voiceCircle.setVisibility(View.INVISIBLE);
				}
				// 设置布局文本的宽度
				int width = calcVoiceWidth(ChatMsgAdapter.this, message.duration);

				leftText.setVisibility(View.VISIBLE);
				leftImage.setVisibility(View.GONE);
				leftText.setText("");
				leftGif.setVisibility(View.GONE);
				leftDuration.setText(message.duration + "\"");
				leftText.setWidth(width);
				leftText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ChatMessage chatMessage = messages.get(position);
						if (voiceAnim != null) {
							playVoice(ChatMsgAdapter.this, chatMessage, voiceAnim);
						}
					}


				});

				if (!message.playing) {
					if (voiceAnim != null) {
						voiceAnim.setImageResource(R.mipmap.voice_play_left);
					}
				} else {
					if (voiceAnim != null) {
						voiceAnim.setImageResource(R.drawable.anim_voice_play_left);
						Drawable drawable = voiceAnim.getDrawable();
						if (drawable instanceof AnimationDrawable) {
							AnimationDrawable ad = (AnimationDrawable) drawable;
							// Checks for null here because voicePlayer only exists after the first
							// playVoice and is nulled by stopVoice.
							if (voicePlayer != null && voicePlayer.isPlaying()) {
								if (!ad.isRunning()) {
									ad.start();
								}
							}
						}
					}
				}
				if (voiceAnim != null) {
					imageViewMsgIds.put(voiceAnim, message.id);
				}
			}

			loadHead(ChatMsgAdapter.this, message, leftHead);
			if (message.showTime || message.recvState == RECV_STATE_TIP) {
				timeText.setVisibility(View.VISIBLE);
				if (message.recvState != RECV_STATE_TIP) {
					timeText.setText(message.formatTime());
				} else {
					timeText.setText(message.content);
				}
			} else {
				timeText.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * voicePlay
	 *
	 */
	public class PlayVoice implements MediaPlayer.OnCompletionListener {
		/**
		 * One MediaPlayer per PlayVoice, reused for every clip through reset() in playVoice until
		 * stopVoice releases it.
		 */
		public MediaPlayer player = new MediaPlayer();
		/**
		 * The icon animated for the current clip. It may be stale if the row was recycled, which
		 * is why resetVoiceIcon looks the view up by message id instead.
		 */
		ImageView currentView;
		/**
		 * The message loaded into the player, or null when nothing is loaded. playVoice compares
		 * against it to decide between toggling off and switching.
		 */
		ChatMessage currentMessage;

		public PlayVoice() {
			player.setOnCompletionListener(this);
		}

		/**
		 * True while the MediaPlayer plays. It is also true while the current message still has
		 * playing set, that is, from start until the next resetVoiceIcon().
		 */
		public final boolean isPlaying() {
			if ((player != null && player.isPlaying())
					|| (currentMessage != null && currentMessage.playing)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * 重置动画语音图标
		 */
		public final void resetVoiceIcon() {
			// Restores the static icon through findViewForMessage, so it changes whichever row now
			// shows this message. If no row shows it, only the playing flag is cleared.
			if (currentMessage != null) {
				currentMessage.playing = false;
				ImageView view = ChatMsgAdapter.this.findViewForMessage(currentMessage);
				if (view != null) {
					if (currentMessage.recvState == RECV_STATE_RECEIVED) {
						view.setImageResource(R.mipmap.voice_play_left);
					} else {
						view.setImageResource(R.mipmap.voice_play_right);
					}
				}
			}
		}

		public final void stopPlayback() {
			// Focus and audio mode are given up only if audio was actually playing. resetVoiceIcon
			// runs in every case.
			if (player != null && player.isPlaying()) {
				player.stop();
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(null);
				am.setMode(AudioManager.MODE_NORMAL);
			}
			resetVoiceIcon();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Stops the frame animation on the finished clip's icon before stopPlayback swaps that
			// icon for the static image.
			if (currentView != null) {
				if (currentView.getDrawable() instanceof AnimationDrawable) {
					AnimationDrawable drawable = (AnimationDrawable) currentView
							.getDrawable();
					if (drawable != null) {
						drawable.stop();
					}
				}
			}
			// After completion the MediaPlayer no longer reports playing, so this call in practice
			// only resets the icon and the playing flag.
			stopPlayback();
			
			if(currentMessage == null){
				if(ChatFragment.instance != null){
					ChatFragment.instance.setSpeakerMode(true);
				}
				return;
			}
			
			int key = currentMessage.id;
			ChatMessage message = null;

			// 自动播放当前消息之后的下一条未读的接收语音
			if (currentMessage.recvState == RECV_STATE_RECEIVED) {
				// Finds the finished message's position by id. If it was removed from the list,
				// index stays -1 and nothing is auto-played.
				int index = -1;
				for (int i = 0; i < messages.size(); i++) {
					if (key == messages.get(i).id) {
						index = i;
						break;
					}
				}
				if (index >= 0) {
					// The scan starts at the finished message itself. It is skipped because
					// playVoice already marked it played, so the first match is the next unplayed
					// received voice.
					for (int i = index; i < messages.size(); i++) {
						ChatMessage candidate = messages.get(i);
						if (candidate.type == TYPE_VOICE && candidate.playState == PLAY_STATE_UNPLAYED
								&& candidate.recvState == RECV_STATE_RECEIVED) {
							message = candidate;
							break;
						}
					}
				}
			}

			if (message != null) {
				// The view may be null when the next message's row has not been bound. playVoice
				// then plays the audio without animating any icon.
				ImageView voiceView = findViewForMessage(message);
				playVoice(ChatMsgAdapter.this, message, voiceView);

			} else {
				// Nothing left to auto-play: focus is released and currentMessage is cleared, so
				// the next tap starts fresh instead of toggling.
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(null);
				currentMessage = null;
				if(ChatFragment.instance != null){
					ChatFragment.instance.setSpeakerMode(true);
				}
			}
		}
	}

	/**
	 * 中间信息显示
	 *
	 */
	final class TipHolder extends MessageHolder {
		public TipHolder() {
			// Both bubble containers are hidden once here, because a tip row only ever uses the
			// shared time text.
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.GONE);
		}

		@Override
		public final void bind(final int position) {
			// Does not call super.bind, so the nickname logic is skipped. The tip's content is
			// written into the time row.
			timeText.setText(message.content);
		}

	}

}
