/*
 * Empty marker type that bounds Presenter's view parameter; MainView extends it.
 */
package org.pelvomex.ticketscanner.refactoring

interface BaseView
