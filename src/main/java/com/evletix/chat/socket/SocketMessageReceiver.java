package com.evletix.chat.socket;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evletix.chat.MyApplication;
import com.evletix.chat.R;
import com.evletix.chat.activity.BaseActivity;
import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity.TakePhotoActivity;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.service.SptalkService;
import com.evletix.chat.talk.ChatDbHelper;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.DbManager;
import com.evletix.chat.talk.GroupItem;
import com.evletix.chat.talk.VerificationMessage;
import com.evletix.chat.talk.VerificationTimeComparator;
import com.evletix.chat.utils.AlarmUtil;
import com.evletix.chat.utils.AppVersionUtils;
import com.evletix.chat.utils.DateFormatUtil;
import com.evletix.chat.utils.Logger;
import com.evletix.chat.utils.PinyinUtil;
import com.evletix.chat.utils.StoragePaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 网络通讯的处理器
 * 
 */
public class SocketMessageReceiver extends BroadcastReceiver {

	// 组建监听
	private ListenerRegistry listeners = ListenerRegistry.getInstance();
	// 重试次数
	public int retriesLeft = 3;
	// 消息队列
	private ArrayList<SocketMessages.BaseMessage> pendingMessages = new ArrayList<SocketMessages.BaseMessage>();

	// 处理器
	private Handler handler = new Handler();

	private MessageQueueTask messageQueueTask = new MessageQueueTask();
	// 重连的定时器
	private Timer reconnectTimer;
	private int reconnectAttempts = 3;

	private ListenerDispatchTask dispatchTask = new ListenerDispatchTask();

	public final class ContactSyncTask implements Runnable {
		public SocketMessages.ChatSyncMessage pendingSync;

