/*
 * Contract for a ticket element: its size, alignment and dropLine flag.
 */
package com.app.revenda

internal interface TicketItem {
    var height: Double
    var width: Double
    var align: TicketItemAlign
    var dropLine: Boolean
}
