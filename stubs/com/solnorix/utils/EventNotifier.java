// Stand-in for the maker's EventNotifier: its listener type is the ListenerRegistry listener.
package com.solnorix.utils;

public final class EventNotifier {

    public interface Listener<T> extends ListenerRegistry.Listener<T> {
    }

    private EventNotifier() {
    }
}
