/*
 * Shows a page where the user enters a download code, checks it against a server and installs the
 * track package it names. The keyboard's editor action and the redeem button both run
 * actionCheckCode, which cleans the text and calls checkCode under a loading progress dialog. On
 * success, install runs CodeTrackPackageInstaller under a second progress dialog and hands a
 * non-null result to the onSuccess callback. Two text buttons push web pages whose help URLs come
 * from Config.
 */
package de.velviren.adfckarten.code_track_packages

import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.UserMessageException
import de.ralrolix.androidutilkotlin.ensureLargeEnoughTouchArea
import de.ralrolix.androidutilkotlin.hideKeyboard
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showKeyboard
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.BorderSpec
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setBorder
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.view.PrimaryTextButton
import de.ralrolix.kotlinutil.toJSONObject
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.base.GPXPackageInfo
import de.velviren.adfckarten.misc.WebContentViewController

class DownloadTrackPackageWithCodeViewController(
    navigationController: NavigationController,
    val onSuccess: (InstalledCodeTrackPackages.Package) -> Unit) : AppPageViewController(navigationController, "download_track_package_by_code") {

    private val codeTextField = EditText(context).apply {
        this.hint = "ABC-01-234-567-DE"
        this.setSingleLine()
        this.textSize = AppStyle.config.mediumTextSize
        this.setTextColor(AppStyle.config.contentTextColor)
        setBorder(BorderSpec {})

        // Every editor action, whatever its id, submits the code, and returning true marks the
        // event as handled.
        setOnEditorActionListener { _, _, _ ->
            actionCheckCode(); true }

        inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
            InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // The AllCaps filter uppercases text as it is typed or pasted. actionCheckCode still trims
        // and uppercases, so the code sent does not rely on this filter alone.
        filters = arrayOf(InputFilter.AllCaps())

        ensureLargeEnoughTouchArea()
    }

    /**
     * Shares actionCheckCode with the keyboard action, so both ways of submitting behave the same.
     */
    private val downloadButton = PrimaryTextButton(context, R.string.redeem_code) { actionCheckCode() }.apply {
        button.setPaddingDp(mediumSpaceDp, 0f, mediumSpaceDp, 0f)
        button.ensureLargeEnoughTouchArea()
        setPadding(0, 0, 0, 0)
    }

    init {
        navigationBar.largeTitleView = AppStyle.titleTextView(context, R.string.download_track_package)

        // UI Setup
        setContentView(
            ColumnView(context).apply {
                setBackgroundColor(AppStyle.config.contentBackgroundColor)
                spacingDp = largeSpaceDp

                this.setPaddingDp(0f, mediumSpaceDp, 0f, mediumSpaceDp)
                add(AppStyle.contentTextView(context, R.string.please_enter_download_code).withLRPadding(), HorizontalAlignment.Fill)

                add(RowView(context).apply {
                    spacingDp = mediumSpaceDp

                    // Weight 1.0 gives the text field all width the button leaves over; the button
                    // keeps its own width.
                    add(codeTextField, VerticalAlignment.Fill, 1.0f)
                    add(downloadButton, VerticalAlignment.Fill)

                }.withLRPadding(), HorizontalAlignment.Fill)

                add(AppStyle.textButton(context, R.string.what_content_can_be_downloaded) { actionShowHelp1() }.withLRPadding(), HorizontalAlignment.Fill)
                add(AppStyle.textButton(context, R.string.where_find_code) { actionShowHelp2() }.withLRPadding(), HorizontalAlignment.Fill)

            }.scrolled())
    }

    override fun didAppear() {
        super.didAppear()
        // Runs on every appearance, including a return from a help page, so the field is focused
        // and the keyboard is shown again.
        codeTextField.requestFocus()
        codeTextField.showKeyboard()
    }

    private fun actionCheckCode() {
        val code = codeTextField.text.toString().trim().uppercase()
        // Empty or whitespace-only input is ignored silently, with no message and no request.
        if(code.isEmpty()) return
        view.hideKeyboard()

        // install runs only once checkCode's future succeeds, and it receives the same cleaned
        // code.
        context.showProgress(R.string.loading) { checkCode(code) }.onSuccess {
            install(code, it)
        }
    }

    private fun install(code: String, packageInfo: GPXPackageInfo) {
        // The installer runs inside Future.async and gets the progress object, so it can report
        // its steps to the install dialog.
        val p = context.showProgress(R.string.install) { progress -> Future.async { CodeTrackPackageInstaller(context, code, packageInfo).execute(progress)  } }
        p.onSuccess {
            if(it != null) onSuccess(it)
        }
    }

    private fun actionShowHelp1() {
        val controller = WebContentViewController(navigationController, context.getString(R.string.track_packages), "track-packages-help-1")
        controller.loadContent(Config.shared.tracks.codeTrackPackagesHelp1Url)
        navigationController.pushViewControllerAnimated(controller)
    }

    private fun actionShowHelp2() {
        val controller = WebContentViewController(navigationController, context.getString(R.string.track_packages), "track-packages-help-2")
        controller.loadContent(Config.shared.tracks.codeTrackPackagesHelp2Url)
        navigationController.pushViewControllerAnimated(controller)
    }

    /**
     * The whole response is read as text and parsed as JSON. A missing errorCode counts as 0,
     * which means success. Code 1 and code 2 become user-facing messages, and any other positive
     * value becomes a generic error; for example, errorCode 3 fails with "Error code 3".
     */
    private fun checkCode(code: String): Future<GPXPackageInfo> = Future.async {
        val json = Config.shared.tracks.checkCodeURL(code).openStream().use { it.reader().readText() }.toJSONObject()

        val errorCode = json.optInt("errorCode", 0)
        when (errorCode){
            1 -> throw UserMessageException(context, null, R.string.invalid_code_entered)
            2 -> throw UserMessageException(context, null, R.string.this_package_willbe_available_soon)
            else -> if(errorCode > 0) throw Exception("Error code ${errorCode}")
        }

        // The same JSON object that carried errorCode is parsed into the package info.
        GPXPackageInfo(json)
    }
}
