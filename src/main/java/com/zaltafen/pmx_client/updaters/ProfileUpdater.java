/*
 * Fetches the delivery profile selected by the branding values and runs it through BaseUpdater.
 * GsonHelper parses the body into a Profile, and PersistProfileCallable stores it.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.callables.persistence.PersistProfileCallable;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.server.communication.ServerUrlHolder;

import java.io.BufferedReader;

/**
 * Requests the delivery profile (categories, first covers, subscription types, special interests) and stores it.
 */
public class ProfileUpdater extends BaseUpdater<Profile> {

    public ProfileUpdater(UpdateListener<Profile> listener) {
        super(listener);
    }

    public void requestUpdate() {
        // Url shape: base url + "api/delivery_profiles/" + profile id + "?token=" + token, both
        // values read from Branding, e.g. ".../api/delivery_profiles/7?token=...".
        sendRequest(ServerUrlHolder.getBaseServerUrl() + "api/delivery_profiles/"
                + Branding.getInteger("delivery_profile_id") + "?token=" + Branding.getString("delivery_profile_token"));
    }

    @Override
    protected Profile parse(BufferedReader reader) throws Exception {
        return GsonHelper.parseProfileFromReader(reader);
    }

    @Override
    protected Boolean persist(Profile profile) throws Exception {
        // Called directly, since BaseUpdater already runs persist on a worker thread.
        return new PersistProfileCallable(profile).call();
    }
}
