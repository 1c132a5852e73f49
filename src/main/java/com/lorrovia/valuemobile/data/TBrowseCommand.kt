package com.lorrovia.valuemobile.data

/**
 * Lists four page-navigation commands: next, previous, first and last page.
 */
enum class TBrowseCommand {
    NextPage, PreviousPage, FirstPage, LastPage
}
