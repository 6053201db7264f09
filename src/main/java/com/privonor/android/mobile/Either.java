package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value that is either a left (by convention the failure) or a right (the success). Either side
 * may hold null.
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> @NonNull Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> @NonNull Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    public static <L> @NonNull Either<L, Unit> rightUnit() {
        return right(Unit.INSTANCE);
    }

    /**
     * The optional's value as a right, or the supplied left when it is empty.
     */
    public static <L, R> @NonNull Either<L, R> ofOptional(@NonNull Optional<R> optional, @NonNull Supplier<? extends L> leftSupplier) {
        return optional.isPresent() ? right(optional.get()) : left(leftSupplier.get());
    }

    /**
     * Only the supplier of the chosen side is called.
     */
    public static <L, R> @NonNull Either<L, R> ofBoolean(boolean isRight, @NonNull Supplier<? extends L> leftSupplier, @NonNull Supplier<? extends R> rightSupplier) {
        return isRight ? right(rightSupplier.get()) : left(leftSupplier.get());
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    public L getLeft() throws NoSuchElementException {
        if (isRight) {
            throw new NoSuchElementException("getLeft() called on " + this);
        }
        return left;
    }

    public R getRight() throws NoSuchElementException {
        if (!isRight) {
            throw new NoSuchElementException("getRight() called on " + this);
        }
        return right;
    }

    /**
     * Empty for a left, and for a right holding null.
     */
    public @NonNull Optional<R> asRight() {
        return isRight ? Optional.ofNullable(right) : Optional.empty();
    }

    public <T> T fold(@NonNull Function<? super L, ? extends T> onLeft, @NonNull Function<? super R, ? extends T> onRight) {
        return isRight ? onRight.apply(right) : onLeft.apply(left);
    }

    public void voidFold(@NonNull Consumer<? super L> onLeft, @NonNull Consumer<? super R> onRight) {
        if (isRight) {
            onRight.accept(right);
        } else {
            onLeft.accept(left);
        }
    }

    public <L2> @NonNull Either<L2, R> mapLeft(@NonNull Function<? super L, ? extends L2> fn) {
        return isRight ? right(right) : left(fn.apply(left));
    }

    public <R2> @NonNull Either<L, R2> mapRight(@NonNull Function<? super R, ? extends R2> fn) {
        return isRight ? right(fn.apply(right)) : left(left);
    }

    @SuppressWarnings("unchecked")
    public <R2> @NonNull Either<L, R2> flatMapRight(@NonNull Function<? super R, ? extends Either<L, R2>> fn) {
        return isRight ? fn.apply(right) : (Either<L, R2>) this;
    }

    /**
     * The left, or the right turned into a left by fn.
     */
    public L getLeftOr(@NonNull Function<? super R, ? extends L> fn) {
        return isRight ? fn.apply(right) : left;
    }

    /**
     * The right, or the left turned into a right by fn.
     */
    public R getRightOr(@NonNull Function<? super L, ? extends R> fn) {
        return isRight ? right : fn.apply(left);
    }

    @Override
    public @NonNull String toString() {
        return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
    }
}
