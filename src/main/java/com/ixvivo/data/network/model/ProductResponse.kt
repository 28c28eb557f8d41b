/*
 * Describes the product in one slot: its machine, slot number, price, current and maximum
 * quantity, slot status, name, description and image URL. Moshi's @Json annotations set the JSON
 * key, which here matches the property name.
 */
package com.ixvivo.data.network.model

import com.squareup.moshi.Json

data class ProductResponse(
    @Json(name = "machine_id")     val machine_id: String? = null,
    val slot: Int,
    val tcn_product_id: String? = null,
    val price: Double,
    val cur_qty: Int,
    val max_qty: Int,
    val slot_status: Int,
    val status: String? = null,
    val timestamp: String?,
    val product_name: String,

    @Json(name = "description")
    val description: String?,

    val product_image_url: String?
)
