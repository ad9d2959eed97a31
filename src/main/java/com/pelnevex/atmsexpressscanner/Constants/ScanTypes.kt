/*
 * Lists the scan type labels as display-ready string constants: single, group and prepaid tickets,
 * two member kinds, passes, merchandise, vouchers and Unknown.
 */
package com.pelnevex.atmsexpressscanner.Constants

class ScanTypes {
    companion object {
        const val SingleTicket = "Single Ticket"
        const val GroupTicket = "Group Ticket"
        const val PrepaidTicket = "Prepaid Ticket"
        const val AtmsMember = "ATMS+ Member"
        const val ExternalMember = "External Member"
        const val Pass = "Pass"
        const val Merchandise = "Merchandise"
        const val Voucher = "Voucher"
        const val Unknown = "Unknown"
    }
}
