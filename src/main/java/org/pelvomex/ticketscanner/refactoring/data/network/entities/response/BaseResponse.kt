/*
 * Generic response wrapper holding a status code, a message and an optional typed body.
 */
package org.pelvomex.ticketscanner.refactoring.data.network.entities.response

class BaseResponse<T> {
    var code: Int = 0
    var message: String = ""
    var body: T? = null
}
