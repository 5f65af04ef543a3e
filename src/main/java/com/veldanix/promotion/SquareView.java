/*
 * A ViewGroup that is its own application window, sized to the rotated square's bounding box,
 * holding a TextureView for video and an ImageView frame drawn from a drawable on top of it. The
 * constructor adds the window at the requested position but pushes the content far off-screen and
 * applies the rotation. VideoSurfaceAndImageViewSetup then adds both children, and SquareManager
 * calls SetSquarePosition to bring the content back once playback has started. onLayout centres
 * each child on the unrotated square inside the window, with the video inset within the frame.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class SquareView extends ViewGroup
{
    private ImageView frameImageView;
    private WindowManager windowManager = null;
    private TextureView textureView;
    private Rect layoutRect = new Rect();
    private boolean _isVisible = false;
    private Activity activity;
    private float _x,_y,_width,_height,_childWidth,_childHeight;



    /**
     * Width of the default display in pixels; used by SetTransform for its default size.
     */
    private static float GetScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
    public SquareView(Context context, float x, float y, float squareWidth, float squareHeight, float rotation, float width, float height)
    {
        super(context);

        // The context must be an Activity, or this cast throws.
        activity = (Activity) context;
        android.util.Log.d("CP Square","Initializing square");
        android.util.Log.d("CP Square","SquareViewConstructer");
        _x = x;
        _y = y;
        _width = squareWidth;
        _height = squareHeight;
        _childWidth = width;
        _childHeight = height;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT);


        lParams.format = PixelFormat.TRANSLUCENT;
        // A TextureView renders only in a hardware-accelerated window. FLAG_NOT_FOCUSABLE keeps
        // key input with the activity and lets touches outside the square reach the windows
        // behind.
        lParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Position
        lParams.x = Math.round(x);
        lParams.y = Math.round(y);
        lParams.width = Math.round(squareWidth);
        lParams.height = Math.round(squareHeight);

        lParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        // An ordinary application window, added through the activity's WindowManager.
        lParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;


        // Content starts far off-screen inside its window, so nothing shows until SquareManager
        // moves it to 0,0 after playback starts.
        SetSquarePosition(-99999, -99999, 0f);
        // Negates and normalizes the angle: 30 gives 330, −30 gives 30, 0 gives 360. Since a
        // positive view rotation turns clockwise, a positive request turns the square
        // counterclockwise.
        setRotation(360 - ((360 + rotation) % 360));
        setScaleX(1f);
        setScaleY(1f);

        // When the activity is already destroyed the window is never added, and the view stays
        // unattached.
        if (!activity.isDestroyed())
        {
            windowManager.addView(this, lParams);
        }
    }

    //Centers each child inside the rotated bounds; the video is inset inside the frame
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        android.util.Log.d("LAYYOUT","LAYOUT");
        android.util.Log.d("LAYYOUT","LAYOUT left" + l);
        android.util.Log.d("LAYYOUT","LAYOUT right " + r);
        android.util.Log.d("LAYYOUT","LAYOUT top " + t);
        android.util.Log.d("LAYYOUT","LAYOUT bottom " + b);
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);

            // Leftover space is split evenly. Example: r 223 and child width 200 leave 23, so the
            // child runs from 11 to 212.
            int borderCenterX = r - (int)_childWidth ;
            int borderCenterY = b - (int)_childHeight;
            int leftChild = (int)(borderCenterX/2f);
            int rightChild = r - leftChild;
            int topChild = (int)(borderCenterY/2f);
            int bottomChild = b - topChild;



            if (child.getVisibility() != GONE)
            {
                layoutRect.left = leftChild;
                layoutRect.right = rightChild;
                layoutRect.top = topChild;
                layoutRect.bottom = bottomChild;
                child.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
            }



            // The video is laid out a second time, inset by 6 on each side, 10 at the top and 30
            // at the bottom. Example: 11..212 × 43..144 becomes 17..206 × 53..114.
            if (child == textureView)
            {
                layoutRect.left = leftChild + 6;
                layoutRect.right = rightChild - 6;
                layoutRect.top = topChild + 10;
                layoutRect.bottom = bottomChild - 30;
                child.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
            }



        }
    }

    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    public TextureView GetVideoView()
    {
        return textureView;
    }


    /**
     * Sets the content's translation inside its window, not the window's position, and adds to the
     * current rotation instead of replacing it.
     */
    public void SetSquarePosition(float x, float y, float addedRotation)
    {
        setX(x);
        setY(y);
        setRotation(getRotation() + addedRotation);
    }



    /**
     * GONE rather than INVISIBLE, so onLayout skips the centred layout for a hidden child.
     */
    public void SetIsVisible(boolean isVisible)
    {
        if (isVisible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
        invalidate();
    }

    /**
     * Normalized mode places the window by margin fractions of the screen, otherwise by pixel
     * offsets, and the view's translation is set to the same x and y. A width and height of 0 give
     * a square a 3.5th of the screen width, e.g. 1080 → 308.
     */
    public void SetTransform(float x, float y, int width, int height, boolean isNormalizedPosition)
    {
        WindowManager.LayoutParams layoutParams =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        PixelFormat.TRANSLUCENT);




        layoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        if (isNormalizedPosition)
        {
            layoutParams.horizontalMargin = x;
            layoutParams.verticalMargin = y;
        } else {
            layoutParams.x = (int)x;
            layoutParams.y = (int)y;
        }

        if (width == 0 && height == 0) {
            layoutParams.width = (int)(GetScreenWidth(activity)/3.5f);
            layoutParams.height = (int)(GetScreenWidth(activity)/3.5f);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }

        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        setX(x);
        setY(y);
        setLayoutParams(layoutParams);
        invalidate();
    }

    public void RemoveViews()
    {


    }

    /**
     * After this, GetVideoView returns null; the children are removed before the window.
     */
    public void HideSquare()
    {
        removeView(textureView);
        removeView(frameImageView);

        textureView = null;
        frameImageView = null;
        windowManager.removeView(this);

    }

    public void Invalidate()
    {
        if(this.textureView != null)
            this.textureView.invalidate();

        if(this.frameImageView != null)
            this.frameImageView.invalidate();
        this.invalidate();
    }

    /**
     * VideoSurfaceAndImageViewSetup must run first, because it creates frameImageView; the frame
     * is re-added only when it has no parent.
     */
    public void AddFrameToWindowView()
    {
        if(frameImageView.getParent() == null)
        {
            this.addView(frameImageView);
        }


    }

    /**
     * Must run before GetVideoView is used, since textureView is created here. The views are
     * reused if they already exist.
     */
    public void VideoSurfaceAndImageViewSetup()
    {
        android.util.Log.d("CP Square","Showing square");

        if(textureView == null)
        {
            textureView = new TextureView(activity);
        }
        if(frameImageView == null)
        {
            frameImageView = new ImageView(activity);
        }

        frameImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        frameImageView.setImageResource(R.drawable.square_base);

        android.util.Log.d("CP SQUARE", "SETING CORNER RADIUS");

        // Marks the video child's layout params as hardware accelerated, matching the window flag.
        WindowManager.LayoutParams textureLayoutParams = new WindowManager.LayoutParams();
        textureLayoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;




        textureView.setLayoutParams(textureLayoutParams);





        frameImageView.addOnAttachStateChangeListener(new OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                android.util.Log.d("CP Square","frameimageview attached");
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                android.util.Log.d("CP Square","frameimageview detached");
            }
        });


        // Added in this order so the frame is drawn over the video.
        this.addView(textureView);
        this.addView(frameImageView);
    }
}
