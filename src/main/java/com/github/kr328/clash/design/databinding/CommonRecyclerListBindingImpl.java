package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.github.kr328.clash.design.ui.Insets;

// Binding of common_recycler_list: a list padded by the bottom inset of the screen that includes it.
public final class CommonRecyclerListBindingImpl extends ViewDataBinding {
    public final RecyclerView recyclerList;
    public ViewDataBinding mContainingBinding;
    private Insets mInsets;
    private boolean mDirty;

    public CommonRecyclerListBindingImpl(View root) {
        super((Object) null, root, 0);
        recyclerList = (RecyclerView) root;
        setRootTag(root);
        invalidateAll();
    }

    public void setInsets(Insets insets) {
        synchronized (this) {
            mInsets = insets;
            mDirty = true;
        }
    }

    // Runs from the containing binding's pass.
    public void executeBindingsInternal() {
        if (hasPendingBindings()) executeBindings();
    }

    @Override
    protected void executeBindings() {
        Insets insets;
        synchronized (this) {
            insets = mInsets;
            mDirty = false;
        }
        ViewBindingAdapter.setPaddingBottom(recyclerList, insets != null ? insets.bottom : 0);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
