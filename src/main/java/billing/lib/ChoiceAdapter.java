/*
 * Shows the rows of a single-choice list, each made from a title and an optional subtitle taken by
 * position from two parallel arrays. getView inflates the platform single-choice row and sets its
 * padding and text size once per new row. It keeps a ViewHolder in the row's tag with the strings
 * last drawn, so the HTML text is rebuilt only when a recycled row gets different strings.
 */
package billing.lib;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public final class ChoiceAdapter extends BaseAdapter {

    /**
     * The arrays are stored as given; titles decides the row count, and subtitles may be shorter.
     */
    public ChoiceAdapter(Context context, String[] titles, String[] subtitles) {
        this.titles = titles;
        this.subtitles = subtitles;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return titles.length;
    }

    @Override
    public final Object getItem(int position) {
        return titles[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        CheckedTextView checkedTextView;
        ViewHolder viewHolder;
        // A recycled view without a holder tag is not reused, because its text state is unknown.
        if (view == null || view.getTag() == null) {
            checkedTextView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            int paddingLeft = LocalStrings.dpToPx(context, 9F);
            int paddingTop = LocalStrings.dpToPx(context, 6F);
            checkedTextView.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            // The size is in dp, so it scales with density.
            checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F);
            viewHolder = new ViewHolder();
            checkedTextView.setTag(viewHolder);
        } else {
            checkedTextView = (CheckedTextView) view;
            viewHolder = (ViewHolder) view.getTag();
        }
        String title = null;
        // Both lookups are bounds-checked: with titles of length 3 and subtitles of length 2, row
        // 2 gets a null subtitle and shows the title alone.
        if (position >= 0 && position < titles.length) {
            title = titles[position];
        }
        String subtitle = null;
        if (position >= 0 && position < subtitles.length) {
            subtitle = subtitles[position];
        }
        // TextUtils.equals treats two nulls as equal, so an unchanged row skips the formatting and
        // the setText call.
        if (!TextUtils.equals(title, viewHolder.title) || !TextUtils.equals(subtitle, viewHolder.subtitle)) {
            Spanned text;
            if (TextUtils.isEmpty(subtitle)) {
                // Title and subtitle are put into the markup unescaped, so any HTML inside them is
                // interpreted.
                text = Html.fromHtml(String.format("<font color='#000000'>%s</font>", title));
            } else {
                text = Html.fromHtml(String.format("<font color='#000000'>%s</font><br><small><font color='#006010'>%s</small></font>", title, subtitle));
            }
            checkedTextView.setText(text);
            viewHolder.title = title;
            viewHolder.subtitle = subtitle;
        }
        return checkedTextView;
    }

    /**
     * Holds the strings the row currently shows; it starts with both null, so a new row always
     * gets its text set.
     */
    static final class ViewHolder {

        public String subtitle;
        public String title;
    }

    private String[] titles;
    private String[] subtitles;
    private Context context;
    private LayoutInflater inflater;
}
