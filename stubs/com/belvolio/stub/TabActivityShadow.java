package com.belvolio.stub;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric, standing in for the device, only records tabs; this pass-through shadow and
 * its two siblings let the real LocalActivityManager start the tab activities.
 */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivityGroup {
}
