/*
 * Holds one discovered device's address and identity. Two devices count as the same when their
 * lowercased uuid, or else lowercased MAC address, hash equally.
 */
package com.fensaria.apps.kvlibs.reolink

data class ReolinkDiscoveryInfo(
    val ip: String,
    val hostname: String,
    val macaddress: String,
    val uuid: String? = null,
    val ident: String? = null
) {
    companion object {
        /**
         * A simple hash function for a handful of strings: the lowercased uuid if present,
         * otherwise the lowercased mac address.
         */
        fun simpleHash (macaddress: String, uuid: String? = null): Int {
            return if (uuid != null) uuid.lowercase().hashCode()
            else macaddress.lowercase().hashCode()
        }
    }

    /**
     * Accepts another instance or a map with "macaddress" and "uuid" keys; anything else is false.
     */
    fun sameAs(other: Any): Boolean {
        if (other is ReolinkDiscoveryInfo) {
            return simpleHash(macaddress, uuid) == simpleHash(other.macaddress, other.uuid)
        }
        else if (other is Map<*, *>) {
            // A missing "macaddress" hashes as the empty string; a non-string value throws
            // ClassCastException.
            val otherHash = simpleHash(
                other["macaddress"] as String? ?: "",
                other["uuid"] as String?
            )
            return simpleHash(macaddress, uuid) == otherHash
        }
        return false
    }
}
