package com.ixvivo

/**
 * Maps a grid index to a stable key; index must lie within items or the lookup throws.
 */
internal class GridItemKeyAt(
    private val key: (com.ixvivo.domain.model.Product) -> Any,
    private val items: List<com.ixvivo.domain.model.Product>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
