/*
 * Lists the destinations the app can navigate between.
 */
package com.dorbevia.liuyao.model

enum class Route { cast, reveal, reading, followup, letter, messages, share, about, privacy, widgets }
