package com.ixvivo

internal class GridItemContentTypeAt(
    private val contentType: (com.ixvivo.domain.model.Product) -> Any?,
    private val items: List<com.ixvivo.domain.model.Product>,
) : (Int) -> Any? {
    /**
     * Result may be null, which puts the item in the shared default content-type pool.
     */
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
