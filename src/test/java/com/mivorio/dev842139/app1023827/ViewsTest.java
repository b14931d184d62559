/*
 * Measures AspectRatioImageView against a 200 by 100 drawable with an exact width and an at-most
 * height, with and without a cap from an ancestor. Also checks that DetachingRecyclerView gives up
 * its adapter when removed from an attached hierarchy.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The relativeTo and widthRatio attributes are added together, only when an ancestor cap is
     * wanted.
     */
    private AspectRatioImageView imageView(String adjust, String relativeTo, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (relativeTo != null) {
            attrs.addAttribute(R.attr.relativeTo, relativeTo).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Width is fixed exactly while height may take any value up to the given bound, leaving it
        // to the view.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndTheAncestorCap() {
        AspectRatioImageView free = imageView("width", null, null);
        measure(free, 300, 1000);
        assertEquals(300, free.getMeasuredWidth());
        // Height follows the drawable's 2:1 ratio from the 300 px width: 300 × 100 / 200 = 150.
        assertEquals(150, free.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // The cap is 0.5 of the ancestor's 400 px layout width, 200 px, which wins over the 300 px
        // exact spec; height then follows the 2:1 ratio, 100 px.
        AspectRatioImageView capped = imageView("width|height", "@android:id/content", "0.5");
        ancestor.addView(capped);
        measure(capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // setContentView attaches root to the window, so adding and removing the recycler fires
        // attach and then detach.
        activity.setContentView(root);
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
