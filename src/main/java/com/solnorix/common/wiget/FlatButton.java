/*
 * Builds the whole background once, in the constructor: resource defaults first, then layout
 * attributes over them, then three layered faces placed in a StateListDrawable. The fields have no
 * setters and nothing rebuilds the background, so another look needs a new view.
 */
package com.solnorix.common.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A flat button: a rounded face in buttonColor over a shadow strip of shadowHeight in
 * shadowColor. Pressed, the face drops onto the shadow; disabled, it takes the disable colours.
 */
public class FlatButton extends Button {

    private boolean shadowEnabled = true;
    private int buttonColor;
    private int shadowColor;
    private int disableColor;
    private int disableShadowColor;
    /**
     * Pixel height of the strip kept below the face; every layer made by face() reserves it, so it
     * is the same in every state.
     */
    private int shadowHeight;
    private int cornerRadius;

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        // Defaults are loaded first so each TypedArray getter below can fall back to them when the
        // layout leaves that attribute out.
        buttonColor = res.getColor(WidgetR.ColorRes.fbutton_default_color);
        shadowColor = res.getColor(WidgetR.ColorRes.fbutton_default_shadow_color);
        disableColor = res.getColor(WidgetR.ColorRes.fbutton_default_disable_color);
        disableShadowColor = res.getColor(WidgetR.ColorRes.fbutton_default_disable_shadow_color);
        shadowHeight = res.getDimensionPixelSize(WidgetR.DimenRes.fbutton_default_shadow_height);
        cornerRadius = res.getDimensionPixelSize(WidgetR.DimenRes.fbutton_default_conner_radius);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, WidgetR.Styleable.FlatButton);
            shadowEnabled = a.getBoolean(WidgetR.Styleable.FlatButton_shadowEnabled, shadowEnabled);
            buttonColor = a.getColor(WidgetR.Styleable.FlatButton_buttonColor, buttonColor);
            shadowColor = a.getColor(WidgetR.Styleable.FlatButton_shadowColor, shadowColor);
            disableColor = a.getColor(WidgetR.Styleable.FlatButton_disableColor, disableColor);
            disableShadowColor = a.getColor(WidgetR.Styleable.FlatButton_disableShadowColor, disableShadowColor);
            shadowHeight = a.getDimensionPixelSize(WidgetR.Styleable.FlatButton_shadowHeight, shadowHeight);
            cornerRadius = a.getDimensionPixelSize(WidgetR.Styleable.FlatButton_cornerRadius, cornerRadius);
            a.recycle();
        }
        // Zeroing this after the attributes are read means an XML shadowHeight cannot bring the
        // strip back; with 0, every face fills the whole background.
        if (!shadowEnabled) {
            shadowHeight = 0;
        }
        // StateListDrawable uses the first entry that matches, so the disabled entry comes first
        // and the empty catch-all comes last; moved earlier, the empty set would match every
        // state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, face(disableColor, disableShadowColor, 0));
        // Pressed passes drop = shadowHeight, which moves the face down by the full strip height.
        background.addState(new int[]{android.R.attr.state_pressed}, face(buttonColor, shadowColor, shadowHeight));
        background.addState(new int[]{}, face(buttonColor, shadowColor, 0));
        setBackgroundDrawable(background);
    }

    /** The face raised by shadowHeight over the shadow, lowered by drop. */
    private Drawable face(int faceColor, int bottomColor, int drop) {
        GradientDrawable bottom = new GradientDrawable();
        bottom.setColor(bottomColor);
        bottom.setCornerRadius(cornerRadius);
        GradientDrawable top = new GradientDrawable();
        top.setColor(faceColor);
        top.setCornerRadius(cornerRadius);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{bottom, top});
        // Top inset is drop and bottom inset is shadowHeight - drop. With shadowHeight 6, drop 0
        // leaves 6px of shadow below the face, and drop 6 moves the face down so those 6px show
        // above it.
        layers.setLayerInset(1, 0, drop, 0, shadowHeight - drop);
        return layers;
    }
}
