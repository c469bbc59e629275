/*
 * Callback that receives a filled media collection of type E.
 */
package com.ali.babasecurity.privacyknight.manager.media;

public interface MediaHandler<E extends MediaCollection> {
    void handle(E mediaCollection);
}
