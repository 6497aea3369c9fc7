package com.github.kr328.clash.design.ui;

import androidx.databinding.BaseObservable;

// The window area a screen draws into; bindings read insets (field id 16) to pad around the system bars.
public final class Surface extends BaseObservable {
    public Insets insets;

    public void setInsets(Insets insets) {
        this.insets = insets;
        notifyPropertyChanged(16);
    }
}
