package com.ellador.lagudianpiesesha;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(String scaleMode, String widthRatio, boolean reference) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScaleMode, scaleMode).addAttribute(R.attr.widthRatio, widthRatio);
        if (reference)
            attributes.addAttribute(R.attr.referenceId, "@id/recycler");
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int height) {
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * A 200x100 drawable in 400x300: width mode keeps the width, height mode the height, both
     * fits inside; a reference ancestor 1000 wide with width ratio 0.5 limits the content to 480.
     */
    @Test
    public void measuresFromDrawableAspectRatio() {
        assertEquals("400x200", measure(view("width", "1", false), 400, 300));
        assertEquals("600x300", measure(view("height", "1", false), 400, 300));
        assertEquals("400x200", measure(view("width|height", "1", false), 400, 300));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView limited = view("width|height", "0.5", true);
        limited.setPadding(10, 10, 10, 10);
        parent.addView(limited);
        assertEquals("500x260", measure(limited, 1000, 1000));
    }
}
