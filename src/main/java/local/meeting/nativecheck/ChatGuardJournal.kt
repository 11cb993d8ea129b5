package local.meeting.nativecheck

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The protection record of the one unconfirmed private-message send of each account (service
 * origin and principal): written before the message is posted and removed once a proof settles it,
 * so that after a crash, a logout or a restart the original is checked by receipt and never sent
 * again. Kept in noBackupFilesDir, one small file per account, replaced atomically.
 * Called from one worker thread.
 */
class ChatGuardJournal(dir: File) {
  private val folder = File(dir, "private-chat")

  /** True when the folder exists or can be made and listed, so that an absent record means none. */
  fun ready(): Boolean = (folder.isDirectory || folder.mkdirs()) && folder.list() != null

  /** The record of this account, null when there is none; IOException when it cannot be read or checked. */
  @Throws(IOException::class)
  fun read(origin: String, principalId: String): ChatOperation? {
    if (!ready()) throw IOException("journal folder unavailable")
    val file = file(origin, principalId)
    if (!file.exists()) return null
    val fields = file.readLines(Charsets.US_ASCII).filter { it.isNotEmpty() }.associate {
      if ('=' !in it) throw IOException("malformed record")
      it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
    if (fields.keys != KEYS || fields["v"] != "1" || fields["origin"] != origin || fields["principalId"] != principalId) {
      throw IOException("foreign or malformed record")
    }
    val ticket = try {
      ChatTicket(
        principalId, fields.getValue("peerId"), fields.getValue("operationId"), fields.getValue("textHash"),
        chatInteger(fields["sentAtMs"]) ?: throw IOException("sentAtMs"),
        chatInteger(fields["expiresAtMs"]) ?: throw IOException("expiresAtMs"),
      )
    } catch (e: IllegalArgumentException) {
      throw IOException("invalid ticket", e)
    }
    val text = fields.getValue("text")
    if (!validChatText(text) || exactChatTextHash(text) != ticket.textHash) throw IOException("text does not match")
    return ChatOperation(ticket, text)
  }

  /** Replaces the record of the ticket's account; it is on disk when this returns. */
  @Throws(IOException::class)
  fun write(origin: String, operation: ChatOperation) {
    if (!ready()) throw IOException("journal folder unavailable")
    val t = operation.ticket
    val body = linkedMapOf(
      "v" to "1", "origin" to origin, "principalId" to t.principalId, "peerId" to t.peerId,
      "operationId" to t.operationId, "textHash" to t.textHash, "sentAtMs" to t.sentAtMs.toString(),
      "expiresAtMs" to t.expiresAtMs.toString(), "text" to operation.exactText,
    ).entries.joinToString("\n", postfix = "\n") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
    val target = file(origin, t.principalId)
    val temporary = File(folder, target.name + ".tmp")
    FileOutputStream(temporary).use {
      it.write(body.toByteArray(Charsets.US_ASCII))
      it.fd.sync()
    }
    if (!temporary.renameTo(target)) {
      temporary.delete()
      throw IOException("record not replaced")
    }
  }

  /** Removes the record of this account (the original is settled or its content expired). */
  @Throws(IOException::class)
  fun clear(origin: String, principalId: String) {
    val file = file(origin, principalId)
    if (file.exists() && !file.delete()) throw IOException("record not removed")
  }

  private fun file(origin: String, principalId: String) =
    File(folder, exactChatTextHash("$origin\n$principalId").take(32) + ".record")

  private companion object {
    val KEYS = setOf("v", "origin", "principalId", "peerId", "operationId", "textHash", "sentAtMs", "expiresAtMs", "text")
  }
}
