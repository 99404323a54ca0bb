/*
 * Holds one edition as both a Gson-mapped JSON model and an ORMLite row in the editions table,
 * with its pages, the page the reader is on and a flag for a payment page. The current page is
 * either a Page reference or the payment flag: setCurrentPage clears the flag and
 * setCurrentPageToPayment clears the page, so isCurrentPageSet holds when either is set. Pages are
 * kept in position order by the foreign collection, while getPage searches them by index. The
 * edition also collects widgets across pages, counts the files to download and deletes its on-disk
 * resources.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "editions")
public class Edition {
    @SerializedName("edition_id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    public static final int PAYMENT_PAGE_ID = Integer.MAX_VALUE;

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_PAGES_ID = "pages_id";
    public static final String DB_COLUMN_NUMBER_OF_PAGES = "number_of_pages";
    public static final String DB_COLUMN_CURRENT_PAGE_ID = "current_page_id";
    public static final String DB_COLUMN_IS_PREVIEW = "is_preview";
    public static final String DB_COLUMN_IS_CUR_PAGE_PAYMENT = "is_cur_page_payment";

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    @SerializedName("pages")
    @ForeignCollectionField(columnName = DB_COLUMN_PAGES_ID, orderAscending = true, orderColumnName = Page.DB_COLUMN_POSITION)
    private Collection<Page> mPages;

    /**
     * Not part of the JSON; stored as a foreign key to a page row and refreshed from the pages
     * table on load.
     */
    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    private Page mCurrentPage;

    @SerializedName("number_of_pages")
    @DatabaseField(columnName = DB_COLUMN_NUMBER_OF_PAGES)
    public int mNumberOfPages;

    @SerializedName("preview")
    @DatabaseField(columnName = DB_COLUMN_IS_PREVIEW)
    public boolean mIsPreview;

    /**
     * True when the reader is on the payment page; in that state mCurrentPage is null.
     */
    @DatabaseField(columnName = DB_COLUMN_IS_CUR_PAGE_PAYMENT)
    private boolean mIsCurPagePayment;

    public Edition() {
    }

    public Edition(long editionId) {
        mId = editionId;
    }

    public List<Page> getPages() {
        // Returns a copy, so callers can sort or modify the list without changing the edition's
        // collection.
        return new ArrayList<Page>(mPages);
    }

    public boolean isCurrentPageFirstPage() {
        // Having no current page counts as first, as do indexes 0 and 1.
        return mCurrentPage == null
                || mCurrentPage.mIndex <= 1;
    }

    public boolean isCurrentPageLastPage() {
        // Compares the index with the page count minus one: with 10 pages only index 9 is last. A
        // null current page, including the payment page, is never last.
        return mCurrentPage != null
                && mCurrentPage.mIndex == (mPages.size() - 1);
    }

    public void setCurrentPage(Page page) {
        mCurrentPage = page;
        mIsCurPagePayment = false;
    }

    public void setCurrentPage(int pageIndex) {
        // Here pageIndex is a position in the ordered list, not Page.mIndex. Example: with 10
        // pages, 9 selects the last page, while 10 moves a preview to the payment page and leaves
        // a full edition's current page unchanged.
        if (mPages.size() > pageIndex) {
            Page page = getPages().get(pageIndex);
            setCurrentPage(page);
        } else {
            setCurrentPageToPaymentIfNeeded();
        }
    }

    public void setCurrentPageToPaymentIfNeeded() {
        if (mIsPreview) {
            setCurrentPageToPayment();
        }
    }

    public void setCurrentPageToPayment() {
        mIsCurPagePayment = true;
        mCurrentPage = null;
    }

    public Page getPage(int pageIndex) throws PageNotFoundException {
        // Linear search by mIndex; throws when no page matches.
        for (Page page : mPages) {
            if (page.mIndex == pageIndex) {
                return page;
            }
        }

        throw new PageNotFoundException(pageIndex);
    }

    public Page getCurrentPage() throws PageNotFoundException {
        if (mCurrentPage == null) {
            throw new PageNotFoundException();
        }

        return mCurrentPage;
    }

    public int getCurrentPageIndex(int indexOnEmpty) {
        return mCurrentPage != null ? mCurrentPage.mIndex : indexOnEmpty;
    }

    public void setPages(List<Page> pages) {
        mPages = pages;
    }

    public void deleteResources() {
        // Removes the edition's files from disk, then clears the current page and persists that
        // change through the editions DAO.
        String pathToEdition = FileHelper.getPathToEdition(mId);
        FileHelper.deleteFile(pathToEdition);
        deleteCurrentPage();
    }

    private void deleteCurrentPage() {
        mCurrentPage = null;
        DatabaseAdapter.getInstance().getEditionsDao().createOrUpdate(this);
    }

    public long getCurrentPageId() throws PageNotFoundException {
        if (mCurrentPage == null) {
            throw new PageNotFoundException();
        }
        return mCurrentPage.mId;
    }

    public boolean isCurrentPageSet() {
        return mCurrentPage != null || mIsCurPagePayment;
    }

    public boolean isCurPagePayment() {
        return mIsCurPagePayment;
    }

    public int getPagesCount() {
        return mPages.size();
    }

    public List<Widget> getDownloadableWidgets() {
        List<Widget> downloadableWidgets = new ArrayList<>();
        // Visits every widget of every page and collects only those that report
        // isDownloadableWidget.
        for (Page page : mPages) {
            List<Widget> widgetsOfPage = page.getWidgets();
            for (Widget widgetOfPage : widgetsOfPage) {
                if (widgetOfPage.isDownloadableWidget()) {
                    downloadableWidgets.add(widgetOfPage);
                }
            }
        }
        return downloadableWidgets;
    }

    public void getDownloadableFilesCountAsync(AutomatikInvokerTaskListener<Integer> listener) {
        // The count is computed in doInBackground of a task built with the listener, and that task
        // is passed to Utils.executeBackgroundTask instead of running on the caller's thread.
        AutomaticInvokerTask<Integer> downloadableFilesCountAsync = new AutomaticInvokerTask<Integer>(
                listener) {
            @Override
            protected Integer doInBackground(Void... params) {
                return getDownloadableFilesCount();
            }
        };
        Utils.executeBackgroundTask(downloadableFilesCountAsync);
    }

    public int getDownloadableFilesCount() {
        // One file per page image plus one per downloadable widget: 5 pages and 3 downloadable
        // widgets give 8.
        return mPages.size() + getDownloadableWidgets().size();
    }

    public List<Widget> getImageWidgets() {
        List<Widget> imageWidgets = new ArrayList<>();

        for (Page page : mPages) {
            for (Widget widget : page.getWidgets()) {
                // Selects by WidgetType.IMAGE, whether or not the widget is downloadable.
                if (widget.getType() == WidgetType.IMAGE) {
                    imageWidgets.add(widget);
                }
            }
        }

        return imageWidgets;
    }
}
