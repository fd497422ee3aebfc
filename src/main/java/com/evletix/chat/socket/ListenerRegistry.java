/*
 * Lazily created singleton that keeps a list of MessageListener objects. addListener skips a
 * listener already present by equals, so each appears at most once, while removeListener and
 * listenerCount act on that same list.
 */
package com.evletix.chat.socket;

import java.util.ArrayList;
import java.util.List;

public final class ListenerRegistry {
    private static ListenerRegistry instance;
    List<MessageListener> listeners = null;

    public static ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    private ListenerRegistry() {
        listeners = new ArrayList<>();
    }

    public final void addListener(MessageListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public final int listenerCount() {
        return listeners.size();
    }

    public final void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }
}
