/*
 * Init result carrying the user ID and possibly null smart floors.
 */
package com.garsavan

data class GarsavanInitResponse(val smartFloors: GarsavanSmartFloors?, val userId: String)
