package com.github.kr328.clash.design.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

// The bar at the top of a screen, holding its title and actions.
class ActivityBarLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
