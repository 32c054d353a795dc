/*
 * Runs a global search and returns the user's pick to the calling activity as a result. A
 * submitted query goes to GlobalSearchViewModel, whose results LiveData drives the loading view,
 * the result list and an error dialog with a retry button. Picking a facility, its map button or a
 * feature finishes with RESULT_OK and extras that name the choice. The reservation button does the
 * same when RETURN_ONLY_RESULT is set and opens MakeReservationActivity otherwise.
 */
package fi.weldevel.aaltospace.search.global

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.fenrelio.sdk.meta.MetaFeature

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.api.FavoriteHandler
import fi.weldevel.aaltospace.facilities.FacilitiesFragment
import fi.weldevel.aaltospace.facilities.FacilityCardAdapter
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FeatureResult
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_global_search.*

const val RETURN_ONLY_RESULT = "RETURN_ONLY_RESULT"

class GlobalSearchActivity :
  AppCompatActivity(),
  SearchView.OnQueryTextListener,
  FacilitiesFragment.FacilityClickListener,
  FavoriteHandler.ReservationButtonClickHandler,
  FacilityCardAdapter.MapButtonClickListener {

  companion object {
    fun launchIntent(
      context: Context,
      returnOnlyResult: Boolean
    ): Intent {

      val intent = Intent(context, GlobalSearchActivity::class.java)
      intent.putExtra(RETURN_ONLY_RESULT, returnOnlyResult)
      return intent
    }
  }

  @Inject
  lateinit var factory: GlobalSearchViewModelFactory
  private var returnOnlyResult = false
  /**
   * Lazy because factory is only injected in onCreate; reading viewModel earlier would hit the
   * uninitialized lateinit.
   */
  private val viewModel: GlobalSearchViewModel by lazy {
    ViewModelProviders.of(this, factory).get(GlobalSearchViewModel::class.java)
  }

  /**
   * Searching runs only on submit. Text changes are consumed without starting a search.
   */
  override fun onQueryTextSubmit(query: String?): Boolean {
    viewModel.doSearch(query)
    return true
  }

  override fun onQueryTextChange(newText: String?) = true

  /**
   * Wraps the context with ViewPump when one is given and passes null through unchanged.
   */
  override fun attachBaseContext(newBase: Context?) {
    newBase?.let {
      val configContext = ViewPumpContextWrapper.wrap(it)
      super.attachBaseContext(configContext)
    } ?: run {
      super.attachBaseContext(newBase)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    returnOnlyResult = intent.getBooleanExtra(RETURN_ONLY_RESULT, false)
    // Injection has to finish before the observer setup below first reads viewModel.
    SpaceApplication.getAppComponent(this).inject(this)
    setContentView(R.layout.activity_global_search)

    initToolbar()
    initSearchView()
    initResultContainer()

    // Null results are ignored. While loading, the result list is hidden, and an error shows the
    // dialog instead of the results.
    viewModel.results().observe(this, Observer { results ->
      if (results == null) return@Observer
      loadingView.visibility = if (results.loading) View.VISIBLE else View.GONE
      resultContainer.visibility = if (results.loading) View.GONE else View.VISIBLE
      if (results.error == null) {
        handleResults(results)
      } else {
        showErrorDialog()
      }
    })
  }

  private var errorDialog: AlertDialog? = null

  private fun showErrorDialog() {
    // Only one error dialog shows at a time, because a new one is built only when none is showing.
    // Retry asks the view model to reload.
    if (errorDialog?.isShowing != true) {
      errorDialog = AlertDialog.Builder(this)
        .setTitle(R.string.error)
        .setMessage(R.string.error_loading_search_results)
        .setPositiveButton(R.string.retry) { _, _ -> viewModel.reload() }.show()
    }
  }

  private fun handleResults(results: GlobalSearchViewModel.GlobalSearchResults) {
    // The empty-results label shows when the results hold none. returnOnlyResult is passed to the
    // list together with the data.
    results.results?.let {
      no_search_results.visibility = if (it.hasResults()) View.GONE else View.VISIBLE
      resultContainer.setData(it, returnOnlyResult)
    }
  }

  private fun initResultContainer() {
    resultContainer.apply {
      setOnFacilityClickedHandler(this@GlobalSearchActivity)
      setOnFacilityFavoritedHandler(this@GlobalSearchActivity)
      // A map tap on a facility returns that facility with the map flag set. A tap on a feature
      // result returns the feature itself.
      setOnMapClickHandler { result ->
        when (result) {
          is Facility ->
            onMapButtonClicked(result)
          is FeatureResult ->
            onFeatureClicked(result.feature)
        }
      }
    }
  }

  private fun initToolbar() {
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_gray_24dp)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)
  }

  private fun initSearchView() {
    val manager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
    search.apply {
      setSearchableInfo(manager.getSearchableInfo(componentName))
      setOnQueryTextListener(this@GlobalSearchActivity)
      setIconifiedByDefault(false)
      requestFocus()
    }
  }

  /**
   * The result extras hold the facility plus a flag that tells the caller whether to open it on
   * the map.
   */
  private fun buildIntent(facility: Facility, openMap: Boolean): Intent {

    val intent = Intent()
    intent.putExtra("SEARCH_RESULT_FACILITY", facility)
    intent.putExtra("START_MAP_FOR_SEARCH_RESULT", openMap)
    return intent
  }

  private fun onFeatureClicked(feature: MetaFeature) {

    val intent = buildIntent(feature)
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  private fun buildIntent(feature: MetaFeature): Intent {

    val intent = Intent()
    intent.putExtra("SEARCH_RESULT_FEATURE", feature)
    return intent
  }

  override fun onFacilityClicked(facility: Facility?) {

    if (facility == null) return

    val intent = buildIntent(facility, false)
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  override fun onMapButtonClicked(facility: Facility) {
    val intent = buildIntent(facility, true)
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  /**
   * In return-only mode the reservation button acts like a tap on the facility. Otherwise the
   * reservation screen opens with request code 3232.
   */
  override fun onMakeReservationButtonClicked(facility: Facility) {
    if (returnOnlyResult) {
      onFacilityClicked(facility)
    } else {
      startActivityForResult(
        MakeReservationActivity.launchIntent(this, facility),
        3232
      )
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The toolbar's back arrow cancels the search before the default handling runs.
    if (item.itemId == android.R.id.home) {
      setResult(Activity.RESULT_CANCELED)
      finish()
    }
    return super.onOptionsItemSelected(item)
  }
}
