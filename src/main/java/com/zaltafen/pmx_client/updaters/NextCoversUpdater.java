/*
 * Fetches the page behind the category's next-page link and runs it through BaseUpdater. Gson
 * parses the page into a CoversContainer, and the whole container goes to
 * PersistCoversContainerCallable.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.callables.persistence.PersistCoversContainerCallable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.BufferedReader;

/**
 * Requests the next page of covers of a category and appends it to the stored ones.
 */
public class NextCoversUpdater extends BaseUpdater<CoversContainer> {

    private final Category mCategory;

    public NextCoversUpdater(Category category, UpdateListener<CoversContainer> listener) {
        super(listener);
        mCategory = category;
    }

    /**
     * When the category has no next-page link, the exception reaches the caller before any request
     * is sent.
     */
    public void requestUpdate() throws LinkNotInJsonException {
        sendRequest(mCategory.getNextPageUrl());
    }

    @Override
    protected CoversContainer parse(BufferedReader reader) throws Exception {
        return GsonHelper.parseCoversContainerFromReader(reader);
    }

    @Override
    protected Boolean persist(CoversContainer coversContainer) throws Exception {
        // The callable is invoked directly, because BaseUpdater already runs persist off the UI
        // thread.
        return new PersistCoversContainerCallable(coversContainer).call();
    }
}
