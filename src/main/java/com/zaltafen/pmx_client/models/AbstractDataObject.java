/*
 * A single abstract accessor; each subclass decides which field serves as the id.
 */
package com.zaltafen.pmx_client.models;

/**
 * Base of the models that are identified by an id, so lists of them can be sorted by it.
 */
public abstract class AbstractDataObject {

    public abstract long getId();
}
