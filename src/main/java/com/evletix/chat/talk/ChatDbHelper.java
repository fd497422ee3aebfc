/*
 * Keeps the chat client's local SQLite store: messages, conversation list entries,
 * per-conversation latest times, groups and their members, friend verifications, private-friend
 * flags and several watch tables. The constructor opens a writable database at schema version 3
 * and creates any missing table, while onUpgrade adds columns to files made at versions 1 and 2.
 * Conversations are keyed by a (user_id, group_id) pair in which group_id -1 marks a private chat,
 * and insertChatMessage keeps tsort holding the latest message time of each conversation. Many
 * read methods hand back open cursors the caller must close, and some return null, or a cursor
 * already on its first row, instead of an empty cursor. Many statements run in single-statement
 * transactions under the helper's own monitor.
 */
package com.evletix.chat.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.evletix.chat.utils.FileUtil;

public class ChatDbHelper extends SQLiteOpenHelper
{
	/**
	 * Opened once in the constructor and used by every method. Being public, it also lets other
	 * code run statements on the same connection outside this class's monitor.
	 */
	public SQLiteDatabase database;
	
	public ChatDbHelper(Context context, String dbName)
	{
		// Schema version 3 drives onUpgrade; raising it needs a matching case there for tables
		// that already exist.
		super(context, dbName, null, 3);
		// getWritableDatabase runs onCreate or onUpgrade before the CREATE statements below, so
		// the ALTERs in onUpgrade act on tables made by earlier runs. The CREATE statements then
		// build any missing table with its latest columns, including those onUpgrade adds.
		database = getWritableDatabase();
		database.execSQL("CREATE TABLE IF NOT EXISTS tchat (_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id INTEGER,group_id INTEGER,chat_time TEXT,msg_isrecv INTEGER,chat_type INTEGER,chat_data TEXT,msg_send_state INTEGER,msg_state INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS tfriends (_id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,nicname TEXT,chat_mode TEXT,msg_unread_count INTEGER,user_icon TEXT,friend_type INTEGER,telephone_number TEXT,mark_name TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS tsort (_id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,chat_time TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS tgroup (group_id INTEGER PRIMARY KEY,group_master INTEGER,version INTEGER,update_flag INTEGER,show_nicname INTEGER,group_state INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS tgroupmember (_id INTEGER PRIMARY KEY,group_id INTEGER,update_flag INTEGER,user_id INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS tverification (_id INTEGER PRIMARY KEY,user_id INTEGER,friend_id INTEGER,verification_state INTEGER,msg_id INTEGER,verification_msg TEXT,nicname TEXT,user_icon TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS tprivatefriends (user_id INTEGER PRIMARY KEY,update_flag INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS taddressversion (user_id INTEGER PRIMARY KEY,version INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS twatchfriends (_id INTEGER PRIMARY KEY,user_id INTEGER,friend_id INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS twatchgroups (_id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,mark_name TEXT,update_flag INTEGER,version INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS twacthfriendsmsg (_id INTEGER PRIMARY KEY,user_id INTEGER,friend_id INTEGER,nicname TEXT,mark_name TEXT,friend_type INTEGER,user_icon TEXT,telephone_number TEXT,short_phone_number TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS twatchgroupmembers (_id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,friend_id INTEGER)");
		database.execSQL("CREATE TABLE IF NOT EXISTS twatchphonefriends (_id INTEGER PRIMARY KEY,user_id INTEGER,telephone_number TEXT,short_phone_number TEXT,user_icon TEXT,mark_name TEXT)");
		database.execSQL("CREATE TABLE IF NOT EXISTS twatchcamera (photo_id INTEGER PRIMARY KEY,watch_userid INTEGER,upload_time INTEGER,photo_time TEXT,photo_area TEXT,photo_url TEXT)");
	}

