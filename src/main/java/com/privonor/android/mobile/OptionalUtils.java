package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class OptionalUtils {

    private OptionalUtils() {
    }

    /**
     * The supplied value when the condition holds (empty if it supplies null), else empty. The
     * supplier is called only when the condition holds.
     */
    static <T> @NonNull Optional<T> of(boolean condition, @NonNull Supplier<? extends T> supplier) {
        return condition ? Optional.ofNullable(supplier.get()) : Optional.empty();
    }

    static <T, R> R fold(@NonNull Optional<T> optional, @NonNull Function<? super T, ? extends R> onPresent, @NonNull Supplier<? extends R> onEmpty) {
        return optional.isPresent() ? onPresent.apply(optional.get()) : onEmpty.get();
    }

    static <T> void voidFold(@NonNull Optional<T> optional, @NonNull Consumer<? super T> onPresent, @NonNull Runnable onEmpty) {
        if (optional.isPresent()) {
            onPresent.accept(optional.get());
        } else {
            onEmpty.run();
        }
    }

    /**
     * The optional itself when present, else the supplied one.
     */
    static <T> @NonNull Optional<T> or(@NonNull Optional<T> optional, @NonNull Supplier<? extends Optional<? extends T>> other) {
        return optional.or(other);
    }
}
