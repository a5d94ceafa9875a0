/*
 * Holds icon outlines as Compose Path geometry inside a 24-unit square and hands them out by
 * string name. Each icon is a property whose getter builds a new Path from moveTo, lineTo and
 * cubicTo steps on every read, so callers never share a Path instance. path() maps a name to one
 * of these getters and falls back to an empty Path. getNames() exposes a shorter list of names,
 * and actionViewport() gives some names a sub-square of the box. Several groups split one figure
 * into parts that repeat geometry from a combined icon: rim, fish and eyes; cover, thread and
 * slip; head, bun, robe and collar.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.graphics.Path

/**
 * Ink-and-stroke icon data for Compose Path rendering.
 * All coordinates are in a 24×24 box.
 */
object HeritageIcons {

    /**
     * Holds 30 names, a subset of the keys path() accepts. taijiEyes, speaker, keyboard, mic and
     * the accent and part paths resolve in path() but are not listed here, so iterating this list
     * never reaches them.
     */
    private val names = listOf(
        "taiji", "scroll", "jade", "letter", "calendar",
        "brush", "coin", "seal", "knot", "gourd",
        "divination", "lantern", "tea", "chime",
        "muted", "guzheng", "time",
        "back", "next", "down",
        "share", "send", "refresh", "flip", "offline", "filter",
        "help", "book", "check", "close",
    )

    /**
     * Returns the private list itself under the read-only List type, in declaration order.
     */
    fun getNames(): List<String> = names

    /**
     * Side of the square coordinate box. actionViewport() uses it as the side of the full-box
     * fallback.
     */
    const val BOX: Float = 24f
    const val stroke: Float = 1.35f

    /** Convert an icon name to a Path; unknown names give an empty Path. */
    fun path(name: String): Path = when (name) {
        "taiji" -> taiji
        "taijiEyes" -> taijiEyes
        "scroll" -> scroll
        "jade" -> jade
        "letter" -> letter
        "calendar" -> calendar
        "brush" -> brush
        "coin" -> coin
        "seal" -> seal
        "knot" -> knot
        "gourd" -> gourd
        "divination" -> divination
        "lantern" -> lantern
        "tea" -> tea
        "chime" -> chime
        "muted" -> muted
        "guzheng" -> guzheng
        "time" -> time
        "back" -> back
        "next" -> next
        "down" -> down
        "share" -> share
        "send" -> send
        "refresh" -> refresh
        "flip" -> flip
        "offline" -> offline
        "filter" -> filter
        "speaker" -> speaker
        "speakerOff" -> speakerOff
        "help" -> help
        "book" -> book
        "check" -> check
        "close" -> close
        "keyboard" -> keyboard
        "mic" -> mic
        "taijiAccent" -> taijiAccent
        "scrollAccent" -> scrollAccent
        "jadeAccent" -> jadeAccent
        "backLight" -> backLight
        "helpLight" -> helpLight
        "fillIn" -> fillIn
        "taijiYin" -> taijiYin
        "taijiRim" -> taijiRim
        "taijiEyeYang" -> taijiEyeYang
        "taijiEyeYin" -> taijiEyeYin
        "volume" -> volume
        "volumeCover" -> volumeCover
        "volumeThread" -> volumeThread
        "volumeSlip" -> volumeSlip
        "figureHead" -> figureHead
        "figureBun" -> figureBun
        "figureRobe" -> figureRobe
        "figureCollar" -> figureCollar
        "sprout" -> sprout
        else -> Path()
    }

    // ── Primary paths ──────────────────────────────────────────

    val taiji: Path get() = Path().apply {
        // Outer rim: four quarter-arcs through (21.25,12), (12,2.75), (2.75,12) and (12,21.25)
        // form a circle of radius 9.25 about (12,12), closed into one loop.
        moveTo(21.25f, 12f); cubicTo(21.25f, 6.891366f, 17.108635f, 2.75f, 12f, 2.75f)
        cubicTo(6.891366f, 2.75f, 2.75f, 6.891366f, 2.75f, 12f)
        cubicTo(2.75f, 17.108635f, 6.891366f, 21.25f, 12f, 21.25f)
        cubicTo(17.108635f, 21.25f, 21.25f, 17.108635f, 21.25f, 12f); close()
        // The S divider stays open. A left half-circle of radius 4.625 about (12,7.375) runs from
        // the top to the centre, then a right half-circle about (12,16.625) runs to the bottom,
        // splitting the rim into two equal halves.
        moveTo(12f, 2.75f); cubicTo(9.445683f, 2.75f, 7.375f, 4.820683f, 7.375f, 7.375f)
        cubicTo(7.375f, 9.929317f, 9.445683f, 12f, 12f, 12f)
        cubicTo(14.554317f, 12f, 16.625f, 14.070683f, 16.625f, 16.625f)
        cubicTo(16.625f, 19.179317f, 14.554317f, 21.25f, 12f, 21.25f)
    }

