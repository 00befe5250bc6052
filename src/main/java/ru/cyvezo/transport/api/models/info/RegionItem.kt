/*
 * A backend region: an id for calls and settings, a name for display, and a group.
 */
package ru.cyvezo.transport.api.models.info

data class RegionItem(val id: Int, val name: String, val group: String)
