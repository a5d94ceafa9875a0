package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.appTextStyle
import com.dorbevia.liuyao.ui.common.fieldLabel
import com.dorbevia.liuyao.ui.common.placeholderSemantics
import com.dorbevia.liuyao.ui.common.tap

// Follow-up input area: a text field row in keyboard mode, otherwise the voice key.
@Composable
private fun AnimatedContentScope.FollowupContent(model: AppModel,
session: FollowupSession,
record: CastRecord,
services: AppServices,
ready: Boolean,
history: List<*>,
narration: ReplyNarration,
voiceInput: CloudVoiceInput,
editing: Boolean,
focusRequester: FocusRequester,
suppressFocus: MutableState<Boolean>,
voiceActive: MutableState<Boolean>,
pendingState: MutableState<Boolean>,
statusState: MutableState<Boolean>,
turnState: MutableState<Boolean>) {
if(editing) {
Row(
Modifier.fillMaxWidth()
.heightIn(min = 52.dp)
.clip(CircleShape)
.background(AppColor.ink2)
.padding(start = 16.dp, end = 4.dp),
verticalAlignment = Alignment.CenterVertically,
horizontalArrangement = Arrangement.spacedBy(4.dp)
) {
Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
// The placeholder sits under the field in the same Box and shows only while the draft is empty.
if(model.followupDraft.isEmpty())
GlyphText("输入你的问题…", Face.Body, AppTheme.fs(15f), AppColor.moon3,
Modifier.placeholderSemantics())
BasicTextField(
value = model.followupDraft,
onValueChange = { model.followupDraft = it },
enabled = ready,
textStyle = appTextStyle(Face.Body, AppTheme.fs(15f), AppColor.moon),
keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
keyboardActions = KeyboardActions(onSend = {
sendDialogueTurn(model, session, record, services, ready, narration,
pendingState, turnState, statusState)
}),
singleLine = true,
cursorBrush = SolidColor(AppColor.accent),
modifier = Modifier.fillMaxWidth()
.focusRequester(focusRequester)
.fieldLabel("输入你的问题")
.testTag("followup-input")
)
}
// The send button is enabled only when ready, no retry wait remains, and the trimmed draft holds 1
// to 120 characters; for example, "  hi  " counts as 2.
val canSend = ready && session.retryAfterMs == 0L && model.followupDraft.trim().length in 1..120
Box(
Modifier.heightIn(min = 44.dp)
.clip(CircleShape)
.background(AppColor.accent)
.tap(canSend, "发送追问") {
sendDialogueTurn(model, session, record, services, ready, narration,
pendingState, turnState, statusState)
}
.padding(horizontal = 12.dp)
.testTag("followup-send"), contentAlignment = Alignment.Center) {
GlyphText("发送", Face.BodyStrong, AppTheme.fs(14f), AppColor.onAccent)
}
}
// Reruns whenever editing or suppressFocus changes, so focus is taken again once suppression is
// lifted while still in keyboard mode.
LaunchedEffect(editing, suppressFocus.value) {
if(editing && !suppressFocus.value) {
// Waits one frame so the text field composed above is attached to focusRequester before focus is
// requested; requesting focus earlier can throw.
withFrameNanos {}
focusRequester.requestFocus()
}
}
} else {
// The last prompt comes from the current record, so the list follows record changes.
val prompts = listOf(
"六爻",
"解卦",
"动爻",
"世爻",
"应爻",
record.name(false)
)
VoiceKey(voiceInput, ready, prompts,
voiceActive = voiceActive.value,
onVoiceActiveChange = { voiceActive.value = it },
onTranscript = { text, isFinal ->
if(text.isNotBlank()) {
// Each partial transcript replaces the whole draft; only a final one also sends it.
model.followupDraft = text
if(isFinal) {
sendDialogueTurn(model, session, record, services, ready,
narration, pendingState, turnState, statusState)
}
}
},
modifier = Modifier.fillMaxWidth().padding(end = 54.dp))
}
}
