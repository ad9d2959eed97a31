/*
 * Gathers one terminal's scanner settings as nullable values, grouped by scan kind: members,
 * passes, tickets, prepaid tickets and vouchers. Each group has a process flag, an auto-process
 * flag with its wait time, and a text and a color for the valid, invalid and not-found outcomes.
 * Tickets, prepaid tickets and vouchers add a facility id with a wrong-facility text and color,
 * while members add a scan-as-ticket-redeem flag and a grace time. Colors are held as Int and
 * texts as String, with no conversion here.
 */
package com.pelnevex.atmsexpressscanner.Models

/**
 * ticketFacilityId is the only var, so the ticket facility can be reassigned after construction;
 * unlike Contact and ExpressPrice, this class is not Serializable.
 */
class ExpressTerminal(
    val expressTerminalSettingId: Int?,
    val terminalId: Int?,
    val allowLookups: Boolean?,
    val idleText: String?,
    val idleColor: Int?,

    val itemIdMember: Int?,
    val itemDescriptionMember: String?,
    val processMembers: Boolean?,
    val autoProcessMember: Boolean?,
    val autoProcessMemberWaitTime: Int?,

    val memberValidText: String?,
    val memberValidColor: Int?,
    val memberInValidText: String?,
    val memberInvalidColor: Int?,

    val memberNotFoundText: String?,
    val memberNotFoundColor: Int?,

    val memberScanAsTicketRedeem: Boolean?,
    val memberScanGraceTime: Int?,

    val itemIdPass: Int?,
    val itemDescriptionPass: String?,
    val processPasses: Boolean?,
    val autoProcessPass: Boolean?,
    val autoProcessPassWaitTime: Int?,

    val passValidText: String?,
    val passValidColor: Int?,
    val passInValidText: String?,
    val passInvalidColor: Int?,

    val passNotFoundText: String?,
    val passNotFoundColor: Int?,

    val processTickets: Boolean?,
    val autoProcessTicket: Boolean?,
    val autoProcessTicketWaitTime: Int?,

    val ticketValidText: String?,
    val ticketValidColor: Int?,
    val ticketInValidText: String?,
    val ticketInvalidColor: Int?,

    val ticketNotFoundText: String?,
    val ticketNotFoundColor: Int?,

    var ticketFacilityId: Int?,
    val ticketWrongFacilityText: String?,
    val ticketWrongFacilityColor: Int?,
    val promptMultiTicketRedeem: Boolean?,

    val processPrepaidTickets: Boolean?,
    val autoProcessPrepaidTicket: Boolean?,
    val autoProcessPrepaidTicketWaitTime: Int?,

    val prepaidTicketValidText: String?,
    val prepaidTicketValidColor: Int?,
    val prepaidTicketInValidText: String?,
    val prepaidTicketInvalidColor: Int?,

    val prepaidTicketNotFoundText: String?,
    val prepaidTicketNotFoundColor: Int?,

    val prepaidTicketFacilityId: Int?,
    val prepaidTicketWrongFacilityText: String?,
    val prepaidTicketWrongFacilityColor: Int?,

    val processVouchers: Boolean?,
    val autoProcessVoucher: Boolean?,
    val autoProcessVoucherWaitTime: Int?,

    val voucherValidText: String?,
    val voucherValidColor: Int?,
    val voucherInvalidText: String?,
    val voucherInvalidColor: Int?,

    val voucherNotFoundText: String?,
    val voucherNotFoundColor: Int?,

    val voucherFacilityId: Int?,
    val voucherWrongFacilityText: String?,
    val voucherWrongFacilityColor: Int?,

    val defaultSettings: Boolean?
)
