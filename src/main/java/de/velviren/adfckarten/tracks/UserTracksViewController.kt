/*
 * Shows the user's saved tracks as a list page and turns list actions into loading, navigation and
 * recording steps. Taps from UserTracksListViewComponent reach the private ViewDelegate, which
 * loads tracks through UserTracksStore behind a progress indicator and then either hands them to
 * the outer Delegate or pushes a detail page. Finishing a recording saves it through the store and
 * opens its detail page marked as new. A TrackRecorder observer registered at construction hides
 * the add button while recording, and didDisappear removes that observer and disposes the list
 * component.
 */
package de.velviren.adfckarten.tracks

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.single_activity_app.Menu
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.showMenu
import de.ralrolix.kotlinbase.DisposeBag
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo

class UserTracksViewController(
  navigationController: NavigationController,
  val delegate: Delegate
) : AppPageViewController(navigationController, "user-track-list") {
  interface Delegate {
    fun showTrack(activeTrackInfo: ActiveTrackInfo?)
    fun activeTrackProperty(): Property<ActiveTrackInfo?>
  }

  private val disposeBag = DisposeBag()

  /**
   * Adapts list callbacks to this page; track display and the active-track property are forwarded
   * to the outer delegate rather than handled here.
   */
  private inner class ViewDelegate : UserTracksListViewComponent.Delegate {
    override fun showUserTrack(item: UserTrackItem) {
      // The track is loaded first, and only a successful load is passed on, paired with the
      // store's active-track id for the same item.
      context.showProgress(R.string.loading) {
        UserTracksStore.shared().load(item)
      }.onSuccess { userTrack ->
        showTrack(
          ActiveTrackInfo(
            UserTracksStore.shared().activeTrackId(item),
            userTrack.track
          )
        )
      }
    }

    override fun showUserTrackDetails(item: UserTrackItem) {
      context.showProgress(
        context.getString(R.string.loading),
        f = { UserTracksStore.shared().load(item) }
      ).onSuccess { userTrack ->
        UserTrackDetailViewController(
          navigationController = navigationController,
          item = item,
          userTrack = userTrack,
          isNew = false
        ).apply {
          // The detail page's show action reuses the load-and-show path above rather than the
          // userTrack it was given.
          this.showTrack = { this@ViewDelegate.showUserTrack(item) }
        }.let { userTrackDetailViewController ->
          navigationController.pushViewControllerAnimated(userTrackDetailViewController)
        }
      }
    }

    override fun showRecordedTrackDetails() {
      RecordedTrackDetailViewController(navigationController).apply {
        showUserTrack = { this@ViewDelegate.showUserTrack(it) }
        navigationController.pushViewControllerAnimated(this)
      }

    }

    override fun showTrack(activeTrackInfo: ActiveTrackInfo?) {
      this@UserTracksViewController.showTrack(activeTrackInfo)
    }

    override fun activeTrackProperty(): Property<ActiveTrackInfo?> =
      this@UserTracksViewController.delegate.activeTrackProperty()

    override fun showTrackRecorder() {
      //empty for now
    }

    override fun finishTrackRecording() {
      this@UserTracksViewController.finishTrackRecording()
    }

    override fun showContextMenuForUserTrackItem(item: UserTrackItem) {
      this@UserTracksViewController.showContextMenuForUserTrackItem(item)
    }
  }


  internal val listViewComponent = UserTracksListViewComponent(context, ViewDelegate())

  override fun didDisappear() {
    super.didDisappear()
    // The list component and the recorder observer are released here; the observer was added in
    // init, so it stays registered until the page disappears.
    disposeBag.dispose()
    listViewComponent.dispose()
    TrackRecorder.shared().observers.remove(trackRecorderObserver)
  }

  internal fun finishTrackRecording() {
    // An empty recording is finished without a confirmation and without being saved.
    if (TrackRecorder.shared().isEmpty()) {
      TrackRecorder.shared().finish()
      return
    }
    context.confirm(R.string.really_finish_recording) {
      val track = TrackRecorder.shared().finish()
      // The fallback name applies only when the finished track has no name.
      track.name = track.name ?: context.getString(R.string.recorded_track)
      // The recorder's description is read after finish(), so it is taken from the recorder once
      // recording has ended.
      val userTrack = UserTrack(track, TrackRecorder.shared().description)
      context.showProgress(R.string.saving) {
        UserTracksStore.shared().addItem(userTrack)
      }.onSuccess {item ->
        UserTrackDetailViewController(
          navigationController,
          item,
          userTrack,
          isNew = true
        ).apply {
          // Showing the new track goes through the same delegate path as a tap in the list, so it
          // is reloaded from the store.
          this.showTrack = { listViewComponent.delegate.showUserTrack(item) }
        }.let { navigationController.pushViewControllerAnimated(it) }
      }
    }
  }

  internal fun showTrack(trackInfo: ActiveTrackInfo?) {
    delegate.showTrack(trackInfo)
  }

  internal fun showContextMenuForUserTrackItem(item: UserTrackItem) {
    navigationController.showMenu(Menu(
      listOf(Menu.Item(
        title = context.getString(R.string.delete),
        color = AppStyle.config.negativeColor,
        action = {
          context.confirm(R.string.really_delete_track) {
            // Only the store deletion is run here; the list is not changed directly in this
            // method.
            context.showProgress(context.getString(R.string.deleting)) {
              UserTracksStore.shared().deleteItem(item.id)
            }
          }
        }
      ))
    ))
  }

  /**
   * Declared without a value and assigned in init, so didDisappear can remove the exact instance
   * that was registered.
   */
  private val trackRecorderObserver: TrackRecorder.Observer

  init {
    navigationBar.setTitle(R.string.tracks)

    setContentView(listViewComponent.listView)

    val addButton = AppStyle.tintedButton(context, R.drawable.add) {
      actionImportTrack(delegate::showTrack)
    }
    navigationBar.setRightItem(addButton)

    // Starts from the recorder's current state; the observer below keeps it updated on every
    // recordedTrackChanged call.
    val isRecordingProperty = Property(TrackRecorder.shared().isRecording)

    val trackRecorderObserver = object : TrackRecorder.Observer {
      override fun recordedTrackChanged() {
        isRecordingProperty.value = TrackRecorder.shared().isRecording
      }
    }
    TrackRecorder.shared().observers.add(trackRecorderObserver)
    this.trackRecorderObserver = trackRecorderObserver

    // While recording, the add button is gone, so importing a track is only offered when no
    // recording is running.
    isRecordingProperty.bind { addButton.setVisibleOrGone(!it) }
  }
}
