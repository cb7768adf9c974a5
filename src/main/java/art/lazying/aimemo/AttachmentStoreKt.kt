/*
 * Provides a JSON attachment-list reader and maps each account to its own attachment directory.
 */
@file:JvmName("AttachmentStoreKt")

package art.lazying.aimemo

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

/**
 * A missing or non-array key yields an empty list.
 */
fun JSONObject.attachments(): List<MemoAttachment> {
    val stored = optJSONArray("attachments") ?: return emptyList()
    return List(stored.length()) { MemoAttachment.from(stored.getJSONObject(it)) }
}

/**
 * The directory name is the SHA-256 of the account as 64 lowercase hex characters.
 */
fun attachmentAccountDirectory(root: File, account: String): File {
    val hash = MessageDigest.getInstance("SHA-256")
        .digest(account.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    return File(root, hash)
}
