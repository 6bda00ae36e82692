/*
 * Shows a one-time star-rating dialog, gated by a counter in the default SharedPreferences and by
 * network connectivity. show() builds five tappable star images, and a shared listener records the
 * tapped star as the rating and redraws the row. The positive button's handler is attached after
 * the dialog is shown, so a tap with no star chosen leaves the dialog open. Ratings of 3 to 5 lead
 * to a second dialog that opens the app's store page.
 */
package com.as.flashcall.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RateBar {
    /**
     * Preference key for the counter; show() increments it on every call except a first call made
     * while offline.
     */
    private static String OPEN_COUNT = "open.count";
    private List<ImageView> stars = new ArrayList<>();
    /**
     * 0 means no star has been tapped yet; otherwise it holds 1 to 5, read from the tapped star's
     * view id.
     */
    private int rate = 0;
    /**
     * Shared by all five stars; tapping star 3 fills stars 1 to 3 and empties stars 4 and 5.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RateBar.this.rate = v.getId();
            for (int c = 1; c <= 5; c++) {
                if (c <= v.getId()) {
                    RateBar.this.stars.get(c - 1).setBackgroundResource(R.drawable.star);
                } else {
                    RateBar.this.stars.get(c - 1).setBackgroundResource(R.drawable.star_no);
                }
            }
        }
    };
    private Activity activity;

    public RateBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * False when there is no active network or it is not connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns true only when the rating dialog was actually shown.
     */
    public boolean show() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // The dialog is offered on the first counted open only; offline opens are not counted.
        if (sp.getInt(OPEN_COUNT, 0) == 0) {
            if (!isOnline(this.activity)) {
                return false;
            }
            AlertDialog.Builder rateDialog = new AlertDialog.Builder(this.activity);
            rateDialog.setTitle(this.activity.getResources().getString(R.string.rateTitle));
            AbsoluteLayout barLayout = new AbsoluteLayout(this.activity);
            // 45dp becomes pixels, e.g. 90px at density 2.0, placing stars at x =
            // 0, 90, 180, 270 and 360.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45.0f, this.activity.getResources().getDisplayMetrics());
            // Each star's view id is its 1-based position, which the listener reads as the rating.
            for (int c = 1; c <= 5; c++) {
                ImageView star = new ImageView(this.activity);
                star.setBackgroundResource(R.drawable.star_no);
                star.setId(c);
                star.setOnClickListener(this.listener);
                this.stars.add(star);
                barLayout.addView(star, new AbsoluteLayout.LayoutParams(px, px, (c - 1) * px, 0));
            }
            LinearLayout l = new LinearLayout(this.activity);
            l.addView(barLayout);
            l.setGravity(Gravity.CENTER);
            rateDialog.setView(l);
            rateDialog.setPositiveButton(this.activity.getResources().getString(R.string.rate), null);
            rateDialog.setNegativeButton(this.activity.getResources().getString(R.string.cancel), null);
            final AlertDialog alert = rateDialog.create();
            alert.setCancelable(false);
            alert.show();
            // Replacing the button's own click listener after show() bypasses AlertDialog's
            // automatic dismiss, so the handler decides when to close; getButton needs the dialog
            // to be shown first.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RateBar.this.rate != 0) {
                        // A rating of 1 or 2 just closes the dialog; a rating of 3 to 5 goes on to
                        // the store prompt.
                        if (RateBar.this.rate <= 2) {
                            alert.dismiss();
                            return;
                        }
                        alert.dismiss();
                        AlertDialog.Builder thanksDialog = new AlertDialog.Builder(RateBar.this.activity);
                        thanksDialog.setCancelable(false);
                        thanksDialog.setTitle(RateBar.this.activity.getResources().getString(R.string.thanks));
                        thanksDialog.setMessage(RateBar.this.activity.getResources().getString(R.string.rateTitlePlayStore));
                        thanksDialog.setNegativeButton("Cancel", null);
                        thanksDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("market://details?id=" + RateBar.this.activity.getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                // Falls back to the web store address when no installed app
                                // handles the market scheme.
                                try {
                                    RateBar.this.activity.startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    RateBar.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + RateBar.this.activity.getPackageName())));
                                }
                            }
                        });
                        thanksDialog.show();
                    }
                }
            });
            // The counter is raised as soon as the dialog appears, before any answer, so
            // cancelling still stops it from appearing again.
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt(OPEN_COUNT, sp.getInt(OPEN_COUNT, 0) + 1);
            ed.commit();
            return true;
        } else {
            // Later calls only advance the counter, so once it is nonzero the dialog never
            // returns.
            SharedPreferences.Editor ed2 = sp.edit();
            ed2.putInt(OPEN_COUNT, sp.getInt(OPEN_COUNT, 0) + 1);
            ed2.commit();
            return false;
        }
    }
}
