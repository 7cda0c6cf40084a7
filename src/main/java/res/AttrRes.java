package res;

import com.google.android.material.R;

public final class AttrRes {
    public static final int bottomSheetDialogTheme = R.attr.bottomSheetDialogTheme;
}
