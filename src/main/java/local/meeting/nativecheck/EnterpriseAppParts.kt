/*
 * Builds fixed pieces of the settings, about and empty-list screens as composable lambdas that
 * callers run inside a Column or a LazyColumn item, so each value renders only in its matching
 * receiver scope. All pieces are static text and icons with no state or callbacks. The audio and
 * permission rows show fixed placeholder states, not live device or permission checks. The 1dp Box
 * separators between rows are drawn here, so any row added between them needs its own divider.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object EnterpriseAppParts {

    /**
     * Typed with LazyItemScope so a caller can pass it straight in as one item body when the
     * conversation list has no entries.
     */
    internal val emptyConversations: @Composable LazyItemScope.() -> Unit = {
        UiEmpty("暂无会话", "从联系人中选择一位，开始一对一聊天。")
    }

    /**
     * Lays out a header row with icon and title, then two audio rows split by dividers at 0.7
     * alpha, then a current-device row. The weight(1f) on the left labels pushes the trailing
     * values to the right edge.
     */
    internal val audioSettings: @Composable ColumnScope.() -> Unit = {
        Row(modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            StitchAsset(R.drawable.stitch_13_4, Modifier.size(20.dp), Ui.blue)
            Label("音频", Modifier.weight(1f).padding(start = 10.dp), 16, 24, weight = FontWeight.Medium)
        }
        Spacer(Modifier.height(8.dp))
        SettingsAudioRow("入会麦克风", "默认关闭", "进入会议后可手动开启")
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line.copy(alpha = 0.7f)))
        SettingsAudioRow("麦克风权限", "未确认", "使用麦克风时按需申请权限")
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line.copy(alpha = 0.7f)))
        Row(modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 38.dp)
            .padding(top = 12.dp, bottom = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The positional 15 and 23 fill the same size and lineHeight slots that other calls in
            // this object pass by name.
            Label("当前音频设备", Modifier.weight(1f), 15, 23)
            Label("未确认", size = 14, lineHeight = 20, color = Ui.sub)
        }
    }

    internal val permissionsEntry: @Composable ColumnScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Aligned to the top with a 2dp offset so the icon lines up with the title instead of
            // centering against the two-line text column.
            StitchAsset(R.drawable.stitch_13_6, Modifier.align(Alignment.Top).padding(top = 2.dp).size(20.dp), Ui.blue)
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Label("权限说明", size = 16, lineHeight = 20, weight = FontWeight.Medium)
                Label("了解麦克风和屏幕共享的使用方式", Modifier.padding(top = 4.dp), 12, 18, Ui.sub)
            }
            // A fixed 32 by 40dp box keeps the trailing icon centered in the same space on every
            // render.
            Box(Modifier.width(32.dp).height(40.dp), contentAlignment = Alignment.Center) {
                StitchAsset(R.drawable.stitch_13_7, Modifier.size(16.dp), Ui.sub)
            }
        }
    }

    internal val audioExplanation: @Composable ColumnScope.() -> Unit = {
        Label("音频", bold = true)
        Label("入会时麦克风默认关闭，可在会议中手动开启。", color = Ui.sub)
    }

    /**
     * Alternates bold headings with descriptions in Ui.sub color.
     */
    internal val permissionsExplanation: @Composable ColumnScope.() -> Unit = {
        Label("麦克风权限", bold = true)
        Label("开启麦克风时申请系统权限，授权后仍以实际采集状态为准。", color = Ui.sub)
        Label("屏幕共享", bold = true)
        Label("每次开始共享前均需确认系统授权。可在会议内停止共享；不使用跨应用悬浮窗。", color = Ui.sub)
    }

    /**
     * Three label-value rows split by full-opacity lines, unlike the 0.7 alpha dividers in
     * audioSettings.
     */
    internal val aboutValues: @Composable ColumnScope.() -> Unit = {
        SettingsValue("产品名称", "企业会议")
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        SettingsValue("当前版本", "0.1.19")
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        SettingsValue("运营主体", "示例企业")
    }

    internal val privacyContact: @Composable ColumnScope.() -> Unit = {
        Label("隐私与用户咨询", bold = true)
        Label("邮箱：contact@mail.example", Modifier.padding(top = 8.dp), 14, 22, Ui.sub)
    }
}
