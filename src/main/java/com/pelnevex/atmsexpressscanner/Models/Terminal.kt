/*
 * Holds a terminal with its group and type, each given as both an id and a text name, plus an
 * active flag.
 */
package com.pelnevex.atmsexpressscanner.Models

class Terminal (
        val terminalId: Int?,
        val description: String?,
        val comment: String?,
        val terminalGroupId: Int?,
        val terminalGroup: String?,
        val terminalTypeId: Int?,
        val terminalType: String?,
        val active: Boolean?
)
