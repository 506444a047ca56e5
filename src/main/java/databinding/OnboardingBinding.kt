package databinding

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

/** The views of layout activity_onboarding that the onboarding screen works with. */
class OnboardingBinding(
    val root: ConstraintLayout,
    val getStartedButton: MaterialButton,
    val dotsIndicator: DotsIndicator,
    val skipImage: ImageView,
    val titleText: TextView,
    val backText: TextView,
    val viewpager: ViewPager2
)
