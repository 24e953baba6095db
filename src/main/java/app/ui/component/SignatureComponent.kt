/*
 * Builds a signature field entirely in code. The view tree holds an optional receiver-name label,
 * input and underline, then a FrameLayout that stacks a SignaturePad under a "SIGN HERE" hint
 * overlay, with a delete button below. The constructor creates each view in its own factory method
 * and only then assembles the tree, so every view field must be set before assembleSignatureLayout
 * runs. Reading the value takes the drawing out of the pad, rejects an all-white one, saves it to
 * a file and returns a PojoImage. Setting a value loads an image and copies its bitmap back into
 * the pad.
 */
package app.ui.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.paket.mile.R
import app.paket.mile.customview.MyEditText
import app.paket.mile.customview.MyTextView
import app.paket.mile.pojo.PojoComponent
import app.paket.mile.pojo.PojoImage
import app.paket.mile.tools.ControllerFile

import com.github.gcacace.signaturepad.views.SignaturePad

import app.style.styleEditText
import app.style.styleFrameLayout
import app.style.styleImageView
import app.style.styleLinearLayout
import app.style.styleTextView
import app.style.styleView

import app.sync.AppGlobals
import app.sync.AppTools
import app.sync.DialogHelper
import app.sync.PrefsStore
import app.sync.SessionManager

class SignatureComponent(context: Context, parentBridge: ComponentBridge, pojoComponent: PojoComponent) : BaseComponent(context, parentBridge, pojoComponent) {


    private val rootLayout: FrameLayout
    private val nameLabel: TextView
    private val contentLayout: LinearLayout
    private val buttonLayout: LinearLayout
    /**
     * Holds the hint overlay; it is hidden when a stroke starts and shown again by the delete
     * button and by setEnabled(true).
     */
    val padLayout: LinearLayout
    private val nameInput: MyEditText
    val signaturePad: SignaturePad
    private val hintLabel: TextView
    private val underline: View
    val previewImage: ImageView
    private val deleteButton: TextView

    init {
        this.rootLayout = createRootLayout(parentBridge)
        this.nameLabel = createNameLabelInstance(context, parentBridge)
        this.contentLayout = createContentLayoutInstance(context, parentBridge)
        this.buttonLayout = createButtonLayoutInstance(context, parentBridge)
        this.padLayout = createPadLayoutInstance(context, parentBridge)
        this.nameInput = createNameInputInstance(context, parentBridge)
        this.signaturePad = createSignaturePadInstance()
        this.hintLabel = createHintLabelInstance(context, parentBridge)
        this.underline = createUnderlineInstance(context, parentBridge)
        this.previewImage = createPreviewImageInstance(context, parentBridge)
        this.deleteButton = createDeleteButtonInstance(context, parentBridge)
        assembleSignatureLayout()
        AppTools.setComponentEnabled(this, pojoComponent.isEnable)
    }

    private fun createRootLayout(parentBridge: ComponentBridge): FrameLayout {
        // The frame is styled from the component's own pojo, while the inner views use new
        // PojoComponent objects with fixed spacing and colours.
        return FrameLayout(context).also {
            it.styleFrameLayout(
                AppTools.parseLayoutSize("MATCH_PARENT"),
                AppTools.parseLayoutSize("FILL_PARENT"),
                pojoComponent,
                parentBridge
            )
        }
    }

    private fun createNameLabelInstance(context: Context, parentBridge: ComponentBridge): TextView {
        val pojoLabel = PojoComponent()
        pojoLabel.textSize = 12f
        pojoLabel.textColor = "#b0bec5"
        pojoLabel.marginBot = 8
        pojoLabel.marginTop = 8
        pojoLabel.height = "WRAP_CONTENT"
        pojoLabel.width = "MATCH_PARENT"
        pojoLabel.paddingLeft = 0
        pojoLabel.paddingRight = 0
        pojoLabel.paddingTop = 0
        pojoLabel.paddingBot = 0
        // An empty label falls back to the fixed text "Name of receiver".
        val labelText = if (pojoComponent.label.isNotEmpty()) pojoComponent.label else "Name of receiver"
        return MyTextView(context).also {
            it.styleTextView(text = labelText, pojoComponent = pojoLabel, bridge = parentBridge)
        }
    }

