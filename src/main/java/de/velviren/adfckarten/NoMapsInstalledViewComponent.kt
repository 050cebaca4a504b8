/*
 * Builds a full-screen view for when no maps are installed: a background picture matched to the
 * screen's shape, an info button, and a scrolling column of texts and buttons. The buttons call
 * callback properties that the owner assigns after construction. Visibility comes from
 * InstalledMaps once at construction and again on every installed-maps change sent by
 * ChangePublisher, so the view shows only while the map list is empty.
 */
package de.velviren.adfckarten

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.shop.ChangePublisher
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ShopData

class NoMapsInstalledViewComponent(val context: Context) {
    val view: View
    /**
     * Each callback defaults to doing nothing. The buttons read these properties when clicked, not
     * when built, so callbacks assigned after construction still take effect.
     */
    var showShop: () -> Unit = {}
    var showInfo: () -> Unit = {}
    var restorePurchases: (View) -> Unit = {}
    var showMapDetails: (shopData: ShopData, mapDescription: MapDescription) -> Unit = { _, _ -> }
    /**
     * By default this hides the whole view. It reads `view`, which init assigns before any button
     * can be clicked. A replacement that skips hiding leaves the view visible when the online-map
     * or enter-code button is used.
     */
    var showOnlineMap: () -> Unit = { view.visibility = View.GONE }
    var enterTrackPackageCode: (View) -> Unit = {}

