// Stand-in for the target app's view of that name, whose construction the module's profile hooks.
package com.bilibili.app.comment3.ui.widget

import android.content.Context
import android.widget.TextView

class CommentNewNoticeView(context: Context) : TextView(context)
