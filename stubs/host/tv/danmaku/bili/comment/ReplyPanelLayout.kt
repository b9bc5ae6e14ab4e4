// Stand-in for a comment panel class of a target app, found by the module through the app's dex files.
package tv.danmaku.bili.comment

import android.content.Context
import android.widget.FrameLayout

class ReplyPanelLayout(context: Context) : FrameLayout(context)
