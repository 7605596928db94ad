/*
 * Each overload of m forwards a single property read, property write or method call to the
 * platform object passed in, and returns whatever that call yields. Callers pick an overload
 * purely by the argument types, since every member shares the name m. The object keeps no fields,
 * so calls need no set-up and may come in any order, and each call touches only its own arguments.
 */
package androidx.activity

/**
 * Static wrappers around platform calls that only exist on newer API levels.
 */
object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    final fun m(layer: androidx.constraintlayout.helper.widget.Layer): Float {
        // Reads the view's elevation, which is in pixels.
        return layer.elevation
    }

    @JvmStatic
    final fun m(imageFilterButton: androidx.constraintlayout.utils.widget.ImageFilterButton, viewOutlineProvider: android.view.ViewOutlineProvider?) {
        // Passing null removes the outline provider, so a later clip-to-outline call has no shape
        // to clip against.
        imageFilterButton.outlineProvider = viewOutlineProvider
    }

    @JvmStatic
    final fun m(constraintHelper: androidx.constraintlayout.widget.ConstraintHelper): Float {
        return constraintHelper.elevation
    }

    @JvmStatic
    final fun m(virtualLayout: androidx.constraintlayout.widget.VirtualLayout): Float {
        return virtualLayout.elevation
    }

    @JvmStatic
    final fun m(componentDialog: androidx.activity.ComponentDialog): android.window.OnBackInvokedDispatcher {
        return componentDialog.onBackInvokedDispatcher
    }

    @JvmStatic
    final fun m(configuration: android.content.res.Configuration, colorMode: Int) {
        // The value is stored as given, with no check against the color-mode flags.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    final fun m(layoutParams: android.view.WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Only the params object changes; the window sees the new mode once these params are
        // applied to it.
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    // === IMAGE FILTER BUTTON HELPERS ===
    @JvmStatic
    final fun m(imageFilterButton: androidx.constraintlayout.utils.widget.ImageFilterButton) {
        // Makes the view ask its outline provider again, which is needed after anything the
        // outline depends on changes.
        imageFilterButton.invalidateOutline()
    }

    @JvmStatic
    final fun m(imageFilterButton: androidx.constraintlayout.utils.widget.ImageFilterButton, clip: Boolean) {
        // When true, drawing is cropped to the outline shape.
        imageFilterButton.clipToOutline = clip
    }

    // === IMAGE FILTER VIEW HELPERS ===
    @JvmStatic
    final fun m(imageFilterView: androidx.constraintlayout.utils.widget.ImageFilterView) {
        imageFilterView.invalidateOutline()
    }

    @JvmStatic
    final fun m(imageFilterView: androidx.constraintlayout.utils.widget.ImageFilterView, viewOutlineProvider: android.view.ViewOutlineProvider?) {
        imageFilterView.outlineProvider = viewOutlineProvider
    }

    @JvmStatic
    final fun m(imageFilterView: androidx.constraintlayout.utils.widget.ImageFilterView, clip: Boolean) {
        imageFilterView.clipToOutline = clip
    }

    // === MOTION BUTTON HELPERS ===
    @JvmStatic
    final fun m(motionButton: androidx.constraintlayout.utils.widget.MotionButton) {
        // Same outline refresh as the other widget overloads, applied here to a motion button.
        motionButton.invalidateOutline()
    }

    @JvmStatic
    final fun m(motionButton: androidx.constraintlayout.utils.widget.MotionButton, viewOutlineProvider: android.view.ViewOutlineProvider?) {
        motionButton.outlineProvider = viewOutlineProvider
    }

    @JvmStatic
    final fun m(motionButton: androidx.constraintlayout.utils.widget.MotionButton, clip: Boolean) {
        motionButton.clipToOutline = clip
    }

    // === MOTION LABEL HELPERS ===
    @JvmStatic
    final fun m(motionLabel: androidx.constraintlayout.utils.widget.MotionLabel) {
        motionLabel.invalidateOutline()
    }

    @JvmStatic
    final fun m(motionLabel: androidx.constraintlayout.utils.widget.MotionLabel, viewOutlineProvider: android.view.ViewOutlineProvider?) {
        motionLabel.outlineProvider = viewOutlineProvider
    }

    @JvmStatic
    final fun m(motionLabel: androidx.constraintlayout.utils.widget.MotionLabel, clip: Boolean) {
        // When true, the label's drawing is cropped to its outline.
        motionLabel.clipToOutline = clip
    }

    @JvmStatic
    final fun m(coordinatorLayout: androidx.coordinatorlayout.widget.CoordinatorLayout, context: android.content.Context, styleable: IntArray, attributeSet: android.util.AttributeSet?, typedArray: android.content.res.TypedArray, defStyleAttr: Int, defStyleRes: Int) {
        // Hands the styleable's attribute-source data to the platform method, with the arguments
        // in the same order, so layout inspection can show where each attribute value came from.
        coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes)
    }
}
