package res;

import com.google.android.material.R;

public final class LayoutRes {
    public static final int sheetContainer = R.layout.design_bottom_sheet_dialog;
}
