/*
 * Supplies one view per emoji page. The outer getCount decides how many pages there are, and
 * getView builds a fresh GridView whose inner adapter maps each cell to the emoji list by page
 * offset. Clicks on any grid go to the single listener set through setEmojiItemClickListener,
 * which reads the cell's tag to decide what to do. Nothing is recycled: each call builds new
 * views.
 */
package com.obdevio.callwo.chat.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obdevio.callwo.common.Utility;

import java.util.List;

import io.rong.imkit.model.Emoji;

/**
 * Pages of the emoji panel for RCViewFlow: each page is a 7 x 3 grid of 20 emoji and a delete
 * key. Cell tags tell the click listener what was hit: the Emoji, -1 for delete, 0 for an empty
 * cell.
 */
public class EmojiPagerAdapter extends BaseAdapter {

    /**
     * Seven columns hold the 21 cells of a page in three rows.
     */
    private static final int COLUMNS = 7;
    /**
     * Each page has 20 emoji cells; the cell after them is the delete key.
     */
    private static final int EMOJI_PER_PAGE = 20;

    public interface OnEmojiItemClickListener {
        void onItemClick(AdapterView<?> adapterView, View view, int position, long id);
    }

    private Context context;
    private List<Emoji> emojis;
    private OnEmojiItemClickListener listener;

    public EmojiPagerAdapter(Context context, ViewGroup extendLayout, List<Emoji> emojis, FragmentManager fragmentManager) {
        this.context = context;
        this.emojis = emojis;
    }

    public void setEmojiItemClickListener(OnEmojiItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Pages = ceiling(size / 20), with at least 1: 0 emojis give 1 empty page, 20 give 1, and
        // 21 give 2.
        int size = emojis == null ? 0 : emojis.size();
        return Math.max(1, (size + EMOJI_PER_PAGE - 1) / EMOJI_PER_PAGE);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int page, View convertView, ViewGroup parent) {
        // convertView is ignored, so every page request builds a new grid.
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Always 21 cells, even on a short last page, so the delete key keeps its place at
                // the bottom right.
                return EMOJI_PER_PAGE + 1;
            }

            @Override
            public Object getItem(int position) {
                // Example: page 2, position 5 gives index 45. Past the end of the list, or at the
                // delete position, the result is null.
                int index = page * EMOJI_PER_PAGE + position;
                if (position < EMOJI_PER_PAGE && emojis != null && index < emojis.size()) {
                    return emojis.get(index);
                }
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.dip2px(context, 44)));
                // The delete cell is checked first, because getItem returns null at that position
                // just as it does for empty cells.
                if (position == EMOJI_PER_PAGE) {
                    cell.setTextSize(20);
                    cell.setText("\u232B");
                    cell.setTag(-1);
                } else {
                    Emoji emoji = (Emoji) getItem(position);
                    if (emoji != null) {
                        cell.setTextSize(24);
                        // getCode is treated as a Unicode code point; Character.toChars turns it
                        // into one char, or two for a surrogate pair.
                        cell.setText(new String(Character.toChars(emoji.getCode())));
                        cell.setTag(emoji);
                    } else {
                        // Empty cells get tag 0 and no text but still report clicks, so the
                        // listener has to ignore them.
                        cell.setTag(0);
                    }
                }
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks made before a listener is set are dropped.
                if (listener != null) {
                    listener.onItemClick(adapterView, view, position, id);
                }
            }
        });
        return grid;
    }
}
