/*
 * Runs a four-page swipeable tutorial: a ViewPager fed by SectionsPagerAdapter shows one
 * PlaceholderFragment per page, and each fragment picks its layout from the 1-based section number
 * stored in its arguments. Whenever a page is selected, the activity slides a background image
 * sideways by a fixed offset, keeping the running shift in toDelta and fromDelta and the last page
 * index in positionAux. The button on the final page writes a completion flag to shared
 * preferences and closes the activity.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.obvaria.sbt_integration.R

class TutorialActivity : AppCompatActivity() {

    /**
     * Index of the last selected page. It starts at -1, so the first page change is always treated
     * as a forward move.
     */
    var positionAux = -1
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Running horizontal shift of the background image in pixels. A forward change subtracts
     * OFFSET and a backward change adds it, so moving through pages 0→1→2 gives 0, -100, -200.
     */
    var toDelta: Float = 0.toFloat()
    /**
     * Start point of the current animation, always taken from the previous toDelta.
     */
    var fromDelta: Float = 0.toFloat()

    inner class SectionsPagerAdapter(fm: androidx.fragment.app.FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Pager positions start at 0 but section numbers start at 1, so position 0 builds
            // section 1.
            return PlaceholderFragment.newInstance(position + 1)
        }

        override fun getCount(): Int {
            // Fixed page count that matches sections 1 to 4 handled in
            // PlaceholderFragment.onCreateView.
            return 4
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        findViewById<ViewPager>(R.id.container).adapter = mSectionsPagerAdapter
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                var animate: TranslateAnimation? = null

                // Slide the background image left when moving forward, right when moving back
                if (position > positionAux) {
                    // Each animation starts where the last one stopped, so the image does not jump
                    // between swipes.
                    fromDelta = toDelta
                    toDelta = fromDelta - OFFSET
                    animate = TranslateAnimation(fromDelta, toDelta, 0f, 0f)
                    // fillAfter leaves the image at toDelta when the animation ends; without it
                    // the image would return to its layout position.
                    animate.fillAfter = true
                    animate.duration = 500
                    findViewById<ImageView>(R.id.imageView).startAnimation(animate)
                } else {
                    fromDelta = toDelta
                    toDelta = fromDelta + OFFSET
                    animate = TranslateAnimation(fromDelta, toDelta, 0f, 0f)
                    animate.fillAfter = true
                    animate.duration = 500
                    findViewById<ImageView>(R.id.imageView).startAnimation(animate)
                }

                // Saved after animating, so the next selection is compared against this page.
                positionAux = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_tutorial, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // The settings item is reported as handled and does nothing else; every other item goes to
        // the superclass.
        if (id == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    class PlaceholderFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_tutorial, container, false)
            // Both content labels scroll inside their own bounds, which lets long text such as
            // section 3's description stay readable.
            rootView.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblContent).movementMethod = ScrollingMovementMethod()
            rootView.findViewById<TextView>(R.id.lblContent2).movementMethod = ScrollingMovementMethod()

            val args = arguments
            // This is null when there are no arguments, and getInt gives 0 when the key is
            // missing. In either case no branch matches and the layout keeps its defaults.
            val sectionNumber: Int? = args?.getInt(ARG_SECTION_NUMBER)
            when (sectionNumber) {
                1 -> {
                    rootView.findViewById<RelativeLayout>(R.id.rl_first).visibility = View.VISIBLE
                }

                // Sections 2 and 3 share rl_dialog and differ in title; section 3 also replaces
                // the image and the body text.
                2 -> {
                    rootView.findViewById<RelativeLayout>(R.id.rl_dialog).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblTitle).text = "Tracking..."
                }

                3 -> {
                    rootView.findViewById<RelativeLayout>(R.id.rl_dialog).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblTitle).text = "Attendance..."
                    rootView.findViewById<ImageView>(R.id.imgBus).setImageDrawable(resources.getDrawable(R.drawable.contact_icon))
                    rootView.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblContent).text =
                            "SchoolAttendanceTracker is an advanced software system developed to maximise efficiency, optimise workflows and reduce costs. The architecture and design of this application follows a network based concept unifying the school, the students and the parents.\n\n" +
                            "Enforcing real-time awareness of student progression at school via use of advanced analytics as well as tailored and automated end of year reports with live alerts towards poor attendance.\n\n" +
                            "The SchoolAttendanceTracker suite includes:\n\n- Administrator's Management Portal\n\n" +
                            "- Teacher Android & IOS Mobile  App\n\n- Parent Android & IOS  App"
                }

                // Only section 4 shows btnGo, which is the way out of the tutorial.
                4 -> {
                    rootView.findViewById<RelativeLayout>(R.id.rl_dialog2).visibility = View.VISIBLE
                    rootView.findViewById<Button>(com.obvaria.sbt_integration.brighton.R.id.btnGo).visibility = View.VISIBLE
                    rootView.findViewById<Button>(com.obvaria.sbt_integration.brighton.R.id.btnGo).setOnClickListener {
                        val sharedPreferences: SharedPreferences?
                        sharedPreferences = activity!!.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
                        val editor = sharedPreferences!!.edit()
                        // Sets the "tutorialComplete" flag in the private "SHARED_PREFERENCES"
                        // file; apply() writes it in the background.
                        editor.putBoolean("tutorialComplete", true)
                        editor.apply()
                        // Closes the tutorial only after the flag has been queued for writing.
                        activity!!.finish()
                    }
                }
            }

            return rootView
        }

        companion object {
            private val ARG_SECTION_NUMBER = "section_number"

            /**
             * Stores the section number in the arguments bundle, which the fragment manager keeps
             * when it recreates the fragment.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }

    companion object {
        /**
         * Pixel shift of the background image for each page change.
         */
        private val OFFSET = 100f
    }
}
