/*
 * Maps a product to its image URL with surrounding whitespace trimmed.
 */
package com.ixvivo

import com.ixvivo.domain.model.Product

private object MainScreenImageUrlKey : (Product) -> String {
    override fun invoke(p: Product): String = p.imageUrl.trim()
}