    val taijiEyes: Path get() = Path().apply {
        // Two circles of radius 1.45, centred at (12,7.375) and (12,16.625). These are the centres
        // of the divider's two half-circles in taiji, so each eye sits in the middle of its fish.
        moveTo(13.45f, 7.375f); cubicTo(13.45f, 6.574187f, 12.800813f, 5.925f, 12f, 5.925f)
        cubicTo(11.199187f, 5.925f, 10.55f, 6.574187f, 10.55f, 7.375f)
        cubicTo(10.55f, 8.175813f, 11.199187f, 8.825f, 12f, 8.825f)
        cubicTo(12.800813f, 8.825f, 13.45f, 8.175813f, 13.45f, 7.375f); close()
        moveTo(13.45f, 16.625f); cubicTo(13.45f, 15.824187f, 12.800813f, 15.175f, 12f, 15.175f)
        cubicTo(11.199187f, 15.175f, 10.55f, 15.824187f, 10.55f, 16.625f)
        cubicTo(10.55f, 17.425814f, 11.199187f, 18.075f, 12f, 18.075f)
        cubicTo(12.800813f, 18.075f, 13.45f, 17.425814f, 13.45f, 16.625f); close()
    }

    val scroll: Path get() = Path().apply {
        // Only open segments: rods at x=4 and x=20, edges at y=5 and y=19, and three text strokes
        // that all start at y=8 but end at 13, 16 and 14.
        moveTo(4f, 3.25f); lineTo(4f, 20.75f); moveTo(20f, 3.25f); lineTo(20f, 20.75f)
        moveTo(4f, 5f); lineTo(20f, 5f); moveTo(4f, 19f); lineTo(20f, 19f)
        moveTo(15.5f, 8f); lineTo(15.5f, 13f); moveTo(12f, 8f); lineTo(12f, 16f)
        moveTo(8.5f, 8f); lineTo(8.5f, 14f)
    }

    val jade: Path get() = Path().apply {
        // Hook: a caret peaking at (12,2), with a stem down to the ring's top at y=4.5.
        moveTo(10f, 3f); lineTo(12f, 2f); lineTo(14f, 3f)
        moveTo(12f, 2f); lineTo(12f, 4.5f)
        // Outer ring of radius 7.5 and a hole of radius 2.5, both centred at (12,12) and each
        // closed.
        moveTo(19.5f, 12f); cubicTo(19.5f, 7.857864f, 16.142136f, 4.5f, 12f, 4.5f)
        cubicTo(7.857864f, 4.5f, 4.5f, 7.857864f, 4.5f, 12f)
        cubicTo(4.5f, 16.142136f, 7.857864f, 19.5f, 12f, 19.5f)
        cubicTo(16.142136f, 19.5f, 19.5f, 16.142136f, 19.5f, 12f); close()
        moveTo(14.5f, 12f); cubicTo(14.5f, 10.619288f, 13.380712f, 9.5f, 12f, 9.5f)
        cubicTo(10.619288f, 9.5f, 9.5f, 10.619288f, 9.5f, 12f)
        cubicTo(9.5f, 13.380712f, 10.619288f, 14.5f, 12f, 14.5f)
        cubicTo(13.380712f, 14.5f, 14.5f, 13.380712f, 14.5f, 12f); close()
        // Two carved arcs; the second is the first rotated 180° about (12,12), e.g. (7,9)→(10,6.5)
        // becomes (17,15)→(14,17.5).
        moveTo(7f, 9f); cubicTo(7.680964f, 7.844949f, 8.741088f, 6.961512f, 10f, 6.5f)
        moveTo(17f, 15f); cubicTo(16.319036f, 16.15505f, 15.258912f, 17.038488f, 14f, 17.5f)
        // Tassel: a cord from the ring bottom at y=19.5 and two splayed strands ending at y=22.
        moveTo(12f, 19.5f); lineTo(12f, 22f)
        moveTo(9.5f, 21f); lineTo(9f, 22f); moveTo(14.5f, 21f); lineTo(15f, 22f)
    }

    val letter: Path get() = Path().apply {
        // Body spans x 3.5..20.5 and y 5.5..18.5. The side of 17 in actionViewport("letter")
        // equals this width, and its origin (3.5,3.5) centres the 13-unit height.
        moveTo(3.5f, 5.5f); lineTo(20.5f, 5.5f); lineTo(20.5f, 18.5f); lineTo(3.5f, 18.5f); close()
        // The flap meets at the centre (12,12); the bottom diagonals stop at y=9.7 instead of
        // joining it.
        moveTo(3.5f, 5.5f); lineTo(12f, 12f); lineTo(20.5f, 5.5f)
        moveTo(3.5f, 18.5f); lineTo(9f, 9.7f); moveTo(20.5f, 18.5f); lineTo(15f, 9.7f)
    }

    val calendar: Path get() = Path().apply {
        // Page 14 wide and 16 tall, two rings rising 2 units above its top edge, and a header rule
        // at y=8.5.
        moveTo(5f, 4.5f); lineTo(19f, 4.5f); lineTo(19f, 20.5f); lineTo(5f, 20.5f); close()
        moveTo(8f, 2.5f); lineTo(8f, 6.5f); moveTo(16f, 2.5f); lineTo(16f, 6.5f)
        moveTo(5f, 8.5f); lineTo(19f, 8.5f)
        moveTo(8.5f, 12f); lineTo(15.5f, 12f); moveTo(12f, 11f); lineTo(12f, 17f); moveTo(9f, 17f); lineTo(15f, 17f)
    }

