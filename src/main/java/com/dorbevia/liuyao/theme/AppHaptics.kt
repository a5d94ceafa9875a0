/*
 * A catalog of haptic specs, one per interaction, plus toss limits. Every spec with kind "preset"
 * names a constant, and every spec with kind "file" names a JSON asset path. Each val is its own
 * HapticSpec, so editing one never changes another, even where the arguments match.
 */
package com.dorbevia.liuyao.theme

object AppHaptics {
  /**
   * If both limits apply, four pulses in one toss are spread across at least 3 × 300 = 900 ms
   * between the first and the last.
   */
  const val maxPerToss = 4
  const val minIntervalMs = 300
  const val fallbackDurationMs = 18

  /**
   * It differs from the other plain soft presets only by its usage of "touch".
   */
  val tapButton        = HapticSpec(kind = "preset", constant = "haptic.effect.soft", usage = "touch")
  val sinkEnter        = HapticSpec(kind = "preset", constant = "haptic.effect.soft")
  val enterCast        = HapticSpec(kind = "preset", constant = "haptic.clock.timer")
  /**
   * Charge is the only looping spec, and the only one with a fade-out, of 20.
   */
  val charge           = HapticSpec(kind = "file", file = "haptics/charge.json", loop = true, loopFadeoutMs = 20)
  val toss             = HapticSpec(kind = "file", file = "haptics/toss.json")
  val tossFinal        = HapticSpec(kind = "file", file = "haptics/toss_final.json")
  val lineInk          = HapticSpec(kind = "preset", constant = "haptic.effect.soft", delayMs = 600)
  val movingLine       = HapticSpec(kind = "preset", constant = "haptic.notice.warning")
  val reveal           = HapticSpec(kind = "preset", constant = "haptic.notice.success")
  /**
   * Three repeats, where every other spec gives none.
   */
  val revealUnfurl     = HapticSpec(kind = "preset", constant = "haptic.slide.light", repeats = 3)
  val revealEcho       = HapticSpec(kind = "preset", constant = "haptic.effect.soft", intervalMs = 600)
  val flip             = HapticSpec(kind = "preset", constant = "haptic.effect.soft", angle = "90deg")
  val sealPress        = HapticSpec(kind = "preset", constant = "haptic.long_press.medium")
  val paragraphDone    = HapticSpec(kind = "preset", constant = "haptic.effect.soft")
  val tabSwitch        = HapticSpec(kind = "preset", constant = "haptic.clock.timer")
  val swipeThreshold   = HapticSpec(kind = "preset", constant = "haptic.threshold")
  val receiptVerified  = HapticSpec(kind = "preset", constant = "haptic.long_press.medium")
  val receiptOther     = HapticSpec(kind = "preset", constant = "haptic.effect.soft")
  val letterOpen       = HapticSpec(kind = "preset", constant = "haptic.effect.soft")
}
