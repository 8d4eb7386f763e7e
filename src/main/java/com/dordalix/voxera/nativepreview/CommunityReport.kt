package com.dordalix.voxera.nativepreview

internal data class CommunityReport(
    val id: String,
    val title: String,
    val text: String,
    val category: String,
    val country: String,
    val createdAt: String,
    val votes: Int,
    val mine: Boolean,
    val voted: Boolean,
    val flagged: Boolean,
)
