package com.tornelia.app.ui

// Default content type for list items: no item has a content type.
internal val DetailScreenItemsDefaultContentType: (Any?) -> Any? = { null }
