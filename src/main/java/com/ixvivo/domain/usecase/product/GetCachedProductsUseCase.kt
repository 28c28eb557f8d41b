/*
 * Returns ProductRepository.getCachedProductsOnly without suspending, so it can be called outside
 * a coroutine, unlike the repository's getProducts.
 */
package com.ixvivo.domain.usecase.product

import com.ixvivo.domain.model.Product
import com.ixvivo.domain.repository.ProductRepository
import javax.inject.Inject

class GetCachedProductsUseCase @Inject constructor(
    private val repository: ProductRepository
) {
    operator fun invoke(): List<Product> {
        return repository.getCachedProductsOnly()
    }
}
