package com.belvolio.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric host configuration: lets the real TabHost run (see TabActivityShadow). */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
