/*
 * Lists the four ad format kinds as a fixed set of enum constants.
 */
package com.garsavan.ads

enum class GarsavanAdFormatType { INTER, REWARD, BANNER, MREC }
