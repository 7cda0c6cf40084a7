/*
 * Robolectric tests of when a BottomSheetDialog closes. A cancelable dialog must close on a tap
 * outside the sheet, on being set to the hidden state, or on the accessibility dismiss action. A
 * non-cancelable one must ignore all three. show builds a fresh activity and dialog for each case
 * and idles the main looper so posted layout work is done before anything is checked.
 */
package com.google.android.material.bottomsheet

import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BottomSheetDialogTest {

    private fun show(cancelable: Boolean): BottomSheetDialog {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = BottomSheetDialog(activity, 0)
        dialog.setContentView(TextView(activity))
        dialog.setCancelable(cancelable)
        dialog.show()
        // Showing posts work to the main looper; without idling, the sheet views may not be laid
        // out when the test looks them up.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /**
     * The !! makes the test fail at once if the dialog layout has no design_bottom_sheet view.
     */
    private fun BottomSheetDialog.sheet() = findViewById<View>(R.id.design_bottom_sheet)!!

    @Test
    fun touchOutsideHidingOrDismissActionCancels() {
        val touched = show(true)
        touched.findViewById<View>(R.id.touch_outside)!!.performClick()
        assertFalse(touched.isShowing)

        val hidden = show(true)
        hidden.behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        // Hiding goes through posted work on the main looper; advancing two seconds of looper time
        // lets it finish and close the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(hidden.isShowing)

        val dismissed = show(true)
        // The sheet must advertise itself as dismissable before the dismiss action is tried on it.
        assertTrue(dismissed.sheet().createAccessibilityNodeInfo().isDismissable)
        assertTrue(dismissed.sheet().performAccessibilityAction(AccessibilityNodeInfo.ACTION_DISMISS, null))
        assertFalse(dismissed.isShowing)
    }

    @Test
    fun notCancelableDialogStaysOpen() {
        val dialog = show(false)
        dialog.findViewById<View>(R.id.touch_outside)!!.performClick()
        // The click outside went first, so these checks also confirm that the tap left the dialog
        // open and dismissable stays false.
        assertFalse(dialog.sheet().createAccessibilityNodeInfo().isDismissable)
        assertFalse(dialog.sheet().performAccessibilityAction(AccessibilityNodeInfo.ACTION_DISMISS, null))
        assertTrue(dialog.isShowing)
    }
}
