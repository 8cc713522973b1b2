/*
 * Runs the given block only when the receiver is null.
 */
package gr.galrilix.linphone_plugin

fun Any?.ifNull(block: () -> Unit) {
    if (this == null) {
        block()
    }
}
