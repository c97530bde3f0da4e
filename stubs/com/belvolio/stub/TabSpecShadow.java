package com.belvolio.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Robolectric host configuration: lets the real TabSpec run (see TabActivityShadow). */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
