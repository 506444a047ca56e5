/*
 * Lists the three kinds of search: nearby, power and route.
 */
package com.peldalio.fuelbookcore.model

enum class SearchType { Nearby, Power, Route }
