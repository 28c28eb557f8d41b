/*
 * Maps a Product to its image URL with surrounding whitespace removed.
 */
package com.ixvivo

import com.ixvivo.domain.model.Product

internal val ImageUrlTrimmer = { it: Product -> it.imageUrl.trim() }
