// Stand-in for the maker's ListenerRegistry: a list of event listeners and dispatch to them.
package com.solnorix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry<T> {

    public interface Listener<T> {
        void onEvent(T event);
    }

    private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();

    public void add(Listener<T> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(Listener<T> listener) {
        listeners.remove(listener);
    }

    public void dispatch(T event) {
        for (Listener<T> listener : new ArrayList<>(listeners)) {
            listener.onEvent(event);
        }
    }
}
