/*
 * Creates one shared instance lazily on the first getInstance call. That instance exposes a
 * mutable HashSet of set-entry subscribers, and none of this is locked.
 */
package app.generator;

import app.loop.MainLoop;

import java.util.HashSet;
import java.util.Set;

public class ListenerRegistry {
    public static ListenerRegistry instance;

    public Set<MainLoop.SetListener.SetEntry> subscribers = new HashSet<>();

    public static ListenerRegistry getInstance() {
        if (instance == null)
            instance = new ListenerRegistry();
        return instance;
    }
}
