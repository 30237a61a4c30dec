/*
 * A non-selectable settings row that shows one TextView holding a list of entries joined with
 * newlines. setData builds the string, notifyChanged rebinds the row, and onBindView copies the
 * string into the view made by onCreateView.
 */
package com.britelix.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * A read-only settings row that shows a description handed over by the camera: one line per
 * entry, as the entry renders itself with toString().
 */
public class HzPreferenceDesc extends Preference {
    private String mText = "";

    public HzPreferenceDesc(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(false);
    }

    /**
     * A null list clears the text. Entries are appended through StringBuilder, so each uses its
     * own toString, and a newline goes only between entries: [a, b] gives "a\nb".
     */
    public void setData(List<?> descList) {
        StringBuilder text = new StringBuilder();
        if (descList != null) {
            for (Object desc : descList) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(desc);
            }
        }
        mText = text.toString();
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        TextView view = new TextView(getContext());
        int pad = (int) (12 * getContext().getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setTextSize(13);
        return view;
    }

    @Override
    protected void onBindView(View view) {
        // The row is the bare TextView from onCreateView, so casting it back below holds.
        super.onBindView(view);
        ((TextView) view).setText(mText);
    }
}
