/*
 * Builds a horizontal bar of image buttons whose set and order come from setButtons. Each button's
 * pressed and normal images are loaded from PNG files under the app's files directory, and clicks
 * become action strings for a single ActionListener. The constructor prepares one click handler
 * and two shared layout objects. setButtons must be called afterwards to create the buttons, and
 * it rebuilds the bar from scratch each time. The toggle button, always placed first, slides every
 * other present button out of or into its cell, flips the expanded flag and then reports "switch".
 */
package com.cydenia;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Each button sits centred in its own FrameLayout cell, and those cells, not the buttons, are the
 * direct children of this layout.
 */
public final class ToolbarView extends LinearLayout {

    /**
     * Receives one of "switch", "previous", "next", "close", "refresh", "browser" or "share",
     * called from the shared click handler.
     */
    public interface ActionListener {
        void onAction(String action);
    }

    /**
     * References to the buttons made by the last setButtons call. Each stays null when its name
     * was not passed, and the null checks in the click handler rely on that.
     */
    private ImageButton toggleButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton closeButton;
    private ImageButton refreshButton;
    private ImageButton shareButton;
    private ImageButton browserButton;
    /**
     * Shared by every cell: the same LayoutParams instance goes to each addView, so changing it
     * later changes the layout of all cells at once.
     */
    private LinearLayout.LayoutParams containerParams;
    /**
     * Shared by every button in the same way, so all buttons have one size and all are centred.
     */
    private FrameLayout.LayoutParams buttonParams;
    private OnClickListener clickListener;
    private ActionListener actionListener;
    /**
     * Starts false and is reset to false by setButtons. The click handler reads it before flipping
     * it: false hides the buttons and true shows them. So the first toggle after setButtons hides
     * them and the second brings them back.
     */
    private boolean expanded = false;

