package com.ali.babasecurity.privacyknight.app.fab.reveal.a;

/**
 * A layout that clips one child to a growing circle while a reveal runs.
 */
public interface RevealView {
    void startReveal();

    void attachRevealInfo(RevealInfo revealInfo);

    void hideReveal();

    void cancelReveal();

    float getRevealRadius();

    void setRevealRadius(float radius);
}
