package com.ixvivo

import com.ixvivo.domain.model.Product

/**
 * Keys each product by its id, so ids must be unique within one grid.
 */
internal val GridPageProductKey: (Product) -> Any = { it.id }
