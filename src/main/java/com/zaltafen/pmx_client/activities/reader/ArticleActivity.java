/*
 * Supplies the article layout to BaseWidgetActivity and fills it in initViews. The scroll view
 * takes the reader background colour from the preferences, and the text is drawn white or black
 * depending on how bright that colour is. The widget's content is shown as the text.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.graphics.Color;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

/**
 * Text mode of a TEXT widget: its article text, scrollable, on the reader's background colour.
 */
public class ArticleActivity extends BaseWidgetActivity {

    /**
     * The middle of the 0 to 255 brightness range; values below it count as dark.
     */
    private static final int BRIGHTNESS_THRESHOLD = 128;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_article;
    }

    @Override
    protected void initViews() throws Exception {
        int backgroundColor = PreferencesHelper.getReaderBackgroundColor();
        findViewById(R.id.activity_article_scroll_view).setBackgroundColor(backgroundColor);
        TextView text = (TextView) findViewById(R.id.activity_article_text);
        text.setTextColor(isDark(backgroundColor) ? Color.WHITE : Color.BLACK);
        text.setText(mWidget.mContent);
    }

    private boolean isDark(int color) {
        // Weighted sum of the channels in thousandths, with green weighted most; alpha is ignored.
        // Pure blue (0, 0, 255) gives 29070 / 1000 = 29, which is dark, so the text is white; grey
        // (128, 128, 128) gives 128, which is not below the threshold, so the text is black.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        return brightness < BRIGHTNESS_THRESHOLD;
    }
}
