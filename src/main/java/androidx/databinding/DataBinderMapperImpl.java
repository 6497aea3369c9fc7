package androidx.databinding;

import android.view.View;

import com.github.kr328.clash.design.databinding.CommonRecyclerListBindingImpl;
import com.lmwd.nt.R;

// Stands for the mapper the data-binding compiler would generate: DataBindingUtil binds included layouts through it.
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.common_recycler_list ? new CommonRecyclerListBindingImpl(view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
