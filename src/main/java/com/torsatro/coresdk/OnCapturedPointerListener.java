package com.torsatro.coresdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Collects captured mouse input for CoreSDKActivity's polling calls. Relative motion and scroll
 * add up until they are polled; a button's _Down flag latches each new press.
 */
public class OnCapturedPointerListener implements View.OnCapturedPointerListener {
    public float velX;
    public float velY;
    public float scroll;
    public boolean primaryButton;
    public boolean secondaryButton;
    public boolean tertiaryButton;
    public boolean primaryButton_Down;
    public boolean secondaryButton_Down;
    public boolean tertiaryButton_Down;

    @Override
    public boolean onCapturedPointer(View view, MotionEvent event) {
        // A captured pointer reports relative motion in getX/getY.
        velX += event.getX();
        velY += event.getY();
        scroll += event.getAxisValue(MotionEvent.AXIS_VSCROLL);

        int state = event.getButtonState();
        boolean primary = (state & MotionEvent.BUTTON_PRIMARY) != 0;
        boolean secondary = (state & MotionEvent.BUTTON_SECONDARY) != 0;
        boolean tertiary = (state & MotionEvent.BUTTON_TERTIARY) != 0;
        primaryButton_Down |= primary && !primaryButton;
        secondaryButton_Down |= secondary && !secondaryButton;
        tertiaryButton_Down |= tertiary && !tertiaryButton;
        primaryButton = primary;
        secondaryButton = secondary;
        tertiaryButton = tertiary;
        return true;
    }
}