    val brush: Path get() = Path().apply {
        // The head is one closed outline: the shaft climbs from (9,14) to the ferrule, then two
        // cubics form the tip at (4.5,20) and curl back to (9,14).
        moveTo(9f, 14f); lineTo(17.5f, 3f); lineTo(20.5f, 5.5f); lineTo(11f, 16f)
        cubicTo(10.5f, 19f, 8f, 20f, 4.5f, 20f); cubicTo(7f, 18f, 4.5f, 15f, 9f, 14f); close()
        moveTo(9f, 14f); lineTo(11f, 16f); moveTo(16f, 5f); lineTo(19f, 7.5f)
    }

    val coin: Path get() = Path().apply {
        // Rim of radius 9 about (12,12) and a square hole spanning 9..15 on both axes.
        moveTo(21f, 12f); cubicTo(21f, 7.029437f, 16.970564f, 3f, 12f, 3f)
        cubicTo(7.029437f, 3f, 3f, 7.029437f, 3f, 12f)
        cubicTo(3f, 16.970564f, 7.029437f, 21f, 12f, 21f)
        cubicTo(16.970564f, 21f, 21f, 16.970564f, 21f, 12f); close()
        moveTo(9f, 9f); lineTo(15f, 9f); lineTo(15f, 15f); lineTo(9f, 15f); close()
        // Four ticks, one per compass direction, each at distances 6 to 7 from the centre.
        moveTo(12f, 5f); lineTo(12f, 6f); moveTo(12f, 18f); lineTo(12f, 19f)
        moveTo(5f, 12f); lineTo(6f, 12f); moveTo(18f, 12f); lineTo(19f, 12f)
    }

    val seal: Path get() = Path().apply {
        // Slab 16 wide from y=16 to 20, a shoulder from y=13, then a handle whose sides meet in an
        // arch at (12,4).
        moveTo(4f, 16f); lineTo(20f, 16f); lineTo(20f, 20f); lineTo(4f, 20f); close()
        moveTo(6f, 16f); lineTo(6f, 13f); lineTo(18f, 13f); lineTo(18f, 16f)
        moveTo(9f, 13f); lineTo(9f, 9f); cubicTo(9f, 7f, 10f, 5f, 12f, 4f)
        cubicTo(14f, 5f, 15f, 7f, 15f, 9f); lineTo(15f, 13f)
        moveTo(9f, 9f); lineTo(15f, 9f); moveTo(7f, 20f); lineTo(7f, 21f); moveTo(17f, 20f); lineTo(17f, 21f)
    }

    val knot: Path get() = Path().apply {
        // Two diamonds touching at (12,9); the lower one is wider, 8..16 against 9..15.
        moveTo(12f, 3f); lineTo(15f, 6f); lineTo(12f, 9f); lineTo(9f, 6f); close()
        moveTo(12f, 9f); lineTo(16f, 13f); lineTo(12f, 17f); lineTo(8f, 13f); close()
        // Side loops are mirrored about x=12, and each ends at a side corner of the lower diamond.
        moveTo(8f, 9f); cubicTo(3f, 5f, 2f, 13f, 8f, 13f)
        moveTo(16f, 9f); cubicTo(21f, 5f, 22f, 13f, 16f, 13f)
        moveTo(10f, 17f); lineTo(10f, 21f); moveTo(14f, 17f); lineTo(14f, 21f)
        moveTo(12f, 17f); lineTo(12f, 22f)
    }

    val gourd: Path get() = Path().apply {
        moveTo(10f, 3f); lineTo(14f, 3f); moveTo(12f, 3f); lineTo(12f, 5f)
        // Repeats the current point so the closed body becomes its own subpath starting at the
        // stem base. The four cubics mirror about x=12 and pinch to a waist at y=11.
        moveTo(12f, 5f)
        cubicTo(7f, 2f, 5f, 9f, 8.5f, 11f); cubicTo(2.5f, 14f, 4.5f, 21f, 12f, 21f)
        cubicTo(19.5f, 21f, 21.5f, 14f, 15.5f, 11f); cubicTo(19f, 9f, 17f, 2f, 12f, 5f); close()
        moveTo(9f, 12f); cubicTo(11f, 13f, 13f, 13f, 15f, 12f)
    }

    val divination: Path get() = Path().apply {
        // The cup is 12 wide at its rim (y=9) and 10 wide at its base (y=21); three sticks fan out
        // above it, the middle one highest at y=2.
        moveTo(6f, 9f); lineTo(18f, 9f); lineTo(17f, 21f); lineTo(7f, 21f); close()
        moveTo(9f, 9f); lineTo(7f, 3f); moveTo(12f, 9f); lineTo(12f, 2f)
        moveTo(15f, 9f); lineTo(17f, 3f); moveTo(7f, 14f); lineTo(17f, 14f)
        moveTo(10f, 17f); lineTo(14f, 17f)
    }

    val lantern: Path get() = Path().apply {
        moveTo(9f, 3f); lineTo(15f, 3f); moveTo(12f, 2f); lineTo(12f, 5f)
        // The body closes on itself: top edge, right bulge, bottom edge at y=17, left bulge.
        moveTo(8f, 5f); lineTo(16f, 5f)
        cubicTo(21f, 9f, 21f, 13f, 16f, 17f); lineTo(8f, 17f); cubicTo(3f, 13f, 3f, 9f, 8f, 5f); close()
        // The ribs share the bulges' end points but have control points 2 units closer to the
        // centre.
        moveTo(8f, 5f); cubicTo(6f, 9f, 6f, 13f, 8f, 17f)
        moveTo(16f, 5f); cubicTo(18f, 9f, 18f, 13f, 16f, 17f)
        moveTo(5f, 11f); lineTo(19f, 11f); moveTo(9f, 19f); lineTo(15f, 19f); moveTo(12f, 17f); lineTo(12f, 22f)
    }

