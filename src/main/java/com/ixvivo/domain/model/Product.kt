/*
 * Describes a slot's product and derives availability from quantity, the outOfOrder flag and a
 * numeric slot status. Either the flag or status 2 marks it out of order.
 */
package com.ixvivo.domain.model

data class Product(
    val id: Long,
    val name: String,
    val price: String,
    val description: String?,
    val imageUrl: String,
    val currentQty: Int = 0,
    val maxQty: Int = 0,
    val slotStatus: Int = STATUS_AVAILABLE,
    val outOfOrder: Boolean = false
) {
    companion object {
        const val STATUS_AVAILABLE = 1
        const val STATUS_OUT_OF_ORDER = 2
        const val STATUS_PROMO_CODE_ONLY = 3
        const val STATUS_FREE_ACCOUNT_REQUIRED = 4
    }

    val isOutOfStock: Boolean
        get() = currentQty <= 0

    val isOutOfOrder: Boolean
        get() = outOfOrder || slotStatus == STATUS_OUT_OF_ORDER

    val isPromoCodeOnly: Boolean
        get() = slotStatus == STATUS_PROMO_CODE_ONLY

    val isFreeAccountRequired: Boolean
        get() = slotStatus == STATUS_FREE_ACCOUNT_REQUIRED

    /**
     * True even with stock: currentQty 5 with slotStatus 3 is promo-code-only and so unavailable.
     */
    val isUnavailable: Boolean
        get() = isOutOfStock || isOutOfOrder || isPromoCodeOnly || isFreeAccountRequired
}
