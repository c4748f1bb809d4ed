package com.solnorix.etc.event;

/**
 * 事件总线观察者
 *
 * @see EventBus
 */
public interface EventObserver {
    /**
     * 事件触发
     *
     * @param event  事件名
     * @param object 数据对象
     */
    void onEvent(String event, Object object);
}
