/*
 * Builds an editable detail page for one saved user location, with name and description fields, an
 * optional image, and toolbar actions to delete, share or show the marker. Editing the text fields
 * or the image sets the isChanged flag. That flag shows the Save button and makes leaving the page
 * ask for confirmation. Saving copies the field text into userLocationItem and userLocation,
 * passes both to UserLocationsStore and clears the flag on success. Images from the camera or a
 * picked file are decoded inside Future.async, stored on userLocation and shown in imageContainer.
 */
package de.velviren.adfckarten.markers

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.hideKeyboard
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.setupClearButtonWithAction
import de.ralrolix.androidutilkotlin.share
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setBorder
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.HomeActivity
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.misc.AspectRatioImageView
import de.velviren.adfckarten.misc.join

/**
 * userLocationItem carries the name, id and coordinates, and userLocation carries the description
 * and image; both objects are changed in place by save and by the image actions.
 */
class MarkerDetailViewController(
    navigationController: NavigationController,
    val userLocationItem: UserLocationItem,
    val userLocation: UserLocation
) : AppPageViewController(navigationController, "marker-detail") {

    /**
     * Called by show() right after this page is popped; the caller assigns it, and the default
     * does nothing.
     */
    var onShow: () -> Unit = {}
    private val nameField = EditText(context).apply {
        isSingleLine = true
        this.textSize = AppStyle.config.mediumTextSize
        setTextColor(AppStyle.config.contentTextColor)
        setBorder()
        // The initial text is set before the shared watcher is attached in init, so filling the
        // field does not count as a change.
        setText(userLocationItem.name)
        setupClearButtonWithAction()
    }
    private val descriptionField = EditText(context).apply {
        setLines(5)
        this.textSize = AppStyle.config.mediumTextSize
        setTextColor(AppStyle.config.contentTextColor)
        setBorder()
        gravity = Gravity.TOP or Gravity.LEFT
        setText(userLocation.description)
    }
    /**
     * Holds at most one AspectRatioImageView, because every replacement or deletion calls
     * removeAllViews first.
     */
    private val imageContainer = FrameLayout(context)
    private val deleteImageButton = AppStyle.textButton(context, context.getString(R.string.delete_image)) {
        deleteImage()
    }.apply {
        setTextColor(AppStyle.config.negativeColor)

    }
    /**
     * Becomes true on any text edit, image change or image deletion, and becomes false only after
     * a successful save.
     */
    private val isChanged = Property(false)

    init {
        navigationBar.setTitle(R.string.marker)

        val rootView = ColumnView(context).apply {
            setPaddingDp(
                left = AppStyle.config.pageMarginDp,
                top = AppStyle.config.mediumSpaceDp,
                right = AppStyle.config.pageMarginDp,
                bottom = AppStyle.config.mediumSpaceDp
            )
            add(AppViews.labelView(context, R.string.name), horizontalAlignment = HorizontalAlignment.Left)
            add(
                nameField.wrapped(),
                horizontalAlignment = HorizontalAlignment.Fill
            )
            addSpace(AppStyle.config.largeSpaceDp)
            add(AppViews.labelView(context, R.string.description), horizontalAlignment = HorizontalAlignment.Left)
            add(
                descriptionField.wrapped(),
                horizontalAlignment = HorizontalAlignment.Fill
            )
            addSpace(AppStyle.config.largeSpaceDp)
            add(imageContainer, horizontalAlignment = HorizontalAlignment.Fill)
            addSpace(AppStyle.config.largeSpaceDp)
            // An image view is added at start only when the location already has an image.
            userLocation.image?.let { image ->
                imageContainer.addView(
                    AspectRatioImageView(context).apply {
                        setImageBitmap(image)
                    }, LayoutParamConstants.fillWrap
                )
            }
            add(AppStyle.textButton(context, "Take photo") {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val file = Config.shared.takePhotoFile
                // The authority is the package name plus ".provider"; getUriForFile throws if no
                // FileProvider is configured for that authority.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.applicationContext.packageName}.provider",
                    file
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

                // resolveActivity returns null when no installed app can handle the intent, and
                // then only the toast is shown.
                if (intent.resolveActivity(HomeActivity.shared.packageManager) != null) {
                    HomeActivity.shared.startActivityForResult(intent) { resultCode, _ ->
                        when (resultCode) {
                            Activity.RESULT_OK -> {
                                // The photo is read back from the same uri that was passed as
                                // EXTRA_OUTPUT, not from the result intent; any result code other
                                // than RESULT_OK is ignored.
                                setImage(uri)
                            }

                        }
                    }
                } else {
                    Toast.makeText(context, R.string.function_not_available_on_device, Toast.LENGTH_LONG).show()
                }
            })
            addSpace(AppStyle.config.largeSpaceDp)
            add(AppStyle.textButton(context, "Select image file") {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"

                if (intent.resolveActivity(HomeActivity.shared.packageManager) != null) {
                    HomeActivity.shared.startActivityForResult(intent) { result, data ->
                        if (result == Activity.RESULT_OK)
                            // data?.data can be null, and setImage returns early in that case.
                            setImage(data?.data)
                    }
                } else {
                    Toast.makeText(context, R.string.function_not_available_on_device, Toast.LENGTH_LONG).show()
                }
            })
            addSpace(AppStyle.config.largeSpaceDp)
            add(deleteImageButton)
            addSpace(AppStyle.config.largeSpaceDp)
        }
        setContentView(rootView.scrolled())

        val deleteAction = AppViews.iconActionButton(context, R.drawable.trash, AppStyle.config.toolbarTintColor) {
            delete()
        }
        val shareAction = AppStyle.tintedButton(context, R.drawable.share) { share() }
        val showAction =
            AppViews.iconActionButton(context, R.drawable.goto_, AppStyle.config.positiveColor) { show() }
        toolbar.items = arrayOf(toolbar.flexibleSpace(), deleteAction, shareAction, showAction)

        val saveButton =
            AppStyle.textButton(context, context.getString(R.string.save)) { save() }

        navigationBar.setRightItem(saveButton)

        // One watcher serves both fields, and any text change sets the flag; nothing in the
        // watcher resets it.
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isChanged.value = true
            }

            override fun afterTextChanged(s: Editable?) {}
        }

        nameField.addTextChangedListener(watcher)
        descriptionField.addTextChangedListener(watcher)

        // The Save button is visible only while isChanged is true; the delete-image button is
        // recomputed in the same callback from whether userLocation still holds an image.
        isChanged.bind {
            saveButton.visibility = if (it) View.VISIBLE else View.GONE
            deleteImageButton.visibility = if (userLocation.image == null) View.GONE else View.VISIBLE
        }
    }

    override fun willDisappear() {
        super.willDisappear()
        val nc = navigationController
        // Asks only when there are unsaved changes and hasParentViewController(this) is false.
        // setCancelable(false) forces a choice, and the discard button just closes the dialog.
        if (isChanged.value && !nc.hasParentViewController(this)) {
            AlertDialog.Builder(context)
                .setTitle(R.string.save_changes)
                .setPositiveButton(R.string.save) { _, _ ->
                    save()
                }
                .setNegativeButton(R.string.discard_changes) { _, _ -> }
                .setCancelable(false)
                .show()
        }
    }

    override fun goBack() {
        // Leaving without changes needs no confirmation; otherwise super.goBack runs only after
        // the user confirms.
        if (isChanged.value) {
            val message = context.getString(R.string.really_discard_changes)
            context.confirm(message) {
                super.goBack()
            }
        } else {
            super.goBack()
        }
    }

    private fun save() {
        view.hideKeyboard()
        // The field text is written into the model objects before the store call, so those objects
        // hold the edits even if saving fails. The flag stays true on failure, so Save remains
        // visible.
        userLocationItem.name = nameField.text.toString()
        userLocation.description = descriptionField.text.toString()
        context.showProgress(context.getString(R.string.saving)) {
            UserLocationsStore.shared().saveItemDetails(userLocationItem, userLocation)
        }.onSuccess {
            isChanged.value = false
        }
    }

    private fun delete() {
        context.confirm(R.string.really_delete_user_location) {
            context.showProgress(context.getString(R.string.deleting)) {
                // Deletes by id; if unsaved edits exist, the following goBack still asks whether
                // to discard them.
                UserLocationsStore.shared().deleteItem(userLocationItem.id)
            }.onSuccess {
                goBack()
            }
        }
    }

    private fun share() {
        // Uses the current field text rather than the stored values, so unsaved edits are shared
        // too.
        val name = nameField.text.toString()
        // The description and "lat,lon" are joined with a newline; for example, description
        // "Bench" with lat 52.5 and lon 13.4 gives "Bench\n52.5,13.4".
        val shareText = listOf(
            descriptionField.text.toString(),
            "${userLocationItem.lat},${userLocationItem.lon}"
        ).join("\n")
        val image = userLocation.image
        // With an image, the bitmap is compressed as JPEG at quality 75 into the stream supplied
        // by share; without one, only text is shared.
        if (image != null) {
            HomeActivity.shared.share(
                context.getString(R.string.marker) + " ($name)",
                "image/jpeg",
                "markerImage.jpg",
                { stream -> image.compress(Bitmap.CompressFormat.JPEG, 75, stream) },
                shareText
            )
        } else {
            HomeActivity.shared.share(context.getString(R.string.marker) + " ($name)", shareText)
        }
    }

    private fun show() {
        // Pops this page first, then runs the callback.
        navigationController.popViewControllerAnimated()
        onShow()
    }

    private fun setImage(uri: Uri?) {
        if (uri == null) {
            return
        }
        // Replacing an existing image needs confirmation; the first image is set directly.
        if (userLocation.image != null) {
            context.confirm(R.string.really_replace_existing_image) {
                setImage2(uri)
            }
        } else {
            setImage2(uri)
        }
    }

    private fun setImage2(uri: Uri) {
        context.showProgress(R.string.loading) {
            Future.async {
                // use closes the stream after decoding; if openInputStream returns null, the block
                // yields null instead of throwing.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
        }.onSuccess { bitmap ->
            userLocation.image = bitmap
            isChanged.value = true

            // Clears the previous image view so the container shows only the new bitmap.
            imageContainer.removeAllViews()
            imageContainer.addView(
                AspectRatioImageView(context).apply {
                    setImageBitmap(bitmap)
                }, LayoutParamConstants.fillWrap
            )
        }
    }

    private fun deleteImage() {
        context.confirm(R.string.really_delete_image) {
            // Only the in-memory model and the view are cleared; the store changes when the user
            // saves.
            userLocation.image = null
            imageContainer.removeAllViews()
            isChanged.value = true
        }
    }
}