    public ToolbarView(Context context) {
        super(context);
        // One handler serves all buttons and tells them apart by comparing the clicked view with
        // the fields. A button that no field refers to any more, such as the earlier of two
        // buttons built from a repeated name, falls through every branch, and its clicks do
        // nothing.
        this.clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == toggleButton) {
                    // Show branch: each present button becomes VISIBLE and slides in over 500 ms
                    // with acceleration. Previous and refresh come from one cell width to the
                    // left, next, browser and share from one width to the right, and close from
                    // one cell height above.
                    if (expanded) {
                        if (previousButton != null) {
                            previousButton.setVisibility(View.VISIBLE);
                            // TranslateAnimation takes fromX, toX, fromY, toY. With
                            // RELATIVE_TO_PARENT, -1 means one full width of the parent frame to
                            // the left, so this runs from x = -1 to 0 with y held at 0.
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            previousButton.startAnimation(anim);
                        }

                        if (nextButton != null) {
                            nextButton.setVisibility(View.VISIBLE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            nextButton.startAnimation(anim);
                        }

                        if (closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            closeButton.startAnimation(anim);
                        }

                        if (refreshButton != null) {
                            refreshButton.setVisibility(View.VISIBLE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            refreshButton.startAnimation(anim);
                        }

                        if (browserButton != null) {
                            browserButton.setVisibility(View.VISIBLE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            browserButton.startAnimation(anim);
                        }

                        if (shareButton != null) {
                            shareButton.setVisibility(View.VISIBLE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            shareButton.startAnimation(anim);
                        }
                    } else {
                        // Hide branch mirrors the show branch: each present button is set GONE and
                        // animated from its place to one cell width left or right, or for close
                        // one height up, over the same 500 ms.
                        if (previousButton != null) {
                            previousButton.setVisibility(View.GONE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            previousButton.startAnimation(anim);
                        }

                        if (nextButton != null) {
                            nextButton.setVisibility(View.GONE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            nextButton.startAnimation(anim);
                        }

                        if (closeButton != null) {
                            closeButton.setVisibility(View.GONE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            closeButton.startAnimation(anim);
                        }

                        if (refreshButton != null) {
                            refreshButton.setVisibility(View.GONE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            refreshButton.startAnimation(anim);
                        }

                        if (browserButton != null) {
                            browserButton.setVisibility(View.GONE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            browserButton.startAnimation(anim);
                        }

                        if (shareButton != null) {
                            shareButton.setVisibility(View.GONE);
                            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setDuration(500);
                            anim.setInterpolator(new AccelerateInterpolator());
                            shareButton.startAnimation(anim);
                        }
                    }

                    // Flipped only after the animations are started, so the branch above is always
                    // chosen by the state before this click.
                    expanded = !expanded;

                    // The listener hears of the toggle after the flag has changed. With no
                    // listener set, the toggle still animates but nothing is reported.
                    if (actionListener != null) {
                        actionListener.onAction("switch");
                    }
                } else if (v == previousButton) {
                    if (actionListener != null) {
                        actionListener.onAction("previous");
                    }
                } else if (v == nextButton) {
                    if (actionListener != null) {
                        actionListener.onAction("next");
                    }
                } else if (v == closeButton) {
                    if (actionListener != null) {
                        actionListener.onAction("close");
                    }
                } else if (v == refreshButton) {
                    if (actionListener != null) {
                        actionListener.onAction("refresh");
                    }
                } else if (v == browserButton) {
                    if (actionListener != null) {
                        actionListener.onAction("browser");
                    }
                } else if (v == shareButton) {
                    if (actionListener != null) {
                        actionListener.onAction("share");
                    }
                }
            }
        };

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 36 density-independent pixels converted to pixels and truncated, e.g. density 1.5 gives
        // 54 px and density 2.75 gives 99 px square buttons.
        int size = (int) (36 * metrics.density);
        this.buttonParams = new FrameLayout.LayoutParams(size, size);
        this.buttonParams.gravity = Gravity.CENTER;
        // Every cell fills the bar's height and takes weight 1, so the cells share the row between
        // them, and the button is centred inside its cell.
        this.containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        this.containerParams.weight = 1;
        this.containerParams.gravity = Gravity.CENTER;
    }

    /**
     * Clears all cells, resets the flag and every button field, then adds the toggle cell first
     * and one cell per recognised name in array order. Names other than close, previous, next,
     * refresh, share and browser are skipped, and a null or empty array leaves only the toggle.
     * Example: {"close", "next"} gives toggle, close, next from left to right, with previousButton
     * still null.
     */
    public void setButtons(String[] buttonNames) {
        removeAllViews();
        expanded = false;

        // Clearing the fields matters because the click handler and the toggle animations test
        // them for null. A name dropped from the new list must not leave a reference to a button
        // that was just removed.
        toggleButton = null;
        previousButton = null;
        nextButton = null;
        closeButton = null;
        refreshButton = null;
        shareButton = null;
        browserButton = null;
        FrameLayout frame;

        frame = new FrameLayout(getContext());

        toggleButton = new ImageButton(getContext());
        // Icons are read at run time from the toolbaricon folder in the app's internal files
        // directory. Drawable.createFromPath returns null for a file that is missing or cannot be
        // decoded, leaving that state without an image.
        String filePath = getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
        StateListDrawable backgroundDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state. So the pressed image must be added before the default one, or it would never be
        // shown.
        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawable.createFromPath(filePath + "actionbtn1.png"));
        backgroundDrawable.addState(new int[]{}, BitmapDrawable.createFromPath(filePath + "actionbtn2.png"));
        toggleButton.setBackgroundDrawable(backgroundDrawable);
        toggleButton.setOnClickListener(clickListener);
        // The button goes centred into a fresh FrameLayout, and that frame is what joins the bar,
        // so the slide animations are measured against the frame's size.
        frame.addView(toggleButton, buttonParams);
        addView(frame, containerParams);

        if (buttonNames != null && buttonNames.length > 0) {
            for (String name : buttonNames) {
                // Each recognised name repeats the toggle's steps with its own image pair and
                // field. A repeated name builds a second cell, and the field keeps only the last
                // button.
                if ("close".equals(name)) {
                    frame = new FrameLayout(getContext());
                    closeButton = new ImageButton(getContext());
                    filePath = getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
                    backgroundDrawable = new StateListDrawable();
                    backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawable.createFromPath(filePath + "close1.png"));
                    backgroundDrawable.addState(new int[]{}, BitmapDrawable.createFromPath(filePath + "close2.png"));
                    closeButton.setBackgroundDrawable(backgroundDrawable);
                    closeButton.setOnClickListener(clickListener);
                    frame.addView(closeButton, buttonParams);
                    addView(frame, containerParams);
                } else if ("previous".equals(name)) {
                    frame = new FrameLayout(getContext());
                    previousButton = new ImageButton(getContext());
                    filePath = getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
                    backgroundDrawable = new StateListDrawable();
                    backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawable.createFromPath(filePath + "back1.png"));
                    backgroundDrawable.addState(new int[]{}, BitmapDrawable.createFromPath(filePath + "back2.png"));
                    previousButton.setBackgroundDrawable(backgroundDrawable);
                    previousButton.setOnClickListener(clickListener);
                    frame.addView(previousButton, buttonParams);
                    addView(frame, containerParams);
                } else if ("next".equals(name)) { 
                    frame = new FrameLayout(getContext());
                    nextButton = new ImageButton(getContext());
                    filePath = getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
                    backgroundDrawable = new StateListDrawable();
                    backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawable.createFromPath(filePath + "forward1.png"));
                    backgroundDrawable.addState(new int[]{}, BitmapDrawable.createFromPath(filePath + "forward2.png"));
                    nextButton.setBackgroundDrawable(backgroundDrawable);
                    nextButton.setOnClickListener(clickListener);
                    frame.addView(nextButton, buttonParams);
                    addView(frame, containerParams);
                } else if ("refresh".equals(name)) {
                    frame = new FrameLayout(getContext());
                    refreshButton = new ImageButton(getContext());
                    filePath = getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
                    backgroundDrawable = new StateListDrawable();
                    backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawable.createFromPath(filePath + "refresh1.png"));
                    backgroundDrawable.addState(new int[]{}, BitmapDrawable.createFromPath(filePath + "refresh2.png"));
                    refreshButton.setBackgroundDrawable(backgroundDrawable);
                    refreshButton.setOnClickListener(clickListener);
                    frame.addView(refreshButton, buttonParams);
                    addView(frame, containerParams);
                } else if ("share".equals(name)) {
                    frame = new FrameLayout(getContext());
                    shareButton = new ImageButton(getContext());
                    filePath = getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
                    backgroundDrawable = new StateListDrawable();
                    backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawable.createFromPath(filePath + "share1.png"));
                    backgroundDrawable.addState(new int[]{}, BitmapDrawable.createFromPath(filePath + "share2.png"));
                    shareButton.setBackgroundDrawable(backgroundDrawable);
                    shareButton.setOnClickListener(clickListener);
                    frame.addView(shareButton, buttonParams);
                    addView(frame, containerParams);
                } else if ("browser".equals(name)) {
                    frame = new FrameLayout(getContext());
                    browserButton = new ImageButton(getContext());
                    filePath = getContext().getFilesDir() + File.separator + "toolbaricon" + File.separator;
                    backgroundDrawable = new StateListDrawable();
                    backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, BitmapDrawable.createFromPath(filePath + "safari1.png"));
                    backgroundDrawable.addState(new int[]{}, BitmapDrawable.createFromPath(filePath + "safari2.png"));
                    browserButton.setBackgroundDrawable(backgroundDrawable);
                    browserButton.setOnClickListener(clickListener);
                    frame.addView(browserButton, buttonParams);
                    addView(frame, containerParams);
                }
            }
        }
    }

    /**
     * Replaces any earlier listener. Passing null silences all actions while the toggle animation
     * keeps working.
     */
    public void setOnActionListener(ActionListener listener) {
        this.actionListener = listener;
    }
}
