/*
 * Builds the info page: a scrolling column with the app icon, name and version, then full-width
 * buttons for the imprint, privacy, terms and help web pages, feedback email, store rating and
 * moving map data, plus a keep-screen-on checkbox. Each button is made by button() and runs one
 * private method on click. Those methods either push a new controller onto the shared navigation
 * controller or start an external intent. The checkbox stays linked to its setting through the
 * bindings field until didDisappear disposes it.
 */
package de.velviren.adfckarten.info_screen

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat

import de.ralrolix.androidutilkotlin.startActivitySafely
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.withTintColor
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.App
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.BuildConfig
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.MoveMapExternalFilesDirViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.Settings
import de.velviren.adfckarten.misc.WebContentViewController

class InfoViewController(navigationController: NavigationController) :
	AppPageViewController(navigationController, "info-page") {
	
	/**
	 * Holds the subscription made in checkBoxView that feeds setting changes into the checkbox; it
	 * is released in didDisappear.
	 */
	private val bindings = Bindings()
	
	init {
		navigationBar.setTitle(context.getString(R.string.info))
		
		val pageView = ColumnView(context).apply {
			setBackgroundColor(AppStyle.config.contentBackgroundColor)
			spacingDp = AppStyle.config.largeSpaceDp
			setPaddingDp(0F, AppStyle.config.pageMarginDp, 0F, AppStyle.config.pageMarginDp)
		}
		// The column is wrapped in a scroll container, and that wrapper becomes the page content.
		// The wrapper gets the same background so that any area the column does not cover matches
		// it.
		setContentView(pageView.scrolled().apply {
			setBackgroundColor(AppStyle.config.contentBackgroundColor)
		})
		
		val icon = ImageView(context).apply {
			val iconImage = context.resources.getDrawable(R.drawable.app_icon)
			iconImage.setBounds(0, 0, context.px(72F), context.px(72F))
			setImageDrawable(iconImage)
			// The view is laid out at 64 by 64 dp, and FIT_XY stretches the drawable to fill that
			// box.
			scaleType = ImageView.ScaleType.FIT_XY
			layoutParams()
				.widthDp(64F)
				.heightDp(64F)
		}
		val title = AppStyle.titleTextView(
			context, context.getString(R.string.app_name))
		val version = AppStyle.subtitleTextView(
			context, BuildConfig.VERSION_NAME)
		pageView.add(icon, HorizontalAlignment.Center, 0F)
		pageView.add(title, HorizontalAlignment.Center, 0F)
		pageView.add(version, HorizontalAlignment.Center, 0F)
		
		// These rows span the full width; each passes a method reference that the button calls on
		// click.
		pageView.add(button(R.drawable.imprint, R.string.imprint, this::showImprint), HorizontalAlignment.Fill)
		pageView.add(button(R.drawable.privacy, R.string.privacy, this::showPrivacy), HorizontalAlignment.Fill)
		pageView.add(button(R.drawable.conditions, R.string.terms_of_use, this::showTermsOfUse), HorizontalAlignment.Fill)
		pageView.add(button(R.drawable.help, R.string.help, this::showHelp), HorizontalAlignment.Fill)
		pageView.add(button(R.drawable.mail, R.string.feedback_and_support, this::sendEmail), HorizontalAlignment.Fill)
		pageView.add(button(R.drawable.star, R.string.rate_app, this::rateApp), HorizontalAlignment.Fill)

		// A separator sets the data and setting entries apart from the link buttons above.
		pageView.addHLine()
		pageView.add(button(R.drawable.bullet, R.string.move_map_data, this::moveMapData), HorizontalAlignment.Fill)

		pageView.add(checkBoxView(
			Settings.shared().keepScreenOnOptionProperty,
			R.string.keep_screen_on), HorizontalAlignment.Fill)
		
	}
	
	/**
	 * After disposal, later changes to the keep-screen-on setting no longer update this page's
	 * checkbox.
	 */
	override fun didDisappear() {
		super.didDisappear()
		bindings.dispose()
	}
	
	/**
	 * Imprint, privacy, terms and help all follow one pattern: a WebContentViewController with a
	 * localized title and an id string loads its URL from Config, then is pushed.
	 */
	private fun showImprint() {
		WebContentViewController(
			navigationController, context.getString(R.string.imprint), "imprint").apply {
			loadContent(Config.shared.imprintURL)
			navigationController.pushViewControllerAnimated(this)
		}
	}
	
	private fun showPrivacy() {
		WebContentViewController(
			navigationController, context.getString(R.string.privacy), "privacy").apply {
			loadContent(Config.shared.privacyURL)
			navigationController.pushViewControllerAnimated(this)
		}
	}
	
	private fun showTermsOfUse() {
		WebContentViewController(
			navigationController, context.getString(R.string.terms_of_use), "terms-of-use").apply {
			loadContent(Config.shared.termsOfUseURL)
			navigationController.pushViewControllerAnimated(this)
		}
	}
	
	private fun showHelp() {
		WebContentViewController(
			navigationController, context.getString(R.string.help), "help").apply {
			loadContent(Config.shared.helpURL)
			navigationController.pushViewControllerAnimated(this)
		}
	}
	
	private fun sendEmail() {
		// The body ends with diagnostics, for example "App version: 2.1/42", "OS: 13(33)" and
		// "Device: maker/brand/model/product". Three leading blank lines leave room above them for
		// the user's message.
		val os = ("OS: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")\n")
		val device = ("Device: "
			+ Build.MANUFACTURER + "/"
			+ Build.BRAND + "/"
			+ Build.MODEL + "/"
			+ Build.PRODUCT + "\n"
		)
		val appPackageInfo = appPackageInfo()
		// If the package info is null, both parts become "n/a", giving "App version: n/a/n/a".
		val versions = "App version: " + appPackageInfo?.versionName.orNA() + "/" + appPackageInfo?.versionCode.orNA() + "\n"
		var body = "\n\n\n$versions$os$device"
		// Subject and body are passed through Uri.encode, so spaces and newlines survive inside
		// the mailto query string.
		val uriText = ("mailto:feedback@app.example" +
			"?subject=" + Uri.encode("Cycling Maps Android Feedback") +
			"&body=" + Uri.encode(body))
		val uri = Uri.parse(uriText)
		val intent = Intent(Intent.ACTION_VIEW, uri)
		context.startActivitySafely(intent)
	}
	
	/**
	 * Looks up this app's own package; a NameNotFoundException is logged and turned into null,
	 * which sendEmail handles.
	 */
	private fun appPackageInfo(): PackageInfo? {
		try {
			return context.packageManager.getPackageInfo(context.packageName, 0)
		} catch (e: PackageManager.NameNotFoundException) {
			Log.e("AndroidUtil", "Error getting app package info", e)
			return null
		}
	}
	
	private fun rateApp() {
		// The analytics event is recorded before the store link is opened, whether or not an app
		// can handle the link.
		App.shared.analyticsService.event("rate-app")
		var uriText = "market://details?id=de.velviren.adfckarten"
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriText))
		context.startActivitySafely(intent)
	}
	
	private fun moveMapData() {
		val viewController = MoveMapExternalFilesDirViewController(navigationController)
		navigationController.pushViewControllerAnimated(viewController)
	}
	
	/**
	 * Builds a flat, full-width list-style button with a tinted icon at its start and the given
	 * action as its click handler.
	 */
	private fun button(iconId: Int, textId: Int, action: () -> Unit): Button {
		val icon = context.resources.getDrawable(iconId).withTintColor(AppStyle.config.contentTintColor)
		val rect = Rect(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
		// setCompoundDrawables draws with the drawable's existing bounds, so they are set here to
		// the intrinsic size; without bounds the icon would not show.
		icon.bounds = rect
		
		val text = context.getText(textId)
		
		return Button(context, null, 0).apply {
			setCompoundDrawables(icon, null, null, null)
			compoundDrawablePadding = context.px(AppStyle.config.largeSpaceDp)
			this.text = text
			textSize = AppStyle.config.largeTextSize
			setPaddingDp(AppStyle.config.pageMarginDp, AppStyle.config.listRowTopBottomMargin, AppStyle.config.pageMarginDp, AppStyle.config.listRowTopBottomMargin)
			setTextColor(AppStyle.config.contentTextColor)
			// Zeroing the theme's minimum sizes lets padding and content alone decide the button
			// size.
			minHeight = 0
			minWidth = 0
			
			// pressed state shows a light tint over the background
			val colorStateList = android.content.res.ColorStateList(
				arrayOf(
					intArrayOf(android.R.attr.state_pressed),
					intArrayOf(android.R.attr.state_enabled),
					intArrayOf(-android.R.attr.state_enabled)
				),
				intArrayOf(
					ColorUtils.blendARGB(AppStyle.config.contentTintColor, AppStyle.config.contentBackgroundColor, 0.75F),
					AppStyle.config.contentBackgroundColor,
					AppStyle.config.contentBackgroundColor
				)
			)
			// The tint list maps states to colors. Pressed gets blendARGB(tint, background, 0.75),
			// which is 25% tint and 75% background. Enabled and disabled both get the plain
			// background.
			ViewCompat.setBackground(this, ShapeDrawable(RectShape()))
			ViewCompat.setBackgroundTintList(this, colorStateList)
			setBackgroundColor(AppStyle.config.contentBackgroundColor)
			
			setOnClickListener {
				action()
			}
		}
	}
	
	/**
	 * Links a boolean property to a checkbox in both directions: bindings pushes property values
	 * into the checkbox, and the listener writes user toggles back to the property.
	 */
	private fun checkBoxView(property: Property<Boolean>, textId: Int): View {
		val checkBox = CheckBox(context)
		bindings.add(property, checkBox::setChecked)
		checkBox.setOnCheckedChangeListener { _, isChecked ->
			property.value = isChecked
		}
		
		val label = AppStyle.contentTextView(context, context.getString(textId))
		label.textSize = AppStyle.config.largeTextSize
		
		// The row puts the checkbox and its enlarged label side by side, both vertically centered,
		// with horizontal padding on each side.
		return RowView(context).apply {
			spacingDp = AppStyle.config.mediumSpaceDp
			setPaddingDp(AppStyle.config.largeSpaceDp, 0F, AppStyle.config.largeSpaceDp, 0F)
			add(checkBox, VerticalAlignment.Center)
			add(label, VerticalAlignment.Center, 1F)
		}
	}
	
}

// Text of the value, or "n/a" when there is none
private fun Any?.orNA() = if (this != null) { this.toString() } else { "n/a" }
