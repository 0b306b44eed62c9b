// Stand-in for the KProgressHUD library (not served by a registry here): a Dialog with a spinning
// ProgressBar, a label and details, with the builder calls that ProcessActivity makes.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds a Dialog holding a stock ProgressBar and two TextViews; the chained setters return this,
 * and show spins the bar one linear turn every 1000/animationSpeed ms, repeated forever, before
 * showing the dialog. Unlike the library, Style offers only SPIN_INDETERMINATE.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final ProgressBar spinner;
    private final TextView label;
    private final TextView details;
    private int animationSpeed = 1;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 48, 48, 48);
        box.setBackgroundColor(0xcc000000);
        spinner = new ProgressBar(context);
        label = new TextView(context);
        label.setTextColor(0xffffffff);
        details = new TextView(context);
        details.setTextColor(0xffcccccc);
        box.addView(spinner);
        box.addView(label);
        box.addView(details);
        dialog.setContentView(box);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        spinner.setIndeterminate(style == Style.SPIN_INDETERMINATE);
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public KProgressHUD setDetailsLabel(String text) {
        details.setText(text);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Turns per second of the spinner. */
    public KProgressHUD setAnimationSpeed(int speed) {
        animationSpeed = speed;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000 / animationSpeed);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(spin);
        dialog.show();
        return this;
    }

    public void dismiss() {
        spinner.clearAnimation();
        dialog.dismiss();
    }
}
