/*
 * Measures an AspectRatioImageView below a 400-wide referenced ancestor and checks the size it
 * picks for a 100x50 drawable under two aspectAdjust settings. The measure helper builds the
 * hierarchy and measures the view once, and each test only reads the measured size back.
 */
package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView sizes itself to its drawable's ratio within its bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest extends AppHost {

    /**
     * Sets the adjust flags from the caller, a 0.5 width ratio and a reference to the recycler id.
     * The view is then measured with an exact width and with a height it may shrink below.
     */
    private static AspectRatioImageView measure(String adjust, int width, int height) {
        Activity activity = AppHost.launch().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust)
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .addAttribute(R.attr.aspectReferenceView, "@id/recycler")
                .build();
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        // The 400 width set here is what the 0.5 ratio turns into the 200 cap.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout parent = new FrameLayout(activity);
        // Putting parent under the reference makes the referenced view an ancestor of the image
        // view, not a sibling.
        reference.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void fitsTheDrawablesRatioCappedByTheReferencedAncestor() {
        // Half the reference's 400 caps the width at 200: 100x50 scales by 2.
        AspectRatioImageView view = measure("width|height", 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void widthOnlyLetsTheHeightFollowTheCappedWidth() {
        // The exact 300 width is kept, while the height follows the capped width: 200 at the
        // drawable's 2:1 ratio gives 100.
        AspectRatioImageView view = measure("width", 300, 600);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
