/*
 * Lets the player pick the background colour by touching a hue and saturation wheel or a
 * brightness bar. Both touch paths write the stored colour and call updateBackground at once. The
 * wheel also keeps selectedColor, the full-brightness form of the touched hue; the bar shows it as
 * a gradient and scales it down. updateColors works in the other direction: when the screen opens,
 * it derives selectedColor and both marker positions from the stored colour. The wheel bitmap must
 * be built before that call, because building it sets radius.
 */
package com.cyvanor.canasta.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.GameScreenFragment;

/**
 * A hue and saturation wheel plus a brightness gradient. The chosen color is stored in
 * GameStorage.backgroundColor as 0xRRGGBB, and screen colors are refreshed after each change.
 */
public class ColorPickerFragment extends Fragment implements BackHandler, View.OnTouchListener, View.OnClickListener {
    /**
     * Wheel radius in pixels. createWheelBitmap sets it, and updateColors uses it to place both
     * markers.
     */
    private float radius;
    /**
     * The chosen hue at full brightness, as 0xRRGGBB. It sits at the top of the bar, and a bar
     * touch multiplies each channel by the touched level.
     */
    private int selectedColor;
    private View rootView;

    /**
     * Converts an offset from the wheel centre into a colour. The angle is counted
     * counter-clockwise in thirds of a turn, using -y because screen y grows downward. Red peaks
     * at 0, green at 1 and blue at 2. Each channel stays full within a sixth of a turn of its peak
     * and fades to 0 a third of a turn away. Saturation blends from grey 128 at the centre to the
     * pure hue at r - 2.
     */
    private int colorAt(int x, int y, int r, boolean fullBrightness) {
        final int centreGrey = 128;
        final int brightness = 256;
        double angle = Math.atan2(-y, x) / (2.0 * Math.PI / 3);
        double distance = Math.sqrt(x * x + y * y);
        // The 0.9999 cap stops a 256 ceiling from surviving truncation. At the rim (x = r - 2, y =
        // 0), red is 0.0128 + 255.97, which truncates to 255, while green and blue come to 0,
        // giving 0xFF0000.
        double saturation = Math.min(0.9999, distance / (r - 2));
        int red = (int)(centreGrey * (1 - saturation) + saturation * Math.max(0, Math.min(brightness, (int)(brightness * 2 * (1 - Math.abs(angle))))));
        // Moves the angle into the range 0..3, so the distances to green (1) and blue (2) need no
        // wrap-around.
        if (angle < 0) angle += 3;
        int green = (int)(centreGrey * (1 - saturation) + saturation * Math.max(0, Math.min(brightness, (int)(brightness * 2 * (1 - Math.abs(angle - 1))))));
        int blue = (int)(centreGrey * (1 - saturation) + saturation * Math.max(0, Math.min(brightness, (int)(brightness * 2 * (1 - Math.abs(angle - 2))))));
        // Scales every channel so the largest one becomes 255; for example (192, 160, 128) becomes
        // (255, 212, 170).
        if (fullBrightness) {
            int max = Math.max(Math.max(red, green), blue);
            red = 255 * red / max;
            green = 255 * green / max;
            blue = 255 * blue / max;
        }
        return red * 0x10000 + green * 0x100 + blue;
    }

