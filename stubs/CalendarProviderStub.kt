/*
 * Stand-in (tests only): the system calendar provider (CalendarContract.AUTHORITY), which Robolectric
 * lacks. calendars, events and reminders are tables of TableProviderStub. Tests register it with
 * Robolectric.buildContentProvider(CalendarProviderStub::class.java).create(CalendarContract.AUTHORITY).
 */
package com.dorbevia.liuyao.stubs

class CalendarProviderStub : TableProviderStub()