	/**
	 * Upsert keyed by (user_id, group_id). An existing row keeps its chat_mode and
	 * msg_unread_count, because updateFriendFields writes only the name, mark name, icon, type and
	 * phone fields.
	 */
	public final void saveFriend(ChatItem item)
	{
		if(hasFriend(item.chatId, item.groupId))
			updateFriendFields(item);
		else{
			ContentValues values = new ContentValues();
			// Ids are put as strings; SQLite's INTEGER column affinity stores numeric text like
			// "42" as the integer 42, so later matches on user_id=? still hit.
			values.put("user_id", Integer.toString(item.chatId));
			values.put("group_id", Integer.toString(item.groupId));
			values.put("chat_mode", Integer.toString(item.chatMode));
			values.put("nicname", item.getName());
			values.put("mark_name", item.nickname);
			values.put("msg_unread_count", item.unreadCount);
			values.put("user_icon", item.avatar);
			values.put("friend_type", item.getType());
			values.put("telephone_number", item.phoneNumber);
			database.insert("tfriends", null, values);		
		}
	}

	/**
	 * Returns the number of rows changed; 0 when no row has this (user_id, group_id) pair.
	 */
	private int updateFriendFields(ChatItem item)
	{
		ContentValues values = new ContentValues();
		String[] whereClauses = new String[] { Integer.toString(item.chatId), Integer.toString(item.groupId) };
		values.put("nicname", item.getName());
		values.put("mark_name", item.nickname);
		values.put("user_icon", item.avatar);
		values.put("friend_type", item.getType());
		values.put("telephone_number", item.phoneNumber);
		return database.update("tfriends", values, "user_id=? and group_id=?", whereClauses);
	}
	
	/**
	 * userId is matched against user_id and groupId against group_id. Returns 0 when no row
	 * matches.
	 */
	public final int getUnreadCount(int userId, int groupId)
	{
		// Reads the first matching row only; if duplicates of the pair existed, the rest are
		// ignored.
		String[] params;
		int n = 0;
		params = new String[] { Integer.toString(userId), Integer.toString(groupId) };
		String sql = "select msg_unread_count from tfriends where ".concat("user_id=? and group_id=?");		
		Cursor c = database.rawQuery(sql, params);
		if (c != null){
			if (c.moveToNext())
				n = c.getInt(c.getColumnIndex("msg_unread_count"));
			c.close();
			return n;
		}
		else
			return 0;
	}
	

	/**
	 * selection is a raw WHERE clause with ? placeholders filled from selectionArgs; null selects
	 * every row. The cursor comes back unpositioned and the caller must close it.
	 */
	public final Cursor queryFriends(String selection, String[] selectionArgs)
	{
		String[] columns = new String[] { "user_id", "group_id", "chat_mode", "nicname", "msg_unread_count", "user_icon", "mark_name", "friend_type", "telephone_number" };
		synchronized(this){
			database.beginTransaction();
			Cursor cursor;
			try{
				cursor = database.query("tfriends", columns, selection, selectionArgs, null, null, null);
				database.setTransactionSuccessful();	
			}finally{
				database.endTransaction();
			}
	
			return cursor;
		}
	}

	/**
	 * Returns the number of rows changed, 0 when the pair is absent; no row is created.
	 */
	public final int updateFriendMarkName(int userId, int groupId, String markName)
	{
		ContentValues values = new ContentValues();
		String[] whereClauses = new String[] { Integer.toString(userId), Integer.toString(groupId) };
		values.put("mark_name", markName);
		return database.update("tfriends", values, "user_id=? and group_id=?", whereClauses);
	}
	