		@Override
		public final void run() {
			// This runs on the receiver's handler, the thread that reads ChatManager's lists, so
			// no reader sees them half-merged.
			synchronized (listeners) {
				try {
					ChatManager cm = ChatManager.getInstance();

					List<ChatItem> stContacts = pendingSync.chats;
					List<GroupItem> stGroups = pendingSync.groups;
					int version = pendingSync.version;

					int userId = UserManager.getInstance().userId;
					int localVersion = cm.dbManager.getAddressVersion(userId);
					// The table rewrite runs only when getAddressVersion for the user differs from the
					// sync's version. The in-memory merge below runs in both cases.
					if (localVersion != version) {
						DbManager dbMgr = cm.dbManager;
						ChatDbHelper dbHelper = dbMgr.dbHelper;
						// 先把所有私有好友的更新标志清零
						ContentValues resetFlag = new ContentValues();
						// Every row's flag is cleared first and each received friend is then set
						// to 1. Rows still at 0 afterwards are friends this sync did not list.
						resetFlag.put("update_flag", Integer.toString(0));
						dbHelper.database.update("tprivatefriends", resetFlag, null, null);
						// 收到的好友标记为已更新并保存
						for (ChatItem contact : stContacts) {
							contact.setType(0);
							contact.chatMode = 1;
							if (dbMgr.dbHelper != null) {
								ChatDbHelper helper = dbMgr.dbHelper;
								int friendId = contact.chatId;
								if (!helper.isPrivateFriend(friendId)) {
									ContentValues values = new ContentValues();
									values.put("user_id", Integer.toString(friendId));
									values.put("update_flag", Integer.toString(1));
									helper.database.insert("tprivatefriends", null, values);
								} else {
									String[] args = { Integer.toString(friendId) };
									ContentValues values = new ContentValues();
									values.put("update_flag", Integer.toString(1));
									helper.database.update("tprivatefriends", values, "user_id=?", args);
								}
								dbMgr.dbHelper.saveFriend(contact);
							}
						}
						// 逐个处理查询出的私有好友
						Cursor friendCursor = dbMgr.dbHelper.queryPendingPrivateFriends();
						if (friendCursor != null) {
							int columnIndex = friendCursor.getColumnIndex("user_id");
							List<Integer> friendIds = new ArrayList<Integer>();
							// This reads the current row before moving, so the cursor must already
							// sit on its first row, or be null when there are no rows.
							do {
								friendIds.add(Integer.valueOf(friendCursor.getInt(columnIndex)));
							} while (friendCursor.moveToNext());
							// Ids are copied out and the cursor closed before the loop writes to
							// the same tables.
							friendCursor.close();
							for (int friendId : friendIds) {
								dbMgr.deleteConversation(dbMgr.getFriend(friendId,
										-1));

								dbMgr.removeFriend(friendId, -1);
								// The four per-friend tables are cleared only when getAddressVersion for
								// that friend is non-zero.
								if (dbMgr.getAddressVersion(friendId) == 0) {
									continue;
								}
								dbMgr.dbHelper.database.delete("taddressversion", "user_id=?",
										new String[] { Integer.toString(friendId) });
								dbMgr.dbHelper.database.delete("twatchfriends", "user_id=?",
										new String[] { Integer.toString(friendId) });
								dbMgr.dbHelper.database.delete("twacthfriendsmsg", "user_id=?",
										new String[] { Integer.toString(friendId) });
								dbMgr.dbHelper.database.delete("twatchphonefriends", "user_id=?",
										new String[] { Integer.toString(friendId) });
							}
						}

						// 群组同样先清零更新标志, 再保存收到的群组
						ContentValues groupFlag = new ContentValues();
						groupFlag.put("update_flag", Integer.toString(0));
						dbMgr.dbHelper.database.update("tgroup", groupFlag, null, null);
						for (GroupItem group : stGroups) {
							dbMgr.saveGroup(group);
						}
						Cursor groupCursor = dbMgr.dbHelper.queryGroupsPendingUpdate();
						if (groupCursor != null) {
							int columnIndex = groupCursor.getColumnIndex("group_id");
							List<Integer> groupIds = new ArrayList<Integer>();
							do {
								groupIds.add(Integer.valueOf(groupCursor.getInt(columnIndex)));
							} while (groupCursor.moveToNext());
							groupCursor.close();
							for (int groupId : groupIds) {
								dbMgr.deleteConversation(dbMgr.getFriend(-1, groupId));
								dbMgr.removeFriend(-1, groupId);
							}
						}

						// 保存通讯录版本号
						try {
							ChatDbHelper helper = cm.dbManager.dbHelper;
							if (helper.getAddressVersion(userId) == 0) {
								ContentValues values = new ContentValues();
								values.put("user_id", Integer.valueOf(userId));
								values.put("version", Integer.valueOf(version));
								helper.database.insert("taddressversion", null, values);
							} else {
								ContentValues values = new ContentValues();
								values.put("version", Integer.valueOf(version));
								String[] args = { Integer.toString(userId) };
								helper.database.update("taddressversion", values, "user_id=?", args);
							}
						} catch (Exception ignored) {
							// 版本号保存失败时忽略
						}
					}

					List<ChatItem> tempFriends = new ArrayList<ChatItem>();
					// This is a working copy. Matched entries are removed from it, so whatever is
					// left after the loop was absent from the sync and is removed from allChats.
					tempFriends.addAll(cm.allChats);

					for (ChatItem dst : pendingSync.chats) {
						boolean exist = false;
						for (ChatItem src : tempFriends) {
							// find !
							if (dst.chatId == src.chatId) {
								// 有更改
								String oldNickname = src.nickname;
								String newNickname = dst.nickname;
								String oldName = src.getName();
								String newName = dst.getName();
								// The sort key is refreshed only when a name or
								// nickname changed, either side is null, or no sort key is cached
								// yet.
								if (oldNickname == null || newNickname == null
										|| oldName == null || newName == null
										|| !oldNickname.equals(newNickname)
										|| !oldName.equals(newName)
										|| src.sortKey == null) {
									PinyinUtil.fillSortKey(dst);
									src.sortKey = dst.sortKey;
								}
								src.setNickname(dst.nickname);
								src.avatar = dst.avatar;
								src.name = dst.getName();
								src.phoneNumber = dst.phoneNumber;
								// Removing from the list being iterated is safe only because the
								// break follows at once.
								tempFriends.remove(src);
								exist = true;
								break;
							}
						}

						if (!exist) {
							PinyinUtil.fillSortKey(dst);
							cm.allChats.add(dst);
						}
					}

					// 删除好友
					for (ChatItem needRemoveChat : tempFriends) {
						cm.allChats.remove(needRemoveChat);
					}

					List<ChatItem> tmpGroups = new ArrayList<ChatItem>();
					tmpGroups.addAll(cm.groups);

					// 更新或增加群组
					for (ChatItem dst : pendingSync.groups) {
						boolean exist = false;
						for (ChatItem src : tmpGroups) {
							// find!
							if (dst.groupId == src.groupId) {
								// 有更改
								String oldNickname = src.nickname;
								String newNickname = dst.nickname;
								if (oldNickname == null || newNickname == null
										|| !newNickname.equals(oldNickname)
										|| src.sortKey == null) {
									PinyinUtil.fillSortKey(dst);
									src.sortKey = dst.sortKey;
								}

								src.setNickname(dst.nickname);
								src.name = dst.getName();
								tmpGroups.remove(src);
								exist = true;
								break;
							}
						}

						if (!exist) {
							PinyinUtil.fillSortKey(dst);
							cm.groups.add(dst);
						}
					}

					// 删除群
					for (ChatItem chatItem : tmpGroups) {
						cm.groups.remove(chatItem);
					}

					// Sorting happens after both merges because additions were appended at the
					// end.
					Collections.sort(cm.allChats, cm.itemComparator);
					Collections.sort(cm.groups, cm.itemComparator);

					// dispatchTask is one shared instance, so if two syncs finish before it runs,
					// listeners get the later syncData both times.
					dispatchTask.syncData = pendingSync;
					handler.post(dispatchTask);
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("SocketMessageReceiver", "exception" + e.getMessage());
				}
			}
		}
	}

