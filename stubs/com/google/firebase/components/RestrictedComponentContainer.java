// Stand-in for firebase-components' RestrictedComponentContainer (package-private in the library): holds
// components by the class they are registered under and hands them out as Lock asks.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class RestrictedComponentContainer {
    private final Map<Class<?>, Set<Object>> components = new HashMap<>();

    public <T> RestrictedComponentContainer add(Class<T> type, T component) {
        Set<Object> set = components.get(type);
        if (set == null) components.put(type, set = new LinkedHashSet<>());
        set.add(component);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> Set<T> setOf(Class<T> type) {
        Set<Object> set = components.get(type);
        return set == null ? Collections.emptySet() : (Set<T>) Collections.unmodifiableSet(set);
    }

    public <T> T get(Class<T> type) {
        Iterator<T> it = setOf(type).iterator();
        return it.hasNext() ? it.next() : null;
    }

    public <T> Provider<T> getProvider(Class<T> type) {
        return () -> get(type);
    }
}
