package com.ixvivo

// Keys
internal val GridPageProductKey: (com.ixvivo.domain.model.Product) -> Any = { it.id }
