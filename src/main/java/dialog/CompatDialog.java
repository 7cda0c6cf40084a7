package dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

public class CompatDialog extends AppCompatDialog {

    public CompatDialog(Context context, int theme) {
        super(context, theme);
    }

    public boolean requestFeature(int featureId) {
        return supportRequestWindowFeature(featureId);
    }
}
