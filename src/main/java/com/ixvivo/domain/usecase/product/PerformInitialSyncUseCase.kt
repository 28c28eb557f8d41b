/*
 * Runs ProductRepository.performInitialSync as a suspending call and returns its Boolean result
 * unchanged to the caller.
 */
package com.ixvivo.domain.usecase.product

import com.ixvivo.domain.repository.ProductRepository
import javax.inject.Inject

class PerformInitialSyncUseCase @Inject constructor(
    private val repository: ProductRepository
) {
    suspend operator fun invoke(): Boolean {
        return repository.performInitialSync()
    }
}