    val tea: Path get() = Path().apply {
        // The cup body closes from a flat rim at y=10 to a rounded base at y=19.
        moveTo(4f, 10f); lineTo(17f, 10f); lineTo(17f, 13f); cubicTo(17f, 17f, 14f, 19f, 10.5f, 19f)
        cubicTo(7f, 19f, 4f, 17f, 4f, 13f); lineTo(4f, 10f); close()
        // Handle: a half-circle of radius 2.5 about (19,13.5). It ends at x=16, inside the wall at
        // x=17.
        moveTo(17f, 11f); lineTo(19f, 11f); cubicTo(20.380713f, 11f, 21.5f, 12.119288f, 21.5f, 13.5f)
        cubicTo(21.5f, 14.880712f, 20.380713f, 16f, 19f, 16f); lineTo(16f, 16f)
        moveTo(3f, 21f); lineTo(19f, 21f)
        // Two steam wisps of the same shape, 5 units apart.
        moveTo(8f, 7f); cubicTo(5f, 5f, 11f, 4f, 8f, 2f); moveTo(13f, 7f); cubicTo(10f, 5f, 16f, 4f, 13f, 2f)
    }

    val chime: Path get() = Path().apply {
        // The repeated moveTo(12,7) starts the stone as a separate closed subpath at the hanger
        // tip.
        moveTo(4f, 5f); lineTo(20f, 5f); moveTo(12f, 2f); lineTo(12f, 7f); moveTo(12f, 7f)
        // Stone: out to the right point, down to the foot at (16,19), up to the notch at (12,14),
        // then mirrored on the left.
        lineTo(20f, 15f); lineTo(16f, 19f); lineTo(12f, 14f); lineTo(8f, 19f); lineTo(4f, 15f); close()
        moveTo(12f, 7f); lineTo(12f, 14f)
    }

    val muted: Path get() = Path().apply {
        // Same bar as chime, with the hanger stopping at y=6. The stone runs from (6,10) to
        // (19,16) without closing, so its top corners stay open.
        moveTo(4f, 5f); lineTo(20f, 5f); moveTo(12f, 2f); lineTo(12f, 6f); moveTo(6f, 10f)
        lineTo(4f, 15f); lineTo(8f, 19f); lineTo(12f, 14f); lineTo(16f, 19f); lineTo(19f, 16f)
        moveTo(3f, 3f); lineTo(21f, 21f)
    }

    val guzheng: Path get() = Path().apply {
        // The long edges bow, reaching y=4.25 and y=19.75 at mid-width against 5 and 19 at the
        // ends.
        moveTo(4f, 5f); cubicTo(9f, 4f, 15f, 4f, 20f, 5f); lineTo(20f, 19f)
        cubicTo(15f, 20f, 9f, 20f, 4f, 19f); close()
        // Strings at x=8, 12 and 16, and a bridge rising from (8,13) to (16,10).
        moveTo(8f, 5f); lineTo(8f, 19f); moveTo(12f, 5f); lineTo(12f, 19f); moveTo(16f, 5f); lineTo(16f, 19f)
        moveTo(8f, 13f); lineTo(16f, 10f)
    }

    val time: Path get() = Path().apply {
        // Dial: three quarter-arcs of radius 9 from the top through the left and bottom to the
        // right, leaving the top-right quarter open.
        moveTo(12f, 3f); cubicTo(7.029437f, 3f, 3f, 7.029437f, 3f, 12f)
        cubicTo(3f, 16.970564f, 7.029437f, 21f, 12f, 21f)
        cubicTo(16.970564f, 21f, 21f, 16.970564f, 21f, 12f)
        // Ticks sit at the top, left and bottom only; the right side is where the open arc ends.
        moveTo(12f, 3f); lineTo(12f, 6f); moveTo(3f, 12f); lineTo(6f, 12f)
        moveTo(12f, 18f); lineTo(12f, 21f); moveTo(12f, 12f); lineTo(17f, 7f)
        // Arrowhead corner in the gap the dial leaves at the top-right.
        moveTo(12f, 12f); lineTo(9f, 16f); moveTo(16f, 3f); lineTo(21f, 3f); lineTo(21f, 8f)
    }

    val back: Path get() = Path().apply {
        // Its viewport (6,5,14) spans y 5..19 exactly and centres x 7..19 at 13.
        moveTo(14f, 5f); lineTo(7f, 12f); lineTo(14f, 19f); moveTo(7f, 12f); lineTo(19f, 12f)
    }