	/**
	 * A positive groupId updates every tfriends row of that group.
	 * Otherwise the single row with user_id=userId and group_id=groupId is updated.
	 */
	public final int updateUnreadCount(int userId, int groupId, int unreadCount) 
	{
		ContentValues values = new ContentValues();
		// For example, groupId=5 sets the count on every row with group_id 5, while userId=42,
		// groupId=-1 touches only the private row (42, -1). A groupId of 0 falls into the second
		// branch and matches group_id 0.
		if (groupId > 0) 
		{
			String[] whereClauses = new String[] { Integer.toString(groupId) };
			values.put("msg_unread_count", unreadCount);	
			return database.update("tfriends", values, "group_id=?", whereClauses);
		}
		else
		{
			String[] whereClauses = new String[] { Integer.toString(userId), Integer.toString(groupId) };
			values.put("msg_unread_count", unreadCount);		
			return database.update("tfriends", values, "user_id=? and group_id=?", whereClauses);
		}
	}
	
	/**
	 * offset is the row offset, and the page size is fixed at 10. For example, offset=20 returns the
	 * 21st to 30th newest rows. A negative groupId selects one private conversation; otherwise all
	 * rows of the group are returned. The caller must close the cursor.
	 */
	public final Cursor queryChatHistory(int userId, int groupId, int offset)
	{
		Cursor cursor;
		if (groupId < 0)
		{
			// The LIMIT ?,? placeholders take the offset and then the page size, so these four
			// strings must stay in this order.
			String[] params = new String[] { Integer.toString(userId), Integer.toString(groupId), Integer.toString(offset), 
					Integer.toString(10) };
			// chat_time is a TEXT column, so the ordering compares strings; equal-length digit
			// strings sort as their numbers would.
			cursor = database.rawQuery("select * from tchat where user_id=? and group_id=? order by chat_time desc limit ?,?", params);
		}
		else
		{
			String[] params = new String[] { Integer.toString(groupId), Integer.toString(offset), Integer.toString(10) };
			cursor = database.rawQuery("select * from tchat where group_id=? order by chat_time desc limit ?,?", params);
		}
		return cursor;
	}
	
	public final long insertChatMessage(ChatMessage msg)
	{
		ContentValues values = new ContentValues();
		// Parsing and re-formatting normalises the time, for example "0123" becomes "123", and
		// throws NumberFormatException before any insert when createTime is not a whole number.
		values.put("chat_time", Long.toString(Long.parseLong(msg.createTime)));
		values.put("chat_type", msg.type);
		values.put("msg_isrecv", msg.recvState);
		values.put("chat_data", msg.content);
		values.put("group_id", msg.groupId);
		values.put("user_id", msg.userId);
		values.put("msg_state", msg.playState);
		values.put("msg_send_state", msg.sendState);
		
		long rowId = database.insert("tchat", null, values);
		// tsort is only touched when the insert succeeded (insert returns -1 on error) and the
		// message is not in RECV_STATE_TIP. tsort holds one row per conversation, carrying its latest
		// time.
		if(msg.recvState != ChatMessage.RECV_STATE_TIP && rowId >= 0){
			String[] params;
			int groupId = -1;
			int userId;
			// group chats are sorted under user -1, private chats under group -1
			if (msg.groupId > 0){
				groupId = msg.groupId;
				userId = -1;
			}
			else{
				userId = msg.userId;
			}
			params = new String[] { Integer.toString(userId), Integer.toString(groupId)};	 
			Cursor c = querySortList("user_id=? and group_id=?", params);
			// An existing conversation row gets only its time moved forward to this message; a
			// missing one is inserted with the same key.
			if(c != null && c.moveToNext()){
				String createTime = Long.toString(Long.parseLong(msg.createTime));
				values = new ContentValues();
				values.put("chat_time", createTime);				
				// Updates every tsort row with this key, not only the one the cursor found.
				database.update("tsort", values, "user_id=? and group_id=?", params);
				c.close();
			}else{
				  if (c != null)
					  c.close();
				  long chatTime = Long.parseLong(msg.createTime);
				  values = new ContentValues();
				  values.put("group_id", Integer.toString(groupId));
				  values.put("user_id", Integer.toString(userId));
				  values.put("chat_time", Long.toString(chatTime));	
				  database.insert("tsort", null, values);
			}
		}
		
		return rowId;
	}
	
