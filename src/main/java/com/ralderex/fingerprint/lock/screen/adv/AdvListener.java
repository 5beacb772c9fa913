/*
 * Callback pair for AdvTypeChanger's result: ad details on success, or a bare failure.
 */
package com.ralderex.fingerprint.lock.screen.adv;

/**
 * Told by AdvTypeChanger, off the main thread, whether the own ad or the banner is to show.
 */
public interface AdvListener {

    void onAdvLoaded(String title, String url, String packageName);

    void onAdvFailed();
}
