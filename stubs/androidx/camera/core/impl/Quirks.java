// Stand-in for camera-core's Quirks: Lock builds it from a Set, which the served class's constructor does not
// take; it keeps the items it is built with.
package androidx.camera.core.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Quirks {
    private final List<Object> items;

    public Quirks(Set<?> items) {
        this.items = new ArrayList<>(items);
    }

    public <T> List<T> getAll(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object item : items) {
            if (type.isInstance(item)) found.add(type.cast(item));
        }
        return found;
    }
}
