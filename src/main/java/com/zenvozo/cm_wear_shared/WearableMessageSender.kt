/*
 * Sends a WearMessage to each currently connected Wearable node. It picks the path for the
 * message's type and Java-serializes the message. Once the connected-node query succeeds, it sends
 * the same path and bytes to every node, and sendMessage results are not observed.
 */
package com.zenvozo.cm_wear_shared

import android.content.Context
import com.google.android.gms.wearable.Wearable
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

object WearableMessageSender {

    fun send(context: Context, message: WearMessage) {
        val path = when (message) {
            is SharedState -> SharedState.path
            is WearMessage.Error -> WearMessage.Error.path
            WearMessage.FastFeatureCreated -> WearMessage.FastFeatureCreated.path
            WearMessage.TrackSaved -> WearMessage.TrackSaved.path
            is WearMessage.OpenMapQuestion -> WearMessage.OpenMapQuestion.path
        }

        send(context, path, serialize(message))
    }

    private fun send(context: Context, path: String, bytes: ByteArray) {
        val wearableNodes = Wearable.getNodeClient(context).getConnectedNodes()

        // If the node query fails, no listener runs and nothing is sent; with zero nodes nothing
        // is sent either.
        wearableNodes.addOnSuccessListener { nodes ->
            nodes.forEach { node ->
                val messageClient = Wearable.getMessageClient(context)
                messageClient.sendMessage(node.id, path, bytes)
            }

        }

    }

    /**
     * Any serialization failure, such as a non-serializable field, is rethrown wrapped in
     * RuntimeException.
     */
    fun serialize(serializable: Serializable): ByteArray {
        val stream = ByteArrayOutputStream()
        try {
            ObjectOutputStream(stream).use { objectStream ->
                objectStream.writeObject(serializable)
                objectStream.flush()
                return stream.toByteArray()
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