    init {
        val layout = RelativeLayout(context)

        // add background image
        val bgImage = object: ImageView(layout.context) {
            // The drawable is fetched inside onLayout, but only when the size differs from the
            // last one, so most layout passes allocate nothing.
            @SuppressLint("DrawAllocation")
            override fun onLayout(
                changed: Boolean,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int
            ) {
                super.onLayout(changed, left, top, right, bottom)

                val width = right - left

                // only redraw the background when the size changed
                if (width != _width || bottom - top != _height) {
                    // The cached size starts at 0x0, so the first layout with a real size always
                    // loads a picture. For example, 1080x1920 loads the portrait image; turning to
                    // 1920x1080 changes the size and reloads with the landscape one.
                    _width = width
                    _height = bottom - top
                    setImageDrawable(backgroundDrawable(context, _width, _height))
                }
            }

            var _width = 0
            var _height = 0
        }
        // CENTER_CROP fills the whole area without distorting the picture and cuts off whatever
        // overflows.
        bgImage.scaleType = ImageView.ScaleType.CENTER_CROP
        layout.addView(bgImage, LayoutParamConstants.fillFill)

        // add main content container
        val container = ColumnView(layout.context)
        container.setPaddingDp(0f, largeSpaceDp, 0f, largeSpaceDp)
        container.spacingDp = largeSpaceDp
        // Weight 0 keeps the info button at its natural height. The scrolled stack added later has
        // weight 1, so it takes all the remaining height.
        container.add(
            AppStyle.tintedButton(container.context, R.drawable.info) { showInfo() },
            HorizontalAlignment.Left,
            0f
        )

        // scrollable column with the texts and buttons
        val mainStack = ColumnView(container.context)
        mainStack.setPaddingDp(
            AppStyle.config.mediumSpaceDp,
            AppStyle.config.mediumSpaceDp,
            AppStyle.config.mediumSpaceDp,
            AppStyle.config.mediumSpaceDp
        )
        mainStack.spacingDp = largeSpaceDp
        // This and the flexible space at the end share any leftover height, which centres the
        // content vertically when it is shorter than the screen.
        mainStack.addFlexibleSpace()

        // welcome message
        mainStack.add(TextView(mainStack.context).apply {
            setText(R.string.welcome_message)
            setTextColor(AppStyle.config.contentTextColor)
            textSize = AppStyle.config.largeTextSize
            typeface = Typeface.DEFAULT_BOLD
        }, HorizontalAlignment.Center)
        mainStack.addSpace(AppStyle.config.largeSpaceDp)


        // title/header
        mainStack.add(TextView(mainStack.context).apply {
            setText(R.string.no_map_installed_view_title)
            setTextColor(AppStyle.config.contentTextColor)
            textSize = AppStyle.config.mediumTextSize
            typeface = Typeface.DEFAULT_BOLD

        }, HorizontalAlignment.Left)


        // premium infos
        mainStack.add(TextView(mainStack.context).apply {
            setText(R.string.no_map_installed_view_premium)
            textSize = AppStyle.config.mediumTextSize
            setTextColor(AppStyle.config.contentTextColor)

        }, HorizontalAlignment.Left)

        // button to shop
        val toShopButton = AppStyle.textButton(
            mainStack.context,
            mainStack.context.getString(R.string.no_map_installed_view_to_shop)
        ) { showShop() }
        mainStack.add(toShopButton, HorizontalAlignment.Center)
        // add restore purchases button
        val restorePurchases = AppStyle.textButton(mainStack.context, R.string.restore_purchases) {}
        // Inside the listener, `this.restorePurchases` means the callback property, not the local
        // button named the same. The clicked view is passed on.
        restorePurchases.setOnClickListener { this.restorePurchases(it) }
        mainStack.add(restorePurchases, HorizontalAlignment.Center)

        // free map infos
        mainStack.add(TextView(mainStack.context).apply {
            setText(R.string.no_map_installed_view_free_label)
            setTextColor(AppStyle.config.contentTextColor)
            textSize = AppStyle.config.mediumTextSize
        }, HorizontalAlignment.Center)

        // base info
        mainStack.add(TextView(mainStack.context).apply {
            setText(R.string.no_map_installed_view_base)
            textSize = AppStyle.config.mediumTextSize
            setTextColor(AppStyle.config.contentTextColor)

        }, HorizontalAlignment.Left)

        // button to online map
        val toOnlineMapButton = AppStyle.textButton(
            mainStack.context,
            R.string.no_map_installed_view_to_online_map
        ) { showOnlineMap() }
        mainStack.add(toOnlineMapButton, HorizontalAlignment.Center)

        // enter code track packages
        mainStack.add(TextView(mainStack.context).apply {
            text = this.context.getString(R.string.no_map_installed_view_code_track_packages)
            textSize = AppStyle.config.mediumTextSize
            setTextColor(AppStyle.config.contentTextColor)
        }, HorizontalAlignment.Left)

        // enter code button
        val enterCodeButton = AppStyle.textButton(
            mainStack.context,
            R.string.no_map_installed_view_enter_code
        ) {}
        // showOnlineMap runs first, which by default hides this screen. enterTrackPackageCode then
        // receives the clicked button.
        enterCodeButton.setOnClickListener {
            showOnlineMap()
            enterTrackPackageCode(it)
        }

        mainStack.add(enterCodeButton, HorizontalAlignment.Center)

        // This matches the flexible space at the top.
        mainStack.addFlexibleSpace()

        container.add(
            mainStack.scrolled(),
            HorizontalAlignment.Fill,
            1f
        )
        layout.addView(container, LayoutParamConstants.fillFill)

        view = layout
        // Sets the starting state. Afterwards, only the subscriber below changes visibility.
        view.visibility = InstalledMaps.shared().noMapsInstalledViewVisibility()

        // Of the publisher's events, only onInstalledMapsChanged affects this view. It recomputes
        // visibility from the current map list, and every other event is ignored.
        ChangePublisher.shared.addSubscriber(object: ChangePublisher.Subscriber {
            override fun onInstalledMapsChanged() {
                layout.visibility = InstalledMaps.shared().noMapsInstalledViewVisibility()
            }

            override fun onInstalledCodeTrackPackagesChanged() {}

            override fun onPurchasesChanged() {}

            override fun onProgressChanged(map: Map, progress: ChangePublisher.Progress2?) {}

            override fun onProductDetailsChanged() {}
        })
    }
}

fun InstalledMaps.noMapsInstalledViewVisibility(): Int {
	// An empty list gives VISIBLE and any installed map gives GONE. For example, a size of 0 shows
	// the screen and a size of 2 hides it.
	return if (this.maps.size == 0) View.VISIBLE else View.GONE
}

fun backgroundDrawable(context: Context, width: Int, height: Int): Drawable {
	// Only a strictly wider-than-tall size picks landscape. A square area such as 800x800 gets the
	// portrait picture.
	return if (width > height)
		context.resources.getDrawable(R.drawable.no_map_installed_landscape)
	else
		context.resources.getDrawable(R.drawable.no_map_installed_portrait)
}
