package ru.dienet.wolfy.tv.androidstb.util.events

/**
 * Asks the portal page to run a script.
 */
data class RequestExecuteJavascriptEvent(val script: String)

/**
 * An error to be reported to the server.
 */
data class SendErrorMessageToServer(val title: String, val message: String)
