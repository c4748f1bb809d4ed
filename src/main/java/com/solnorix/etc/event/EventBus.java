/*
 * Process-wide publish/subscribe hub keyed by event name. register appends an observer to the list
 * for a name, dispatch calls each observer of that name in registration order with the given
 * params, and unregister removes one matching observer. Keys are held weakly by the WeakHashMap,
 * so an event's list can be dropped once its name string is no longer strongly referenced
 * elsewhere.
 */
package com.solnorix.etc.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

public class EventBus {
    private static final EventBus instance = new EventBus();
    private final WeakHashMap<String, ArrayList<EventObserver>> listeners = new WeakHashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * 分发事件
     *
     * @param event  事件名
     * @param params 数据
     */
    public void dispatch(String event, Object params) {
        // With no registrations, or none for this name, dispatch does nothing.
        if (listeners.isEmpty()) {
            return;
        }
        if (!listeners.containsKey(event)) {
            return;
        }
        ArrayList<EventObserver> observers = listeners.get(event);
        if (!observers.isEmpty()) {
            // Iterates over a copy, so an observer may register or unregister during onEvent
            // without disturbing this loop.
            for (EventObserver observer : new ArrayList<EventObserver>(observers)) {
                observer.onEvent(event, params);
            }
        }
    }

    /**
     * 注册事件监听
     *
     * @param event    事件名
     * @param observer 回调对象
     */
    public void register(String event, EventObserver observer) {
        // The same observer can be added twice and is then called twice per dispatch.
        if (listeners.containsKey(event)) {
            listeners.get(event).add(observer);
        } else {
            ArrayList<EventObserver> observers = new ArrayList<EventObserver>();
            observers.add(observer);
            listeners.put(event, observers);
        }
    }

    /**
     * 清除事件监听
     *
     * @param event    事件名
     * @param observer 回调对象
     */
    public void unregister(String event, EventObserver observer) {
        if (listeners.containsKey(event)) {
            Iterator<EventObserver> it = listeners.get(event).iterator();
            while (it.hasNext()) {
                EventObserver listener = it.next();
                // Matching uses equals, and only the first match is removed, so an observer
                // registered twice stays registered once.
                if (listener.equals(observer)) {
                    it.remove();
                    return;
                }
            }
        }
    }
}
