package com.veldanix.promotion;

import com.veldanix.promotion.Unity3d.SimpleCallback;

/**
 * Process-wide holder of the callbacks that PromotionManager registers and PromotionActivity
 * calls, since the activity is started by an intent and cannot be handed them.
 */
public class CallbackHandler {
    private static CallbackHandler instance;

    public PromotionActivity.PromotionActivityCallbacks callbacks = new PromotionActivity.PromotionActivityCallbacks();
    public SimpleCallback onPromoClosed = () -> { };

    private CallbackHandler() {
    }

    public static CallbackHandler getInstance() {
        if (instance == null) {
            instance = new CallbackHandler();
        }
        return instance;
    }
}
