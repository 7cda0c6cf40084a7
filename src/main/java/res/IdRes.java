package res;

import com.google.android.material.R;

public final class IdRes {
    public static final int bottomSheet = R.id.design_bottom_sheet;
    public static final int coordinator = R.id.coordinator;
    public static final int touchOutside = R.id.touch_outside;
}
