package trla.vrla.taxoid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * One line of text that, once startScroll is called, scrolls across the view from its right edge
 * until it has left on the left, and then starts again.
 */
public class ScrollTextView extends TextView {
    private Scroller scroller;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(null);
    }

    public void startScroll() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int distance = (int) getPaint().measureText(getText().toString()) + width;
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        // 15 ms a pixel: a 1000 pixel run takes 15 s.
        scroller.startScroll(-width, 0, distance, 0, distance * 15);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller != null && scroller.isFinished())
            startScroll();
    }
}
