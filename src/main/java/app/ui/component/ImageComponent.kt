/*
 * Shows one image inside a ripple-backed container and tracks the image's source string as the
 * component's value. The view is built once in init. onValueChange then records the new source,
 * reloads the image through AppTools.showImage, shows or hides the view, toggles the companion
 * preview component and refills imageData. setBitmap and loadImage change the picture directly,
 * while updateValue changes only the stored source, so callers choose which of the two to keep in
 * step.
 */
package app.ui.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoImage
import app.style.styleImageView
import app.sync.AppTools
import app.sync.ImageHelper
import com.squareup.picasso.Picasso

class ImageComponent(context: Context, parentBridge: ComponentBridge, pojoComponent: PojoComponent) :
    BaseComponent(context, parentBridge, pojoComponent) {
    /**
     * Source of the shown image. The literal string "null" marks no image and is treated apart
     * from the empty string.
     */
    var currentValue: String=""
    var initialValue=""
    /**
     * Refilled by refreshImageSource after each value change.
     */
    var imageData=PojoImage()
    private val imageView: ImageView
    val container = AppTools.createRippleLayout(context)

    override fun setEnabled(enabled: Boolean) {
        imageView.isEnabled = enabled
        container.isEnabled = enabled
    }

    override fun setViewAlpha(alpha: Float) {
        imageView.alpha = alpha
    }

    fun setBitmap(bmp: Bitmap?) {
        if (bmp != null) {
            // Cancels any pending Picasso load so it cannot replace this bitmap when it finishes
            // later. A null bitmap leaves the view untouched.
            Picasso.get().cancelRequest(imageView)
            imageView.setImageBitmap(bmp)
        }
    }

    fun loadImage(imageSource: String) {
        Picasso.get().cancelRequest(imageView)
        AppTools.showImage(imageSource, imageView)
    }

    // Stores the value without reloading the image
    fun updateValue(newValue: String) {
        currentValue = newValue
    }

    /**
     * Placeholder sources are reported as an empty value, so only real sources leave the
     * component.
     */
    override fun getValue2(): Any? = if (ImageHelper.isPlaceholderUrl(currentValue)) "" else currentValue!!

    fun refreshImageSource() {
        imageData.signatureName = pojoComponent.name
        imageData.localFilename =
            if (currentValue != "null") currentValue!!
            else ""
    }

    override fun onValueChange(newValue: String, caller: String) {
        super.onValueChange(newValue, caller)

        currentValue = newValue
        // Labeling results only reload the picture. Visibility and the preview component are left
        // as they are.
        if (caller == "processingImageLabeling") {
            AppTools.showImage(currentValue, imageView)
        } else if (currentValue == "null" && initialValue.isBlank()) {
            imageView.setImageDrawable(null)
            imageView.visibility = View.GONE
            updatePreviewVisibility()
        } else {
            if (!imageView.isShown) imageView.visibility = View.VISIBLE
            AppTools.showImage(currentValue, imageView)
            updatePreviewVisibility()
        }
        refreshImageSource()
    }


    /**
     * The preview is the component named with this name plus "Preview", e.g. "photo" gives
     * "photoPreview". It is shown only for a non-blank source other than "null" that holds no "$"
     * variable reference.
     */
    fun updatePreviewVisibility() {
        (bridge?.findComponent(pojoComponent.name + "Preview"))?.setVisibility2(
            if (!currentValue!!.contains("$") && currentValue!!.isNotBlank() && currentValue != "null") "visible" else "gone")
    }

    init {
        imageView = ImageView(context)
        imageView.styleImageView(
            AppTools.parseLayoutSize(pojoComponent.width),
            AppTools.parseLayoutSize(pojoComponent.height),
            pojoComponent.value,
            pojoComponent,
            parentBridge
        )
        initialValue=pojoComponent.value
        imageView.tag = pojoComponent.name

        if (!pojoComponent.background.isNullOrEmpty()) imageView.setBackgroundColor(Color.parseColor(pojoComponent.background))
        // Click actions go on the ripple container. ScrollableLayoutComponent adds this container
        // for IMAGE children rather than the view that createView returns.
        runActions(container, pojoComponent.onClick, null)
        container.addView(imageView)
    }

    override fun createView(): ImageView {
        super.createView()
        return imageView
    }

    /**
     * Null when no drawable is set or the drawable is not a BitmapDrawable. The second case also
     * shows a short toast.
     */
    val bitmap2: Bitmap?
        get() {
            var b: Bitmap? = null
            val d = imageView.drawable
            try {
                if (d != null) b = (d as BitmapDrawable).bitmap
            } catch (e: ClassCastException) {
                Toast.makeText(context, "Image is not drawable image!", Toast.LENGTH_SHORT).show()
            }
            return b
        }

}
