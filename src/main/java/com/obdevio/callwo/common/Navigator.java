package com.obdevio.callwo.common;

import android.view.View;
import android.widget.TextView;

import com.obdevio.callwo.R;
import com.obdevio.callwo.listener.BaseActivityInterface;

/**
 * Sets up a screen's header: title (header_text), left button (header_button_left) and right
 * button (header_button_right). Views are looked up through the owner's AQuery, so a fragment's
 * header is found in the fragment's own view. Every setter returns this for chaining and does
 * nothing when the layout lacks the view.
 */
public class Navigator {

    private BaseActivityInterface itf;

    public Navigator(BaseActivityInterface itf) {
        this.itf = itf;
    }

    private View find(int id) {
        return itf.getAQuery().id(id).getView();
    }

    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            itf.back();
        }
    };

    /**
     * Shows the left header button as back, saying 返回 as the screens' own headers do.
     */
    public Navigator setBackspaceOn() {
        return textButton(R.id.header_button_left, "返回", backListener);
    }

    /**
     * Makes the view with this id go back; it keeps its own text.
     */
    public Navigator setBackspaceOn(int id) {
        View v = find(id);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(backListener);
        }
        return this;
    }

    public Navigator setTitle(String title) {
        View v = find(R.id.header_text);
        if (v instanceof TextView) {
            ((TextView) v).setText(title);
        }
        return this;
    }

    public Navigator setLeftButton(boolean show) {
        return show(R.id.header_button_left, show);
    }

    public Navigator setLeftButton(String text, View.OnClickListener listener) {
        return textButton(R.id.header_button_left, text, listener);
    }

    public Navigator setRightButton(boolean show) {
        return show(R.id.header_button_right, show);
    }

    public Navigator setRightButton(String text, View.OnClickListener listener) {
        return textButton(R.id.header_button_right, text, listener);
    }

    public Navigator setRightButton(int drawable, View.OnClickListener listener) {
        View v = find(R.id.header_button_right);
        if (v instanceof TextView) {
            // the placeholder art carries no word: the button says what it opens
            ((TextView) v).setText(drawable == R.drawable.search_add ? "添加" : "资料");
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * The right header button as the menu button (the discover filters).
     */
    public Navigator setOptionOn(View.OnClickListener listener) {
        View v = find(R.id.header_button_right);
        if (v != null) {
            if (v instanceof TextView) {
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                ((TextView) v).setText("筛选");
            }
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * An icon-font button. The app ships no icon font, so the view keeps its own label rather than
     * the glyph, and gets the listener.
     */
    public Navigator setFaButton(int id, String glyph, View.OnClickListener listener) {
        View v = find(id);
        if (v != null) {
            v.setOnClickListener(listener);
        }
        return this;
    }

    private Navigator show(int id, boolean show) {
        View v = find(id);
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    private Navigator textButton(int id, String text, View.OnClickListener listener) {
        View v = find(id);
        if (v != null) {
            if (v instanceof TextView) {
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                ((TextView) v).setText(text);
            }
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(listener);
        }
        return this;
    }
}
