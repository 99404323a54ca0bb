/*
 * Lets callers ask whether an object's downloaded resource is on disk and remove it.
 */
package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;

/**
 * An object whose resource (a downloaded file) can lie on disk.
 */
public interface HasResource {

    boolean hasResourceOnDisk();

    void deleteResources() throws EditionNotFoundException;
}
