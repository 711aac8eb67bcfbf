package com.zenvivel.club.install

/** UI state the store screen renders. */
data class StoreUiState(
    val loading: Boolean = false,
    val loadError: String? = null,
    val items: List<AppItem> = emptyList(),
    val working: Boolean = false,
)
