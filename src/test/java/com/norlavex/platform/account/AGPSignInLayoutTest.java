/*
 * Opens the sign-in activity with the default and the "CN" publishment and checks that each view
 * id the screen looks up exists with the expected class. Image buttons that centre their image
 * must be at least as wide as it. Every string and drawable in R must resolve. publishment is
 * static state, so tearDown clears it after each test.
 */
package com.norlavex.platform.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.agp.R;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.views.EglsAutoScaleMinSizeTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AGPSignInLayoutTest {

    @After
    public void tearDown() {
        // Without this the "CN" value would carry into tests run later in the same JVM.
        EglsBase.publishment = null;
    }

    @Test
    public void normalLayoutHasEveryView() throws Exception {
        assertEveryView(open());
    }

    @Test
    public void cnLayoutHasEveryView() throws Exception {
        // Set before open() so the screen is built with it.
        EglsBase.publishment = "CN";
        assertEveryView(open());
    }

    private AGPSignInActivity open() {
        return Robolectric.buildActivity(AGPSignInActivity.class).setup().get();
    }

    /** Each id AGPSignInActivity.initViews looks up, with the type it casts the view to. */
    private void assertEveryView(AGPSignInActivity activity) throws Exception {
        // Pairs of R.id field name and the class the view must be; a view newly looked up by the
        // screen needs a row here.
        Object[][] views = {
                {"ll_signin_root", LinearLayout.class}, {"cl_signin_frame", ConstraintLayout.class},
                {"ib_signin_close", ImageButton.class}, {"btn_signin_confirm", Button.class},
                {"btn_signin_channel", Button.class}, {"btn_signin_register", Button.class},
                {"btn_signin_forget", Button.class}, {"tv_signin_hyphen1", TextView.class},
                {"tv_signin_hyphen2", TextView.class}, {"iv_signin_guest", ImageView.class},
                {"tv_signin_guest", TextView.class}, {"btn_signin_google", Button.class},
                {"btn_signin_facebook", Button.class}, {"btn_signin_guest_kr", Button.class},
                {"tv_signin_tip", TextView.class}, {"ib_signin_guest", ImageButton.class},
                {"ib_signin_egls", ImageButton.class}, {"ib_signin_wechat", ImageButton.class},
                {"ib_signin_qq", ImageButton.class}, {"ib_signin_google", ImageButton.class},
                {"ib_signin_facebook", ImageButton.class}, {"iv_signin_line_left", ImageView.class},
                {"iv_signin_line_right", ImageView.class}, {"tv_signin_or", TextView.class},
                {"iv_signin_line_kr", ImageView.class}, {"tv_signin_warning_kr", TextView.class},
                {"lv_signin_list", ListView.class}, {"btn_signin_add", Button.class},
                {"iv_signin_add", ImageView.class}, {"iv_signin_head", ImageView.class},
                {"tv_signin_nickname", TextView.class}, {"iv_signin_input1", ImageView.class},
                {"et_signin_input1", EditText.class}, {"iv_signin_input2", ImageView.class},
                {"et_signin_input2", EditText.class}, {"iv_signin_input3", ImageView.class},
                {"et_signin_input3", EditText.class},
                {"asmstv_signin_getverifycode", EglsAutoScaleMinSizeTextView.class},
                {"ll_signin_agreement", LinearLayout.class}, {"ib_signin_check", ImageButton.class},
                {"tv_signin_agreement2", TextView.class}};
        for (Object[] view : views) {
            // Reflection turns the name into the id; getField throws if the id no longer exists,
            // which fails the test.
            View found = activity.findViewById(R.id.class.getField((String) view[0]).getInt(null));
            assertNotNull((String) view[0], found);
            // isInstance also accepts subclasses of the listed class.
            assertTrue(view[0] + " is " + found.getClass(), ((Class<?>) view[1]).isInstance(found));
            // An ImageButton centres its image unscaled, so the image must fit the button whole.
            int width = found.getLayoutParams().width;
            // width > 0 skips MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0; a 48 px button with a 64
            // px image fails as "shows 64 of 48 px".
            if (found instanceof ImageButton && width > 0
                    && ((ImageButton) found).getScaleType() == ImageView.ScaleType.CENTER) {
                int imageWidth = ((ImageButton) found).getDrawable().getIntrinsicWidth();
                assertTrue(view[0] + " shows " + imageWidth + " of " + width + " px", imageWidth <= width);
            }
        }
        // Every string and drawable the screen and the share helpers show resolves.
        for (Field field : R.string.class.getFields()) {
            // A string that resolves to empty fails here too, not only a missing one.
            assertTrue(field.getName(), activity.getString(field.getInt(null)).length() > 0);
        }
        // Covers every drawable field of R, not only those on this screen.
        for (Field field : R.drawable.class.getFields()) {
            assertNotNull(field.getName(), activity.getDrawable(field.getInt(null)));
        }
    }
}
