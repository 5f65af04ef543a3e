package com.veldanix.promotion.Unity3d;

/**
 * The result codes that ShowPromotion hands to Unity.
 */
public enum PromotionResultEnum {
    PROMOTION_LOADED(0),
    PROMOTION_FAILED_UNDEFINED_ERROR(1);

    private final int value;

    PromotionResultEnum(int value) {
        this.value = value;
    }

    public int GetValue() {
        return value;
    }
}
