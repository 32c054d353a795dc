/*
 * Runs a five-page onboarding tour in a ViewPager, with previous and next buttons and a circle
 * indicator that follows the page. Taps on next go through onClickedNext. The first tap on page 0
 * asks for fine location, and the permission callback then moves to page 1. Later taps advance
 * until the last page, where onTourFinished records onboarding as seen in the injected
 * SessionStore and opens either MainActivity or identity selection. A page-change listener keeps
 * button labels and visibility in step with the position, and back presses step backward before
 * leaving.
 */
package fi.weldevel.aaltospace.whats_new

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import fi.weldevel.aaltospace.MainActivity
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity
import fi.weldevel.aaltospace.utils.SessionStore

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import javax.inject.Inject

import me.relex.circleindicator.CircleIndicator

class WhatsNewActivity : FragmentActivity(){

    /**
     * Filled by the app component in onCreate, before any click handler can reach onTourFinished.
     */
    @Inject lateinit var sessionStore: SessionStore

    companion object {
        private val TAG = WhatsNewActivity::class.java.canonicalName
        private const val NUM_PAGES = 5
        private const val REQ_LOCATION_CODE = 3782
    }

    private lateinit var pagerAdapter: ScreenSlidePagerAdapter
    /**
     * Set once the location request is made, so later taps on page 0 advance instead of asking
     * again.
     */
    private var hasRequestedPermission = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SpaceApplication.getAppComponent(this).inject(this)
        setContentView(R.layout.activity_whats_new)
        pagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        val pager = findViewById<ViewPager>(R.id.view_pager)
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Page 0 hides prev. The last page, index 4 with five pages, relabels next to
            // continue. Middle pages restore both labels and make both buttons visible again.
            override fun onPageSelected(position: Int) {
                if(position == 0){
                    findViewById<AppCompatButton>(R.id.button_prev).visibility = View.GONE
                }
                else if(position == pagerAdapter.count-1){
                    findViewById<AppCompatButton>(R.id.button_next).setText(R.string.xcontinue)
                }
                else {
                    findViewById<AppCompatButton>(R.id.button_next).setText(R.string.next)
                    findViewById<AppCompatButton>(R.id.button_prev).setText(R.string.previous)
                    findViewById<AppCompatButton>(R.id.button_next).visibility = View.VISIBLE
                    findViewById<AppCompatButton>(R.id.button_prev).visibility = View.VISIBLE
                }
            }
        })
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(pager)
        findViewById<AppCompatButton>(R.id.button_prev).setOnClickListener{ onClickedPrev()}
        findViewById<AppCompatButton>(R.id.button_next).setOnClickListener{onClickedNext()}
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump take part in view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onBackPressed() {
        val pager = findViewById<ViewPager>(R.id.view_pager)
        // On page 0, back leaves the activity; on any other page it moves back one page.
        if(pager.currentItem == 0){
            super.onBackPressed()
        } else {
            pager.currentItem = pager.currentItem - 1
        }
    }

    fun onTourFinished(){

        sessionStore.setHasSeenOnboarding(true)
        if(sessionStore.hasSelectedIdentity()){
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(IdentitySelectionActivity.createIntent(this))
        }
        // Finishing removes the tour from the back stack, so back from the next screen does not
        // return here.
        finish()
    }

    private fun onClickedPrev(){

        if(findViewById<ViewPager>(R.id.view_pager).currentItem > 0){
            prev()
        }

    }
    private fun onClickedNext(){
        // The first tap on the first page asks for location permission instead of advancing
        if(findViewById<ViewPager>(R.id.view_pager).currentItem == 0
            && !hasRequestedPermission){

            hasRequestedPermission = true
            requestLocationPermission()
            return
        }
        // With five pages, index 4 finishes the tour, while indices 1 to 3 move forward one page.
        if(findViewById<ViewPager>(R.id.view_pager).currentItem == pagerAdapter.count-1){

            onTourFinished()
        } else {
            next()
        }
    }

    fun next(){

        findViewById<ViewPager>(R.id.view_pager).currentItem = findViewById<ViewPager>(R.id.view_pager).currentItem+1
    }

    fun prev(){

        findViewById<ViewPager>(R.id.view_pager).currentItem = findViewById<ViewPager>(R.id.view_pager).currentItem-1
    }

    private fun requestLocationPermission() {
        // Runtime permission requests need API 23. Below that nothing is requested and no result
        // callback comes, so the first tap on page 0 does nothing and the second tap advances.
        if (Build.VERSION.SDK_INT >= 23) {

            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOCATION_CODE)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Moves from page 0 to page 1 once the dialog closes, whether the permission was granted
        // or denied.
        next()
    }

    private inner class ScreenSlidePagerAdapter(fm: FragmentManager)
        : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int = NUM_PAGES

        override fun getItem(position: Int): Fragment {

            // Positions 0 to 3 each map to their own layout. Position 4, and any other value,
            // falls to the fifth layout, whose resource id is passed to WhatsNewPageFragment.
            val fragmentId = when(position){
                0-> R.layout.fragment_whats_new_first_page
                1-> R.layout.fragment_whats_new_second_page
                2-> R.layout.fragment_whats_new_third_page
                3-> R.layout.fragment_whats_new_fourth_page
                else-> R.layout.fragment_whats_new_fifth_page
            }

            return WhatsNewPageFragment.newInstance( fragmentId)
        }
    }

}
