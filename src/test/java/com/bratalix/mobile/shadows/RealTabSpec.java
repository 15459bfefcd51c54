package com.bratalix.mobile.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Host fix: replaces Robolectric's ShadowTabSpec so the real TabSpec code runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
