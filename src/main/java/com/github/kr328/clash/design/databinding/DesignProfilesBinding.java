package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.ProfilesDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;

public abstract class DesignProfilesBinding extends ViewDataBinding {
    public final ActivityBarLayout activityBarLayout;
    public final ImageView addView;
    public final ImageView updateView;
    public final CommonRecyclerListBindingImpl mainList;
    public ProfilesDesign mSelf;

    protected DesignProfilesBinding(View root, ImageView addView, ImageView updateView, Object bindingComponent,
                                    CommonRecyclerListBindingImpl mainList, ActivityBarLayout activityBarLayout) {
        super(bindingComponent, root, 2);
        this.addView = addView;
        this.updateView = updateView;
        this.mainList = mainList;
        this.activityBarLayout = activityBarLayout;
    }

    public abstract boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object);

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return onFieldChange(localFieldId, fieldId, (BaseObservable) object);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
