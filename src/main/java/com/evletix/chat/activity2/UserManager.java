package com.evletix.chat.activity2;

/**
 * The signed-in user: id from the host app, channel name and avatar url.
 */
public class UserManager {
    private static UserManager instance;

    /**
     * Null until the host app has given the id.
     */
    public Integer userId = null;
    public String channelName = null;
    public String avatarUrl = null;

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