	public final class MessageQueueTask implements Runnable {

		@Override
		public final void run() {
			// This locks the MessageQueueTask instance, not the receiver, so it does not serialize
			// with handleSendResult, which locks the receiver.
			synchronized (this) {
				while (pendingMessages.size() != 0) {
					SocketMessages.BaseMessage msg = pendingMessages.get(0);

					if (msg != null) {
						// 部分消息处理完后不再分发给监听者
						boolean notifyListeners = true;
						switch (msg.messageType) {
						// 收到的错误
						case 2016:
							showErrorToast(((SocketMessages.CountResultMessage) msg).resultCode);
							break;

						// 好友验证消息列表
						case 2017: {
							ArrayList<VerificationMessage> users = ((SocketMessages.UserListReply) msg).users;
							mergeVerificationMessages(users);
							break;
						}

						case 2048: {
							ArrayList<VerificationMessage> users = ((SocketMessages.UserListMessage) msg).users;
							mergeVerificationMessages(users);
							break;
						}

						// 通讯录更新了
						case 1011: {
							SocketMessages.ChatSyncMessage syncMsg = (SocketMessages.ChatSyncMessage) msg;
							showErrorToast(syncMsg.resultCode);
							// The contact merge runs only when resultCode is 1, and it runs after this
							// queue on the same handler. Listeners are skipped here because
							// ListenerDispatchTask notifies them once the merge is done.
							if (syncMsg.resultCode == 1) {
								ContactSyncTask task = new ContactSyncTask();
								task.pendingSync = syncMsg;
								handler.post(task);
							}
							notifyListeners = false;
							break;
						}

						// 成员信息变了
						case 1015: {
							handleGroupMembersUpdate((SocketMessages.ChatListMessage) msg);
							break;
						}

						// 登录返回
						case 1002: {
							handleSignInMessage(msg);
							// A sign-in reply carrying -201 is handled by handleSignInMessage only
							// and is not passed on.
							if (((SocketMessages.CreateGroupMessage) msg).resultCode == -201) {
								notifyListeners = false;
							}
							break;
						}

						case 1012:
						case 1016:
							requestContacts();
							notifyListeners = false;
							break;

						// 消息发送结果
						case 1004:
							handleSendResult((SocketMessages.RelationMessage) msg);
							break;

						// 收到一条消息
						case 1005: {
							SocketMessages.MessageHolder holder = (SocketMessages.MessageHolder) msg;

							ChatManager mgr = ChatManager.getInstance();
							holder.message.id = mgr
									.saveMessage(holder.message);

							// A positive groupId marks a group message keyed by groupId. Otherwise
							// the chat is keyed by userId. The unread counter is reset to 0 when
							// that conversation is open and incremented otherwise.
							if (holder.message.groupId > 0) {
								ChatItem c = ChatManager.getInstance().currentGroup;
								if (c != null
										&& c.groupId == holder.message.groupId) {
									mgr.updateUnreadCount(-1, holder.message.groupId, 0);
								} else {
									int unreadCount = mgr.queryUnreadCount(-1,
											holder.message.groupId);
									mgr.updateUnreadCount(-1, holder.message.groupId,
											unreadCount + 1);
								}

							} else {
								ChatItem c = ChatManager.getInstance().currentChat;
								if (c != null
										&& c.chatId == holder.message.userId) {
									mgr.updateUnreadCount(holder.message.userId,
											holder.message.groupId, 0);
								} else {
									int unreadCount = mgr.queryUnreadCount(
											holder.message.userId,
											holder.message.groupId);
									mgr.updateUnreadCount(holder.message.userId,
											holder.message.groupId, unreadCount + 1);
								}
							}

							// 启动后台Activity判断
							boolean showNotification;
							Context mContext;
							mContext = MyApplication.appContext;
							// This flag ends true, and a notification is posted, when no activity
							// is stacked or the top one is not a chat, main or photo screen.
							showNotification = ActivityStack.activityStack
									.size() > 0 ? false : true;

							ActivityStack.getInstance();
							Activity activity = ActivityStack.getTopActivity();
							if (activity != null
									&& ((activity instanceof ChatActivity)
											|| (activity instanceof MainActivity) || activity instanceof TakePhotoActivity)
									&& !showNotification) {
								showNotification = false;
							} else {
								showNotification = true;
							}

							if (showNotification) {
								ChatItem item;
								if (holder.message.groupId > 0) {
									item = ChatManager.getInstance()
											.findGroupById(
													holder.message.groupId);
								} else {
									item = ChatManager.getInstance()
											.findChatById(holder.message.userId);
								}

								if (item != null) {
									NotificationManager mNotificationManager = (NotificationManager) mContext
											.getSystemService(Context.NOTIFICATION_SERVICE);
									// The fixed id 102 makes each new message replace the previous
									// notification instead of stacking.
									int notificationId = 102;
									NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
											mContext);
									// From API 26 a notification needs an existing channel.
									// Creating a channel whose id already exists does not add a
									// second one.
									if (Build.VERSION.SDK_INT >= 26) {
										CharSequence name = "chat";
										int importance = NotificationManager.IMPORTANCE_DEFAULT;
										NotificationChannel mChannel = new NotificationChannel(
												"102", name, importance);
										mNotificationManager
												.createNotificationChannel(mChannel);
									}
									mBuilder.setWhen(System.currentTimeMillis());
									mBuilder.setChannelId("102");
									mBuilder.setSmallIcon(R.mipmap.ic_launcher);
									mBuilder.setContentText(mContext
											.getResources().getString(
													R.string.has_new_message));
									mBuilder.setContentTitle(mContext.getResources()
													.getString(
															R.string.app_name));
									mBuilder.setPriority(1);
									mBuilder.setOngoing(false);
									mBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE);
									mNotificationManager.notify(
											notificationId,
											mBuilder.build());
								}
							}

							break;
						}

						case 2020:
							showErrorToast(((SocketMessages.RoomInfo) msg).resultCode);
							break;

						case 2022:
							showErrorToast(((SocketMessages.RoomStatus) msg).resultCode);
							break;

						case 2054:
							handleLoginResult(msg);
							notifyListeners = false;
							break;

						case 2053:
							// 被挤线走咯。
							ActivityStack.getInstance();
							Activity aty = ActivityStack.getTopActivity();
							if (aty != null) {
								if (aty instanceof BaseActivity) {
									BaseActivity ba = (BaseActivity) aty;
									ba.showToast(Integer.valueOf(R.string.other_login));
								}
							}

							SocketClient.instance.closeSession();
							SocketClient.instance.manualClose = true;
							ServerAddress.getInstance().reset();
							notifyListeners = false;

							break;

						case 2024:
							showErrorToast(((SocketMessages.PairMessage) msg).resultCode);
							break;

						case 2026:
							showErrorToast(((SocketMessages.PongMessage) msg).resultCode);
							break;

						case 2028:
							showErrorToast(((SocketMessages.PingMessage) msg).resultCode);
							break;

						case 2030:
							showErrorToast(((SocketMessages.AckMessage) msg).resultCode);
							break;

						case 2032:
							showErrorToast(((SocketMessages.UserGroupMessage) msg).resultCode);
							break;

						case 2035:
							showErrorToast(((SocketMessages.KickMessage) msg).resultCode);
							break;

						case 2041:
							showErrorToast(((SocketMessages.EventMessage) msg).errorCode);
							break;

						case 2033:
							handleFileMessageReply((SocketMessages.FileMessage) msg);
							break;

						case 2044:
							showErrorToast(((SocketMessages.TokenMessage) msg).resultCode);
							break;

						case 2047:
							showErrorToast(((SocketMessages.JoinMessage) msg).resultCode);
							break;

						case 2050:
							showErrorToast(((SocketMessages.GroupListMessage) msg).resultCode);
							break;

						case 2045:
							SocketMessages.MessagePacket messagePacket = ((SocketMessages.MessagePacket) msg);
							ChatManager chatManager = ChatManager
									.getInstance();
							ChatMessage chatMessage = new ChatMessage();
							chatMessage.groupId = messagePacket.groupId;
							chatMessage
									.setContent(messagePacket.content);
							chatMessage.recvState = ChatMessage.RECV_STATE_TIP;
							// The stored offset (server minus local, see handleLoginResult) shifts
							// the time onto the server clock. For example, server 12:00:05 against
							// local 12:00:00 gives +5000 ms.
							chatMessage.setCreateTimeMillis(System
									.currentTimeMillis()
									+ StoragePaths.getServerTimeOffset());

							chatManager.saveMessage(chatMessage);
							messagePacket.message = chatMessage;

							// Status 1 and status 2 break out early, so only statuses 0 and 3,
							// when the member is not this user, reach the unread report below.
							if (messagePacket.status == 1) {
								if (UserManager.getInstance().userId == messagePacket.memberId) {
									chatManager
											.removeGroup(messagePacket.groupId);
								} else {
									chatManager.removeGroupMember(
											messagePacket.groupId,
											messagePacket.memberId);
								}
								break;
							} else if (messagePacket.status == 2) {
								chatManager.dbManager.dbHelper
										.updateFriendMarkName(-1,
												messagePacket.groupId,
												messagePacket.groupName);
								// A group that is not loaded has no name in memory to change.
								GroupItem renamed = chatManager
										.findGroupById(messagePacket.groupId);
								if (renamed != null) {
									renamed.setNickname(messagePacket.groupName);
								}
								break;
							} else if (messagePacket.status == 0) {
								if (messagePacket.memberId == UserManager
										.getInstance().userId) {
									int addressVersion = chatManager
											.queryAddressVersion(messagePacket.memberId);
									MessageSender.sendListRequest(
											messagePacket.memberId, addressVersion);
								}
							} else if (messagePacket.status == 3) {
								if (messagePacket.memberId == UserManager
										.getInstance().userId) {
									break;
								} else {
									chatManager.removeGroupMember(
											messagePacket.groupId,
											messagePacket.memberId);
								}
							}

							int userId = UserManager.getInstance().userId;
							int groupVersion = chatManager.queryGroupVersion(userId,
									messagePacket.groupId);
							MessageSender.sendGroupMembersRequest(userId,
									messagePacket.groupId, groupVersion);
							break;
						}

						if (notifyListeners) {
							for (int i = 0; i < listeners.listenerCount(); i++) {
								MessageListener listener = listeners.listeners
										.get(i);
								listener.onMessage(msg);
							}
						}
					}
					// The head is removed only after its switch and listener dispatch finish, so
					// the loop always ends with pendingMessages empty.
					pendingMessages.remove(0);
				}
			}
		}
	}

	// 处理消息结果
	private void handleSendResult(SocketMessages.RelationMessage msg) {
		// id holds the id returned by saveMessage, which is matched here against messageId. The
		// match is marked sent in memory and then flagged through updateChatSendState.
		showErrorToast(msg.resultCode);

		synchronized (this) {
			List<ChatMessage> messages = ChatManager.getInstance().sendingMessages;

			// 找到这条消息,将之标志为失败
			for (ChatMessage message : messages) {
				if (message == null) {
					continue;
				}
				if (msg == null) {
					continue;
				}
				if (message.id == msg.messageId) {
					message.sendState = ChatMessage.SEND_STATE_SENT;
					// Removal during iteration is safe only because break follows immediately.
					messages.remove(message);
					break;
				}
			}
		}

		ChatManager.getInstance().updateChatSendState(msg.messageId, ChatMessage.SEND_STATE_SENT);
	}

	// 处理文件消息
	private void handleFileMessageReply(SocketMessages.FileMessage msg) {
		int userId = UserManager.getInstance().userId;

		if (userId == msg.fileId) {
			if (msg.fileType == 1) {
				ChatManager cm = ChatManager.getInstance();
				int addressVersion = cm.queryAddressVersion(msg.fileId);
				MessageSender.sendListRequest(userId, addressVersion);
			}
		} else {
			if (msg.fileType == 1) {
				int fileId = msg.fileId;
				int addressVersion = ChatManager.getInstance().queryAddressVersion(
						msg.fileId);
				// The query is sent only after a successful login or final connect has set debug
				// mode.
				if (SocketClient.instance != null && StoragePaths.isLoggedIn()) {
					SocketMessages.QueryMessage message = new SocketMessages.QueryMessage();
					message.groupId = userId;
					message.userId = fileId;
					message.version = addressVersion;

					SocketClient.instance.sendMessage(message);
				}
			}
		}

		// 提示
		if (msg.fileType == 1) {
			ActivityStack.getInstance();
			Activity activity = ActivityStack.getTopActivity();
			if (activity != null) {
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).showToast(msg.fileUrl);
				}
			}
		}
	}

	// 合并验证消息列表
	private static void mergeVerificationMessages(
			ArrayList<VerificationMessage> stVerificationMsgs) {
		ChatManager cm = ChatManager.getInstance();

		// Entries are keyed by userId plus friendId. An empty local list takes the incoming list
		// as is, without merging duplicates within it.
		List<VerificationMessage> dstVerificationMsgs = cm.recentMessages;
		// 判空
		if (dstVerificationMsgs.size() == 0) {
			dstVerificationMsgs.addAll(stVerificationMsgs);

			for (VerificationMessage item : stVerificationMsgs) {
				cm.saveVerification(item.userId, item);
			}
		} else {
			for (VerificationMessage item : stVerificationMsgs) {
				cm.saveVerification(item.userId, item);

				boolean exist = false;
				for (VerificationMessage compareItem : dstVerificationMsgs) {
					if (compareItem.userId == item.userId
							&& compareItem.friendId == item.friendId) {
						// The verification state is copied only when the flag changes, so an
						// unchanged flag keeps the local state.
						if (compareItem.flag != item.flag) {
							compareItem.verificationState = item.verificationState;
						}
						compareItem.flag = item.flag;
						compareItem.userIcon = item.userIcon;
						compareItem.nickname = item.nickname;
						compareItem.verificationMsg = item.verificationMsg;
						exist = true;
						break;
					}
				}

				if (!exist) {
					dstVerificationMsgs.add(item);
				}
			}
		}

		if (dstVerificationMsgs.size() > 0) {
			Collections.sort(dstVerificationMsgs,
					new VerificationTimeComparator());
		}
	}

	// 处理签到消息
	private static void handleSignInMessage(SocketMessages.BaseMessage msg) {
		SocketMessages.CreateGroupMessage signInMessage = (SocketMessages.CreateGroupMessage) msg;

		Logger.logInfo("handleSignInMessage", "签到包");
		AlarmUtil.cancelServiceAlarm(MyApplication.appContext);
		SptalkService.stopIfRunning(MyApplication.appContext);

		int error = signInMessage.resultCode;
		if (error == -201) {
			ActivityStack.getInstance();
			Activity aty = ActivityStack.getTopActivity();
			if (aty != null) {
				BaseActivity ba = (BaseActivity) aty;
				ba.showToast(Integer.valueOf(R.string.account_err));
			}
		} else {
			ServerAddress sa = ServerAddress.getInstance();
			sa.port = signInMessage.port;
			sa.address = signInMessage.address;

			// manualClose is set before closing so the DISCONNECT broadcast takes the branch that
			// reconnects to the address and port just stored.
			SocketClient.instance.manualClose = true;
			SocketClient.instance.closeSession();

			// 把消息缓存
			ChatManager cm = ChatManager.getInstance();
			// messageCount gives how many cached messages to store, so it must not exceed
			// messages.size(). Unlike a live message, each one always increments the unread
			// counter.
			for (int i = 0; i < signInMessage.messageCount; i++) {
				ChatMessage chatMessage = signInMessage.messages.get(i);

				chatMessage.id = cm.saveMessage(chatMessage);

				// 更新下状态
				if (chatMessage.groupId > 0) {
					int unreadCount = cm.queryUnreadCount(-1, chatMessage.groupId);
					cm.updateUnreadCount(-1, chatMessage.groupId, unreadCount + 1);
				} else {
					int unreadCount = cm.queryUnreadCount(chatMessage.userId,
							chatMessage.groupId);
					cm.updateUnreadCount(chatMessage.userId,
							chatMessage.groupId, unreadCount + 1);
				}
			}
			showErrorToast(signInMessage.resultCode);
		}
	}

	// 修改群成员
	private static void handleGroupMembersUpdate(
			SocketMessages.ChatListMessage stGroupMessage) {

		showErrorToast(stGroupMessage.groupId);
		if (stGroupMessage.groupId != 1) {
			return;
		}
		ChatManager cm = ChatManager.getInstance();

		// total carries the group id and chatId the new group version. An unknown group is
		// ignored.
		GroupItem dstGroup = cm.findGroupById(stGroupMessage.total);
		if (dstGroup == null) {
			return;
		}

		// 总版本号需要更新
		dstGroup.version = stGroupMessage.chatId;

		List<ChatItem> tempMembers = new ArrayList<ChatItem>();
		tempMembers.addAll(dstGroup.members);

		for (ChatItem member : stGroupMessage.chats) {
			boolean exist = false;
			for (ChatItem localMember : tempMembers) {
				if (member.chatId == localMember.chatId) {
					exist = true;

					localMember.avatar = member.avatar;
					localMember.name = member.getName();

					tempMembers.remove(localMember);

					break;
				}
			}

			if (!exist) {
				// 去好友那里找找
				ChatManager cm2 = ChatManager.getInstance();
				ChatItem friend = cm2.findChatById(member.chatId);

				if (friend != null) {
					// A new member reuses the existing friend object when one exists, so both
					// lists share it.
					dstGroup.addMember(friend);
				} else {
					dstGroup.addMember(member);
				}
			}
		}

		for (ChatItem deletedMember : tempMembers) {
			dstGroup.members.remove(deletedMember);
		}

		// 总版本号需要更新
		int userId = UserManager.getInstance().userId;
		int version = cm.dbManager.getGroupVersion(userId, dstGroup.chatId);
		// The database is written only when its stored state differs from the new version.
		if (version != dstGroup.version) {
			cm.dbManager.syncGroup(dstGroup);
		}

	}

	// 注册或者登录结果
	private static void handleLoginResult(SocketMessages.BaseMessage baseMessage) {
		SocketMessages.NoticeMessage message = (SocketMessages.NoticeMessage) baseMessage;

		if (message.resultCode == -201) {
			ActivityStack.getInstance();
			if (ActivityStack.getTopActivity() != null) {
				ActivityStack.getInstance();
				if (ActivityStack.getTopActivity() instanceof BaseActivity) {
					ActivityStack.getInstance();
					BaseActivity ba = (BaseActivity) ActivityStack
							.getTopActivity();
					ba.showToast(Integer.valueOf(R.string.account_err));
				}
			}
			return;
		}

		// Login result 0 marks the session logged in, which enables the query in handleFileMessageReply.
		if (message.resultCode == 0) {
			StoragePaths.setLoggedIn(true);
		}

		if (message.resultCode == 0) {
			int userId = UserManager.getInstance().userId;
			int addressVersion = ChatManager.getInstance().queryAddressVersion(userId);
			MessageSender.sendListRequest(userId, addressVersion);

			// 记录服务器时间与本地时间的差值
			Date serverTime = DateFormatUtil.parseDate(
					"yyyyMMddHHmmss", message.serverTime);
			long localTime = System.currentTimeMillis();
			StoragePaths.setServerTimeOffset(serverTime.getTime()
					- localTime);
			for (ChatMessage chatMessage : ChatManager.getInstance().sendingMessages) {
				MessageSender.sendTalkMessage(chatMessage);
			}
		}
	}

	final public class ReconnectTask extends TimerTask {

		@Override
		public final void run() {
			// Each timed run uses one attempt and restarts the direct budget. After this attempt
			// retriesLeft is 2.
			reconnectAttempts--;
			retriesLeft = 3;
			if (SocketClient.instance != null) {
				Context context = MyApplication.appContext;
				SocketClient.getInstance(context).manualClose = false;
				SocketClient.getInstance(context).closeSession();
				SocketClient.getInstance(context).connectToConfigured();
				retriesLeft--;
			}
		}
	}

	/**
	 * reconnectAttempts caps timed reconnects. After three timer runs without CONNECT_SUCCESS it
	 * is 0 and nothing more is scheduled. Cancelling first keeps at most one timer pending.
	 */
	private void scheduleReconnect() {
		if (reconnectAttempts > 0) {
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
				reconnectTimer = null;
			}
			reconnectTimer = new Timer();
			reconnectTimer.schedule(new ReconnectTask(), 60000L);
		}
	}

	public final class ListenerDispatchTask implements Runnable {
		public SocketMessages.ChatSyncMessage syncData;

		@Override
		public final void run() {
			synchronized (this) {
				for (int i = 0; i < listeners.listenerCount(); i++) {
					MessageListener listener = listeners.listeners.get(i);
					listener.onMessage(syncData);
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (SocketClient.instance == null) {
			return;
		}

		String action = intent.getAction();
		ServerAddress ad = ServerAddress.getInstance();

		if (intent.getAction().equals("CONNECT_SUCCESS")) {
			SocketClient.instance.manualClose = false;

			// With no stored address, a type-1001 request is sent; its sign-in reply supplies the
			// address and port and triggers the reconnect. With an address, this is the final
			// connection: state is sent and pending messages are resent.
			if (TextUtils.isEmpty(ad.address)) {
				if (SocketClient.instance != null) {
					SocketMessages.BaseMessage askMsg = new SocketMessages.BaseMessage();
					askMsg.messageType = 1001;
					SocketClient.instance.sendMessage(askMsg);
				}

			} else {
				StoragePaths.setLoggedIn(true);
				int userId = UserManager.getInstance().userId;
				int addressVersion = ChatManager.getInstance().queryAddressVersion(userId);
				MessageSender.sendListRequest(userId, addressVersion);

				for (ChatMessage chatMessage : ChatManager.getInstance().sendingMessages) {
					MessageSender.sendTalkMessage(chatMessage);
				}

				Bundle bundle = new Bundle();
				SocketMessages.BaseMessage fakeMessage = new SocketMessages.BaseMessage();
				fakeMessage.messageType = 10002;
				bundle.putSerializable("message", fakeMessage);
				// The synthetic 10002 message is put into this intent so the bundle handling below
				// queues it like a server message.
				intent.putExtra("message", bundle);

				// A successful connect restores both retry budgets and drops any pending timed
				// reconnect.
				this.retriesLeft = 3;
				this.reconnectAttempts = 3;

				if (reconnectTimer != null) {
					reconnectTimer.cancel();
					reconnectTimer = null;
				}
			}

		} else if (action.equals("CAUGHT_EXCEPTION")) {
			// Exceptions after a requested close are ignored because that close was intended.
			if (!SocketClient.instance.manualClose) {
				ServerAddress.getInstance().reset();
				handleConnectionFailure(intent);
			}
		} else if (action.equals("DISCONNECT")) {
			if (SocketClient.instance.manualClose) {
				if (ad.address != null) {
					SocketClient.instance.connect(ad.address, ad.port);
				}
			} else {
				ServerAddress.getInstance().reset();
				handleConnectionFailure(intent);
			}

		} else if (action.equals("SEND_SUCCESS")) {

		} else if (action.equals("CONNECT_FAIL")) {
			ServerAddress.getInstance().reset();
			handleConnectionFailure(intent);
		}

		Bundle bundle = intent.getBundleExtra("message");
		if (bundle == null) {
			return;
		}

		// 获取到的包
		SocketMessages.BaseMessage msg = (SocketMessages.BaseMessage) bundle
				.getSerializable("message");
		if (msg == null) {
			return;
		}

		// The receiver only queues the message and posts the drain task. The handler runs it on
		// the looper of the thread that built this receiver. Posting once per message is harmless:
		// a run that finds the list already drained does nothing.
		pendingMessages.add(msg);
		handler.post(messageQueueTask);
	}

	/**
	 * Reconnects directly until retriesLeft reaches 0. It then hands over to the 60 s timer,
	 * putting a 10001 message into the intent when a BaseActivity is on top. With a BaseActivity
	 * on top and the app in the background, it does nothing.
	 */
	private void handleConnectionFailure(Intent intent) {

		ActivityStack.getInstance();
		Activity activity = ActivityStack.getTopActivity();

		if (activity != null) {
			if (activity instanceof BaseActivity) {
				if (retriesLeft == 0) {
					Bundle bundle = new Bundle();
					SocketMessages.BaseMessage message = new SocketMessages.BaseMessage();
					message.messageType = 10001;
					bundle.putSerializable("message", message);
					intent.putExtra("message", bundle);
					scheduleReconnect();
					return;
				}

				if (AppVersionUtils
						.isAppInBackground(MyApplication.appContext)) {
					return;
				}
			}
		}
		if (retriesLeft == 0) {
			scheduleReconnect();
			return;
		}
		if (SocketClient.instance != null) {
			Context context = MyApplication.appContext;
			SocketClient.getInstance(context).manualClose = false;
			SocketClient.getInstance(context).closeSession();
			SocketClient.getInstance(context).connectToConfigured();
			retriesLeft--;
		}
	}

	private static void requestContacts() {
		int userId = UserManager.getInstance().userId;
		int addressVersion = ChatManager.getInstance().queryAddressVersion(userId);
		MessageSender.sendListRequest(userId, addressVersion);
	}

	/**
	 * Called with every result code. Codes without a case here, and any code while in the
	 * background or with no BaseActivity on top, show nothing.
	 */
	private static void showErrorToast(int code) {
		// 回到桌面后直接返回
		if (AppVersionUtils.isAppInBackground(MyApplication.appContext)) {
			return;
		}

		String error = null;
		ActivityStack.getInstance();
		Activity activity = ActivityStack.getTopActivity();

		if (activity != null) {
			if (activity instanceof BaseActivity) {
				switch (code) {
				case 4000:
					error = MyApplication.appContext
							.getString(R.string.tip_no_user);
					break;
				case 4018:
					error = MyApplication.appContext
							.getString(R.string.tip_server_err);
					break;
				case 4001:
					error = MyApplication.appContext
							.getString(R.string.tip_no_group);
					break;
				case 4003:
					error = "没有与手表形成绑定关系";
					break;
				case 4004:
					error = "手表没有绑定任何app，不能加为好友";
					break;
				case 4005:
					error = "该添加消息已经被其他监护人处理过";
					break;
				case 4008:
					error = "您不是群创建者";
					break;
				case 4009:
					error = "好友已经在群里";
					break;
				case 4010:
					error = "该群已满";
					break;
				case 4011:
					error = "新的群组名和原组名重复";
					break;
				case 4013:
					error = "不支持图片解析";
					break;
				case 4014:
					error = "只有群主才能添加成员";
					break;
				case 4015:
					error = "不能添加自己为好友";
					break;
				case 4016:
					error = "你们已经是好友关系了";
					break;
				case 4017:
					error = "不能删除监护人";
					break;
				case 4006:
					error = MyApplication.appContext
							.getString(R.string.tip_not_in_group);
					break;
				case 4007:
					error = MyApplication.appContext
							.getString(R.string.tip_not_friend);
					break;
				}
				if (error != null) {
					if (activity != null) {
						((BaseActivity) activity).showToast(error);
					}
				}
			}
		}
	}
}
