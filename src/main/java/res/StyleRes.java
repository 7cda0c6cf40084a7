package res;

import com.google.android.material.R;

public final class StyleRes {
    public static final int bottomSheetDialogDefault = R.style.Theme_Design_Light_BottomSheetDialog;
}
