package com.bratalix.mobile.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host fix: ShadowActivity answers getParent() from a field of its own; a tab child's real parent is mParent. */
@Implements(Activity.class)
public class RealParentActivity extends ShadowActivity {
    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
