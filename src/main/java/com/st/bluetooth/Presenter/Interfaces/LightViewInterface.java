/*
 * What LightPresenter may ask of the control screen: set up the UI, give its Context, map dial
 * progress to a level, refresh the power state and close.
 */
package com.st.bluetooth.Presenter.Interfaces;

import android.content.Context;

/**
 * The control screen as LightPresenter sees it.
 */
public interface LightViewInterface {
    void attachPresenter();

    void setonClickListener();

    void initUI();

    void setNotification();

    Context getViewContext();

    void sendData();

    int getIntensity(int seekProgress);

    void updateUI(int power_status);

    void closeApp();
}
