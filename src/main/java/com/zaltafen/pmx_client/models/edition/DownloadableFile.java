/*
 * The contract a downloader needs: the url to fetch, the edition the file belongs to, and whether
 * the file is already on disk, plus the id from AbstractDataObject.
 */
package com.zaltafen.pmx_client.models.edition;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A file of an edition that is fetched from a url and kept on disk, like a page image or a
 * widget's resource.
 */
public abstract class DownloadableFile extends AbstractDataObject {

    public abstract long getEditionId() throws EditionNotFoundException;

    public abstract String getDownloadUrl();

    public abstract boolean hasResourceOnDisk();
}