	/**
	 * Returns the user_id and chat_time columns of matching tsort rows; the caller must close the
	 * cursor.
	 */
	private Cursor querySortList(String selection, String[] selectionArgs)
	{
		String[] columns = new String[] { "user_id", "chat_time" };
		Cursor cursor;
		synchronized(this){
			try{
				database.beginTransaction();
				cursor = database.query("tsort", columns, selection, selectionArgs, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
	
			return cursor;
		}
	}

	/**
	 * Removes only the private-chat row (user_id=id, group_id=-1); rows the same user has under
	 * any group are kept.
	 */
	public final void deleteFriends(int id)
	{
		String[] whereClauses = new String[] {Integer.toString(id), Integer.toString(-1)};
		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tfriends", "user_id=? and group_id=?", whereClauses);	
				database.setTransactionSuccessful();	
			}finally{
				database.endTransaction();
			}
		}
	}
	 
	/**
	 * Turns every message still marked as sending into failed and returns how many changed.
	 */
	public final int updateMsgSendState()
	{
		ContentValues values = new ContentValues();
		String[] whereClauses = new String[] { Integer.toString(ChatMessage.SEND_STATE_SENDING) };
		values.put("msg_send_state", ChatMessage.SEND_STATE_FAILED);
		return database.update("tchat", values, "msg_send_state=?", whereClauses);
	}
	
	/**
	 * msgId is matched against the row id that insertChatMessage returns.
	 */
	public final int updateChatSendState(int msgId, int state)
	{
		ContentValues values = new ContentValues();
		String[] whereClauses = new String[] { Integer.toString(msgId) };
		values.put("msg_send_state", state);
		return database.update("tchat", values, "_id=?", whereClauses);
	}
	
