// Stand-in for android-gif-drawable (pl.droidsonroids.gif): an ImageView whose GIF resources
// are decoded by the framework (API 28+ gives an AnimatedImageDrawable). Any drawable that
// can animate is started as soon as it is set. android:src works as for ImageView.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unlike android-gif-drawable, which decodes a GIF resource into its own GifDrawable, this
     * stub passes the id straight to ImageView and relies on the framework.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        startAnimation(getDrawable());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        startAnimation(drawable);
    }

    private static void startAnimation(Drawable drawable) {
        if (drawable instanceof Animatable && !((Animatable) drawable).isRunning()) {
            ((Animatable) drawable).start();
        }
    }
}
