/*
 * Builds and fires the intents behind the app's navigation. Reader intents all start from
 * createReaderIntent, which puts the cover in as JSON, and then add either a page index or a
 * search result. Widget screens all pass through launchWidgetScreen and differ only in the
 * activity class. Edition sharing builds one ACTION_SEND intent in createEditionSharingIntent and
 * either sends it straight as HTML when a mail app exists or offers it as plain text through the
 * system chooser.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.BaseWidgetActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;

/**
 * Starts the app's screens and the outside apps (browser, mail, share targets). Widget screens
 * get the widget id as the extra "widget_id"; the reader gets its cover as JSON.
 */
public class ActivityLauncher {
    /**
     * Prepended by launchMailActivity when the address lacks it.
     */
    private static final String MAILTO_PREFIX = "mailto:";
    private static final String MIME_TEXT_PLAIN = "text/plain";

    public static void launchReaderActivity(Context context, Cover cover) {
        // The cover crosses to the reader as a JSON string, so the reader works on its own copy
        // and changes it makes are not seen by the caller's Cover.
        context.startActivity(createReaderIntent(context, cover));
    }

    /**
     * Opens the reader at the given page index, e.g. the page of a bookmark.
     */
    public static void launchReaderActivity(Context context, Cover cover, int pageIndex) {
        Intent intent = createReaderIntent(context, cover);
        // The index is passed as is, with no range check here.
        intent.putExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, pageIndex);
        context.startActivity(intent);
    }

    /**
     * Opens the reader at the page of the search result; the reader then opens its article.
     */
    public static void launchArticleActivityBySearch(Context context, Cover cover,
            SearchResult searchResult) {
        Intent intent = createReaderIntent(context, cover);
        // Serialized to JSON like the cover; the reader reads it under INTENT_KEY_SEARCH_RESULT.
        intent.putExtra(ReaderActivity.INTENT_KEY_SEARCH_RESULT,
                GsonHelper.parseSearchResultToJson(searchResult));
        context.startActivity(intent);
    }

    private static Intent createReaderIntent(Context context, Cover cover) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(ReaderActivity.INTENT_KEY_COVER, GsonHelper.parseCoverToJson(cover));
        return intent;
    }

    /**
     * Text mode of a TEXT widget.
     */
    public static void launchArticleActivity(Context context, long widgetId) {
        launchWidgetScreen(context, new Intent(context, ArticleActivity.class), widgetId);
    }

    public static void launchImageGalleryActivity(Context context, long widgetId) {
        launchWidgetScreen(context, new Intent(context, ImageGalleryActivity.class), widgetId);
    }

    public static void launchImageClippingActivity(Context context, long widgetId) {
        launchWidgetScreen(context, new Intent(context, ImageClippingActivity.class), widgetId);
    }

    /**
     * Widget whose content is a local index.html.
     */
    public static void launchWidgetActivity(Context context, long widgetId) {
        launchWidgetScreen(context, new Intent(context, WidgetActivity.class), widgetId);
    }

    /**
     * Widget whose content is a web URL, shown inside the app.
     */
    public static void launchWebViewActivity(Context context, long widgetId) {
        launchWidgetScreen(context, new Intent(context, WebViewActivity.class), widgetId);
    }

    private static void launchWidgetScreen(Context context, Intent intent, long widgetId) {
        // Put as a long extra, so the receiving screen must read it with getLongExtra; an int read
        // would not find it.
        intent.putExtra(BaseWidgetActivity.INTENT_KEY_WIDGET_ID, widgetId);
        context.startActivity(intent);
    }

    public static void launchExternalBrowser(Context context, String url) {
        Utils.openExternalBrowser(context, url);
    }

    /**
     * Writes a mail to the address of an EMAIL widget, given either plainly ("a@b.com") or as a
     * mailto URI ("mailto:a@b.com").
     */
    public static void launchMailActivity(Context context, String address) {
        String mailto = address.startsWith(MAILTO_PREFIX) ? address : MAILTO_PREFIX + address;
        // ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto, i.e. mail
        // apps.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto)));
    }

    /**
     * Recommends the edition by mail, with a link to the app in its store. Without a mail app the
     * user gets a toast.
     */
    public static void launchMailForEditionSharing(Context context, String editionTitle) {
        // startActivity throws ActivityNotFoundException when nothing handles an intent, so the
        // mail-app check comes first.
        if (Utils.isMailClientInstalled(context)) {
            // Sent as text/html straight to startActivity, without a chooser, so a default app set
            // by the user is used directly.
            Intent intent = createEditionSharingIntent(context, editionTitle, Utils.MIME_TEXT_HTML);
            context.startActivity(intent);
        } else {
            Toaster.toastLong(R.string.toast_no_mail_client);
        }
    }

    /**
     * Recommends the edition through any app the user picks.
     */
    public static void launchEditionSharing(Context context, String editionTitle) {
        Intent intent = createEditionSharingIntent(context, editionTitle, MIME_TEXT_PLAIN);
        // The chooser asks every time, even when the user has a default app, and shows the
        // share_edition_chooser_title text as its title.
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.share_edition_chooser_title)));
    }

    private static Intent createEditionSharingIntent(Context context, String editionTitle,
            String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // The subject is share_edition_subject formatted with the edition title.
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.share_edition_subject, editionTitle));
        // The body fills share_edition_text with the edition title, the app name and the store
        // url, in that order, so the resource's placeholders must follow that order.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_edition_text,
                editionTitle, context.getString(R.string.app_name), Utils.getStoreUrl()));
        return intent;
    }
}