	public final void deleteChatHistory(int userId, int groupId)
	{
		// A negative groupId deletes one private conversation by (userId, groupId); otherwise
		// every message of group groupId is deleted. For example, userId 42 with groupId -1
		// deletes only the rows (42, -1).
		if(groupId < 0){
			String[] whereClauses = new String[] {Integer.toString(userId), Integer.toString(groupId)};
			synchronized(this){
				database.beginTransaction();
				try{
					database.delete("tchat", "user_id=? and group_id=?", whereClauses);
					database.setTransactionSuccessful();
				}finally{
					database.endTransaction();
				}
			}
		}
		else
		{
			String[] whereClauses = new String[] {Integer.toString(groupId)};
			synchronized(this){
				database.beginTransaction();
				try{
					database.delete("tchat", "group_id=?", whereClauses);
					database.setTransactionSuccessful();
				}finally{
					database.endTransaction();
				}
			}
		}
		// After the messages go, the unread count is cleared through updateUnreadCount's own
		// rules, then FileUtil.deleteUserDir runs with the group id and 0 for a positive groupId,
		// or the user id and 1 otherwise. tsort rows are left in place.
		updateUnreadCount(userId, groupId, 0);
		if (groupId > 0)
			FileUtil.deleteUserDir(groupId, 0);
		else
			FileUtil.deleteUserDir(userId, 1);	
	}

	
	/**
	 * True when any tfriends row has this (user_id, group_id) pair; the cursor is closed on every
	 * path that has one.
	 */
	private boolean hasFriend(int userId, int groupId)
	{
		String[] params = new String[] { Integer.toString(userId), Integer.toString(groupId) };
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tfriends", null, "user_id=? and group_id=?", params, null, null, null);
				database.setTransactionSuccessful();	
			}finally{
				database.endTransaction();
			}
		}

		if (cursor == null)
			return false;
		if(!cursor.moveToFirst()){
			cursor.close();
			return false;
		}
		
		cursor.close();
		return true;
	}
	
	/**
	 * Upsert keyed by (user_id, friend_id). An existing row has its name, message, state, icon and
	 * msg_id replaced, and its ids kept.
	 */
	public final void saveVerification(int userId, VerificationMessage msg)
	{	
		if (hasVerification(userId, msg.friendId))
		{
			ContentValues values = new ContentValues();
			values.put("nicname", msg.nickname);
			values.put("verification_msg", msg.verificationMsg);
			values.put("verification_state", msg.verificationState);
			values.put("user_icon", msg.userIcon);
			values.put("msg_id", Integer.toString(msg.msgId));
			
			String[] params = new String[] { Integer.toString(userId), Integer.toString(msg.friendId) };
			database.update("tverification", values, "user_id=? and friend_id=?", params);
		}
		else
		{	
			ContentValues values = new ContentValues();
			values.put("msg_id", msg.msgId);
			values.put("user_id", Integer.toString(userId));
			values.put("friend_id", msg.friendId);
			values.put("verification_msg", msg.verificationMsg);
			values.put("verification_state", msg.verificationState);
			values.put("nicname", msg.nickname);
			values.put("user_icon", msg.userIcon);
			database.insert("tverification", null, values);
		}
	}

	/**
	 * Sets friend_type to 1 on the private row (userId, -1) only; returns 0 when that row is
	 * absent.
	 */
	public final int resetFriendType(int userId)
	{
		ContentValues values = new ContentValues();
		String[] params = new String[] { Integer.toString(userId), Integer.toString(-1) };
		values.put("friend_type", 1);
		return database.update("tfriends", values, "user_id=? and group_id=?", params);
	}

	/**
	 * Returns rows whose update_flag is 0. On no rows it returns null, and otherwise the cursor
	 * already sits on the first row, so the caller must read it before calling moveToNext or that
	 * row is skipped.
	 */
	public final Cursor queryPendingPrivateFriends()
	{
		String[] params = new String[] {Integer.toString(0)};
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tprivatefriends", null, "update_flag=?", params, null, null, null);
				database.setTransactionSuccessful();	
			}finally{
				database.endTransaction();
			}
		
		if (cursor == null)
			return null;
		if(!cursor.moveToFirst()){
			cursor.close();
			return null;
		}
		return cursor;
		}
	}

	/**
	 * True when id has a row in tprivatefriends, whatever its update_flag.
	 */
	public final boolean isPrivateFriend(int id) {
		String[] params = new String[] { Integer.toString(id) };
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tprivatefriends", null, "user_id=?", params, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
		if (cursor == null)
			return false;
		if(!cursor.moveToFirst()){
			cursor.close();
			return false;
		}
		
		cursor.close();
		return true;
	}
	
	/**
	 * Both paths leave the (group_id, user_id) row with update_flag 1, while
	 * queryGroupMembersPendingUpdate returns rows whose flag is 0.
	 */
	public final void saveGroupMember(int groupId, int id)
	{
		if(hasGroupMember(groupId, id)){
			String[] params = new String[] {Integer.toString(groupId), Integer.toString(id)};
			ContentValues values = new ContentValues();
			values.put("update_flag", Integer.toString(1));
			database.update("tgroupmember", values, "group_id=? and user_id=?", params);
		}else{
			ContentValues values = new ContentValues();
			values.put("group_id", Integer.toString(groupId));
			values.put("user_id", Integer.toString(id));
			values.put("update_flag", Integer.toString(1));
			database.insert("tgroupmember", null, values);		
		}
	}

	/**
	 * True when the (group_id, user_id) pair is present; the cursor is closed before returning.
	 */
	private boolean hasGroupMember(int groupId, int id)
	{
		String[] whereArgs = new String[] { Integer.toString(groupId), Integer.toString(id) };
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tgroupmember", null, "group_id=? and user_id=?", whereArgs, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		
		if(cursor == null)
			return false;
		if(!cursor.moveToFirst()){
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
		}
	}
	
	/**
	 * The group row and its member rows go in two separate transactions; messages, tsort and
	 * tfriends rows are left as they are.
	 */
	public final void deleteGroup(int groupId)
	{
		String[] whereClauses = new String[] { Integer.toString(groupId) };
		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tgroup", "group_id=?", whereClauses);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tgroupmember", "group_id=?", whereClauses);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
	}
	
	/**
	 * Returns only group_id, group_state and group_master; selection and selectionArgs are passed
	 * through as in queryFriends, and the caller must close the cursor.
	 */
	public final Cursor queryGroupsWhere(String selection, String[] selectionArgs)
	{
		String[] columns = new String[] { "group_id", "group_state", "group_master" };
		synchronized(this){
			database.beginTransaction();
			Cursor cursor;
			try{
				cursor = database.query("tgroup", columns, selection, selectionArgs, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
	
			return cursor;
		}
	}

	/**
	 * Runs without a transaction or the monitor; returns nothing, so the caller cannot tell
	 * whether a row was removed.
	 */
	public final void deletePrivateFriend(int id)
	{
		String[] whereClauses = new String[] { Integer.toString(id) };
		database.delete("tprivatefriends", "user_id=?", whereClauses);
	}

	/**
	 * Every column of every row, with the cursor unpositioned; the caller must close it.
	 */
	public final Cursor queryPrivateFriendsList()
	{
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tprivatefriends", null, null, null, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
		return cursor;
	}

	/**
	 * Every column of every group row, with the cursor unpositioned; the caller must close it.
	 */
	public final Cursor queryAllGroups()
	{
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tgroup", null, null, null, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}

			return cursor;
		}
	}
	
	/**
	 * Removes one (group_id, user_id) membership; the member's tfriends rows are left in place.
	 */
	public final void deleteGroupMember(int groupId, int id)
	{
		String[] whereClauses = new String[] {Integer.toString(groupId), Integer.toString(id)};
		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tgroupmember", "group_id=? and user_id=?", whereClauses);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
	}

	/**
	 * True when a verification for (user_id, friend_id) is stored; it decides between update and
	 * insert in saveVerification.
	 */
	private boolean hasVerification(int userId, int friendId)
	{
		String[] params = new String[] { Integer.toString(userId), Integer.toString(friendId) };	
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tverification", null, "user_id=? and friend_id=?", params, null, null, null);
				database.setTransactionSuccessful();	
			}finally{
				database.endTransaction();
			}
	
			if(cursor == null)
				return false;
			if(!cursor.moveToFirst()){
				cursor.close();
				return false;
			}
		
			cursor.close();
			return true;
		}
	}

	/**
	 * Returns the tsort row with the greatest chat_time already positioned on it, or null when the
	 * table is empty or the query throws. The caller reads the current row first and must close
	 * the cursor.
	 */
	public final Cursor queryLatestSort()
	{
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("select * from tsort order by chat_time desc", null);
			if(cursor.moveToNext())
				return cursor;
			cursor.close();
			return null;
		}catch(Exception e){
			e.printStackTrace();

			if(cursor != null)
				cursor.close();

			return null;
		}
	}
	
	/**
	 * Each delete runs in its own transaction, so an exception part way leaves the earlier deletes
	 * committed.
	 */
	public final void deleteGroupAndMembers(int groupId)
	{
		String[] whereClauses = new String[] { Integer.toString(groupId) };
		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tgroup", "group_id=?", whereClauses);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}

		String[] params = new String[] { Integer.toString(groupId) };
		// The member ids must be read before the tgroupmember rows of this group are deleted
		// below, or the loop would find no members.
		Cursor cur = queryGroupMemberIds(groupId);
		// drop friend entries of members that are neither private friends nor in another group
		if (cur != null && cur.moveToFirst()){
			int userId;
			do{
				userId = cur.getInt(cur.getColumnIndex("user_id"));
				if (!isPrivateFriend(userId)){
					// The check skips the group being deleted, since its member rows still exist
					// here. For example, user 42 in groups 5 and 9 keeps the private row when
					// group 5 goes; a member of group 5 alone who is not a private friend loses
					// it. If the check throws, it returns false and the row is deleted.
					if (!hasOtherGroupMembership(groupId, userId))
						deleteFriends(userId);
				}
			} while (cur.moveToNext());
			cur.close();
		}
		else if (cur != null)
			cur.close();
		
		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tgroupmember", "group_id=?", params);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
	
		synchronized(this){
			database.beginTransaction();
			try{
				// Removes the group's conversation entry, stored by insertChatMessage as (-1,
				// groupId).
				database.delete("tsort", "group_id=?", whereClauses);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}

		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tchat", "group_id=?", whereClauses);
				database.setTransactionSuccessful();	
			}finally{
				database.endTransaction();
			}
		}

		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tfriends", "group_id=?", whereClauses);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
	}
	
	/**
	 * Matches tsort by the item's ids as they are. insertChatMessage stores group conversations
	 * under user_id -1 and private ones under group_id -1, so the item must carry ids in that form
	 * or nothing is deleted.
	 */
	public final void deleteSortEntry(ChatItem item) 
	{
		int userId = item.chatId;
		int groupId = item.groupId;
		String[] whereClauses = new String[] {Integer.toString(userId), Integer.toString(groupId)};
		synchronized(this){
			database.beginTransaction();
			try{
				database.delete("tsort", "user_id=? and group_id=?", whereClauses);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		}
	}

	/**
	 * Returns the stored version, or 0 when the group has no row; 0 also stands for a stored
	 * version of 0.
	 */
	public final int getGroupVersion(int groupId)
	{
		String[] columns = new String[] { "version" };
		String[] whereArgs = new String[] { Integer.toString(groupId) };
		Cursor cursor = database.query("tgroup", columns, "group_id=?", whereArgs, null, null, null);
		if (cursor == null)
			return 0;
		if (cursor.moveToFirst()){
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			cursor.close();
			return version;
		}
		else{
			cursor.close();
			return 0;
		}
	}

	/**
	 * True when tgroup has a row for groupId; the cursor is closed on every path that has one.
	 */
	public final boolean isGroupExists(int groupId)
	{
		String[] whereClause;
		Cursor cursor;
		whereClause = new String[] {Integer.toString(groupId)};
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tgroup", null, "group_id=?", whereClause, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		
			if (cursor == null)
				return false;
			
			if (cursor.moveToFirst()){
				cursor.close();
				return true;
			}	
			else{
				cursor.close();
				return false;
			}
		}
	}
	
	/**
	 * Rows of this group whose update_flag is 0; null when there are none, otherwise the cursor is
	 * already on its first row and the caller must close it.
	 */
	public final Cursor queryGroupMembersPendingUpdate(int groupId)
	{
		String[] whereClauses = new String[] {Integer.toString(0), Integer.toString(groupId)};
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tgroupmember", null, "update_flag=? and group_id=?", whereClauses, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		
		if (cursor == null)
			return null;
		else
		{
			if (!cursor.moveToFirst()){
				cursor.close();
				return null;
			}	
		}
		
		return cursor;
		}
	}

	/**
	 * Groups whose update_flag is 0; null on none, otherwise a cursor already on its first row
	 * that the caller must close.
	 */
	public final Cursor queryGroupsPendingUpdate()
	{
		String whereClause = Integer.toString(0);
		Cursor cursor;
		String[] whereClauses = { whereClause };
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tgroup", null, "update_flag=?", whereClauses, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		
			if (cursor == null)
				return null;
			
			if (!cursor.moveToFirst()){
				cursor.close();
				return null;
			}
			
			return cursor;
		}
	}

	/**
	 * True when id has a membership in any group.
	 */
	public final boolean isUserInAnyGroup(int id)
	{
		String[] whereArgs = new String[] { Integer.toString(id) };
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tgroupmember", null, "user_id=?", whereArgs, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
		
		if(cursor == null)
			return false;
		if(cursor.isClosed())
			return false;
		if(!cursor.moveToFirst()){
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
		}
	}
	
	/**
	 * Only user_id is selected and the cursor is unpositioned; deleteGroupAndMembers walks it with
	 * moveToFirst and then a do-while.
	 */
	public final Cursor queryGroupMemberIds(int groupId)
	{
		String[] columns = new String[] { "user_id" };
		String[] whereArgs = new String[] { Integer.toString(groupId) };
		Cursor cursor;
		synchronized(this){
			database.beginTransaction();
			try{
				cursor = database.query("tgroupmember", columns, "group_id=?", whereArgs, null, null, null);
				database.setTransactionSuccessful();
			}finally{
				database.endTransaction();
			}
			
			return cursor;
		}
	}

	/**
	 * Looks for a membership of userId in a group other than deletedGroupId. Any exception is
	 * printed and reported as false.
	 */
	private boolean hasOtherGroupMembership(int deletedGroupId, int userId)
	{
		try
		{	
			String[] whereClauses = { Integer.toString(userId), Integer.toString(deletedGroupId) };
			Cursor cursor;
			synchronized(this){
				database.beginTransaction();
				try{
					cursor = database.query("tgroupmember", null, "user_id=? and group_id<>?", whereClauses, null, null, null);
					database.setTransactionSuccessful();
				}finally{
					database.endTransaction();
				}
			
				if (cursor == null){
					return false;
				}					
				if (cursor.moveToFirst()){
					cursor.close();
					return true;
				}
				else{
					cursor.close();
					return false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * watchId is matched against the group_id column of twatchgroups. Returns 0 when no row
	 * exists.
	 */
	public final int getWatchGroupVersion(int userId, int watchId)
	{
		String[] columns = new String[] { "version" };
		String[] whereArgs = new String[] { Integer.toString(userId), Integer.toString(watchId) };
		Cursor cursor = database.query("twatchgroups", columns, "user_id=? and group_id=?", whereArgs, null, null, null);
		if (cursor == null)
			return 0;
		if (cursor.moveToFirst())
		{
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			cursor.close();
			return version;
		}
		else
		{
			cursor.close();
			return 0;
		}
	}

	/**
	 * Returns 0 when the user has no row and also when the query throws, so callers cannot tell
	 * those cases from a stored version of 0.
	 */
	public final int getAddressVersion(int userId)
	{
		try
		{
			String[] columns = new String[] { "version" };
			String[] whereArgs = new String[] { Integer.toString(userId) };
			Cursor cursor = database.query("taddressversion", columns, "user_id=?", whereArgs, null, null, null);
			if (cursor == null)
				return 0;
			if (!cursor.moveToFirst())
			{
				cursor.close();
				return 0;
			}
			int version = cursor.getInt(cursor.getColumnIndex("version"));
			cursor.close();
			return version;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Left empty because the constructor creates every table after opening the database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Applies each step from oldVersion up to newVersion. For example, oldVersion 1 to
		// newVersion 3 runs case 1 and then case 2, while oldVersion 2 runs only case 2.
		int currentVersion = oldVersion;
		while (currentVersion < newVersion) 
		{
			switch (currentVersion) 
			{
			case 1:
				// Adds the columns that the constructor's CREATE statement for twatchphonefriends
				// already includes, for files made at version 1.
				db.execSQL("ALTER TABLE twatchphonefriends ADD COLUMN short_phone_number TEXT");
				db.execSQL("ALTER TABLE twatchphonefriends ADD COLUMN user_icon TEXT");
				break;
			case 2:
				// Brings twacthfriendsmsg, made at version 2, up to the column list in the
				// constructor.
				db.execSQL("ALTER TABLE twacthfriendsmsg ADD COLUMN short_phone_number TEXT");
				break;
			default:
				break;
			}
			currentVersion++;
		}
	}
}
