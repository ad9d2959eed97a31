/*
 * Wraps filtered records of any type with two counts that are stored as given, not computed from
 * the list.
 */
package com.pelnevex.atmsexpressscanner.Models

class FilteredSearchResults<T>(
    val totalRecordCount: Int,
    val filteredRecordCount: Int,
    val filteredRecords: List<T>
)
