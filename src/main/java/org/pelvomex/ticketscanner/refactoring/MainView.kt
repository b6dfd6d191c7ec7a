/*
 * Callbacks the presenter invokes, one for each outcome of a remote check.
 */
package org.pelvomex.ticketscanner.refactoring

interface MainView : BaseView {
    fun onScanSuccess()

    fun onScanError()

    fun onNetworkError()
}
