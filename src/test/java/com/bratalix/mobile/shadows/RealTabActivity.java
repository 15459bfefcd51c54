package com.bratalix.mobile.shadows;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Host fix: replaces ShadowTabActivity (its getTabHost() is detached) so the real one runs. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
