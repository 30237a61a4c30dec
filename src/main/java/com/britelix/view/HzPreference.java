/*
 * A settings row whose views are built in code and given the platform ids for icon, title,
 * summary, progress, toggle and button1. The base onBindView fills the icon, title and summary,
 * and this class's onBindView finds the rest. The setters only store a value and call
 * notifyChanged, which has the list rebind the row. Each bind shows the switch, seek bar and
 * right-hand image only when their listener or drawable is set, and copies the stored state in
 * with the listeners detached. User changes are written back into the stored state before being
 * passed on, so a later rebind keeps them.
 */
package com.britelix.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * A settings row built in code: icon, title and summary, and on demand a switch, a seek bar or an
 * image at the right (such as an arrow). The setting id given by {@link #setKeyId} is the Integer
 * tag of the switch and the seek bar, for the listeners to read. Setting a value from code never
 * calls the listeners; only the user's changes do.
 */
public class HzPreference extends Preference {
    /**
     * Tagged onto the switch and the seek bar as an Integer, so that one shared listener can tell
     * rows apart.
     */
    private int mKeyId;
    /**
     * Drawable resource for the right-hand image; 0 means no image.
     */
    private int mOptId;
    private boolean mSwitchOn;
    private int mProgress;
    /**
     * Seek bar maximum, set together with the progress by setSeekbarProgress.
     */
    private int mMax;
    private CompoundButton.OnCheckedChangeListener mCheckedListener;
    private SeekBar.OnSeekBarChangeListener mSeekBarListener;

    public HzPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyId(int id) {
        mKeyId = id;
        notifyChanged();
    }

    /** Shows the drawable at the right of the row. */
    public void setOptId(int drawableRes) {
        mOptId = drawableRes;
        notifyChanged();
    }

    /** Shows a switch; the listener hears the user's toggles. */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckedListener = listener;
        notifyChanged();
    }

    public void setSwitchOn(boolean on) {
        mSwitchOn = on;
        notifyChanged();
    }

    /** Shows a seek bar; the listener hears the user's drags. */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBarListener = listener;
        notifyChanged();
    }

    /**
     * Both values are applied only at the next bind. There, setMax runs before setProgress, so the
     * progress is clamped against the new max rather than the old one.
     */
    public void setSeekbarProgress(int progress, int max) {
        mMax = max;
        mProgress = progress;
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Nothing in the row is focusable, so the list still takes clicks on the row.
        Context context = getContext();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);

        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        icon.setPadding(0, 0, pad, 0);
        row.addView(icon);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the room left by the icon, the
        // switch and the image.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextSize(16);
        texts.addView(title);
        TextView summary = new TextView(context);
        summary.setId(android.R.id.summary);
        summary.setTextSize(13);
        texts.addView(summary);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setId(android.R.id.progress);
        seekBar.setFocusable(false);
        texts.addView(seekBar);

        Switch toggle = new Switch(context);
        toggle.setId(android.R.id.toggle);
        toggle.setFocusable(false);
        row.addView(toggle);

        ImageView opt = new ImageView(context);
        opt.setId(android.R.id.button1);
        row.addView(opt);
        return row;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Switch toggle = (Switch) view.findViewById(android.R.id.toggle);
        // The old listener is removed first. Otherwise setChecked below, which restores the stored
        // state on every rebind, would reach the caller's listener as if the user had toggled.
        toggle.setOnCheckedChangeListener(null);
        toggle.setVisibility(mCheckedListener != null ? View.VISIBLE : View.GONE);
        toggle.setTag(mKeyId);
        toggle.setChecked(mSwitchOn);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Storing the user's choice keeps it when notifyChanged later rebinds the row.
                mSwitchOn = isChecked;
                if (mCheckedListener != null) {
                    mCheckedListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });

        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        // Detached before setMax and setProgress, for the same reason as the switch.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setVisibility(mSeekBarListener != null ? View.VISIBLE : View.GONE);
        seekBar.setTag(mKeyId);
        seekBar.setMax(mMax);
        seekBar.setProgress(mProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made from code, such as setProgress during a bind, are neither stored
                // nor forwarded, so the caller always receives fromUser as true.
                if (fromUser) {
                    mProgress = progress;
                }
                if (fromUser && mSeekBarListener != null) {
                    mSeekBarListener.onProgressChanged(bar, progress, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Touch start and stop are always forwarded when a listener is set, unlike
                // progress changes, which are filtered.
                if (mSeekBarListener != null) {
                    mSeekBarListener.onStartTrackingTouch(bar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (mSeekBarListener != null) {
                    mSeekBarListener.onStopTrackingTouch(bar);
                }
            }
        });

        ImageView opt = (ImageView) view.findViewById(android.R.id.button1);
        // Hidden when mOptId is 0, since setImageResource needs a real resource id.
        opt.setVisibility(mOptId != 0 ? View.VISIBLE : View.GONE);
        if (mOptId != 0) {
            opt.setImageResource(mOptId);
        }
    }
}
