/*
 * Draws one quality pill per lazy-list index and lets a tap pick that quality. The int overload
 * reads q = items[index] and shows it upper-cased. It marks the pill selected when q equals the
 * value in the MutableState, and remembers a click lambda that writes q back into that state.
 * Pills sharing one state object therefore change which of them compares equal once a tap writes a
 * new value.
 */
package com.valronia.downloads;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public final class SelectorQualityItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<String> items;
    private final MutableState<String> qualityDelegate;

    public SelectorQualityItemContent(List<String> items, MutableState<String> qualityDelegate) {
        this.items = items;
        this.qualityDelegate = qualityDelegate;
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
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            String q = items.get(index);
            composer.startReplaceGroup(-753071929);
            ComposerKt.sourceInformation(composer, "CN(q)*1626@59372L15,1626@59305L83:DownloadScreen.kt#ggaafi");
            // Locale.ROOT keeps the label the same across device locales: "1080p" becomes "1080P".
            String label = q.toUpperCase(Locale.ROOT);
            // A null state value leaves the pill unselected; q itself must not be null.
            boolean selected = q.equals(qualityDelegate.getValue());
            ComposerKt.sourceInformationMarkerStart(composer, -1132669224, "CC(remember):DownloadScreen.kt#9igjgp");
            // The non-short-circuit | runs both changed calls each time, keeping the composer's
            // slot reads in the same order.
            boolean invalid = composer.changed(qualityDelegate) | composer.changed(q);
            Object onClick = composer.rememberedValue();
            // Rebuilds the lambda when the state object or q changed, or on first composition
            // while the slot still holds the Empty marker; otherwise the stored lambda is reused.
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                // Selects this quality when the pill is tapped.
                onClick = (Function0<Unit>) () -> {
                    qualityDelegate.setValue(q);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(onClick);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Mask 8 marks the fourth parameter, passed as null, as defaulted.
            DownloadScreenKt.PillLabel(label, selected, (Function0) onClick, null, composer, 0, 8);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