    val next: Path get() = Path().apply {
        // Chevron 6 wide and 12 tall; viewport (6,6,12) centres it horizontally.
        moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f)
    }

    val down: Path get() = Path().apply {
        moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f)
    }

    val share: Path get() = Path().apply {
        // Arrow up from y=16 to y=3, over an open tray whose walls rise to y=12.
        moveTo(12f, 16f); lineTo(12f, 3f); moveTo(7f, 8f); lineTo(12f, 3f); lineTo(17f, 8f)
        moveTo(5f, 12f); lineTo(5f, 20f); lineTo(19f, 20f); lineTo(19f, 12f)
    }

    val send: Path get() = Path().apply {
        // Arrow from the bottom edge at y=21, with a smaller chevron at (12,12) below the head.
        moveTo(12f, 21f); lineTo(12f, 4f); moveTo(6f, 10f); lineTo(12f, 4f); lineTo(18f, 10f)
        moveTo(9f, 15f); lineTo(12f, 12f); lineTo(15f, 15f)
    }

    val refresh: Path get() = Path().apply {
        // Arc from (19.5,9) around the left side to (20,15), leaving a gap on the right.
        moveTo(19.5f, 9f); cubicTo(17.770432f, 5.586156f, 13.865324f, 3.875359f, 10.183231f, 4.918396f)
        cubicTo(6.501137f, 5.961432f, 4.07344f, 9.46614f, 4.391253f, 13.279896f)
        cubicTo(4.709066f, 17.09365f, 7.683367f, 20.148193f, 11.487314f, 20.567392f)
        cubicTo(15.29126f, 20.986591f, 18.859337f, 18.65303f, 20f, 15f)
        // Arrowhead corner at the arc start, with legs 5.5 long going up and to the left.
        moveTo(19.5f, 3.5f); lineTo(19.5f, 9f); lineTo(14f, 9f)
    }

    val flip: Path get() = Path().apply {
        moveTo(3f, 9f); cubicTo(3.88032f, 5.630186f, 6.625929f, 3.070802f, 10.049177f, 2.428943f)
        cubicTo(13.472425f, 1.787084f, 16.958714f, 3.177987f, 19f, 6f)
        moveTo(19f, 2f); lineTo(19f, 6f); lineTo(15f, 6f)
        // The lower arc and arrowhead are the upper pair rotated 180° about (12,12): (x,y) maps to
        // (24−x,24−y), e.g. (3,9) to (21,15).
        moveTo(21f, 15f); cubicTo(20.11968f, 18.369814f, 17.374071f, 20.929197f, 13.950823f, 21.571056f)
        cubicTo(10.527575f, 22.212915f, 7.041287f, 20.822014f, 5f, 18f)
        moveTo(5f, 22f); lineTo(5f, 18f); lineTo(9f, 18f)
    }

    val offline: Path get() = Path().apply {
        // Two broken arcs; the second is the first rotated 180° ((6,7) maps to (18,17)). A
        // corner-to-corner slash crosses them.
        moveTo(6f, 7f); cubicTo(8.164746f, 4.540628f, 11.610295f, 3.649811f, 14.695795f, 4.751775f)
        cubicTo(17.781296f, 5.853739f, 19.882988f, 8.725715f, 20f, 12f)
        moveTo(18f, 17f); cubicTo(15.835254f, 19.459372f, 12.389705f, 20.35019f, 9.304205f, 19.248224f)
        cubicTo(6.218705f, 18.146261f, 4.117012f, 15.274285f, 4f, 12f)
        moveTo(3f, 3f); lineTo(21f, 21f)
    }

    val filter: Path get() = Path().apply {
        // Rules narrow from 16 to 10 to 4 wide and carry knobs at x=8, 15 and 12. The icon fills
        // 4..20 on both axes, the same square as filter's viewport.
        moveTo(4f, 6f); lineTo(20f, 6f); moveTo(7f, 12f); lineTo(17f, 12f)
        moveTo(10f, 18f); lineTo(14f, 18f); moveTo(8f, 4f); lineTo(8f, 8f)
        moveTo(15f, 10f); lineTo(15f, 14f); moveTo(12f, 16f); lineTo(12f, 20f)
    }

    // 帮助（八角框 + 问号）
    val help: Path get() = Path().apply {
        // 外框（八角形）
        moveTo(8f,  3f); lineTo(16f,  3f); lineTo(21f,  8f)
        lineTo(21f, 16f); lineTo(16f, 21f); lineTo(8f,  21f)
        lineTo(3f,  16f); lineTo(3f,  8f);  close()
        // 问号曲线
        moveTo(9.5f, 9f)
        // Three arcs carry the hook from (9.5,9) over the top to (13.5,11), then a cubic takes the
        // tail down to (12,14).
        cubicTo(9.5f, 7.824349f, 10.319143f, 6.807541f, 11.467852f, 6.557293f)
        cubicTo(12.61656f,  6.307045f, 13.784428f, 6.890978f, 14.273455f, 7.960094f)
        cubicTo(14.762481f, 9.02921f, 14.440521f, 10.294609f, 13.5f, 11f)
        // The dot below is only 0.1 long, so it appears as a dot only under a stroke cap that
        // extends past its ends.
        cubicTo(12.5f, 11.6f, 12f, 12f, 12f, 14f)
        // 点
        moveTo(12f, 17f); lineTo(12f, 17.1f)
    }

    val book: Path get() = Path().apply {
        // The left page runs from the spine top (12,6) around to the spine bottom (12,21); the
        // right page mirrors it and closes at the spine top.
        moveTo(12f, 6f); cubicTo(9f, 4f, 6f, 4f, 3f, 5f); lineTo(3f, 20f)
        cubicTo(6f, 19f, 9f, 19f, 12f, 21f)
        cubicTo(15f, 19f, 18f, 19f, 21f, 20f); lineTo(21f, 5f)
        cubicTo(18f, 4f, 15f, 4f, 12f, 6f); close()
        moveTo(12f, 6f); lineTo(12f, 21f)
        moveTo(6f, 8f); lineTo(6f, 15f); moveTo(18f, 8f); lineTo(18f, 15f)
    }

    val check: Path get() = Path().apply {
        moveTo(5f, 12f); lineTo(9f, 16f); lineTo(19f, 6f)
    }

    /**
     * Inside each Path().apply block, close() resolves to Path.close on the receiver, not to this
     * property, so the shared name does not affect other icons.
     */
    val close: Path get() = Path().apply {
        moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f)
    }

    // ── Accent paths ───────────────────────────────────────────

    val taijiAccent: Path get() = Path().apply {
        // Same circle as the upper taiji eye, but it starts at the left point and runs bottom,
        // right, top: the reverse direction of taijiEyeYang.
        moveTo(10.55f, 7.375f); cubicTo(10.55f, 8.175813f, 11.199187f, 8.825f, 12f, 8.825f)
        cubicTo(12.800813f, 8.825f, 13.45f, 8.175813f, 13.45f, 7.375f)
        cubicTo(13.45f, 6.574187f, 12.800813f, 5.925f, 12f, 5.925f)
        cubicTo(11.199187f, 5.925f, 10.55f, 6.574187f, 10.55f, 7.375f); close()
    }

    val scrollAccent: Path get() = Path().apply {
        // A 2.5-unit square below scroll's shortest text stroke, which ends at y=13.
        moveTo(14.25f, 15.25f); lineTo(16.75f, 15.25f); lineTo(16.75f, 17.75f); lineTo(14.25f, 17.75f); close()
    }

    val jadeAccent: Path get() = Path().apply {
        // Lies on jade's tassel cord, which runs from y=19.5 to 22.
        moveTo(12f, 20f); lineTo(12f, 22f)
    }

    val backLight: Path get() = Path().apply {
        // The back chevron without its shaft, shifted 0.5 right; viewport (4,5,14) centres x
        // 7.5..14.5 at 11.
        moveTo(14.5f, 5f); lineTo(7.5f, 12f); lineTo(14.5f, 19f)
    }

    // ── 语音朗读（喇叭 + 声波）─────────────────────────────────
    val speaker: Path get() = Path().apply {
        // Closed horn: a box from x=4 to 7.5, then a cone that widens to 5.5..18.5 at x=12.
        moveTo(4f, 9.5f); lineTo(7.5f, 9.5f); lineTo(12f, 5.5f)
        lineTo(12f, 18.5f); lineTo(7.5f, 14.5f); lineTo(4f, 14.5f); close()
        // Each wave is one cubic with both ends on the same vertical line; the outer wave bulges
        // to about x=20.2.
        moveTo(15.5f, 9f); cubicTo(17.027864f, 10.708204f, 17.027864f, 13.291796f, 15.5f, 15f)
        moveTo(18f, 6.5f); cubicTo(20.9207f, 9.585042f, 20.9207f, 14.414958f, 18f, 17.5f)
    }
    val speakerOff: Path get() = Path().apply {
        // Same horn as speaker, with the waves replaced by a 5-unit cross.
        moveTo(4f, 9.5f); lineTo(7.5f, 9.5f); lineTo(12f, 5.5f)
        lineTo(12f, 18.5f); lineTo(7.5f, 14.5f); lineTo(4f, 14.5f); close()
        moveTo(16f, 9.5f); lineTo(21f, 14.5f)
        moveTo(21f, 9.5f); lineTo(16f, 14.5f)
    }

    // ── 键盘 / 麦克风 ────────────────────────────────────────────
    val keyboard: Path get() = Path().apply {
        // 外框：横向长矩形
        moveTo(3f, 6.5f); lineTo(21f, 6.5f); lineTo(21f, 17.5f)
        lineTo(3f, 17.5f); close()
        // 一排按键点
        moveTo(6.6f, 10.2f); lineTo(6.61f, 10.2f)
        // Keys are 0.01-long segments 3.6 apart, visible only under a stroke cap that extends past
        // their ends.
        moveTo(10.2f, 10.2f); lineTo(10.21f, 10.2f)
        moveTo(13.8f, 10.2f); lineTo(13.81f, 10.2f)
        moveTo(17.4f, 10.2f); lineTo(17.41f, 10.2f)
        // 空格横键
        moveTo(7.5f, 14f); lineTo(16.5f, 14f)
    }

    /**
     * A capsule from y=3 to 14 with end radius 3, a cradle of radius 6.5 about (12,11), a pole and
     * a base 6 wide.
     */
    val mic: Path get() = Path().apply {
        // 麦头：胶囊形
        moveTo(12f, 3f); cubicTo(10.343146f, 3f, 9f, 4.343146f, 9f, 6f)
        lineTo(9f, 11f); cubicTo(9f, 12.656854f, 10.343146f, 14f, 12f, 14f)
        cubicTo(13.656854f, 14f, 15f, 12.656854f, 15f, 11f)
        lineTo(15f, 6f); cubicTo(15f, 4.343146f, 13.656854f, 3f, 12f, 3f); close()
        // 底圈（支架）
        moveTo(5.5f, 11f); cubicTo(5.5f, 14.589851f, 8.410149f, 17.5f, 12f, 17.5f)
        cubicTo(15.589851f, 17.5f, 18.5f, 14.589851f, 18.5f, 11f)
        // 立杆
        moveTo(12f, 17.5f); lineTo(12f, 21f)
        // 底座
        moveTo(9f, 21f); lineTo(15f, 21f)
    }

    val helpLight: Path get() = Path().apply {
        // Replaces help's octagon with a circle of radius 9. The question mark sits slightly
        // lower, with its tail ending at 13.8 and a dot 0.2 long.
        moveTo(3f, 12f); cubicTo(3f, 16.970564f, 7.029437f, 21f, 12f, 21f)
        cubicTo(16.970564f, 21f, 21f, 16.970564f, 21f, 12f)
        cubicTo(21f, 7.029437f, 16.970564f, 3f, 12f, 3f)
        cubicTo(7.029437f, 3f, 3f, 7.029437f, 3f, 12f); close()
        moveTo(9.6f, 9.4f); cubicTo(9.612376f, 8.284261f, 10.392069f, 7.324225f, 11.481546f, 7.083254f)
        cubicTo(12.571023f, 6.842283f, 13.682864f, 7.383949f, 14.164625f, 8.390395f)
        cubicTo(14.646386f, 9.396841f, 14.370972f, 10.602551f, 13.5f, 11.3f)
        cubicTo(12.5f, 12f, 12f, 12.5f, 12f, 13.8f)
        moveTo(12f, 16.8f); lineTo(12f, 17f)
    }

    val fillIn: Path get() = Path().apply {
        // Diagonal from (17.5,17.5) to (7,7), with an arrowhead corner at (7,7) pointing up-left.
        moveTo(17.5f, 17.5f); lineTo(7f, 7f); moveTo(7f, 15.5f); lineTo(7f, 7f); lineTo(15.5f, 7f)
    }

    // ── 太极图内部拆解：阴鱼 / 外轮廓 / 两眼 ──
    val taijiYin: Path get() = Path().apply {
        // Left fish as one closed region. It runs down the left rim, back up the right side of the
        // lower half-circle to (12,12), then around the upper half-circle to the top. This matches
        // the area left of taiji's divider.
        moveTo(12f, 2.75f); cubicTo(6.891366f, 2.75f, 2.75f, 6.891366f, 2.75f, 12f)
        cubicTo(2.75f, 17.108635f, 6.891366f, 21.25f, 12f, 21.25f)
        cubicTo(14.554317f, 21.25f, 16.625f, 19.179317f, 16.625f, 16.625f)
        cubicTo(16.625f, 14.070683f, 14.554317f, 12f, 12f, 12f)
        cubicTo(9.445683f, 12f, 7.375f, 9.929317f, 7.375f, 7.375f)
        cubicTo(7.375f, 4.820683f, 9.445683f, 2.75f, 12f, 2.75f); close()
    }
    val taijiRim: Path get() = Path().apply {
        moveTo(21.25f, 12f); cubicTo(21.25f, 6.891366f, 17.108635f, 2.75f, 12f, 2.75f)
        cubicTo(6.891366f, 2.75f, 2.75f, 6.891366f, 2.75f, 12f)
        cubicTo(2.75f, 17.108635f, 6.891366f, 21.25f, 12f, 21.25f)
        cubicTo(17.108635f, 21.25f, 21.25f, 17.108635f, 21.25f, 12f); close()
    }
    val taijiEyeYang: Path get() = Path().apply {
        // This eye lies outside taijiYin: at y=7.375 that region ends at x=7.375.
        moveTo(13.45f, 7.375f); cubicTo(13.45f, 6.574187f, 12.800813f, 5.925f, 12f, 5.925f)
        cubicTo(11.199187f, 5.925f, 10.55f, 6.574187f, 10.55f, 7.375f)
        cubicTo(10.55f, 8.175813f, 11.199187f, 8.825f, 12f, 8.825f)
        cubicTo(12.800813f, 8.825f, 13.45f, 8.175813f, 13.45f, 7.375f); close()
    }
    val taijiEyeYin: Path get() = Path().apply {
        // This eye lies inside taijiYin, whose edge at y=16.625 reaches x=16.625.
        moveTo(13.45f, 16.625f); cubicTo(13.45f, 15.824187f, 12.800813f, 15.175f, 12f, 15.175f)
        cubicTo(11.199187f, 15.175f, 10.55f, 15.824187f, 10.55f, 16.625f)
        cubicTo(10.55f, 17.425814f, 11.199187f, 18.075f, 12f, 18.075f)
        cubicTo(12.800813f, 18.075f, 13.45f, 17.425814f, 13.45f, 16.625f); close()
    }

    // ── 书卷 / 人物 / 嫩芽 ─────────────────────────────────────
    val volume: Path get() = Path().apply {
        // Cover, a thread at x=16, three stitches out to the right edge, and a title slip 3.2 by
        // 8.
        moveTo(5f, 3f); lineTo(19f, 3f); lineTo(19f, 21f); lineTo(5f, 21f); close()
        moveTo(16f, 3f); lineTo(16f, 21f)
        moveTo(16f, 7f); lineTo(19f, 7f)
        moveTo(16f, 12f); lineTo(19f, 12f)
        moveTo(16f, 17f); lineTo(19f, 17f)
        moveTo(7.6f, 5.6f); lineTo(10.8f, 5.6f); lineTo(10.8f, 13.6f); lineTo(7.6f, 13.6f); close()
    }
    val volumeCover: Path get() = Path().apply {
        moveTo(5f, 3f); lineTo(19f, 3f); lineTo(19f, 21f); lineTo(5f, 21f); close()
    }
    val volumeThread: Path get() = Path().apply {
        // Unlike volume, the thread stops 0.8 short of the cover edges and the stitches end 0.6
        // inside, so none touch the cover.
        moveTo(16f, 3.8f); lineTo(16f, 20.2f)
        moveTo(16.4f, 7f); lineTo(18.4f, 7f)
        moveTo(16.4f, 12f); lineTo(18.4f, 12f)
        moveTo(16.4f, 17f); lineTo(18.4f, 17f)
    }
    val volumeSlip: Path get() = Path().apply {
        moveTo(7.6f, 5.6f); lineTo(10.8f, 5.6f); lineTo(10.8f, 13.6f); lineTo(7.6f, 13.6f); close()
    }
    val figureHead: Path get() = Path().apply {
        // Head circle of radius 3.3 about (12,7.9), drawn as six 60° arcs.
        moveTo(15.3f, 7.9f)
        cubicTo(15.3f, 6.721024f, 14.671024f, 5.631604f, 13.65f, 5.042116f)
        cubicTo(12.628976f, 4.452628f, 11.371024f, 4.452628f, 10.35f, 5.042116f)
        cubicTo(9.328976f, 5.631604f, 8.7f, 6.721024f, 8.7f, 7.9f)
        cubicTo(8.7f, 9.078976f, 9.328976f, 10.168396f, 10.35f, 10.757884f)
        cubicTo(11.371024f, 11.347372f, 12.628976f, 11.347372f, 13.65f, 10.757884f)
        cubicTo(14.671024f, 10.168396f, 15.3f, 9.078976f, 15.3f, 7.9f); close()
    }
    val figureBun: Path get() = Path().apply {
        // Bun circle of radius 1.4 about (12,3.3). Its bottom at y=4.7 overlaps the head top at
        // 4.6 by 0.1.
        moveTo(13.4f, 3.3f)
        cubicTo(13.4f, 2.799828f, 13.133162f, 2.33765f, 12.7f, 2.087564f)
        cubicTo(12.266838f, 1.837478f, 11.733162f, 1.837478f, 11.3f, 2.087564f)
        cubicTo(10.866838f, 2.33765f, 10.6f, 2.799828f, 10.6f, 3.3f)
        cubicTo(10.6f, 4.073199f, 11.226801f, 4.7f, 12.0f, 4.7f)
        cubicTo(12.773199f, 4.7f, 13.4f, 4.073199f, 13.4f, 3.3f); close()
    }
    val figureRobe: Path get() = Path().apply {
        // Two cubics rise to the neck at (12,12.8) and fall to the far hem corner, and close()
        // adds the flat hem. The neck sits 1.6 below the head bottom at 11.2.
        moveTo(3.8f, 21.4f); cubicTo(4.3f, 15.8f, 7.2f, 12.8f, 12.0f, 12.8f)
        cubicTo(16.8f, 12.8f, 19.7f, 15.8f, 20.2f, 21.4f); close()
    }
    val figureCollar: Path get() = Path().apply {
        // A long stroke down-right and a short one down-left. At y=15.3 they are still about 0.9
        // apart, so they do not meet.
        moveTo(10.0f, 13.3f); lineTo(14.0f, 18.1f)
        moveTo(14.1f, 13.3f); lineTo(12.6f, 15.3f)
    }
    val sprout: Path get() = Path().apply {
        moveTo(12f, 21f); lineTo(12f, 12f)
        // The left leaf runs from (12,15.5) to its tip at (5.5,10) and closes; this moveTo starts
        // it as its own subpath.
        moveTo(12f, 15.5f)
        cubicTo(8.4f, 15.6f, 6.0f, 13.6f, 5.5f, 10.0f)
        cubicTo(9.1f, 9.9f, 11.5f, 11.9f, 12.0f, 15.5f); close()
        moveTo(12f, 12f)
        cubicTo(12.2f, 7.7f, 14.8f, 5.0f, 19.0f, 4.5f)
        cubicTo(18.8f, 8.8f, 16.2f, 11.5f, 12.0f, 12f); close()
        moveTo(8f, 21f); lineTo(16f, 21f)
    }

    /** 动作图标的视口区域（原点与边长）；未列出的名称使用整个 24×24 区域。 */
    fun actionViewport(name: String): ActionViewport = when (name) {
        "speaker" -> ActionViewport(3f, 2.5f, 19f)
        "filter"  -> ActionViewport(4f, 4f, 16f)
        "letter"  -> ActionViewport(3.5f, 3.5f, 17f)
        "mic"     -> ActionViewport(2f, 2f, 20f)
        "back"    -> ActionViewport(6f, 5f, 14f)
        "down"    -> ActionViewport(6f, 6f, 12f)
        "next"    -> ActionViewport(6f, 6f, 12f)
        "send"    -> ActionViewport(3.5f, 4f, 17f)
        "chime"   -> ActionViewport(3.5f, 2f, 17f)
        "muted"   -> ActionViewport(2.5f, 2f, 19f)
        "share"   -> ActionViewport(3.5f, 3f, 17f)
        "keyboard" -> ActionViewport(2f, 2f, 20f)
        "backLight" -> ActionViewport(4f, 5f, 14f)
        "speakerOff" -> ActionViewport(3f, 2.5f, 19f)
        else      -> ActionViewport(0f, 0f, BOX)
    }
}
