// Stand-in for firebase-components' ComponentFactory: Lock's create() takes a RestrictedComponentContainer,
// which the served interface does not (it takes ComponentContainer).
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(RestrictedComponentContainer container);
}