    private fun createContentLayoutInstance(context: Context, parentBridge: ComponentBridge): LinearLayout {
        val pojoLayout = PojoComponent()
        pojoLayout.paddingLeft = 16
        pojoLayout.paddingRight = 16
        pojoLayout.paddingTop = 8
        pojoLayout.paddingBot = 8
        return LinearLayout(context).also {
            // The outer layout's width and height come from the component's pojo, and its padding
            // is fixed at 16 horizontally and 8 vertically.
            it.styleLinearLayout(
                AppTools.parseLayoutSize(pojoComponent.width),
                AppTools.parseLayoutSize(pojoComponent.height),
                pojoComponent = pojoLayout,
                bridge = parentBridge
            )
        }
    }

    private fun createButtonLayoutInstance(context: Context, parentBridge: ComponentBridge): LinearLayout {
        val pojoLayout = PojoComponent()
        pojoLayout.paddingLeft = 16
        pojoLayout.paddingRight = 16
        pojoLayout.paddingTop = 8
        pojoLayout.paddingBot = 8
        pojoLayout.gravity = "CENTER_HORIZONTAL"
        return LinearLayout(context).also {
            it.styleLinearLayout(
                AppTools.parseLayoutSize("MATCH_PARENT"),
                AppTools.parseLayoutSize("WRAP_CONTENT"),
                pojoComponent = pojoLayout,
                bridge = parentBridge
            )
        }
    }

    private fun createPadLayoutInstance(context: Context, parentBridge: ComponentBridge): LinearLayout {
        val pojoLayout = PojoComponent()
        pojoLayout.height = "MATCH_PARENT"
        pojoLayout.width = "MATCH_PARENT"
        pojoLayout.gravity = "CENTER"
        return LinearLayout(context).also {
            it.styleLinearLayout(
                AppTools.parseLayoutSize("MATCH_PARENT"),
                AppTools.parseLayoutSize("MATCH_PARENT"),
                pojoComponent = pojoLayout,
                bridge = parentBridge
            )
        }
    }

