/*
 * Saves a signed-in user's account. The auth token and public id go to the preferences and the
 * token is set on ServerHelper. Then the subscriptions read from the user's JSON replace the
 * stored ones in one ORMLite transaction.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores the account of a server answer: its auth token and public id, and its Google and Amazon
 * subscriptions in place of the ones stored before. A user without "_embedded" leaves no
 * subscriptions.
 */
public class PersistUserCallable implements Callable<Boolean> {

    private final User mUser;

    public PersistUserCallable(User user) {
        mUser = user;
    }

    @Override
    public Boolean call() throws Exception {
        // These writes run before and outside the transaction, so a failing database write leaves
        // the new token in place.
        PreferencesHelper.setAuthToken(mUser.mAuthToken);
        PreferencesHelper.setPublicUserId(mUser.mPublicId);
        ServerHelper.setAuthToken(mUser.mAuthToken);

        // Read from JSON before the transaction opens, so parsing does not run inside it.
        final List<Subscription> subscriptions = getSubscriptions();
        final DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        TransactionManager.callInTransaction(adapter.getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Clearing inside the transaction means the old subscriptions come back if an
                // insert throws. An empty list leaves the table empty.
                adapter.clearTable(Subscription.class);
                RuntimeExceptionDao<Subscription, Long> subscriptionsDao = adapter.getSubscriptionsDao();
                for (Subscription subscription : subscriptions) {
                    subscriptionsDao.createOrUpdate(subscription);
                }
                return null;
            }
        });
        return true;
    }

    private List<Subscription> getSubscriptions() {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        try {
            // If the Amazon list throws, the Google ones added before it are still returned.
            addAll(subscriptions, mUser.getGoogleSubscriptionsFromJson());
            addAll(subscriptions, mUser.getAmazonSubscriptionsFromJson());
        } catch (DataNotInJsonException e) {
            // No "_embedded": the user holds no subscriptions.
        }
        return subscriptions;
    }

    private static void addAll(List<Subscription> subscriptions, List<? extends Subscription> toAdd) {
        if (toAdd != null) {
            subscriptions.addAll(toAdd);
        }
    }
}
