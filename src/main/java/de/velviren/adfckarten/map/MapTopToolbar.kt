/*
 * Top toolbar holding an info button, the search field and a cancel button. Each text change is
 * passed to the search controller, and the cancel button is shown only while the field holds text.
 * The toolbar itself is made focusable so it can take focus away from the field. It does this at
 * startup and whenever the keyboard is hidden, which keeps the field unfocused until the user taps
 * it. Giving the field focus brings back the results, but only if there are some.
 */
package de.velviren.adfckarten.map

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.hideKeyboard
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.view.ToolBar
import de.velviren.adfckarten.R
import de.velviren.adfckarten.info_screen.InfoViewController
import de.velviren.adfckarten.location_search.SearchViewController

class MapTopToolbar(val navigationController: NavigationController, val mapViewController: OsmdroidMapViewController, val searchTextField: EditText, searchViewController: SearchViewController) : ToolBar(navigationController.context, Mode.top) {
	val infoButton: ImageButton = AppStyle.tintedButton(context, R.drawable.info) { showInfoScreen() }
	val cancelButton: ImageButton = AppStyle.tintedButton(context, R.drawable.cancel) { cancelSearch() }
	/**
	 * Focusable in touch mode so that requestFocus on the toolbar can succeed and pull focus off
	 * the search field.
	 */
	val dummyFocusableView: View = this
	
	init {
		dummyFocusableView.isFocusable = true
		dummyFocusableView.isFocusableInTouchMode = true
		
		cancelButton.visibility = View.GONE
		
		val searchFieldLayout = searchTextField.wrapped()
		RowView.setFlex(searchFieldLayout, 1f)
		items = arrayOf(infoButton, searchFieldLayout, cancelButton)
		
		searchTextField.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				searchViewController.handleSearchTextChanged(searchTextField.text.toString())
				cancelButton.visibility = if (searchTextField.text.isNotEmpty()) View.VISIBLE else View.GONE
			}
			override fun afterTextChanged(s: Editable?) {}
		})
		
		searchTextField.setOnFocusChangeListener { _, hasFocus ->
			if (hasFocus && searchViewController.resultsProperty.value.isNotEmpty()) {
				searchViewController.showResultsProperty.value = true
			}
		}
		
		dummyFocusableView.requestFocus()
	}
	
	val isSearchFieldFocused: Boolean
		get() = searchTextField.isFocused
	
	fun hideKeyboard() {
		// Focus is moved to the toolbar after clearing it, so the field does not stay the focused
		// view.
		searchTextField.clearFocus()
		dummyFocusableView.requestFocus()
		searchTextField.hideKeyboard()
	}
	
	fun showInfoScreen() {
		mapViewController.showViewController(infoButton) { InfoViewController(it) }
	}
	
	private fun cancelSearch() {
		// Setting empty text fires onTextChanged, which passes the empty query to the search
		// controller and hides this button.
		searchTextField.setText("")
		hideKeyboard()
	}
}
