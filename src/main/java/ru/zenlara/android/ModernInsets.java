package ru.zenlara.android;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** API 30+ counterpart of page()'s older inset branch: pads by the system bars and consumes them. */
final class ModernInsets {
    private ModernInsets() {}

    static WindowInsets apply(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
    }
}
