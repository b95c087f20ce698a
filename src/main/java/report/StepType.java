package report;

/**
 * Classification of a single recorded step.
 */
public enum StepType {
    TAP,
    INPUT,
    ASSERT_VISIBLE,
    ASSERT_ENABLED,
    ASSERT_DISABLED,
    GESTURE,
    OTHER;

    /** Whether this step type is one of the assertion kinds. */
    public final boolean isAssertion() {
        // Adding a new assertion constant requires extending this check, or it reports false.
        return this == ASSERT_VISIBLE || this == ASSERT_ENABLED || this == ASSERT_DISABLED;
    }
}
