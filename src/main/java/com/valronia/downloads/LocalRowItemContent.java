/*
 * Draws one local row of a lazy list. The boxed invoke unboxes its arguments for the int overload.
 * That overload merges change checks on scope and index into a dirty mask. It then either draws
 * items[index] through DownloadScreenKt.LocalRow with the shared dispatch callback or skips the
 * group.
 */
package com.valronia.downloads;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class LocalRowItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<LocalRowUi> items;
    private final Function1 dispatch;

    public LocalRowItemContent(List<LocalRowUi> items, Function1 dispatch) {
        this.items = items;
        this.dispatch = dispatch;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Skips the item when neither the scope nor the index changed.
        int dirty;
        // With bits 1–2 clear, the caller gave no verdict on scope, so the composer compares it: 4
        // if different, 2 if same.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skipping needs dirty & 0x93 to equal 146. With changed = 0 and both inputs equal, dirty
        // is 18, so the row is still drawn.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            LocalRowUi item = items.get(index);
            composer.startReplaceGroup(1161851233);
            ComposerKt.sourceInformation(composer, "CN(row)*386@15832L40:DownloadScreen.kt#ggaafi");
            // Flags of 0 leave the row to compare its own arguments.
            DownloadScreenKt.LocalRow(item, dispatch, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
