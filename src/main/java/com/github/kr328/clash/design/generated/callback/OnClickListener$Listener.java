package com.github.kr328.clash.design.generated.callback;

public interface OnClickListener$Listener {
    void _internalCallbackOnClick(int sourceId);
}
