/*
 * One category from the categories endpoint; count sets how many wallpapers it lists.
 */
package com.renbelix.wallpapers.service.model

data class Category(val id: String, val title: String, val iconUrl: String, val count: Int, val format: String)
