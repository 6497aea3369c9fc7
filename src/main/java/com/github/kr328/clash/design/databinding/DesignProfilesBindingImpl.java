/*
 * Binds the profiles screen layout to its design object: it reads insets from the design's surface
 * to pad the root and the activity bar, passes the same insets to the included list binding, and
 * wires two click callbacks that queue requests on the design. Observed changes only set bits in
 * mDirtyFlags, and executeBindings later consumes those bits under the object lock to decide which
 * views to touch. The included list binding is invalidated, queried and executed together with
 * this one, so both rebind as one unit.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.ProfilesDesign;
import com.github.kr328.clash.design.ProfilesDesign.Request;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.lmwd.nt.R;

public final class DesignProfilesBindingImpl extends DesignProfilesBinding implements OnClickListener.Listener {
    /**
     * Source id 1 (update button, queues UpdateAll); mCallback30 uses source id 2 (add button,
     * queues Create).
     */
    public final OnClickListener mCallback29;
    public final OnClickListener mCallback30;
    /**
     * Bit 1: surface object replaced; bit 2: list binding replaced; bit 8: a surface property
     * changed; bit 16: full rebind.
     */
    public long mDirtyFlags;
    public final CoordinatorLayout mboundView0;
    /**
     * Seven binding slots: 0 is the root, 1 the activity bar and 5 the included list.
     */
    public static final IncludedLayouts sIncludes = new IncludedLayouts(7);
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sIncludes.setIncludes(0, new String[]{"common_recycler_list"}, new int[]{5},
                new int[]{R.layout.common_recycler_list});
        sViewsWithIds.put(R.id.update_layout, 6);
    }

    public DesignProfilesBindingImpl(View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 7, sIncludes, sViewsWithIds));
    }

    private DesignProfilesBindingImpl(View root, Object[] bindings) {
        // Slot 1 becomes the activity bar and slot 5 the list binding; slot 2 is tagged below but
        // not kept.
        super(root, (ImageView) bindings[4], (ImageView) bindings[3], null, (CommonRecyclerListBindingImpl) bindings[5], (ActivityBarLayout) bindings[1]);
        // All bits set here, then invalidateAll narrows them to 16 at the end of the constructor.
        this.mDirtyFlags = -1L;
        this.activityBarLayout.setTag(null);
        this.addView.setTag(null);
        if (this.mainList != null) {
            // Linking back lets the list binding route its rebind requests through this binding.
            this.mainList.mContainingBinding = this;
        }
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[2]).setTag(null);
        this.updateView.setTag(null);
        setRootTag(root);
        // These ids are the sourceId values later passed to _internalCallbackOnClick.
        this.mCallback29 = new OnClickListener(this, 1);
        this.mCallback30 = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void invalidateAll() {
        synchronized (this) {
            // Assigned rather than ORed, because bit 16 alone already forces every update below.
            this.mDirtyFlags = 16L;
        }
        // The list binding keeps its own flags, so it must be invalidated separately.
        this.mainList.invalidateAll();
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included list also counts as pending here.
        return this.mainList.hasPendingBindings();
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable object) {
        // Local id 0 is the surface registered in executeBindings; id 1 is the list binding.
        if (localFieldId != 0) {
            if (localFieldId != 1) {
                return false;
            }
            return onChangeMainList(fieldId);
        }
        return onChangeSelfSurface(fieldId);
    }

    public final boolean onChangeSelfSurface(int fieldId) {
        // field id 0 means the whole object changed
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        }
        // Other property ids return false, so no rebind is scheduled.
        if (fieldId != 16) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 8;
        }
        return true;
    }

    private boolean onChangeMainList(int fieldId) {
        // Only a whole-object change of the list marks it dirty.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        long dirtyFlags;
        int insetsTopPadding = 0;
        int insetsStartPadding;
        int insetsEndPadding;
        // Snapshot and clear under the lock; changes arriving mid-pass set fresh bits for the next
        // pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        Design design = this.mSelf;
        // Mask 29 keeps bits 16, 8, 4 and 1; after invalidateAll, 16 & 29 = 16, so paddings are
        // applied, but a lone list change (2) gives 0 and skips them.
        long dirtyFlags2 = 29 & dirtyFlags;
        Insets selfSurfaceInsets = null;
        if (dirtyFlags2 != 0) {
            Surface selfSurface = design != null ? design.surface : null;
            // Re-registers slot 0 on the current surface, so a replaced surface is watched instead
            // of the old one.
            updateRegistration(0, selfSurface);
            if (selfSurface != null) {
                selfSurfaceInsets = selfSurface.insets;
            }
            if (selfSurfaceInsets != null) {
                insetsEndPadding = selfSurfaceInsets.end;
                insetsStartPadding = selfSurfaceInsets.start;
                insetsTopPadding = selfSurfaceInsets.top;
            } else {
                insetsStartPadding = 0;
                insetsEndPadding = 0;
            }
        } else {
            insetsStartPadding = 0;
            insetsEndPadding = 0;
        }
        if (dirtyFlags2 != 0) {
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, insetsTopPadding);
            this.mainList.setInsets(selfSurfaceInsets);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, insetsStartPadding);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, insetsEndPadding);
        }
        // Listeners are set only on a full rebind because the callback objects never change.
        if ((dirtyFlags & 16) != 0) {
            this.addView.setOnClickListener(this.mCallback30);
            this.updateView.setOnClickListener(this.mCallback29);
        }
        // Runs every pass, even when this binding had no dirty bits.
        this.mainList.executeBindingsInternal();
    }

    @Override // com.github.kr328.clash.design.generated.callback.OnClickListener.Listener
    public final void _internalCallbackOnClick(int sourceId) {
        if (sourceId == 1) {
            ProfilesDesign profilesDesign = this.mSelf;
            if (profilesDesign != null) {
                // start the refresh animation before sending the request
                profilesDesign.binding.updateView.startAnimation(profilesDesign.rotateAnimation);
                profilesDesign.requests.offer(Request.UpdateAll.INSTANCE);
                return;
            }
            return;
        }
        if (sourceId == 2) {
            Design design = this.mSelf;
            if (design != null) {
                // The add button queues a single Create request.
                design.requests.offer(Request.Create.INSTANCE);
            }
        }
    }
}