    private Bitmap createWheelBitmap() {
        int width = 2* Math.min(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) / 3;
        // An odd width puts the centre on a whole pixel.
        if(width % 2 == 0) ++width;
        float r = width / 2.0f;
        radius = r;

        Bitmap colorWheelBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        CanvasPainter p = new CanvasPainter(new Canvas(colorWheelBitmap));
        // Clears the bitmap to fully transparent, so the corners outside the circle show through.
        colorWheelBitmap.eraseColor(0x00ff00ff);

        // On screen the sweep runs clockwise through red, magenta, blue, cyan, green and yellow.
        // That matches colorAt's counter-clockwise order of red, green, blue.
        SweepGradient sweepGradient = new SweepGradient(r, r, new int[] { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 }, null);
        // Grey 0x808080 fading to transparent at radius - 2 reproduces colorAt's blend toward 128
        // at the centre.
        RadialGradient saturation   = new RadialGradient(r - 0.5f, r - 0.5f, radius - 2, 0xff808080, 0x00808080, Shader.TileMode.CLAMP);
        RadialGradient border       = new RadialGradient(r - 0.5f, r - 0.5f, radius, new int[]{ 0xff000000, 0xff000000, 0x000000ff }, new float[] { 0, (radius - 2) / radius, 1 }, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(sweepGradient, saturation, PorterDuff.Mode.SRC_OVER);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // SRC_IN keeps the wheel only where the border shader has alpha. This cuts the wheel off
        // with a fade between radius - 2 and radius.
        paint.setShader(new ComposeShader(border, composeShader, PorterDuff.Mode.SRC_IN));
        p.canvas.drawCircle(r, r, radius, paint);
        return colorWheelBitmap;
    }

    private Drawable createBrightnessDrawable(int rgb) {
        // Opaque chosen colour at the top and black at the bottom, matching the bar's touch
        // mapping of 1 at the top and 0 at the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff000000 | rgb, 0xff000000 });
    }

    private void moveGradientMarker(int top) {
        View marker = rootView.findViewById(R.id.gradient_marker);
        // The first call comes from onCreateView, before layout, when the marker has no size yet.
        // It is measured here so its height can be used for centring.
        if (marker.getMeasuredWidth() == 0) marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Centres the marker on top rather than aligning its edge there.
        top -= marker.getMeasuredHeight()/2;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)marker.getLayoutParams();
        lp.setMargins(0, top, 0, 0);
        marker.requestLayout();
    }
    private void moveCircleMarker(int x, int y) {
        View marker = rootView.findViewById(R.id.circle_marker);
        if (marker.getMeasuredWidth() == 0) marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Centres the marker on the given point.
        x -= marker.getMeasuredWidth() / 2;
        y -= marker.getMeasuredHeight() / 2;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) marker.getLayoutParams();
        lp.setMargins(x, y, 0, 0);
        marker.requestLayout();
    }

    private void updateColors(boolean fromSelection) {
        int[] rgb = new int[3];
        // rgb[0] is blue and rgb[2] is red. Brightness is maxChannel, the largest channel; the marker
        // sits at the top for 255 and at the bottom for 0.
        int color = GameStorage.backgroundColor;
        for (int i = 0; i < 3; ++i) rgb[i] = color >> 8 * i & 0xff;
        int maxChannel = 0;
        for (int i = 0; i < 3; ++i) maxChannel = Math.max(maxChannel, rgb[i]);
        // Derives the full-brightness colour by scaling each channel by 255 / maxChannel; for
        // example 0x402010 gives 0xFF7F3F. A black background keeps the previous selectedColor, or
        // white if there was none.
        if (fromSelection) {
            if (maxChannel > 0) {
                selectedColor = 0;
                for (int i = 0; i < 3; ++i) selectedColor += (255 * rgb[i] / maxChannel) << 8 * i;
            } else if (selectedColor == 0) selectedColor = 0xffffff;
        }
        View gradient = rootView.findViewById(R.id.color_gradient);
        ((ImageView)gradient).setImageDrawable(createBrightnessDrawable(selectedColor));
        int height = gradient.getHeight();
        // Before layout the bar has no height, so the wheel's diameter is used as its content
        // height.
        if (height == 0) height = 2*(int)radius;
        else height -= gradient.getPaddingTop() + gradient.getPaddingBottom();
        // Example: with maxChannel 64 and a 300-pixel bar, the marker sits 224 pixels below the
        // top padding.
        moveGradientMarker(gradient.getPaddingTop() + height * (255 - maxChannel) / 255);

        // After a wheel touch the circle marker is already placed at the touch point, so only the
        // call made when the screen opens runs the reversal below.
        if(!fromSelection) return;
        // Reverses colorAt to place the circle marker. (2 - strongest) thirds of a turn points at the
        // strongest channel, and the second-strongest channel pulls the angle up to a sixth of a
        // turn toward its own sector.
        int minChannel = 255;
        for (int i = 0; i < 3; ++i) minChannel = Math.min(minChannel, rgb[i]);
        int strongest = 0;
        for (int i = 1; i < 3; ++i) if(rgb[i] > rgb[strongest]) strongest = i;
        int second = -1;
        for (int i = 0; i < 3; ++i) if (i != strongest && (second < 0 || rgb[i] > rgb[second])) second = i;
        // Example: for 0xFF8000, red is strongest (index 2), so the angle starts at 0. Green is
        // second at 128 of 255, so the angle grows by π/3 × 128/255, about 30 degrees toward
        // green.
        double angle = (2 - strongest) * Math.PI * 2 / 3;
        if (maxChannel > minChannel) {
            if (second == (strongest + 1) % 3) angle -= Math.PI / 3 * (rgb[second] - minChannel) / (maxChannel - minChannel);
            else angle += Math.PI / 3 * (rgb[second] - minChannel) / (maxChannel - minChannel);
        }
        double distance = 0.0;
        // Grey (maxChannel == minChannel) sits at the centre. With minChannel == 0 this gives radius - 2, the rim.
        if(maxChannel > minChannel) distance = (this.radius - 2) * 128 * (maxChannel - minChannel) / (maxChannel * 128 + minChannel * 127);
        View colors = rootView.findViewById(R.id.colors_circle);
        // Screen y grows downward, so the sine is subtracted.
        moveCircleMarker((int)(colors.getPaddingLeft() + this.radius + distance * Math.cos(angle)),
                         (int)(             colors.getPaddingTop()  + this.radius - distance * Math.sin(angle)));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.color_picker, container, false);
        ((ImageView)rootView.findViewById(R.id.colors_circle)).setImageBitmap(createWheelBitmap());
        // Must come after createWheelBitmap, which sets the radius this call uses.
        updateColors(true);
        rootView.findViewById(R.id.colors_circle).setOnTouchListener(this);
        rootView.findViewById(R.id.color_gradient).setOnTouchListener(this);
        rootView.setOnClickListener(this);
        ((MainActivity) getActivity()).screenManager.updateBackground();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if(activity == null) return;
        activity.soundManager.playSound(R.raw.click);
        handleBack();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int)event.getX(), y = (int)event.getY();
        // Touches outside the view are consumed but ignored. Returning true for every event keeps
        // the view receiving the rest of the gesture, so dragging keeps updating.
        if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) return true;
        if (v.getId() == R.id.colors_circle) {
            // The radius comes from the content height. x and y then become offsets from the view
            // centre, which is what colorAt expects.
            int r = (v.getBottom() - v.getTop() - v.getPaddingTop() - v.getPaddingBottom()) / 2 + 1;
            x -= v.getWidth() / 2;
            y -= v.getHeight() / 2;
            if(x * x + y * y < r * r) {
                // The wheel colour is stored as it is, while selectedColor gets its
                // full-brightness form for the bar.
                selectedColor = colorAt(x, y, r, true);
                GameStorage.backgroundColor = colorAt(x, y, r, false);
                ((MainActivity)getActivity()).screenManager.updateBackground();
                moveCircleMarker(x + v.getWidth() / 2, y + v.getHeight() / 2);
                // Refreshes the bar gradient and moves the bar marker to the new colour's
                // brightness.
                updateColors(false);
            }
        }
        if (v.getId() == R.id.color_gradient) {
            // Touches inside the bar's padding are ignored.
            if (y < v.getPaddingTop() || y > v.getHeight() - v.getPaddingBottom()) return true;
            // k runs from 1 at the top of the content to 0 at the bottom. For example, k = 0.5
            // turns 0xFF7F3F into 0x7F3F1F.
            double k = 1 - (y - v.getPaddingTop() + 0.0) / (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom());
            int color = 0;
            for (int i = 0; i < 3; ++i) {
                color += (int)(k * (selectedColor >> i * 8 & 0xff)) << i * 8;
            }
            GameStorage.backgroundColor = color;
            ((MainActivity)getActivity()).screenManager.updateBackground();
            moveGradientMarker(y);
        }
        return true;
    }

    @Override
    public boolean handleBack() {
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) activity.screenManager.removeFragment(this);
        return true;
    }
}
