package unnamed;

/**
 * The data of a server form being sent: target URL and field values.
 */
public final class FormSubmission {
}
