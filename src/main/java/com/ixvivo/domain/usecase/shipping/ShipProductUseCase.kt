/*
 * Ships a product by suspending on ShippingCoordinator.shipProduct; it returns Unit, so the caller
 * gets no success flag from it.
 */
package com.ixvivo.domain.usecase.shipping

import com.ixvivo.domain.model.Product
import com.ixvivo.domain.service.ShippingCoordinator
import javax.inject.Inject

class ShipProductUseCase @Inject constructor(
    private val shippingCoordinator: ShippingCoordinator
) {
    suspend operator fun invoke(product: Product) {
        shippingCoordinator.shipProduct(product)
    }
}
