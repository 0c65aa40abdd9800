/*
 * Robolectric tests of how AspectRatioImageView sizes itself from its adjust flag and, optionally,
 * from a ratio of an anchor view. view() builds every view around a 200 by 100 drawable with 5 px
 * padding on each side. Each expected size is therefore the drawable scaled into the bounds less
 * 10 px, with the 10 px added back.
 */
package com.miritix.akon;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Only anchored views get the anchor and ratio attributes; the anchor names the id that the
     * last test gives its FrameLayout.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, boolean anchored) {

        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (anchored) {
            builder.addAttribute(R.attr.ratioAnchor, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        view.setPadding(5, 5, 5, 5);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {

        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFlagsScaleTheImageToFitKeepingItsProportions() {

        // The inner bounds are 400 by 300. Keeping 2:1, the width limit wins at 400 by 200, which
        // padding makes 410 by 210.
        AspectRatioImageView view = view("both", null, null, false);
        measure(view, 410, 310);
        assertEquals(410, view.getMeasuredWidth());
        assertEquals(210, view.getMeasuredHeight());
    }

    @Test
    public void anUnspecifiedSideBoundsNothing() {

        AspectRatioImageView view = view("both", null, null, false);
        // An exact width of 410 gives 200 high, so 210 with padding. With nothing bounded, the
        // drawable's own 200 by 100 is used, padded to 210 by 110.
        view.measure(MeasureSpec.makeMeasureSpec(410, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(410, view.getMeasuredWidth());
        assertEquals(210, view.getMeasuredHeight());
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(210, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
    }

    @Test
    public void oneFlagLetsTheOtherSideFollowTheImage() {

        AspectRatioImageView widthView = view("width", null, null, false);
        // With the width flag, an exact 410 leaves 400 for the image, so the height is 200 + 10
        // even though 1000 is allowed. With the height flag, an exact 110 leaves 100, so the width
        // is 200 + 10.
        widthView.measure(MeasureSpec.makeMeasureSpec(410, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(210, widthView.getMeasuredHeight());

        AspectRatioImageView heightView = view("height", null, null, false);
        heightView.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(110, MeasureSpec.EXACTLY));
        assertEquals(210, heightView.getMeasuredWidth());
    }

    @Test
    public void anAnchorWithARatioShrinksTheBoundsToItsShare() {

        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.recycler);
        // 820 by 620 at ratio 0.5 gives 410 by 310, the first test's bounds. The matching 410 by
        // 210 shows the 2000 by 2000 spec was cut to the anchor's share.
        anchor.setLayoutParams(new ViewGroup.LayoutParams(820, 620));
        AspectRatioImageView view = view("both", "0.5", "0.5", true);
        anchor.addView(view);
        measure(view, 2000, 2000);
        assertEquals(410, view.getMeasuredWidth());
        assertEquals(210, view.getMeasuredHeight());
    }
}
