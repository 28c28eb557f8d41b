package com.ixvivo

/**
 * Returns null for every item, so all items share one content type.
 */
internal val GridItemNoContentType: (Any?) -> Nothing? = { null }
