package listeners;

/**
 * A permission request that can be made again (for example after a rationale); cancel does
 * nothing unless an implementer needs it.
 */
public interface PermissionRequest extends permissions.dispatcher.PermissionRequest {

    @Override
    default void cancel() {
    }
}
