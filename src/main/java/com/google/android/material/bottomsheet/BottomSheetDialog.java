/*
 * Hosts dialog content inside a bottom sheet. Each setContentView call wraps the content in an
 * inflated container whose sheet frame is driven by a BottomSheetBehavior. That behavior is built
 * lazily once and then shared by cancel, onStart and setCancelable. Outside taps, the
 * accessibility dismiss action and hiding the sheet all lead to cancel. cancel either cancels at
 * once or, when dismissWithAnimation is set, slides the sheet to hidden and lets the state
 * callback finish the cancel. The cancelable flag also decides whether the behavior lets the sheet
 * be hidden by dragging.
 */
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.R;

public class BottomSheetDialog extends AppCompatDialog {
    private BottomSheetBehavior<FrameLayout> behavior;
    private FrameLayout container;
    /**
     * When true, cancel first animates the sheet to hidden, and the real cancel then comes from
     * the state callback once the sheet reaches that state.
     */
    boolean dismissWithAnimation;
    /**
     * Marks canceledOnTouchOutside as resolved, either by an explicit setter call or by one read
     * of the theme attribute; until then the field's default is not used.
     */
    private boolean canceledOnTouchOutsideSet;
    boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    /**
     * Registered on the behavior when the container is built; it turns the hidden state into a
     * dialog cancel, completing the animated dismiss started by cancel.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float slideOffset) {
        }

        @Override
        public void onStateChanged(View view, int newState) {
            // State 5: the sheet has been hidden
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // The sheet is already hidden here, so cancel takes its super.cancel branch
                // instead of asking the behavior to hide again.
                BottomSheetDialog.this.cancel();
            }
        }
    };

    public BottomSheetDialog(Context context, int theme) {
        // Theme resolution runs in a static helper because it must happen before the superclass
        // constructor runs.
        super(context, getThemeResId(context, theme));
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // Without an explicit theme, use the themed attribute or the default style
    private static int getThemeResId(Context context, int theme) {
        if (theme != 0) {
            return theme;
        }
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, typedValue, true)) {
            return typedValue.resourceId;
        }
        return R.style.Theme_Design_Light_BottomSheetDialog;
    }

    /**
     * Builds the container and its behavior on the first call and reuses both afterwards. Hideable
     * follows the cancelable value current at creation time, so a non-cancelable dialog's sheet
     * cannot be dragged away.
     */
    private FrameLayout ensureContainerAndBehavior() {
        if (this.container == null) {
            FrameLayout frameLayout = (FrameLayout) View.inflate(getContext(), R.layout.design_bottom_sheet_dialog, null);
            this.container = frameLayout;
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(frameLayout.findViewById(R.id.design_bottom_sheet));
            this.behavior = behavior;
            behavior.addBottomSheetCallback(this.bottomSheetCallback);
            this.behavior.setHideable(this.cancelable);
        }
        return this.container;
    }

    /**
     * Returns the whole container rather than the content view, so setContentView installs the
     * coordinator, the outside-touch area and the sheet together. A passed view takes precedence
     * over a layout id; the id is inflated against the coordinator only for layout params, without
     * attaching it.
     */
    private View wrapInBottomSheet(int layoutResId, View view, ViewGroup.LayoutParams layoutParams) {
        ensureContainerAndBehavior();
        CoordinatorLayout coordinatorLayout = this.container.findViewById(R.id.coordinator);
        if (layoutResId != 0 && view == null) {
            view = getLayoutInflater().inflate(layoutResId, coordinatorLayout, false);
        }
        FrameLayout frameLayout = this.container.findViewById(R.id.design_bottom_sheet);
        // Clearing the sheet first makes each setContentView call replace the content instead of
        // stacking it.
        frameLayout.removeAllViews();
        if (layoutParams == null) {
            frameLayout.addView(view);
        } else {
            frameLayout.addView(view, layoutParams);
        }
        coordinatorLayout.findViewById(R.id.touch_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheetDialog dialog = BottomSheetDialog.this;
                // An outside tap cancels only if all three hold: cancelable, currently showing,
                // and outside-close enabled by setter or theme.
                if (dialog.cancelable && dialog.isShowing() && BottomSheetDialog.this.shouldWindowCloseOnTouchOutside()) {
                    BottomSheetDialog.this.cancel();
                }
            }
        });
        ViewCompat.setAccessibilityDelegate(frameLayout, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The dismiss action is advertised only while cancelable, and this is evaluated
                // each time the node info is built.
                if (BottomSheetDialog.this.cancelable) {
                    // 1048576: the dismiss action
                    info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
                    info.setDismissable(true);
                    return;
                }
                info.setDismissable(false);
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS) {
                    BottomSheetDialog dialog = BottomSheetDialog.this;
                    if (dialog.cancelable) {
                        dialog.cancel();
                        return true;
                    }
                }
                // Other actions, and dismiss while not cancelable, fall back to default handling.
                return super.performAccessibilityAction(host, action, args);
            }
        });
        // Consume touches on the sheet so they do not reach the outside view
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return true;
            }
        });
        return this.container;
    }

    @Override
    public void cancel() {
        BottomSheetBehavior<FrameLayout> behavior = getBehavior();
        // Example: with dismissWithAnimation true and the sheet expanded, the first cancel sets
        // the state to hidden. The callback then calls cancel again, the state now equals hidden,
        // and super.cancel runs.
        if (!this.dismissWithAnimation || behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            super.cancel();
        } else {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Creates the container on first access, so callers get a non-null behavior even before any
     * content is set.
     */
    public BottomSheetBehavior<FrameLayout> getBehavior() {
        if (this.behavior == null) {
            ensureContainerAndBehavior();
        }
        return this.behavior;
    }

    boolean shouldWindowCloseOnTouchOutside() {
        if (!this.canceledOnTouchOutsideSet) {
            // Reads the platform attribute from the dialog context's theme once, defaulting to
            // true, then caches it via the set flag.
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(new int[]{android.R.attr.windowCloseOnTouchOutside});
            this.canceledOnTouchOutside = obtainStyledAttributes.getBoolean(0, true);
            obtainStyledAttributes.recycle();
            this.canceledOnTouchOutsideSet = true;
        }
        return this.canceledOnTouchOutside;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            // Drop the translucent status bar and draw the system bar backgrounds instead
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The window fills the screen so the coordinator and its outside-touch area cover
            // everything around the sheet.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = this.behavior;
        // A sheet left hidden, for example after an animated cancel, would be invisible on the
        // next show; resetting it to collapsed brings it back.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            this.behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // The behavior is updated only on a real change; if it does not exist yet,
        // ensureContainerAndBehavior applies the current value when it is created.
        if (this.cancelable != cancelable) {
            this.cancelable = cancelable;
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = this.behavior;
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setHideable(cancelable);
            }
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        super.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // Enabling outside-close forces the local cancelable flag on, so the outside-tap check in
        // the click listener can pass.
        if (canceledOnTouchOutside && !this.cancelable) {
            this.cancelable = true;
        }
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        // Marks the value as explicit, so shouldWindowCloseOnTouchOutside stops consulting the
        // theme.
        this.canceledOnTouchOutsideSet = true;
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(wrapInBottomSheet(layoutResId, null, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapInBottomSheet(0, view, null));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(wrapInBottomSheet(0, view, layoutParams));
    }
}