    private fun createNameInputInstance(context: Context, parentBridge: ComponentBridge): MyEditText {
        val pojoInput = PojoComponent()
        pojoInput.marginTop = 0
        pojoInput.paddingLeft = 0
        pojoInput.paddingRight = 0
        pojoInput.paddingTop = 0
        pojoInput.paddingBot = 0
        pojoInput.textSize = pojoComponent.textSize
        pojoInput.height = "WRAP_CONTENT"
        pojoInput.width = "MATCH_PARENT"
        // An empty gravity on the component makes the input default to "LEFT".
        pojoInput.gravity = if (pojoComponent.gravity.isEmpty()) "LEFT" else pojoComponent.gravity
        val input = MyEditText(context).also {
            it.styleEditText(textHint = pojoComponent.hint, pojoComponent = pojoInput, bridge = parentBridge)
        }
        input.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> handleNameFocus(parentBridge, this, v, hasFocus) }
        return input
    }

    private fun createSignaturePadInstance(): SignaturePad {
        // With a null root the attach flag has no effect and inflate returns the layout's root
        // view, which the cast requires to be a SignaturePad.
        return LayoutInflater.from(context).inflate(R.layout.my_signature_pad, null, true) as SignaturePad
    }

    private fun createHintLabelInstance(context: Context, parentBridge: ComponentBridge): TextView {
        val pojoHint = PojoComponent()
        pojoHint.textSize = 13f
        pojoHint.marginTop = 4
        pojoHint.marginBot = 4
        pojoHint.paddingLeft = 0
        pojoHint.paddingRight = 0
        pojoHint.paddingTop = 0
        pojoHint.paddingBot = 0
        pojoHint.height = "WRAP_CONTENT"
        pojoHint.width = "WRAP_CONTENT"
        pojoHint.textColor = "#ae858585"
        return MyTextView(context).also {
            it.styleTextView(text = "SIGN HERE", pojoComponent = pojoHint, bridge = parentBridge)
        }
    }

    private fun createUnderlineInstance(context: Context, parentBridge: ComponentBridge): View {
        val pojoUnderline = PojoComponent()
        pojoUnderline.background = "#1e000000"
        pojoUnderline.marginBot = 8
        pojoUnderline.paddingLeft = 16
        pojoUnderline.paddingRight = 16
        pojoUnderline.paddingTop = 0
        pojoUnderline.paddingBot = 0
        return View(context).also {
            // Only the underline's height comes from the component, through underlineHeight; its
            // colour and spacing are fixed.
            it.styleView(height = pojoComponent.underlineHeight, pojoComponent = pojoUnderline, bridge = parentBridge)
        }
    }

    private fun createPreviewImageInstance(context: Context, parentBridge: ComponentBridge): ImageView {
        return ImageView(context).also {
            // pojoComponent.value is passed as the first image source for the preview.
            it.styleImageView(AppTools.parseLayoutSize("MATCH_PARENT"), AppTools.parseLayoutSize("MATCH_PARENT"), pojoComponent.value, pojoComponent, parentBridge)
        }
    }

    private fun createDeleteButtonInstance(context: Context, parentBridge: ComponentBridge): TextView {
        val pojoDelete = PojoComponent()
        pojoDelete.textSize = 13f
        pojoDelete.textColor = "#02a8f3"
        pojoDelete.marginTop = 4
        pojoDelete.marginBot = 4
        pojoDelete.paddingLeft = 16
        pojoDelete.paddingRight = 16
        pojoDelete.paddingTop = 0
        pojoDelete.paddingBot = 0
        return MyTextView(context).also {
            it.styleTextView(text = "DELETE SIGNATURE", pojoComponent = pojoDelete, bridge = parentBridge)
        }
    }

    private fun assembleSignatureLayout() {
        // Both branches build the same pad and button section, and showNameOfReceiver only adds
        // the label, input and underline above it. The pad is added to the frame before padLayout,
        // so the hint overlay is drawn on top of the pad.
        if (pojoComponent.showNameOfReceiver) {
            contentLayout.addView(nameLabel)
            contentLayout.addView(nameInput)
            contentLayout.addView(underline)
            rootLayout.addView(signaturePad)
            padLayout.addView(hintLabel)
            rootLayout.addView(padLayout)
            contentLayout.addView(rootLayout)
            buttonLayout.addView(deleteButton)
            contentLayout.addView(buttonLayout)
        } else {
            rootLayout.addView(signaturePad)
            padLayout.addView(hintLabel)
            rootLayout.addView(padLayout)
            contentLayout.addView(rootLayout)
            buttonLayout.addView(deleteButton)
            contentLayout.addView(buttonLayout)
        }
        // Starting a stroke hides the hint overlay; clearing and finishing leave it as it is.
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onClear() {}
            override fun onSigned() {}
            override fun onStartSigning() {
                padLayout.visibility = View.GONE
            }
        })
        deleteButton.setOnClickListener { view -> handleDeleteClick(this, view) }
    }

    /**
     * On focus the bridge is asked to refresh its layout, and if the trimmed text is exactly "0"
     * the cursor goes to position 0.
     */
    private fun handleNameFocus(parentBridge: ComponentBridge, component: SignatureComponent, view: View, hasFocus: Boolean) {
        if (hasFocus) {
            parentBridge.refreshLayout()
            if (component.nameInput.text.toString().trim() == "0") {
                component.nameInput.setSelection(0)
            }
        }
    }

    /**
     * Clearing the pad and showing the hint again returns the field to its unsigned look.
     */
    private fun handleDeleteClick(component: SignatureComponent, view: View) {
        component.signaturePad.clear()
        component.padLayout.visibility = View.VISIBLE
    }

    /**
     * Returns a PojoImage only when the pad holds a non-white mark and, if the receiver name is
     * shown, that name is not blank; in every other case it returns null. Each path dismisses the
     * loading dialog inside its own try, so a failed dismiss does not change the result.
     */
    fun buildSignatureImage(): Any? {
        val loadingDialog = DialogHelper.showLoadingDialog(context)
        var pojoImage: PojoImage?
        var signatureBitmap: android.graphics.Bitmap? = null

        try {
            // The bitmap is read only when signaturePad.isEmpty is false. An OutOfMemoryError while
            // reading it leaves the bitmap null, so the method returns null instead of crashing.
            if (!signaturePad.isEmpty) {
                signatureBitmap = signaturePad.signatureBitmap
            }
        } catch (e: OutOfMemoryError) {
            // Only a garbage collection is requested; the bitmap is not read again.
            java.lang.Runtime.getRuntime().gc()
        }

        if (signatureBitmap != null) {
            // A bitmap with only white pixels counts as not signed
            var isEmpty = true
            val w = signatureBitmap.width
            val h = signatureBitmap.height

            // isEmpty turns false as soon as any scanned pixel differs from Color.WHITE and never
            // becomes true again.
            for (i in 0 until w) {
                for (j in 0 until h) {
                    if (signatureBitmap.getPixel(i, j) != Color.WHITE) {
                        isEmpty = false
                        break
                    }
                }
            }

            if (isEmpty) {
                try {
                    loadingDialog?.dismiss()
                } catch (e: Exception) {}
                
                // The snackbar is anchored on createView(), which returns contentLayout.
                AppTools.showErrorSnackbar(createView(), "Please sign.")
                pojoImage = null
            } else {
                // When the stored task id is blank, it falls back to the first entry of
                // AppGlobals.getFileNames(); if that list is empty as well, the id stays blank.
                var taskId = PrefsStore.getString2("SHARED_SELECTED_TASK_ID", "")
                if (taskId.isBlank() && AppGlobals.getFileNames().isNotEmpty()) {
                    taskId = AppGlobals.getFileNames()[0]
                }
                val userName = PrefsStore.getString2("SHARED_USER_NAME", SessionManager.getUsername())
                
                var fileName = pojoComponent.name
                // For example, name "sig1" gives "signaturePad.sig1", and an empty name gives
                // "signaturePad".
                fileName = if (fileName.isNotEmpty()) "signaturePad.$fileName" else "signaturePad"

                val localFilename = ControllerFile.saveBitmapToFile(signatureBitmap, fileName, taskId, userName)
                val signatureName = nameInput.text.toString()

                pojoImage = PojoImage()
                pojoImage.localFilename = localFilename
                pojoImage.signatureName = signatureName

                try {
                    loadingDialog?.dismiss()
                } catch (e: Exception) {}

                // The file has already been saved when this check runs, yet a blank receiver name
                // still makes the result null.
                if (pojoComponent.showNameOfReceiver && signatureName.isBlank()) {
                    pojoImage = null
                }
            }
        } else {
            try {
                loadingDialog?.dismiss()
            } catch (e: Exception) {}
            pojoImage = null
        }
        return pojoImage
    }

    /**
     * super.createView() is still called, but its result is ignored and contentLayout is the view
     * returned.
     */
    override fun createView(): View {
        super.createView()
        return contentLayout
    }

    /**
     * Reading the value is not a plain getter: it shows a loading dialog, may show a snackbar, and
     * on a signed pad calls saveBitmapToFile each time.
     */
    override fun getValue2(): Any? = buildSignatureImage()

    override fun onValueChange(value: String, oldValue: String) {
        super.onValueChange(value, oldValue)
        // The image is requested at the pad's current width and height, which View reports as 0
        // before layout. On success the preview's drawable must be a BitmapDrawable for the cast,
        // and its bitmap becomes the pad's signature.
        AppTools.loadImageInto(value, previewImage, signaturePad.width, signaturePad.height, object : AppTools.ImageCallback {
            override fun onError() {}
            override fun onSuccess() {
                signaturePad.signatureBitmap = (previewImage.drawable as BitmapDrawable).bitmap
            }
        })
    }

    override fun onValueChangeExtra(value: String, oldValue: String, extra: String) {
        super.onValueChangeExtra(value, oldValue, extra)
        // The extra string holds the receiver name and is put into the name input before the image
        // loads.
        nameInput.setText(extra)
        AppTools.loadImageInto(value, previewImage, signaturePad.width, signaturePad.height, object : AppTools.ImageCallback {
            override fun onError() {}
            override fun onSuccess() {
                signaturePad.signatureBitmap = (previewImage.drawable as BitmapDrawable).bitmap
            }
        })
    }

    /**
     * Disabling hides the delete button and the hint overlay. Enabling shows both, including the
     * overlay when a signature is already drawn.
     */
    override fun setEnabled(isEnabled: Boolean) {
        signaturePad.setEnabled(isEnabled)
        nameInput.setEnabled(isEnabled)
        if (isEnabled) {
            deleteButton.visibility = View.VISIBLE
            padLayout.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.GONE
            padLayout.visibility = View.GONE
        }
    }
}
