package onboarding

import android.animation.ValueAnimator
import androidx.viewpager2.widget.ViewPager2
import com.peldalio.fuelbookcore.ui.onboard.OnboardingActivity

/**
 * Shows the title of the selected page, and runs the Get Started button's colour swap forward
 * when the last page is reached and back when it is left.
 */
class PageChangeListener(
    private val activity: OnboardingActivity,
    private val background: ValueAnimator,
    private val text: ValueAnimator
) : ViewPager2.OnPageChangeCallback() {
    private var onLastPage = false

    override fun onPageSelected(position: Int) {
        activity.binding.titleText.text = activity.pages[position]
        val last = position == activity.pages.size - 1
        if (last != onLastPage) {
            onLastPage = last
            if (last) {
                background.start()
                text.start()
            } else {
                background.reverse()
                text.reverse()
            }
        }
    }
}
