/*
 * Builds sort keys for chat items from their display names. ASCII capitals are lowered and
 * multi-byte characters are replaced by their pinyin, so names sort alphabetically by sound.
 */
package com.evletix.chat.utils;

import android.text.TextUtils;

import com.evletix.chat.talk.ChatItem;

import java.util.List;

public final class PinyinUtil {

    /**
     * Empty or null names get "~", which sorts after the lowercase letters in ASCII. The builder
     * lives on the shared PinyinConverter instance and is replaced at the start of each call.
     * Example: "Ab" gives "ab".
     */
    private static String toSortKey(String cn) {
		PinyinConverter converter = null;
        if (TextUtils.isEmpty(cn)) {
            return "~";
        }
        converter = PinyinConverter.getInstance();
        
        converter.builder = new StringBuilder();
        for (int i = 0; i < cn.length(); i++) {
            String pinyinString = cn.substring(i, i + 1);
            //若为大写英文字母反回小写
            if (pinyinString.charAt(0) >= 'A' && pinyinString.charAt(0) <= 'Z') {
            	char temp = (char) (pinyinString.charAt(0) + 97 - 65);
            	pinyinString = pinyinString.replace(pinyinString.charAt(0), temp);
            }
            // 判断是否为汉字字符
            if ((pinyinString.getBytes().length) >= 2) {
                // A character that takes two or more bytes in the default charset goes to
                // toPinyin; when it has no pinyin, "unknown" takes its place.
                pinyinString = PinyinConverter.toPinyin(pinyinString);
                if (pinyinString == null) {
                    pinyinString = "unknown";
                }
            }
            converter.builder.append(pinyinString);
        }
        return converter.builder.toString();
    }
    
    /**
     * The sort key is stored in the item's sortKey field.
     */
    public static void fillSortKey (ChatItem item) {
        String displayName = item.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            item.sortKey = "~";
        }
        // toSortKey also returns "~" for an empty name, so this line sets the final value in every
        // case.
        item.sortKey = PinyinUtil.toSortKey(displayName);
    }
    
    public static void fillSortKeys (List<ChatItem> items) {
        for (int i=0; i < items.size(); i++) {
           ChatItem item = items.get(i);
           String displayName = item.getDisplayName();
           item.sortKey = PinyinUtil.toSortKey(displayName);
        }
    }
}
