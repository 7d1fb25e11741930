package listeners;

import permissions.dispatcher.GrantableRequest;

/**
 * A pending permission-guarded action: proceed asks for the permissions, grant runs the action.
 */
public interface PermissionCallback extends GrantableRequest, PermissionRequest {
}
