/*
 * Generic presenter contract: attach hands over the view it reports to.
 */
package org.pelvomex.ticketscanner.refactoring

interface Presenter<V : BaseView> {
    fun attach(v: V) //setter
}
