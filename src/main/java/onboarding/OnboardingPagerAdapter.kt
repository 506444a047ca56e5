package onboarding

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.peldalio.fuelbook.activity.R

/** The three onboarding pages; the screen above them shows each page's title. */
class OnboardingPagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment = OnboardingPageFragment()
}

/** One onboarding page: its picture. */
class OnboardingPageFragment : Fragment(R.layout.onboarding_page)
